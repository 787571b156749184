/* Stand-in for the ERP platform: the edit control of an org field, a base-data field whose lookup lists orgs. */
package kd.bos.form.field;

public class OrgEdit extends BasedataEdit {
}
