/*
 * Runs three checks in order for the org, cost account and period taken from the JSON parameter.
 * It checks that product type "C" cost objects exist, that completed output of the period names
 * only those, and how many have calculation results. Progress goes to the task record through the
 * base class step methods, whose indexes follow the order of `beginSteps`. The findings become the
 * calc report's rows, and `finish` points to the end page with an ordered JSON of parameters. The
 * `finally` block releases the locks even when a check throws.
 */
package kd.macc.aca.algox.task;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.operate.MutexHelper;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.macc.aca.algox.enums.AcaMutexEnum;
import kd.macc.aca.algox.utils.AcaMutexHelper;

/**
 * 期末成本计算检查：在核算组织、成本账簿、期间范围内检查核算对象、完工产量和计算结果，
 * 结果写入计算报告分录，结束后释放为它取得的锁（计算锁，或成本还原的两把锁），并指向结束页（aca_terminalcalcend）。
 **/
public class CheckTask extends TaskRunning {

    /**
     * Form named as the next page when the task ends.
     */
    public static final String END_PAGE = "aca_terminalcalcend";

    public CheckTask(String param) {
        super(param);
    }

    @Override
    public void run() {
        long begin = System.currentTimeMillis();
        // `paramLong` takes the first key present, so either spelling of each parameter works; a
        // missing one reads as 0.
        long orgId = paramLong("org", "calOrgId");
        long costAccountId = paramLong("costaccount", "costAccountId");
        long periodId = paramLong("period", "periodId");
        try {
            String rangeStep = ResManager.loadKDString("核算范围检查", "CheckTask_0", "macc-aca-algox");
            String outputStep = ResManager.loadKDString("完工产量检查", "CheckTask_1", "macc-aca-algox");
            String resultStep = ResManager.loadKDString("计算结果检查", "CheckTask_2", "macc-aca-algox");
            // Must run before any `startStep`, which reads steps by index 0 to 2 in this order.
            beginSteps(rangeStep, outputStep, resultStep);
            // May be null; the output check then finds no strangers and passes.
            DynamicObject period = BusinessDataServiceHelper.loadSingle(periodId, "bd_period");
            List<String[]> findings = new ArrayList<>();
            int failCount = 0;

            startStep(0);
            // Keeps query order and drops repeated ids.
            Set<Long> costObjects = new LinkedHashSet<>();
            QFilter rangeFilter = new QFilter("org", "=", orgId);
            rangeFilter.and("producttype", "=", "C");
            // Zero means no production org was given, so every cost object of the org counts.
            if (paramLong("manuOrgId") != 0L) {
                rangeFilter.and("manuorg", "=", paramLong("manuOrgId"));
            }
            for (DynamicObject costObject : QueryServiceHelper.query("cad_costobject", "id", rangeFilter.toArray())) {
                costObjects.add(costObject.getLong("id"));
            }
            boolean rangeOk = !costObjects.isEmpty();
            findings.add(new String[]{rangeStep, String.format(ResManager.loadKDString("成本核算对象%s个。", "CheckTask_3", "macc-aca-algox"),
                    costObjects.size())});
            // `failCount` counts failing checks; only the range and output checks can add to it.
            failCount += rangeOk ? 0 : 1;
            endStep(0, rangeOk);

            startStep(1);
            List<Long> strangers = new ArrayList<>();
            if (period != null) {
                QFilter outputFilter = new QFilter("org", "=", orgId);
                outputFilter.and("billstatus", "=", "C");
                outputFilter.and("bookdate", ">=", period.getDate("begindate"));
                outputFilter.and("bookdate", "<=", period.getDate("enddate"));
                for (DynamicObject output : QueryServiceHelper.query("cad_factnedoutputbill", "entryentity.costobject costobject",
                        outputFilter.toArray())) {
                    // Each output row outside the range adds an entry, so the same cost object id
                    // can appear more than once.
                    if (!costObjects.contains(output.getLong("costobject"))) {
                        strangers.add(output.getLong("costobject"));
                    }
                }
            }
            // The list is printed with its `toString`, for example "[101, 102]".
            findings.add(new String[]{outputStep, strangers.isEmpty() ? ResManager.loadKDString("完工产量均属于核算范围。", "CheckTask_4", "macc-aca-algox")
                    : String.format(ResManager.loadKDString("完工产量的成本核算对象不在核算范围内：%s", "CheckTask_5", "macc-aca-algox"), strangers)});
            failCount += strangers.isEmpty() ? 0 : 1;
            endStep(1, strangers.isEmpty());

            startStep(2);
            QFilter resultFilter = new QFilter("org", "=", orgId);
            resultFilter.and("costaccount", "=", costAccountId);
            resultFilter.and("period", "=", periodId);
            resultFilter.and("costobject", "in", costObjects);
            Set<Long> calculated = new LinkedHashSet<>();
            for (DynamicObject result : QueryServiceHelper.query("aca_calcresult", "costobject", resultFilter.toArray())) {
                calculated.add(result.getLong("costobject"));
            }
            // Results are filtered to the range set, so `calculated` is a subset and the "without"
            // count is never negative.
            findings.add(new String[]{resultStep, String.format(ResManager.loadKDString("有计算结果的成本核算对象%1$s个，没有的%2$s个。",
                    "CheckTask_6", "macc-aca-algox"), calculated.size(), costObjects.size() - calculated.size())});
            // Only informative: this step is always marked done.
            endStep(2, true);

            long calcReportId = paramLong("calcReportId");
            // The report and the task record both treat the run as successful exactly when
            // `failCount` is 0.
            writeReport(calcReportId, findings, failCount == 0);
            // An ordered fastjson object, so the keys keep the order they are put in.
            JSONObject next = new JSONObject(true);
            // Elapsed seconds, cut down to whole seconds by integer division.
            next.put("time", (System.currentTimeMillis() - begin) / 1000);
            next.put("checkFailCount", failCount);
            next.put("successCcCount", calculated.size());
            next.put("orgId", orgId);
            next.put("periodId", periodId);
            next.put("costAccountId", costAccountId);
            next.put("manuorgId", paramLong("manuOrgId"));
            next.put("currencyId", paramLong("currencyId"));
            // The report id is passed under two keys.
            next.put("checkResultId", calcReportId);
            next.put("calcReportId", calcReportId);
            // A missing flag reads as false and is passed as the string "false".
            next.put("calcReduct", String.valueOf(param.getBooleanValue("calcreduct")));
            if (param.get("calSchemeId") != null) {
                next.put("calSchemeId", param.getLong("calSchemeId"));
            }
            // The full original parameter goes along so the end page can run the calculation
            // again.
            next.put("srcCalcJsonStr", param.toJSONString());
            finish(failCount == 0, END_PAGE, next.toJSONString());
        } finally {
            // The presence of `calDimension` is what marks a cost reduction run.
            if (param.containsKey("calDimension")) {
                // a cost reduction: the end page's two locks, the second keyed as it took it
                String reductKey = costAccountId + (param.get("manuOrgId") == null ? "" : param.getString("manuOrgId"));
                AcaMutexHelper.releaseMutex(AcaMutexEnum.CALC_COSTREDC, costAccountId);
                MutexHelper.release("sca_factcostreduction", "reductcalc", String.valueOf(reductKey.hashCode()));
            } else {
                // Any other run releases only the calculation lock on the cost account.
                AcaMutexHelper.releaseMutex(AcaMutexEnum.CALC_CALCULATE, costAccountId);
            }
        }
    }

    /** The findings become the report's rows; the report is done (type 1) or failed (type 3). */
    private void writeReport(long calcReportId, List<String[]> findings, boolean success) {
        // When the report does not exist, nothing is written and the task still finishes.
        DynamicObject report = BusinessDataServiceHelper.loadSingle(calcReportId, "aca_calcreport");
        if (report == null) {
            return;
        }
        DynamicObjectCollection rows = report.getDynamicObjectCollection("entryentity");
        // Earlier rows are dropped, so a rerun replaces its findings rather than adding to them.
        rows.clear();
        for (String[] finding : findings) {
            DynamicObject row = new DynamicObject(report.getDataEntityType().entry("entryentity"));
            row.set("item", finding[0]);
            row.set("result", finding[1]);
            rows.add(row);
        }
        report.set("type", success ? "1" : "3");
        report.set("endtime", new Date());
        SaveServiceHelper.save(new DynamicObject[]{report});
    }
}
