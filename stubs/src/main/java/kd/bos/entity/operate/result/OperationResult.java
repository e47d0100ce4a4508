// Stand-in for the host platform: what an operation came to.
package kd.bos.entity.operate.result;

public class OperationResult {
    private final boolean success;
    private final String message;

    public OperationResult(boolean success, String message) {
        this.success = success;
        this.message = message;
    }

    private final java.util.List<Object> successPkIds = new java.util.ArrayList<>();

    /** The ids of the objects the operation went through for. */
    public java.util.List<Object> getSuccessPkIds() {
        return successPkIds;
    }

    public boolean isSuccess() {
        return success;
    }

    public String getMessage() {
        return message;
    }

    /** The runner prints every message, so there is nothing to hide. */
    public void setShowMessage(boolean showMessage) {
    }

    /** The validation errors: the message of a failed operation, as one error with one info. */
    public ValidateResultCollection getValidateResult() {
        return new ValidateResultCollection(getAllErrorOrValidateInfo());
    }

    /** The errors: the message of a failed operation. */
    public java.util.List<IOperateInfo> getAllErrorOrValidateInfo() {
        java.util.List<IOperateInfo> errors = new java.util.ArrayList<>();
        if (!success && message != null) {
            errors.add(new OperateInfo(message));
        }
        return errors;
    }
}
