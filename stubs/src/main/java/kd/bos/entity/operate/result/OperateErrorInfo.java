// Stand-in for the host platform: an error message of an operation's validation.
package kd.bos.entity.operate.result;

public class OperateErrorInfo extends OperateInfo {
    public OperateErrorInfo(String message) {
        super(message);
    }
}
