/*
 * Builds and runs a multi-factory close-account grid: on load it checks the user's permitted orgs,
 * closes the form when none of their cost accounts uses multi-factory, and otherwise fills the
 * entry grid from four queried datasets joined by org, cost account and factory. Toolbar clicks
 * pass through beforeItemClick, which rejects empty selections and checks permission, and then
 * itemClick, which runs close, undo or refresh. Close and undo turn the selected rows into
 * parameter objects, hand them to AcaCloseAccountBiz and write each row's result code, log and
 * close period back from the returned failure map.
 */
package kd.macc.aca.formplugin.closeaccount;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.macc.aca.algox.utils.AcaMutexHelper;
import kd.macc.aca.business.invocation.closeaccount.AcaCloseAccountBiz;
import kd.macc.aca.common.closeaccount.AcaCloseAccountParam;
import kd.macc.cad.common.helper.CostAccountHelper;
import kd.macc.cad.common.helper.ImportServiceHelper;
import kd.macc.cad.common.helper.OrgHelper;
import kd.macc.cad.common.helper.PermissionHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * 多工厂关账Plugin
 *
 */
public class AcaCloseAccountPlugin extends AbstractFormPlugin {

    /**
     * Used only by initData to log how long each dataset query and the join take.
     */
    private static final Log logger = LogFactory.getLog(AcaCloseAccountPlugin.class);

