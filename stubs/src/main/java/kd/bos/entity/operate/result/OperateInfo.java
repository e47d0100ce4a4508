// Stand-in for the host platform: an error or validation message of an operation.
package kd.bos.entity.operate.result;

public class OperateInfo implements IOperateInfo {
    private final String message;

    public OperateInfo(String message) {
        this.message = message;
    }

    @Override
    public String getMessage() {
        return message;
    }
}
