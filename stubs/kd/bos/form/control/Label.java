/* Stand-in for the ERP platform: a label; its text is kept in its states. */
package kd.bos.form.control;

public class Label extends Control {
    public void setText(String text) {
        getStates().put("text", text);
    }
}
