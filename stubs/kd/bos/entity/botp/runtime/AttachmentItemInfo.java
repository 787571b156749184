/* Stand-in for the ERP platform: one attachment a push carries from a source bill to a target bill. */
package kd.bos.entity.botp.runtime;

public class AttachmentItemInfo {
}
