// Stand-in for the host platform: one validation error and its messages.
package kd.bos.entity.validate;

import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperateErrorInfo;

import java.util.ArrayList;
import java.util.List;

public class ValidateResult {
    private final List<OperateErrorInfo> infos = new ArrayList<>();

    public ValidateResult(IOperateInfo info) {
        infos.add(new OperateErrorInfo(info.getMessage()));
    }

    public List<OperateErrorInfo> getAllErrorInfo() {
        return infos;
    }
}
