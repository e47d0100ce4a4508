/*
 * Builds one quantity row per cost object for a period by stacking five queries, then summing them
 * and keeping only the cost objects that pass the org, cost-center and production-org filter. Each
 * query fills one of five quantity columns and sets the others to zero, using the shared layout
 * that fields builds, so the union can line them up. adjustments supplies the start and end WIP
 * adjustment streams. loadDataDataSetConvertMap then turns each output row into a single ending
 * quantity, keyed by production org, cost center and cost object.
 */
package kd.macc.aca.business.wipcostcheck;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.JoinType;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.macc.aca.algox.utils.BigDecimalUtil;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.cad.common.helper.OrgHelper;
import kd.macc.cad.common.helper.PeriodHelper;

/**
 * 在产品实盘点录入：按成本核算对象汇总期初数量（上期计算结果的期末数量）、期初暂计变动（本期期初在产品调整）、
 * 本月投入（计划产量单）、本月完工（完工产量单）和期末暂计变动（本期期末在产品调整）
 **/
public class WipCostCheckService {

    private static final String KEY = "WipCostCheckService";
    /**
     * The order of these names fixes the column positions: the index passed to fields picks the
     * slot (0 start, 1 start changes, 2 input, 3 finished, 4 end changes), and every union input
     * and the groupBy read from this array.
     */
    private static final String[] QTY_FIELDS = {"startnum", "startchangenum", "currentinput", "currentfinish", "endproductchange"};

    /**
     * The quantities of the period (the current period of the system control row: currentperiod,
     * begindate, enddate) per cost object of the org (of the cost centers and production org,
     * when given): manuorg (0 unless the org runs several factories), costcenter, costobject,
     * material, auxpty and the quantities.
     */
    public DataSet loadDataByCondition(Long orgId, Long manuOrgId, Long costAccountId, Set<Long> costCenterIds, DynamicObject sysCtrlPeriod) {
        long periodId = sysCtrlPeriod.getLong("currentperiod");
        DynamicObject previous = PeriodHelper.getPreviousPeriod(periodId);
        QFilter startFilter = new QFilter("org", "=", orgId);
        startFilter.and("costaccount", "=", costAccountId);
        // With no previous period the filter asks for period 0 instead of failing on a null
        // period.
        startFilter.and("period", "=", previous == null ? 0L : previous.getLong("id"));
        // Only entry rows of type finalResult feed the start quantity.
        startFilter.and("entryentity.type", "=", "finalResult");
        DataSet quantities = QueryServiceHelper.queryDataSet(KEY, "aca_calcresult", fields("costobject", "entryentity.pdendqty", 0),
                startFilter.toArray(), null);
        // Start adjustments are read for the current period, not the previous one, and go into
        // slot 1.
        quantities = quantities.union(adjustments(orgId, costAccountId, periodId, "START", 1));
        // Planned output bills are matched by accountorg and bizdate, while completion bills below
        // use org and bookdate; both take the period dates as inclusive bounds.
        QFilter inputFilter = new QFilter("accountorg", "=", orgId);
        inputFilter.and("billstatus", "=", "C");
        inputFilter.and("bizdate", ">=", sysCtrlPeriod.getDate("begindate"));
        inputFilter.and("bizdate", "<=", sysCtrlPeriod.getDate("enddate"));
        quantities = quantities.union(QueryServiceHelper.queryDataSet(KEY, "cad_plannedoutputbill", fields("costobject", "qty", 2),
                inputFilter.toArray(), null));
        QFilter finishFilter = new QFilter("org", "=", orgId);
        finishFilter.and("billstatus", "=", "C");
        finishFilter.and("bookdate", ">=", sysCtrlPeriod.getDate("begindate"));
        finishFilter.and("bookdate", "<=", sysCtrlPeriod.getDate("enddate"));
        // Completed quantities come from each bill's entry rows, so one bill can give rows for
        // several cost objects.
        quantities = quantities.union(QueryServiceHelper.queryDataSet(KEY, "cad_factnedoutputbill",
                fields("entryentity.costobject", "entryentity.qty", 3), finishFilter.toArray(), null));
        quantities = quantities.union(adjustments(orgId, costAccountId, periodId, "END", 4));
        // Example: rows (10,0,0,0,0), (0,0,5,0,0) and (0,0,0,8,0) for one cost object sum to
        // (10,0,5,8,0).
        quantities = quantities.groupBy(new String[]{"costobject"}).sum(QTY_FIELDS[0]).sum(QTY_FIELDS[1]).sum(QTY_FIELDS[2]).sum(QTY_FIELDS[3])
                .sum(QTY_FIELDS[4]).finish();
        QFilter costObjectFilter = new QFilter("org", "=", orgId);
        // A null or empty set adds no cost-center condition, so every cost center of the org
        // passes.
        if (costCenterIds != null && !costCenterIds.isEmpty()) {
            costObjectFilter.and("costcenter", "in", costCenterIds);
        }
        // A null or 0 production org adds no condition.
        if (manuOrgId != null && manuOrgId != 0L) {
            costObjectFilter.and("manuorg", "=", manuOrgId);
        }
        DataSet costObjects = QueryServiceHelper.queryDataSet(KEY, "cad_costobject", "id,costcenter,manuorg,material,auxpty",
                costObjectFilter.toArray(), null);
        // With multi-factory enabled, a non-positive manuorg becomes 0; otherwise every row gets
        // 0.
        String manuOrg = OrgHelper.isOrgEnableMultiFactory(orgId) ? "case when manuorg > 0 then manuorg else 0 end manuorg" : "0 manuorg";
        // The inner join drops summed rows whose cost object fails the filter above, and cost
        // objects that have no quantity rows.
        return quantities.join(costObjects, JoinType.INNER).on("costobject", "id").select(new String[]{manuOrg, "costcenter", "costobject",
                "material", "auxpty", QTY_FIELDS[0], QTY_FIELDS[1], QTY_FIELDS[2], QTY_FIELDS[3], QTY_FIELDS[4]}).finish();
    }

