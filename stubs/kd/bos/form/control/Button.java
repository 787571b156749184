/* Stand-in for the ERP platform: a button of a form; its clicks go to the click listeners. */
package kd.bos.form.control;

public class Button extends Control {
}
