/*
 * Adds three toolbar actions to the calc result list. Both "btn_thirdgen" and "btn_thirddel" need
 * exactly one selected row. They turn it into "org@costaccount@period" keys, and either generate
 * the third-tab data through AcaThirdDataGenHelper or, after a Yes/No confirm, delete the rows of
 * t_aca_calcresultconventry by direct SQL. "btn_updjoinproduct" runs across every org and cost
 * account with results. For each previous period that has product-group cost objects but no type A
 * or B entry rows, it inserts joint and by-product rows into t_aca_calcresultentry with a batch
 * insert. Quantities for those rows come from planned and actual output bills.
 */
package kd.macc.aca.formplugin.calc;

import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.id.ID;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.aca.algox.utils.AcaThirdDataGenHelper;
import kd.macc.aca.algox.utils.BigDecimalUtil;
import kd.macc.cad.common.helper.PeriodHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;

public class CalcResultListPlugin  extends AbstractListPlugin {
    private static final Log logger = LogFactory.getLog(CalcResultListPlugin.class);
    /**
     * Callback id that ties the delete confirmation shown in itemClick to its handling in
     * confirmCallBack.
     */
    private static final String DEL_OPTION = "deleteThirdData";
    /**
     * The 14 placeholders are filled by position from the Object arrays built in
     * updateJointProductComLine, so both must keep the same column order.
     */
    private static final String INSERT_CALRESULT_ENTRY_SQL= "INSERT INTO t_aca_calcresultentry (FId,FEntryId,fseq,ftype,frelacostobjectid,frelaproducttype,fpdstartqty,fpdcurrqty,fpdsumqty,fyearpdsumqty,fpdendqty,fcurrcomqty,fsumcomqty,fyearsumcomqty) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        switch (evt.getItemKey()) {
        case "btn_thirdgen":
            List<Long> ids = getSelectIds();
            // Exactly one distinct row is required, so orgSet below holds one key and at most one
            // generation runs per click.
            if (ids.isEmpty() || ids.size() > 1) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择一条需要生成第3页签的行数据。", "CalcResultListPlugin_0", "macc-aca-formplugin"));
                return;
            }
            Set<String> orgSet = getOrgCostAccountPeriodData(ids);
            for (String orgStr : orgSet) {
                String[] arr = orgStr.split("@");
                // Splits a key built by getOrgCostAccountPeriodData, e.g. "101@202@303" gives org
                // 101, cost account 202, period 303.
                Long orgId = Long.valueOf(arr[0]), costaccountId = Long.valueOf(arr[1]), periodId = Long.valueOf(arr[2]);
                // Uses the same condition that deletion uses to find third-tab data, so generation
                // is refused whenever a delete would find something.
                if (existsThirdData(orgId, costaccountId, periodId)) {
                    this.getView().showTipNotification(ResManager.loadKDString("“核算组织+成本账簿+期间”已生成第3页签数据，不能重复生成。", "CalcResultListPlugin_1", "macc-aca-formplugin"));
                    return;
                }
                try {
                    AcaThirdDataGenHelper.genThirdData(orgId, costaccountId, periodId);
                } catch (Exception ex) {
                    logger.error("生成第3页签失败", ex);
                    this.getView().showErrorNotification(ResManager.loadKDString("操作失败！", "CalcResultListPlugin_2", "macc-aca-formplugin"));
                    return;
                }
            }
            this.getView().showSuccessNotification(ResManager.loadKDString("操作成功！", "CalcResultListPlugin_3", "macc-aca-formplugin"));
            break;
        case "btn_thirddel":
            ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener(DEL_OPTION, this);
            String confirmTip = ResManager.loadKDString("确认删除对应期间计算结果单的第3个页签数据吗？",
                    "CalcResultListPlugin_4",
                    "macc-cad-formplugin");
            getView().showConfirm(confirmTip, MessageBoxOptions.YesNo,
                    ConfirmTypes.Default, confirmCallBacks);
            break;

        case "btn_updjoinproduct":
            int lines = updateJointProductComLine();
            // The number shown is the count of entry rows queued for insert across all org and
            // cost account pairs.
            this.getView().showSuccessNotification(String.format(ResManager.loadKDString("操作成功，成功生成%s条记录。", "CalcResultListPlugin_7", "macc-aca-formplugin"), lines));
        default:
        }
    }

    private int updateJointProductComLine() {
        int lines = 0;
        // Distinct org, cost account and period combinations, reduced to the latest period each
        // org and cost account pair has results for.
        DataSet ds = QueryServiceHelper.queryDataSet("aca_calcresult", "aca_calcresult", "org,costaccount,period", null, null).distinct();
        ds = ds.groupBy(new String[] {"org", "costaccount"}).max("period").finish();
        for (Row row : ds) {
            Long orgId = row.getLong("org");
            Long costaccountId = row.getLong("costaccount");
            Long periodId = row.getLong("period");
            // The cost account's current period, when one exists, replaces that latest period; the
            // rows are then built for the period before it.
            DynamicObject dynCurrentPeriod = PeriodHelper.getCurrentPeriod(costaccountId);
            if (dynCurrentPeriod != null)
                periodId = dynCurrentPeriod.getLong("id");
            if (CadEmptyUtils.isEmpty(periodId))
                continue;

            // 计算上一期间
            Long prePeriodId = kd.macc.aca.algox.utils.PeriodHelper.getPrePeriodId(periodId);
            if (CadEmptyUtils.isEmpty(prePeriodId))
                continue;

            // 找出上期的联副产品生产订单
            QFilter filter = new QFilter("org", QCP.equals, orgId);
            filter.and("costaccount", QCP.equals, costaccountId);
            filter.and("period", QCP.equals, prePeriodId);
            // Only cost objects that belong to a product group are considered main products here.
            filter.and("costobject.productgroup", QCP.large_than, 0L);
            DataSet lastCostobjectDs =
                    QueryServiceHelper.queryDataSet("Calcresult", "aca_calcresult",
                            "id,costobject,costobject.srcbillnumber orderno,costobject.productgroup productgroup",
                            filter.toArray(), null);
            Set<Long> costobjectIds = Sets.newHashSetWithExpectedSize(16);
            Set<Long> productgroupIds = Sets.newHashSetWithExpectedSize(16);
            Set<String> orderNos = Sets.newHashSetWithExpectedSize(16);
            // Iterates a copy so that lastCostobjectDs is still available for the join further
            // down.
            DataSet lastCostobjectCopyDs = lastCostobjectDs.copy();
            for (Row coRow : lastCostobjectCopyDs) {
                costobjectIds.add(coRow.getLong("costobject"));
                productgroupIds.add(coRow.getLong("productgroup"));
                orderNos.add(coRow.getString("orderno"));
            }
            if (costobjectIds.isEmpty())
                continue;

            // 判断上期是否已经存在联副产品行。
            QFilter qFilter = new QFilter("org", QCP.equals, orgId);
            qFilter.and("costaccount", QCP.equals, costaccountId);
            qFilter.and("period", QCP.equals, prePeriodId);
            qFilter.and("costobject", QCP.in, costobjectIds);
            qFilter.and("entryentity.relaproducttype", QCP.in, new String[] {"A", "B"});
            // If any previous-period result of these cost objects already has entry rows of type A
            // or B, this pair is skipped. This keeps repeated clicks from inserting the same rows
            // twice.
            if (QueryServiceHelper.exists("aca_calcresult", qFilter.toArray())) {
                continue;
            }

            // 找出对应的联副产品成本对象。
            QFilter relaFilter = new QFilter("org", QCP.equals, orgId);
            relaFilter.and("productgroup", QCP.in, productgroupIds);
            relaFilter.and("srcbillnumber", QCP.in, orderNos);
            relaFilter.and("producttype", QCP.in, new String[] {"A", "B"});
            DataSet relaCostobjectDs =
                    QueryServiceHelper.queryDataSet("Calcresult", "cad_costobject",
                            "id costobject,srcbillnumber,productgroup,producttype,material,bomversion,auxpty",
                            relaFilter.toArray(), null);

            // 关联计算结果表。
            relaCostobjectDs = lastCostobjectDs.join(relaCostobjectDs).on("productgroup", "productgroup")
                    .on("orderno", "srcbillnumber")
                    .select(new String[] {"id", "costobject maincostobject"},
                            new String[] {"costobject", "producttype", "material", "bomversion", "auxpty"})
                    .finish();
            Set<Long> relaCostobjectIds = Sets.newHashSetWithExpectedSize(16);
            DataSet relaCostobjectCopyDs = relaCostobjectDs.copy();
            for (Row sideRow : relaCostobjectCopyDs) {
                relaCostobjectIds.add(sideRow.getLong("costobject"));
            }
            if (relaCostobjectIds.isEmpty())
                continue;
            Date periodBeginDate = kd.macc.aca.algox.utils.PeriodHelper.getPeriodBeginDate(periodId);
            if (periodBeginDate == null)
                continue;

            QFilter planFilter = new QFilter("appnum", QCP.equals, "aca");
            // Bills dated before the current period's begin date are counted, which means every
            // earlier bill and not just those of the previous period.
            planFilter.and("bizdate", QCP.less_than, periodBeginDate);
            planFilter.and("billstatus", QCP.equals, "C");
            planFilter.and("accountorg", QCP.equals, orgId);
            planFilter.and("costobject", QCP.in, relaCostobjectIds);
            DataSet planDs = QueryServiceHelper.queryDataSet("plannedoutputbill", "cad_plannedoutputbill",
                    "billno,costobject,qty planQty,0 finQty", planFilter.toArray(), null);

            QFilter factFilter = new QFilter("appnum", QCP.equals, "aca");
            factFilter.and("bookdate", QCP.less_than, periodBeginDate);
            factFilter.and("billstatus", QCP.equals, "C");
            factFilter.and("org", QCP.equals, orgId);
            factFilter.and("entryentity.costobject", QCP.in, relaCostobjectIds);
            DataSet factDs = QueryServiceHelper.queryDataSet("factnedoutputbill", "cad_factnedoutputbill",
                    "billno,entryentity.costobject as costobject,0 planQty,entryentity.qty finQty",
                    factFilter.toArray(), null);
            DataSet resultDs = planDs.union(factDs);

            // Example: a planned bill of 100 and actual bills of 30 and 40 for one cost object
            // give planQty 100 and finQty 70, so endQty below is 30.
            resultDs = resultDs.groupBy(new String[] {"costobject"}).sum("planQty").sum("finQty").finish();
            // Joins the totals back so that each row again carries the calc result id and product
            // type. Cost objects with no bills drop out of the join.
            resultDs = relaCostobjectDs.join(resultDs).on("costobject", "costobject")
                    .select(relaCostobjectDs.getRowMeta().getFieldNames(), new String[] {"planQty", "finQty"})
                    .finish();
            if (!resultDs.isEmpty()) {
                List<Object[]> entrys = new ArrayList<>();
                for (Row newRow : resultDs) {
                    BigDecimal planQty = BigDecimalUtil.getOrZero(newRow.getBigDecimal("planQty"));
                    BigDecimal finQty = BigDecimalUtil.getOrZero(newRow.getBigDecimal("finQty"));
                    BigDecimal endQty = planQty.subtract(finQty);
                    // Follows the INSERT column order: result id as FId, a new entry id, seq 777,
                    // type "finalResult", related cost object and product type, start qty 0,
                    // planQty for the current, cumulative and year cumulative qty, planQty minus
                    // finQty as the end qty, and finQty for the three completion qtys.
                    Object[] entry = new Object[] {newRow.getLong("id"), ID.genLongId(), 777, "finalResult",
                            newRow.getLong("costobject"), newRow.getString("producttype"), BigDecimal.ZERO, planQty,
                            planQty, planQty, endQty, finQty, finQty, finQty};
                    entrys.add(entry);
                    lines++;
                }
                // 数据入库。
                if (!CollectionUtils.isEmpty(entrys)) {
                    this.executeBatch(entrys);
                }
            }
        }
        return lines;
    }

    private void executeBatch(List<Object[]> entrys) {
        // Runs every row through one prepared insert on the "cal" route; the rows bypass the
        // entity model.
        DB.executeBatch(DBRoute.of("cal"), INSERT_CALRESULT_ENTRY_SQL, entrys);
    }

    @Override
    public void confirmCallBack(final MessageBoxClosedEvent e) {
        super.confirmCallBack(e);
        // Deletion runs only when Yes is pressed on the confirm opened by "btn_thirddel"; other
        // confirms and No are ignored here.
        if (e.getResult() == MessageBoxResult.Yes
                && StringUtils.equals(CalcResultListPlugin.DEL_OPTION, e.getCallBackId()))
            this.delCalResultConventry();
    }

    private boolean delCalResultConventry() {
        // The selection is read again when the confirm closes, so it reflects the rows selected at
        // that moment.
        List<Long> ids = this.getSelectIds();
        if (ids.isEmpty() || ids.size() > 1) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择一条需要删除第3页签的行数据。",
                    "CalcResultListPlugin_5", "macc-aca-formplugin"));
            return false;
        }
        Set<String> orgSet = getOrgCostAccountPeriodData(ids);
        for (String orgStr : orgSet) {
            String[] arr = orgStr.split("@");
            Long orgId = Long.valueOf(arr[0]), costaccountId = Long.valueOf(arr[1]), periodId = Long.valueOf(arr[2]);
            List<Long> thirdDataIds = getThirdDataIds(orgId, costaccountId, periodId);
            // With one selected row there is one key, so one success or "no data" notice is shown.
            if (!CollectionUtils.isEmpty(thirdDataIds)) {
                this.doExecute(thirdDataIds);
                this.getView()
                        .showSuccessNotification(
                                ResManager.loadKDString(
                                        "操作成功！",
                                        "CalcResultListPlugin_3", "macc-aca-formplugin"));
            } else {
                this.getView()
                        .showTipNotification(
                                ResManager.loadKDString(
                                        "无数据可以删除。",
                                        "CalcResultListPlugin_6", "macc-aca-formplugin"));
            }
        }
        return true;
    }

    private void doExecute(List<Long> thirdDataIds) {
        // Deletes by parent id only, which removes every row of that entry for each listed calc
        // result.
        DB.execute(DBRoute.of("cal"), "delete from t_aca_calcresultconventry where fid in " + setToSql(thirdDataIds));
    }

    private List<Long> getThirdDataIds(Long orgId, Long costaccountId, Long periodId) {
        QFilter filter = new QFilter("org", QCP.equals, orgId);
        filter.and("costaccount", QCP.equals, costaccountId);
        filter.and("period", QCP.equals, periodId);
        // The condition on the entry id limits the match to calc results that have rows in
        // convsubmatentryentity.
        filter.and("convsubmatentryentity.id", QCP.large_equals, 0L);
        DataSet ds = QueryServiceHelper.queryDataSet("aca_calcresult", "aca_calcresult", "id", filter.toArray(), null)
                .distinct();
        List<Long> ids = new ArrayList<>();
        for (Row row : ds) {
            ids.add(row.getLong("id"));
        }
        return ids;
    }

    private boolean existsThirdData(Long orgId, Long costaccountId, Long periodId) {
        QFilter filter = new QFilter("org", QCP.equals, orgId);
        filter.and("costaccount", QCP.equals, costaccountId);
        filter.and("period", QCP.equals, periodId);
        filter.and("convsubmatentryentity.id", QCP.large_equals, 0L);
        return QueryServiceHelper.exists("aca_calcresult", filter.toArray());
    }

    private Set<String> getOrgCostAccountPeriodData(List<Long> ids) {
        QFilter filter = new QFilter("id", QCP.in, ids);
        DataSet ds = QueryServiceHelper
                .queryDataSet("aca_calcresult", "aca_calcresult", "org,costaccount,period", filter.toArray(), null)
                .distinct();
        Set<String> orgSet = Sets.newHashSet();
        for (Row row : ds) {
            // Builds the "org@costaccount@period" key that itemClick and delCalResultConventry
            // split on "@". The set removes duplicates when several rows share a combination.
            String key = String.format("%s@%s@%s", row.getLong("org"), row.getLong("costaccount"), row.getLong("period"));
            orgSet.add(key);
        }
        return orgSet;
    }

    /**
     * 获取选择的数据ID
     */
    protected List<Long> getSelectIds() {
        // Ids are kept in selection order and duplicates are dropped. Callers reject any result
        // whose size is not exactly one.
        BillList billList = this.getControl("billlistap");
        ListSelectedRowCollection rows = billList.getSelectedRows();
        List<Long> ids = new ArrayList<>(rows.size());
        for (int i = 0; i < rows.size(); i++) {
            Long id = (Long) rows.get(i).getPrimaryKeyValue();
            if (!ids.contains(id)) {
                ids.add(id);
            }
        }
        return ids;
    }

    /**
     * Joins ids into a SQL list, e.g. [5, 7] becomes "(5,7)" after the trailing comma is removed.
     * Its only caller here passes a non-empty list.
     */
    public static String setToSql(Collection<Long> ids) {
        StringBuilder sql = new StringBuilder();
        sql.append('(');
        for (Long id : ids) {
            sql.append(id).append(',');
        }
        sql.deleteCharAt(sql.length() - 1);
        sql.append(')');
        return sql.toString();
    }
}
