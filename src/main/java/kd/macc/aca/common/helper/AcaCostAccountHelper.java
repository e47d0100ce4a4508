package kd.macc.aca.common.helper;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.field.ComboItem;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.cad.common.helper.PeriodHelper;
import kd.macc.cad.common.helper.StartCostHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;

/**
 * 实际成本的成本账簿
 **/
public class AcaCostAccountHelper {

    private static final String APP_ACA = "aca";

    /**
     * The current period of the cost account; 0 when it has none.
     */
    public static Long getCurrentPeriodByCostAccountId(String costAccountId) {
        // Long.valueOf throws for a null or non-numeric id.
        DynamicObject period = PeriodHelper.getCurrentPeriod(Long.valueOf(costAccountId));
        // "No current period" is 0 here, so callers test for 0 rather than null.
        return period == null ? 0L : period.getLong("id");
    }

    /**
     * The begin date of the cost account's current period; null when it has none.
     */
    public static Date getCurrentPeriodStartDateByCostAccountId(Long costAccountId) {
        DynamicObject period = PeriodHelper.getCurrentPeriod(costAccountId);
        // "No current period" is null here, unlike the 0 returned by
        // getCurrentPeriodByCostAccountId.
        return period == null ? null : period.getDate("begindate");
    }

    /**
     * The org's cost account for period-end work: its main one first, among those it has enabled
     * and finished initialising; 0 when there is none.
     */
    public static Long getCostAccountByAccoutOrgId(Long orgId) {
        QFilter filter = StartCostHelper.getEndInitCostAccountIdsFilter(orgId, APP_ACA);
        // Sorting ismainaccount descending puts the main account first, and number breaks ties.
        // Only the first row is used.
        DynamicObjectCollection costAccounts = QueryServiceHelper.query("cal_bd_costaccount", "id", new QFilter[]{filter},
                "ismainaccount desc,number");
        return costAccounts.isEmpty() ? 0L : costAccounts.get(0).getLong("id");
    }

    /**
     * The cost accounts the org has enabled, as combo items (caption name, value id).
     */
    public static List<ComboItem> getCostAccountItems(String orgId) {
        List<ComboItem> items = new ArrayList<>();
        // An empty org id returns the empty list before Long.valueOf can throw.
        if (CadEmptyUtils.isEmpty(orgId)) {
            return items;
        }
        QFilter enabledFilter = StartCostHelper.getEnabledCostAccountIdsFilter(Long.valueOf(orgId), APP_ACA);
        for (DynamicObject costAccount : QueryServiceHelper.query("cal_bd_costaccount", "id,name", new QFilter[]{enabledFilter}, "number")) {
            // The item value is the id as a string, which is what a caller gets back on selection.
            items.add(new ComboItem(new LocaleString(costAccount.getString("name")), costAccount.getString("id")));
        }
        return items;
    }

    /**
     * Whether the cost account has finished its initialisation.
     */
    public static boolean isInited(long costAccountId, String appNum) {
        return StartCostHelper.isInit(costAccountId, appNum);
    }
}
