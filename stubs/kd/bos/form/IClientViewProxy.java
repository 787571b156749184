/* Stand-in for the ERP platform: the client side of a form, to which a plug-in sends actions. */
package kd.bos.form;

public interface IClientViewProxy {
    void addAction(String action, Object params);
}
