/* Stand-in for the ERP platform: kinds of runtime metadata, used as prefixes of mutex group ids. */
package kd.bos.entity;

public enum RuntimeMetaType {
    NetCtrlOperate
}
