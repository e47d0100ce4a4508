// Stand-in for the host platform: one validation error and its messages.
package kd.bos.entity.operate.result;

import java.util.ArrayList;
import java.util.List;

public class ValidateResult {
    private final List<IOperateInfo> infos = new ArrayList<>();

    public ValidateResult(IOperateInfo info) {
        infos.add(info);
    }

    public List<IOperateInfo> getAllErrorInfo() {
        return infos;
    }
}
