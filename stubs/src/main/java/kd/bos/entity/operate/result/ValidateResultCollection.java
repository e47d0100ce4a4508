// Stand-in for the host platform: the validation errors of an operation, one result each.
package kd.bos.entity.operate.result;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.validate.ValidateResult;

public class ValidateResultCollection {
    private final List<ValidateResult> errors = new ArrayList<>();

    public ValidateResultCollection(List<IOperateInfo> infos) {
        infos.forEach(info -> errors.add(new ValidateResult(info)));
    }

    public List<ValidateResult> getValidateErrors() {
        return errors;
    }
}
