/* Stand-in for the ERP platform: one message of an operation's outcome. */
package kd.bos.entity.operate.result;

public interface IOperateInfo {
    String getMessage();

    Object getPkValue();

    String getTitle();
}
