/* Stand-in for the ERP platform: a label of a form; a clickable one passes its clicks to the click listeners. */
package kd.bos.form.control;

public class Label extends Control {
}