    /** The adjusted quantities of the audited WIP adjustment bills of the type, as the quantity at the index. */
    private static DataSet adjustments(Long orgId, Long costAccountId, long periodId, String adjustType, int index) {
        QFilter filter = new QFilter("org", "=", orgId);
        filter.and("costaccount", "=", costAccountId);
        filter.and("period", "=", periodId);
        filter.and("adjusttype", "=", adjustType);
        filter.and("billstatus", "=", "C");
        return QueryServiceHelper.queryDataSet(KEY, "aca_wipadjustbill", fields("costobject", "adjustqty", index), filter.toArray(), null);
    }

    /** The selected fields: the cost object, the quantity at the index, and 0 for the others. */
    private static String fields(String costObject, String qty, int index) {
        // Example: fields("costobject", "adjustqty", 1) gives "costobject costobject,0
        // startnum,adjustqty startchangenum,0 currentinput,0 currentfinish,0 endproductchange".
        StringBuilder fields = new StringBuilder(costObject).append(" costobject");
        for (int i = 0; i < QTY_FIELDS.length; i++) {
            fields.append(',').append(i == index ? qty : "0").append(' ').append(QTY_FIELDS[i]);
        }
        return fields.toString();
    }

    /**
     * The ending WIP quantity by "manuorg@costcenter@costobject": start + start changes + input -
     * finished + end changes.
     */
    public Map<String, BigDecimal> loadDataDataSetConvertMap(DataSet dataSet) {
        Map<String, BigDecimal> quantities = new HashMap<>();
        for (Row row : dataSet) {
            // Nulls count as zero. Example: start 10, start change 2, input 5, finished 8, end
            // change -1 gives 8.
            BigDecimal qty = BigDecimalUtil.getOrZero(row.getBigDecimal("startnum")).add(BigDecimalUtil.getOrZero(row.getBigDecimal("startchangenum"))).add(BigDecimalUtil.getOrZero(row.getBigDecimal("currentinput")))
                    .subtract(BigDecimalUtil.getOrZero(row.getBigDecimal("currentfinish"))).add(BigDecimalUtil.getOrZero(row.getBigDecimal("endproductchange")));
            // A later row with the same key replaces the earlier value rather than adding to it.
            quantities.put(row.getLong("manuorg") + "@" + row.getLong("costcenter") + "@" + row.getLong("costobject"), qty);
        }
        return quantities;
    }
}
