/* Stand-in for the ERP platform: the edit control of an organization field, a base-data field of organizations. */
package kd.bos.form.field;

public class OrgEdit extends BasedataEdit {
}
