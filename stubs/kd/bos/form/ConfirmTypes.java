/* Stand-in for the ERP platform: the kind of a confirmation box. */
package kd.bos.form;

public enum ConfirmTypes {
    Default
}