    /**
     * Item keys shared by beforeItemClick and itemClick, so the check and the action dispatch on
     * the same strings.
     */
    private static final String BTN_CLOSE_ACCOUNT = "btn_closeaccount";// 关账
    private static final String BTN_UN_CLOSE_ACCOUNT = "btn_uncloseaccount";// 反关账

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Without this listener neither beforeItemClick nor itemClick fires for the toolbar
        // buttons.
        Toolbar toolbarAp = this.getControl("toolbarap");
        toolbarAp.addItemClickListener(this);
    }

    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        String itemKey = evt.getItemKey();
        EntryGrid entryGrid = this.getControl("entryentity");// 分录标识
        // Read here only to reject an empty selection; closeAccount and undoCloseAccount read the
        // selection again.
        int[] selectedRowIndexs = entryGrid.getSelectRows();
        switch (itemKey) {
            case BTN_CLOSE_ACCOUNT:
                // Cancelling stops itemClick from running, so closeAccount never receives an empty
                // row set.
                if (selectedRowIndexs.length == 0) {
                    this.getView()
                        .showTipNotification(ResManager.loadKDString("没有选中行", "AcaCloseAccountPlugin_0", "macc-aca-formplugin", new Object[0]));
                    evt.setCancel(true);
                    return;
                }
                // The permission check can cancel too; only when nothing cancels does itemClick
                // call closeAccount.
                isHasPermission(evt, "/O6GR+6VXPQ2");
                break;
            case BTN_UN_CLOSE_ACCOUNT:
                if (selectedRowIndexs.length == 0) {
                    this.getView()
                        .showTipNotification(ResManager.loadKDString("没有选中行", "AcaCloseAccountPlugin_0", "macc-aca-formplugin", new Object[0]));
                    evt.setCancel(true);
                    return;
                }
                // Same guard as close, but checked against a different permission item.
                isHasPermission(evt, "/O6GVID5/Q7Z");
                break;
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        switch (itemKey) {
            case BTN_CLOSE_ACCOUNT:
                this.closeAccount();
                break;
            case BTN_UN_CLOSE_ACCOUNT:
                this.undoCloseAccount();
                break;
            // Refresh reloads the whole grid through initData, with no selection or permission
            // check.
            case "btn_refresh":
                initData();
                break;
        }
    }

    /**
     * Gets the orgs where the current user holds permItem on sca_closeaccount. A null list lets
     * the click pass. An empty list, or one without the current org, cancels it and shows an
     * error. For example, a list of 100 and 200 with current org 300 cancels.
     */
    private void isHasPermission(BeforeItemClickEvent evt, String permItem) {
        List<Long> orgPermission = PermissionHelper.getUserPermOrgs(RequestContext.get().getCurrUserId(), "sca_closeaccount", permItem);
        // 【多工厂】关账 权限检查
        // orgPermission==null 校验通过
        if (null == orgPermission) {
            return;
        }
        if (orgPermission.size() == 0 || !orgPermission.contains(RequestContext.get().getOrgId())) {
            evt.setCancel(true);
            this.getView().showErrorNotification(
                    ResManager.loadKDString("很抱歉！您没有此操作的功能权限，请联系管理员。", "AcaCloseAccountPlugin_1", "macc-aca-formplugin", new Object[0]));
        }
    }

    /**
     * 关账
     */
    private void closeAccount() {
        EntryGrid entryGrid = this.getControl("entryentity");// 分录标识
        int[] selectedRowIndexs = entryGrid.getSelectRows();

        // Parameters come back in the same order as selectedRowIndexs.
        List<AcaCloseAccountParam> params = this.buildCloseAccountParams(selectedRowIndexs);

        // 分配计算互斥校验
        for (AcaCloseAccountParam param : params) {
            // A blank message means no conflict. The first non-blank message aborts the whole
            // batch before any account is closed, and leaves the grid unchanged.
            String errorInfo = AcaMutexHelper.checkAllocCalcMutex(String.valueOf(param.getCostAccount()));
            if (StringUtils.isNotBlank(errorInfo)) {
                this.getView().showErrorNotification(errorInfo);
                return;
            }
        }

        AcaCloseAccountBiz closeAccountBiz = new AcaCloseAccountBiz(params);
        Map<String, String> resultMap = closeAccountBiz.doCloseAccount();
        // true selects close codes A and B, and copies the current period into the close period of
        // each successful row.
        this.updateEntryResult(selectedRowIndexs, resultMap, true);

    }

    /**
     * 反关账
     */
    private void undoCloseAccount() {
        EntryGrid entryGrid = this.getControl("entryentity");// 分录标识
        int[] selectedRowIndexs = entryGrid.getSelectRows();

        List<AcaCloseAccountParam> acaCloseAccountParams = this.buildCloseAccountParams(selectedRowIndexs);
        AcaCloseAccountBiz acaCloseAccountBiz = new AcaCloseAccountBiz(acaCloseAccountParams);
        // Undo skips the allocation mutex check and passes false, so successful rows get code C
        // and a cleared close period.
        Map<String, String> resultMap = acaCloseAccountBiz.undoCloseAccount();
        this.updateEntryResult(selectedRowIndexs, resultMap, false);
    }

    /**
     * resultMap holds only failures, keyed by calorg, manuorg and cost account ids joined with
     * "&". A row whose key is absent counts as a success. For example, a row with ids 1, 2 and 3
     * gives key "1&2&3". If the map has that key, a close sets result B and copies the message
     * into log.
     */
    private void updateEntryResult(int[] selectedRowIndexs, Map<String, String> resultMap, boolean isClose) {
        String successResult = "A";
        String failResult = "B";
        if (!isClose) {
            successResult = "C";
            failResult = "D";
        }
        for (int i = 0; i < selectedRowIndexs.length; i++) {
            // All three org objects are dereferenced, so each selected row needs calorg, manuorg
            // and costaccount filled to build its key.
            DynamicObject calorg = (DynamicObject) this.getModel().getValue("calorg", selectedRowIndexs[i]);
            DynamicObject manuorg = (DynamicObject) this.getModel().getValue("manuorg", selectedRowIndexs[i]);
            DynamicObject costaccount = (DynamicObject) this.getModel().getValue("costaccount", selectedRowIndexs[i]);
            String key = calorg.getString("id") + "&" + manuorg.getString("id") + "&" + costaccount.getString("id");

            if (resultMap.containsKey(key)) {
                this.getModel().setValue("result", failResult, selectedRowIndexs[i]);
                this.getModel().setValue("log", resultMap.get(key), selectedRowIndexs[i]);
            } else {
                if (isClose) {
                    // On success the grid's close period becomes the period just closed, matching
                    // what buildCloseAccountParams sent.
                    this.getModel().setValue("closeperiod", this.getModel().getValue("currentperiod", selectedRowIndexs[i]), selectedRowIndexs[i]);
                } else {
                    // A successful undo empties the close period.
                    this.getModel().setValue("closeperiod", null, selectedRowIndexs[i]);
                }
                this.getModel().setValue("result", successResult, selectedRowIndexs[i]);
                // Clears any message left by an earlier failed run on this row.
                this.getModel().setValue("log", null, selectedRowIndexs[i]);
            }
        }
    }

    /**
     * 构建关账参数
     */
    private List<AcaCloseAccountParam> buildCloseAccountParams(int[] selectedRowIndexs) {
        // One parameter per selected row, in selection order.
        List<AcaCloseAccountParam> params = new ArrayList<>(selectedRowIndexs.length);
        for (int i = 0; i < selectedRowIndexs.length; i++) {
            AcaCloseAccountParam acaCloseAccountParam = new AcaCloseAccountParam();

            DynamicObject calorg = (DynamicObject) this.getModel().getValue("calorg", selectedRowIndexs[i]);
            // Each empty field yields null id and name, not an exception.
            acaCloseAccountParam.setCalOrg(calorg != null ? calorg.getLong("id") : null);
            acaCloseAccountParam.setCalOrgName(calorg != null ? calorg.getString("name") : null);

            DynamicObject manuorg = (DynamicObject) this.getModel().getValue("manuorg", selectedRowIndexs[i]);
            acaCloseAccountParam.setManuOrg(manuorg != null ? manuorg.getLong("id") : null);
            acaCloseAccountParam.setManuOrgName(manuorg != null ? manuorg.getString("name") : null);

            DynamicObject costaccount = (DynamicObject) this.getModel().getValue("costaccount", selectedRowIndexs[i]);
            acaCloseAccountParam.setCostAccount(costaccount != null ? costaccount.getLong("id") : null);
            acaCloseAccountParam.setCostAccountName(costaccount != null ? costaccount.getString("name") : null);

            DynamicObject currentperiod = (DynamicObject) this.getModel().getValue("currentperiod", selectedRowIndexs[i]);
            // The row's current period is sent as the close period for both close and undo.
            acaCloseAccountParam.setClosePeriod(currentperiod != null ? currentperiod.getLong("id") : null);
            params.add(acaCloseAccountParam);
        }
        return params;
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // true means no permitted cost account uses multi-factory. The form shows a message and
        // closes, and initData is never reached.
        boolean notEnableMulFactory = this.validateBeforeOpenForm();
        if (notEnableMulFactory) {
            this.getView().showMessage(ResManager.loadKDString("核算组织未启用多工厂核算，不需要处理成本关账。", "AcaCloseAccountPlugin_2", "macc-aca-formplugin", new Object[0]));
            this.getView().close();
            return;
        }
        this.initData();

    }

    /**
     * 校验打开表单前条件 不在校验打开表单后关闭
     */
    private boolean validateBeforeOpenForm() {
        // Starts as "not enabled" and flips to false as soon as one cost account is found enabled.
        boolean flag = true;
        Long userId = java.lang.Long.valueOf(RequestContext.get().getUserId());
        String appId = this.getView().getFormShowParameter().getAppId();
        // With permission on all orgs, the check returns false at once and the form opens without
        // looking at cost accounts.
        HasPermOrgResult rs = PermissionServiceHelper.getAllPermOrgs(userId, appId, "aca_closeaccount", "47150e89000000ac");
        boolean hasAllOrgPerm = rs.hasAllOrgPerm();
        if (hasAllOrgPerm) {
            return false;
        }
        List<Long> hasPermOrgs = rs.getHasPermOrgs();
        // No permitted org, or none left after the duty filter, keeps the form from opening.
        if (CadEmptyUtils.isEmpty(hasPermOrgs)) {
            return true;
        }
        // Keeps only orgs that have the duty passed as "10"; the same filter is used in initData.
        List<Long> orgList = OrgUnitServiceHelper.filterOrgDuty(hasPermOrgs, "10");
        if (CadEmptyUtils.isEmpty(orgList)) {
            return true;
        }
        Set<Long> acctIdSet = this.getCostAcctIdSet(orgList, this.getView().getFormShowParameter().getAppId());
        for (Iterator<Long> ite = acctIdSet.iterator(); ite.hasNext(); ) {
            Long costAcctId = ite.next();
            // The loop stops at the first cost account with multi-factory enabled.
            boolean enableMulFactory = CostAccountHelper.isEnableMulFactory(costAcctId);
            if (enableMulFactory) {
                flag = false;
                break;
            }
        }
        return flag;
    }

    /**
     * Queries sca_startstdcost for cost accounts that are enabled, initialised and active under
     * the given orgs and app. It returns their distinct ids; the name column is read but only the
     * id is kept.
     */
    private Set<Long> getCostAcctIdSet(List<Long> orgList, String appNum) {
        String fields = "entryentity.costaccount.id id,entryentity.costaccount.name name";
        QFilter orgFilter = new QFilter("org", "in", orgList);
        QFilter isEnabledFilter = new QFilter("entryentity.isenabled", "=", Boolean.TRUE);
        QFilter isInitFilter = new QFilter("entryentity.isinit", "=", Boolean.TRUE);
        QFilter enable = new QFilter("entryentity.costaccount.enable", "=", Boolean.TRUE);
        QFilter appNumQF = new QFilter("appnum", "=", appNum);
        QFilter[] filters = new QFilter[]{orgFilter, isEnabledFilter, isInitFilter, enable, appNumQF};
        DynamicObjectCollection col = QueryServiceHelper.query("sca_startstdcost", fields, filters, null);
        // The set drops duplicates when one cost account is listed under several orgs.
        return col.stream().map(r -> r.getLong("id")).collect(Collectors.toSet());

    }

    private void initData() {
        Long currAcctOrg = RequestContext.get().getOrgId();
        // Set before any early return, so the header org is filled even when the grid is not.
        this.getModel().setValue("org", currAcctOrg);
        List<Long> permOrgIds = this.getAllPermOrgs();
        if (CadEmptyUtils.isEmpty(permOrgIds)) {
            return;
        }
        List<Long> orgList = OrgUnitServiceHelper.filterOrgDuty(permOrgIds, "10");
        if (CadEmptyUtils.isEmpty(orgList)) {
            return;
        }
        // 过滤出开启多工厂的会计主体
        for (Iterator<Long> orgListIterator = orgList.iterator(); orgListIterator.hasNext(); ) {
            Long orgId = orgListIterator.next();
            if (orgId != null) {
                if (!OrgHelper.isOrgEnableMultiFactory(orgId)) {
                    orgListIterator.remove();
                }
            }
        }
        if (CadEmptyUtils.isEmpty(orgList)) {
            this.getView().showTipNotification(ResManager.loadKDString("未找到开启多工厂的核算组织。", "AcaCloseAccountPlugin_3", "macc-aca-formplugin", new Object[0]));
            return;
        }
        // 已启用的成本账簿
        long startTime = System.currentTimeMillis();
        // The four datasets are queried separately and then joined in memory. The elapsed time of
        // each step is logged.
        DataSet costAccountDs = this.getStartCostAccountDs(orgList, this.getView().getFormShowParameter().getAppId());
        long ds1EndTime = System.currentTimeMillis();
        logger.info(String.format("获取第一个DataSet耗时(毫秒)：%d", ds1EndTime - startTime));
        // 成本账簿对应当前期间：取自成本核算系统控制
        DataSet curPeriodDs = this.getCostAccountCurPeriod(orgList);
        long ds2EndTime = System.currentTimeMillis();
        logger.info(String.format("获取第二个DataSet耗时(毫秒)：%d", ds2EndTime - ds1EndTime));
        // 查询已开工厂信息
        DataSet produceOrgDs = this.getProduceOrgDs(orgList);
        // With no factory for any org, the method returns and the grid keeps whatever rows it had.
        if (produceOrgDs == null) {
            return;
        }
        long ds3EndTime = System.currentTimeMillis();
        logger.info(String.format("获取第三个DataSet耗时(毫秒)：%d", ds3EndTime - ds2EndTime));
        // 会计主体关账跟踪表：aca_closeaccounttable
        DataSet closeAccountTabDs = this.getCloseAccountTabDs(orgList);
        long ds4EndTime = System.currentTimeMillis();
        logger.info(String.format("获取第四个DataSet耗时(毫秒)：%d", ds4EndTime - ds3EndTime));
        // 第一步：获取对应的成本账簿、当前期间
        DataSet orgCostAccCurPeriodDs = costAccountDs.join(curPeriodDs).on("calorg", "calorg").on("costaccount", "costaccount")
                .select(costAccountDs.getRowMeta().getFieldNames(), new String[]{"currentperiod",}).finish();
        // 第二步：获取对应的制造工厂
        DataSet tempDs = orgCostAccCurPeriodDs.join(produceOrgDs).on("calorg", "calorg")
                .select(orgCostAccCurPeriodDs.getRowMeta().getFieldNames(),
                        new String[]{"manuorg", "manuorgnum",})
                .finish();
        // 第三步：拼装关账跟踪数据
        DataSet resultDs = tempDs.leftJoin(closeAccountTabDs).on("calorg", "calorg").on("manuorg", "manuorg").on("costaccount", "costaccount")
                .select(tempDs.getRowMeta().getFieldNames(), new String[]{"closeperiod",}).finish()
                .orderBy(new String[]{"org.number asc", "entryentity.costaccount.number asc", "manuorgnum asc",});
        long dsJoinEndTime = System.currentTimeMillis();
        logger.info(String.format("DataSet关联耗时(毫秒)：%d", dsJoinEndTime - ds4EndTime));
        this.initListData(resultDs);
        long endTime = System.currentTimeMillis();
        logger.info(String.format("列表数据初始化耗时(毫秒)：%d", endTime - dsJoinEndTime));
    }

    private void initListData(DataSet dataSet) {
        // Collects all rows first so the grid can be filled in one batch call.
        TableValueSetter vs = new TableValueSetter(new String[0]);
        Iterator<Row> ite = dataSet.iterator();
        int i = 0;
        while (ite.hasNext()) {
            Row row = ite.next();
            // i is the target row index, so grid rows follow the dataset's sort order.
            vs.set("calorg", row.getLong("calorg"), i);
            vs.set("manuorg", row.getLong("manuorg"), i);
            vs.set("costaccount", row.getLong("costaccount"), i);
            vs.set("currentperiod", row.getLong("currentperiod"), i);
            vs.set("closeperiod", row.getLong("closeperiod"), i);
            i++;
        }
        // The grid is cleared and refilled only when at least one row exists. An empty dataset
        // leaves the existing rows in place.
        if (vs.getCount() > 0) {
            this.getModel().deleteEntryData("entryentity");
            ((AbstractFormDataModel) this.getModel()).batchCreateNewEntryRow("entryentity", vs);
        }
    }

    // 所有有权限的核算组织
    private List<Long> getAllPermOrgs() {
        Long userId = java.lang.Long.valueOf(RequestContext.get().getUserId());
        String appId = this.getView().getFormShowParameter().getAppId();
        HasPermOrgResult rs = PermissionServiceHelper.getAllPermOrgs(userId, appId, "aca_closeaccount", "47150e89000000ac");
        boolean hasAllOrgPerm = rs.hasAllOrgPerm();
        if (hasAllOrgPerm) {
            // With permission on all orgs, every org with duty "10" is returned instead of the
            // permission result's list.
            List<Long> permCalOrgIds = OrgUnitServiceHelper.getAllOrg("10");
            return permCalOrgIds;
        }
        // Can be null or empty; initData checks this before going on.
        return rs.getHasPermOrgs();
    }

    /**
     * 获取已启用的成本账簿
     */
    public DataSet getStartCostAccountDs(List<Long> orgList, String appNum) {
        // 过滤条件：是否成本账簿（已启用）
        QFilter appNumQF = new QFilter("appnum", "=", appNum);
        // Same filters as getCostAcctIdSet, but this returns a DataSet whose calorg and
        // costaccount columns feed the joins in initData.
        QFilter orgFilter = new QFilter("org", "in", orgList);
        QFilter isEnabledFilter = new QFilter("entryentity.isenabled", "=", Boolean.TRUE);
        QFilter isInitFilter = new QFilter("entryentity.isinit", "=", Boolean.TRUE);
        QFilter enable = new QFilter("entryentity.costaccount.enable", "=", Boolean.TRUE);
        // Selects org.number and the cost-account number so initData can order by them after the
        // joins.
        QFilter[] filters = new QFilter[]{appNumQF, orgFilter, isEnabledFilter, isInitFilter, enable};
        // 查询字段
        return QueryServiceHelper.queryDataSet("AcaCloseAccountPlugin.getStartCostAccountDs", "sca_startstdcost",
                "org as calorg,org.number,entryentity.costaccount as costaccount,entryentity.costaccount.number", filters, null);
    }

    /**
     * 成本账簿对应当前期间：取自成本核算系统控制
     *
     * @param orgList 核算组织
     */
    private DataSet getCostAccountCurPeriod(List<Long> orgList) {
        // 过滤条件：核算组织
        QFilter orgFilter = new QFilter("org", "in", orgList);
        // Filtered by org only; the cost-account match happens in the first join of initData.
        QFilter[] filters = new QFilter[]{orgFilter,};
        // 查询字段
        String selectedFields = "org as calorg,entry.costaccount as costaccount,entry.currentperiod as currentperiod";
        // 查询操作
        return QueryServiceHelper.queryDataSet("AcaCloseAccountPlugin.getCostAccountCurPeriod", "cal_sysctrlentity", selectedFields, filters, null);
    }

    // 获取普通单据当前实体标识
    protected String getBillEntityId() {
        // Passed to ImportServiceHelper in getProduceOrgDs when looking up the factories the user
        // may access.
        return this.getView().getEntityId();
    }

    /**
     * 制造组织信息
     *
     * @param orgList 核算组织
     * @return DataSet
     */
    private DataSet getProduceOrgDs(List<Long> orgList) {
        DataSet produceOrgDs = null;
        // The factory dataset is built one org at a time by union. It stays null if no org yields
        // any factory, and initData then shows no rows.
        for (int i = 0; i < orgList.size(); i++) {
            // Each org is handled on its own, so its factory rows carry that org's id.
            Long orgId = orgList.get(i);
            // Factories the user may access under this org, for this form's entity and app.
            List<Long> hasPerm = ImportServiceHelper.getUserHasPermProOrgsByAccOrg(orgId, this.getBillEntityId(), this.getView()
                    .getFormShowParameter().getAppId());
            // 校验开工厂是否启用
            boolean isProduce = OrgUnitServiceHelper.checkOrgFunction(orgId, "04");
            // 开工厂信息
            List<Long> productOrgs = OrgUnitServiceHelper.getAllToOrg("10", "04", orgId, isProduce);
            // The permission list narrows the factories only when it is non-empty. A null or empty
            // list keeps all of them; for example, factories 5, 6 and 7 with a permission list of
            // 6 leave only 6.
            if (hasPerm != null && hasPerm.size() > 0) {
                productOrgs.retainAll(hasPerm);
            }
            if (CadEmptyUtils.isEmpty(productOrgs)) {
                continue;
            }
            // The org id is written into the select list as a constant column, so every factory
            // row carries the calorg used by the second join.
            DataSet dataSet = QueryServiceHelper.queryDataSet("AcaCloseAccountPlugin.getProduceOrgDs", "bos_org",
                    orgId + " as calorg,id as manuorg,number as manuorgnum", new QFilter[]{new QFilter("id", "in", productOrgs)}, null);
            if (produceOrgDs == null) {
                produceOrgDs = dataSet;
            } else {
                // Each org's factory rows are appended by union to those already gathered.
                produceOrgDs = produceOrgDs.union(dataSet);
            }
        }
        return produceOrgDs;
    }

    /**
     * 会计主体关账跟踪表
     *
     * @param orgList 核算组织
     */
    private DataSet getCloseAccountTabDs(List<Long> orgList) {
        // 过滤条件：核算组织
        QFilter orgFilter = new QFilter("calorg", "in", orgList);
        // Filtered on calorg only; initData matches manuorg and costaccount in the left join.
        return QueryServiceHelper.queryDataSet("AcaCloseAccountPlugin.getCloseAccountTabDs", "aca_closeaccounttable",
                "calorg,manuorg,costaccount,closeperiod", orgFilter.toArray(), null);
    }
}
