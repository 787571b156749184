/* Stand-in for the ERP platform: the button the user closed a message box with. */
package kd.bos.form;

public enum MessageBoxResult {
    Yes, No, Cancel
}
