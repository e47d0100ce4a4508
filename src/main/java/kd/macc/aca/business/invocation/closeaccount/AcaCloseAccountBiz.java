/*
 * Records and removes close states per row of calculation org, manufacturing org and cost account.
 * The constructor keeps the rows, and rowFilter matches one row's close record. doCloseAccount and
 * undoCloseAccount walk the rows in order, saving or deleting records for each row and collecting
 * a reason for each row they refuse.
 */
package kd.macc.aca.business.invocation.closeaccount;

import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.macc.aca.common.closeaccount.AcaCloseAccountParam;

/**
 * 多工厂关账：在会计主体关账跟踪表（aca_closeaccounttable）记录或撤销每个核算组织+生产组织+成本账簿的关账期间。
 * 结果只含失败的行，键为 "calorg&manuorg&costaccount"，值为原因。
 **/
public class AcaCloseAccountBiz {

    private static final String CLOSE_TABLE = "aca_closeaccounttable";

    private final List<AcaCloseAccountParam> params;

    public AcaCloseAccountBiz(List<AcaCloseAccountParam> params) {
        this.params = params;
    }

    private static QFilter rowFilter(AcaCloseAccountParam param) {
        QFilter filter = new QFilter("calorg", "=", param.getCalOrg());
        filter.and("manuorg", "=", param.getManuOrg());
        filter.and("costaccount", "=", param.getCostAccount());
        return filter;
    }

    /**
     * Closes each row's current period: refused without a current period or when that period is
     * already closed; else the close record holds the period.
     */
    public Map<String, String> doCloseAccount() {
        // Failures keep row order; two rows with the same key keep only the later reason.
        Map<String, String> failures = new LinkedHashMap<>();
        for (AcaCloseAccountParam param : params) {
            // A row without a current period is refused before any read of the close table.
            if (param.getClosePeriod() == null) {
                failures.put(param.getKey(), ResManager.loadKDString("成本账簿没有当前期间，不能关账。", "AcaCloseAccountBiz_0", "macc-aca-business"));
                continue;
            }
            DynamicObject[] records = BusinessDataServiceHelper.load(CLOSE_TABLE, "id,closeperiod", rowFilter(param).toArray());
            // With no record yet, a new one is filled in; with several, only the first is looked
            // at and updated.
            DynamicObject record = records.length > 0 ? records[0] : BusinessDataServiceHelper.newDynamicObject(CLOSE_TABLE);
            // The record's long and the parameter's value compare as numbers; e.g. a record on
            // period 7 refuses 7 but moves to 8, while a new record holds 0 and so matches no
            // nonzero period.
            if (record.getLong("closeperiod") == param.getClosePeriod()) {
                failures.put(param.getKey(), String.format(ResManager.loadKDString("%s当前期间已关账。", "AcaCloseAccountBiz_1", "macc-aca-business"),
                        param.getManuOrgName()));
                continue;
            }
            record.set("calorg", param.getCalOrg());
            record.set("manuorg", param.getManuOrg());
            record.set("costaccount", param.getCostAccount());
            record.set("closeperiod", param.getClosePeriod());
            record.set("closer", RequestContext.get().getCurrUserId());
            record.set("closetime", new Date());
            SaveServiceHelper.save(new DynamicObject[]{record});
        }
        return failures;
    }

    /**
     * Reopens each row: refused when it is not closed; else its close record goes.
     */
    public Map<String, String> undoCloseAccount() {
        Map<String, String> failures = new LinkedHashMap<>();
        for (AcaCloseAccountParam param : params) {
            // Reopening checks only that a close record exists, not which period it holds.
            if (!QueryServiceHelper.exists(CLOSE_TABLE, rowFilter(param).toArray())) {
                failures.put(param.getKey(), String.format(ResManager.loadKDString("%s未关账，不需要反关账。", "AcaCloseAccountBiz_2", "macc-aca-business"),
                        param.getManuOrgName()));
                continue;
            }
            // Every record matching the row is deleted, not only the first.
            DeleteServiceHelper.delete(CLOSE_TABLE, rowFilter(param).toArray());
        }
        return failures;
    }
}
