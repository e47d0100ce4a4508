package kd.macc.cad.business.service;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.macc.aca.algox.alloc.AcaMatAllocHelper;
import kd.macc.cad.common.enums.CollectObjectEnum;
import kd.macc.cad.common.utils.MsgUtils;

/**
 * 材料耗用归集服务（macc/cad matUseService）
 **/
public class MatUseService {

    /**
     * Collects the material usage of each cost account's current period into bills of the entity
     * and records a collection report (cad_colreport); the answer asks to view the report, with its
     * id, or tells that there was nothing to collect.
     */
    public Map<String, String> importMatUse(Long orgId, List<Map<String, Object>> costAccounts, String progressId, String appNum,
            String entityId) {
        int count = 0;
        for (Map<String, Object> costAccount : costAccounts) {
            // count is the sum of the bills built across all cost accounts.
            count += AcaMatAllocHelper.buildBills(costAccount, null).size();
        }
        Map<String, String> responseInfo = new HashMap<>();
        // With no bills a tip is returned and no report is saved.
        if (count == 0) {
            MsgUtils.putMsg2Map("tip", ResManager.loadKDString("没有可归集的材料耗用数据。", "MatUseService_0", "macc-cad-business"), responseInfo);
            return responseInfo;
        }
        DynamicObject report = BusinessDataServiceHelper.newDynamicObject("cad_colreport");
        report.set("org", orgId);
        report.set("appnum", appNum);
        report.set("colobj", CollectObjectEnum.MAT_ALLOC.getObj());
        report.set("entity", entityId);
        report.set("billcount", count);
        report.set("createtime", new Date());
        // The report is saved before the reply is built so that its primary key can be returned as
        // colReportId.
        SaveServiceHelper.save(new DynamicObject[]{report});
        // For example, count 3 yields "归集完成，共3张单据。是否查看归集报告？".
        MsgUtils.putMsg2Map("confirm", String.format(ResManager.loadKDString("归集完成，共%s张单据。是否查看归集报告？", "MatUseService_1",
                "macc-cad-business"), count), responseInfo);
        responseInfo.put("colReportId", String.valueOf(report.getPkValue()));
        return responseInfo;
    }
}
