/*
 * Runs material allocation for one cost account and turns the outcome into a message map. It loads
 * the account and packs org, account, currency, current period and app into one parameter map.
 * That map goes to the allocation helper, and the answer carries either the helper's success text
 * or all its reasons joined.
 */
package kd.macc.cad.business.service;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.macc.aca.algox.alloc.AcaMatAllocHelper;
import kd.macc.aca.algox.alloc.output.AllocResult;
import kd.macc.cad.common.helper.CalcRptHelper;
import kd.macc.cad.common.utils.MsgUtils;

/**
 * 材料耗用分配单生成服务（macc/cad MatAllocConfigService）
 **/
public class MatAllocConfigService {

    /**
     * Makes and allocates the bills of the cost account's current period from the material usage
     * collection; the answer tells how it went.
     */
    public Map<String, String> importMatAlloc(Long orgId, Long costAccountId, String appNum, String entityId, String progressId) {
        DynamicObject costAccount = BusinessDataServiceHelper.loadSingle(costAccountId, "cal_bd_costaccount");
        Map<String, Object> param = new HashMap<>();
        param.put("org", orgId);
        param.put("costaccountId", costAccountId);
        // The currency is read from the account's calculation policy.
        param.put("currencyId", CalcRptHelper.getCurrency(costAccount));
        // The current period comes from the system control entity; an account without such a row
        // gives 0, which is passed on unchanged.
        param.put("currentperiodId", CalcRptHelper.getCurrPeriod(orgId, costAccountId));
        param.put("appnum", appNum);
        List<Map<String, Object>> costAccounts = new ArrayList<>();
        // The helper takes a list of cost accounts, so the single account is wrapped in a one-item
        // list.
        costAccounts.add(param);
        AllocResult result = AcaMatAllocHelper.toAlloc(costAccounts, progressId, null);
        Map<String, String> responseInfo = new HashMap<>();
        if (result.isSuccess()) {
            MsgUtils.putMsg2Map("success", result.getReasonMap().get("success"), responseInfo);
        } else {
            // On failure the reasons are joined with a full-width semicolon, for example "A；B".
            MsgUtils.putMsg2Map("error", String.join("；", result.getReasonMap().values()), responseInfo);
        }
        return responseInfo;
    }
}
