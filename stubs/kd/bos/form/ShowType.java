/* Stand-in for the ERP platform: where a shown form opens. */
package kd.bos.form;

public enum ShowType {
    MainNewTabPage, Modal
}
