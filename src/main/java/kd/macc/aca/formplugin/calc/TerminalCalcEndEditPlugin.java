/*
 * Backs the form shown when a period-end cost calculation finishes. Before data binding, initData
 * parses the "custparam" JSON passed in by the opener. It renders the elapsed time, switches
 * between the success and failure panels, fills the org, period, cost account and scheme fields,
 * and caches the check-result and report ids in the page cache for the click handlers. When the
 * check passed and a multi-run request has runs left, it starts the next run through calcTerminal.
 * Otherwise, when "calcReduct" is "true", calcReduct takes two mutexes and starts actual-cost
 * reduction. The four buttons open the check report, the calculation report, or one of two reports
 * filtered from the same JSON.
 */
package kd.macc.aca.formplugin.calc;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.operate.MutexHelper;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.report.ReportShowParameter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.StringUtils;
import kd.macc.aca.algox.constants.TerminalCalcCheck;
import kd.macc.aca.algox.utils.AcaAlgoxEmptyOrZeroUtils;
import kd.macc.aca.algox.utils.TaskHelper;
import kd.macc.cad.common.enums.AcaMutexEnum;
import kd.macc.cad.common.enums.SysParamEnum;
import kd.macc.cad.common.helper.ImportServiceHelper;
import kd.macc.cad.common.helper.OrgHelper;
import kd.macc.cad.common.utils.AcaMutexHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;

import net.sf.json.JSONNull;
import net.sf.json.JSONObject;

/**
 * 期末核算对接成本核算
 */
public class TerminalCalcEndEditPlugin extends AbstractFormPlugin {

    /**
     * Written to only when "orgId" cannot be read and when starting cost reduction fails.
     */
    private static final Log logger = LogFactory.getLog(TerminalCalcEndEditPlugin.class);

    /**
     * Only clicks on these four control keys reach click(), so a new button needs its key both
     * here and in the switch there.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners(new String[]{"checkresult", "calcreport","btncalcbill","btncalcdetcomp"});
    }

    protected String getBillEntityId() {
        return this.getView().getModel().getDataEntityType().getName();
    }

    /**
     * Runs initData before controls bind, so labels, panel visibility and field values are in
     * place when the form first renders.
     */
    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        initData(this.getView());
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        // The control key picks the opener; keys without a case are ignored.
        String key = ((Control)evt.getSource()).getKey();
        switch (key) {
            case "checkresult":
                openCheckResultList();
                break;
            case "calcreport":
                openReportResult("calcReportId");
                break;
            case "btncalcbill":
                openRpt("aca_calcresultnew");//计算结果
                break;
            case "btncalcdetcomp":
                openRpt("aca_finishstockcostrpt");//在产品完工表
                break;
            default:
                break;
        }
    }

    /**
     * Reads the id that initData put in the page cache, so it depends on beforeBindData having
     * run; when no check result id was supplied, nothing opens.
     */
    private void openCheckResultList() {
        BillShowParameter showParameter = new BillShowParameter();
        showParameter.setFormId("aca_calcreport");
        JSONObject custparamJs = new JSONObject();
        String checkResultId = this.getPageCache().get("checkResultId");
        if(CadEmptyUtils.isEmpty(checkResultId)){
            return;
        }
        // The JSON object is fresh, so accumulate stores a single value here rather than an array.
        custparamJs.accumulate("checkResultId",checkResultId);
        showParameter.setCustomParam("custparam", custparamJs.toString());
        showParameter.setCaption(ResManager.loadKDString("合法性检查报告", "TerminalCalcEndEditPlugin_0", "macc-aca-formplugin"));
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        this.getView().showForm(showParameter);
    }

    private void openReportResult(String key) {
        // Forwards the opener's "calcrecordid" as-is, so the report form receives the same
        // calculation record this form was opened for.
        String calcRecordId = this.getView().getFormShowParameter().getCustomParam("calcrecordid");
        BillShowParameter showParameter = new BillShowParameter();
        showParameter.setFormId("aca_calcreport");
        showParameter.setCustomParam("calcrecordid",calcRecordId);
        showParameter.setCaption(ResManager.loadKDString("计算报告", "TerminalCalcEndEditPlugin_1", "macc-aca-formplugin"));
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        this.getView().showForm(showParameter);
    }

    /**
     * Opens a report in a new tab and reuses this form's custparam JSON as the report's context.
     */
    private void openRpt(String formId) {
        ReportShowParameter showParameter = new ReportShowParameter();
        showParameter.setFormId(formId);
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        ReportQueryParam queryParam = new ReportQueryParam();
        FilterInfo filterInfo = queryParam.getFilter();
        String custparam  = this.getView().getFormShowParameter().getCustomParam("custparam");
        if(!CadEmptyUtils.isEmpty(custparam)){
            JSONObject calcParamJs = JSONObject.fromObject(custparam);
            // Fewer than two keys means there is no usable calculation context, so no report opens
            // at all.
            if (calcParamJs.size() < 2) return;

            // getOrgId yields 0 instead of throwing when "orgId" cannot be read, which leaves this
            // check to decide whether to go on.
            Long orgId = getOrgId(calcParamJs);
            if(CadEmptyUtils.isEmpty(orgId)){
                return;
            }
            // The calculation-result report gets its context from custparam alone, while other
            // reports also get filter items; the period id is set under both "period" and
            // "fperiod".
            if(!"aca_calcresultnew".equals(formId)){
                filterInfo.addFilterItem("costaccount",  calcParamJs.getLong("costAccountId"),"=");
                filterInfo.addFilterItem("period",  calcParamJs.getLong("periodId"),"=");
                filterInfo.addFilterItem("fperiod",  calcParamJs.getLong("periodId"),"=");
                // A manuorg filter is added only when the key exists, is not JSON null and is
                // positive; for example, manuorgId 0 adds no filter.
                if(calcParamJs.get("manuorgId") != null && calcParamJs.get("manuorgId") != JSONNull.getInstance() && calcParamJs.getLong("manuorgId") > 0){
                    filterInfo.addFilterItem("manuorg",  calcParamJs.getLong("manuorgId"),"=");
                }
            }
        }
        // When custparam is empty no filter items were built, so the report opens with an empty
        // filter.
        showParameter.setCustomParam("custparam",custparam);
        if(!"aca_calcresultnew".equals(formId)) showParameter.setQueryParam(queryParam);
        showParameter.setHasRight(true);
        this.getView().showForm(showParameter);

    }

    /**
     * Drives everything the form shows and decides whether to chain another calculation run or a
     * cost reduction; it does nothing without a custparam holding at least two keys.
     */
    private void initData(IFormView view) {
        String custparam = view.getFormShowParameter().getCustomParam("custparam");
        if(CadEmptyUtils.isEmpty(custparam)){
            return;
        }
        JSONObject calcParamJs = JSONObject.fromObject(custparam);
        if (calcParamJs.size() < 2) return;
        Label labtime = this.getView().getControl("labtime");
        Label labTimeText = this.getView().getControl("labtimetext");
        Long time = calcParamJs.getLong("time");
        // Time is shown in seconds below 60 and otherwise in whole minutes by integer division;
        // for example, 150 shows as 2 minutes.
        if(time <60){
            labtime.setText(String.valueOf(time));
            labTimeText.setText(ResManager.loadKDString("秒", "TerminalCalcEndEditPlugin_2", "macc-aca-formplugin"));
        }else if(time >= 60){
            labtime.setText(String.valueOf(time/60));
            labTimeText.setText(ResManager.loadKDString("分钟", "TerminalCalcEndEditPlugin_3", "macc-aca-formplugin"));
        }else{
            labtime.setText(String.valueOf(time/(60*60)));
            labTimeText.setText(ResManager.loadKDString("小时", "TerminalCalcEndEditPlugin_4", "macc-aca-formplugin"));
        }
        //合法性检查参数
        int checkFailCount = calcParamJs.getInt("checkFailCount");
        // Success needs checkFailCount 0 and successCcCount above 0. For example, 0 and 0 shows
        // the failure panel with the calculation-failed message, while any check failure shows the
        // check-report message.
        int successCcCount = calcParamJs.getInt("successCcCount");
        //合法性检查通过
        if(checkFailCount == 0 && successCcCount > 0){
            this.getView().setVisible(false, "panelfail");
            this.getView().setVisible(true, "panelsuccess");
        }else{
            this.getView().setVisible(true, "panelfail");
            this.getView().setVisible(false, "panelsuccess");
            Label labfail = this.getView().getControl("labfail");
            if(checkFailCount > 0){
                labfail.setText(ResManager.loadKDString("合法性检查不通过，请查看合法性检查报告。", "TerminalCalcEndEditPlugin_5", "macc-aca-formplugin"));
            }else{
                labfail.setText(ResManager.loadKDString("计算失败，请查看计算报告。", "TerminalCalcEndEditPlugin_6", "macc-aca-formplugin"));
            }
        }

        // orgId is 0 when the JSON has no readable "orgId"; this value is also what a chained run
        // or a reduction later receives.
        Long orgId = getOrgId(calcParamJs);

        this.getModel().setValue("org", orgId);
        this.getModel().setValue("period", Long.valueOf(calcParamJs.getLong("periodId")));
        this.getModel().setValue("costaccount", Long.valueOf(calcParamJs.getLong("costAccountId")));
        // The scheme field is filled only when the opener supplied a scheme id.
        if (calcParamJs.containsKey("calSchemeId")) {
            this.getModel().setValue("calscheme", Long.valueOf(calcParamJs.getLong("calSchemeId")));
        }
        // openCheckResultList reads this cache entry when the check-report button is clicked.
        this.getPageCache().put("checkResultId",calcParamJs.getString("checkResultId"));
        this.getPageCache().put("calcReportId",calcParamJs.getString("calcReportId"));

        //合法性检查通过并且计算成功，未计算完calcsize次时继续执行下一次计算
        if(checkFailCount == 0 && successCcCount > 0 && calcParamJs.containsKey("srcCalcJsonStr")){
            // srcCalcJsonStr holds the calculation request that produced this result; it is reused
            // to start the next run.
            String srcCalcJsonStr = calcParamJs.getString("srcCalcJsonStr");
            JSONObject calcSrcParamJs = JSONObject.fromObject(srcCalcJsonStr);
            // Chaining happens only when calcsize is above 1, and currCalcIndex defaults to 1 when
            // absent. For example, with calcsize 3 the runs go 1 to 2 to 3, and at index 3 control
            // falls through to the reduction check.
            if(calcSrcParamJs.containsKey("calcsize") && calcSrcParamJs.getInt("calcsize") > 1){
                int calcsize = calcSrcParamJs.getInt("calcsize");
                int currCalcIndex = 1;
                if(calcSrcParamJs.containsKey("currCalcIndex")){
                    currCalcIndex = calcSrcParamJs.getInt("currCalcIndex");
                }
                if(currCalcIndex < calcsize){
                    // The keys are removed before accumulate because accumulate on an existing key
                    // would turn its value into an array; the per-run ids are dropped so the next
                    // run does not carry them.
                    calcSrcParamJs.remove("currCalcIndex");
                    calcSrcParamJs.remove("taskRecordId");
                    calcSrcParamJs.remove("calcReportId");
                    calcSrcParamJs.remove("appNum");
                    calcSrcParamJs.accumulate("currCalcIndex",currCalcIndex+1);
                    String orgName = "";
                    // The org name is used only to fill the mutex error message and stays blank
                    // when the org is not found.
                    DynamicObject orgDyn = BusinessDataServiceHelper.loadSingleFromCache(orgId, "bos_org");
                    if(orgDyn != null) orgName = orgDyn.getString("name");
                    calcTerminal(calcSrcParamJs.toString(),calcParamJs.getLong("costAccountId"),orgName);
                    // Returning here skips cost reduction, so reduction can only start after the
                    // final run of a chained request.
                    return;
                }
            }
        }
        //是否成本还原
        if(checkFailCount == 0 && successCcCount > 0 && calcParamJs.containsKey("calcReduct") && "true".equals(calcParamJs.getString("calcReduct")) ){
            // A missing or null production org or currency is passed as 0: every permitted production org, no currency.
            calcReduct(orgId,calcParamJs.getLong("costAccountId"),calcParamJs.optLong("manuorgId"),calcParamJs.getLong("periodId"),calcParamJs.optLong("currencyId"));
        }
    }

    /**
     * Returns 0 instead of propagating the exception when "orgId" is missing or unreadable, and
     * logs the failure.
     */
    private Long getOrgId(JSONObject calcParamJs) {
        Long orgId = 0L;
        try{
            orgId = calcParamJs.getLong("orgId");
        }catch (Exception ex){
            logger.error("获取orgId为空");
        }
        return orgId;
    }

    /**
     * Starts one calculation run while holding the calculation mutex on the cost account.
     */
    private void calcTerminal(String calcParam, Long costAccountId, String orgName) {
        try {
            // 成本核算互斥检查
            String lockErrStr = AcaMutexHelper.requireMutex(AcaMutexEnum.CALC_CALCULATE, costAccountId);
            // A non-empty message means the lock could not be taken; the message is formatted with
            // the org name and no task starts.
            if (StringUtils.isNotEmpty(lockErrStr)) {
                this.getView().showErrorNotification(String.format(lockErrStr, orgName));
                return;
            }
            if (CadEmptyUtils.isEmpty(calcParam)) {
                this.getView().showErrorNotification(ResManager.loadKDString("没有符合条件的核算范围，不能继续期末成本结算。", "TerminalCalcEndEditPlugin_12", "macc-aca-formplugin"));
                return;
            }
            // Hands the request JSON to the calculation task identified by
            // TerminalCalcCheck.CALCTASKID.
            TaskHelper.startTask(getView(), this.getModel(), TerminalCalcCheck.CALCTASKID,calcParam,"2");
        } catch (Exception e) {
            // On any failure the calculation mutex on this cost account is released, and the
            // message is rethrown as a business exception.
            AcaMutexHelper.releaseMutex(AcaMutexEnum.CALC_CALCULATE, costAccountId);
            throw new KDBizException(e.getMessage());
        }
    }

    /**
     * Builds the reduction task parameters, checks the cost parameters and the user's permission,
     * then takes two mutexes before starting the reduction task.
     */
    private void calcReduct(Long orgId, Long costAccountId, Long manuorgId, Long periodId,Long currencyId) {
        JSONObject recoveryParam = getCostRecoveryParam(orgId, costAccountId, manuorgId, periodId,currencyId);
        // recoveryParam is null when the org, cost account or period id is null, and the method
        // then ends silently.
        if (recoveryParam == null)
            return;
        // The reduction range and dimension come from the cost-account parameters of app "aca";
        // without such a row the user is told to maintain them first.
        DynamicObject costParam = getCostParam(orgId, costAccountId, "aca");
        if (costParam == null) {
            getView().showTipNotification(ResManager.loadKDString("当前“成本账簿”没有维护实际成本还原计算维度，请先在“成本参数>成本核算参数”进行维护。", "TerminalCalcEndEditPlugin_8", "macc-aca-formplugin"));
            return;
        }
        String calRange = costParam.getString("restorecalcrange");
        String calDimension = costParam.getString("restoredimension");
        recoveryParam.accumulate("calRange", calRange);
        recoveryParam.accumulate("calDimension", calDimension);
        // The accounting org must be among the orgs where the user holds this permission item for
        // sca_factcostreduction in the current app.
        List<Long> permOrgIds = OrgHelper.getHasPermAccountOrgIdsByPermItem("sca_factcostreduction", this.getView().getFormShowParameter().getAppId(), "4730fc9f000025ae");
        if (!permOrgIds.contains(orgId)) {
            getView().showTipNotification(ResManager.loadKDString("你没有实际成本还原计算操作的功能权限，请联系管理员。", "TerminalCalcEndEditPlugin_9", "macc-aca-formplugin"));
            return;
        }
        // costAccStr becomes the key of the second mutex; it is the cost account id alone unless
        // the org-and-production-org dimension applies.
        String costAccStr = String.valueOf(costAccountId);
        try {
            // 成本还原互斥检查
            String lockErrAcct = AcaMutexHelper.requireMutex(AcaMutexEnum.CALC_COSTREDC, costAccountId);
            if (StringUtils.isNotEmpty(lockErrAcct)) {
                this.getView().showErrorNotification(lockErrAcct);
                return;
            }
            // 按核算组织-生产组织
            if (SysParamEnum.RESTOREDIMENSION_ORGANDMANUORG.getValue().equals(calDimension)) {
                // Under the org-and-production-org dimension, manuOrgs is either the given
                // production org or, when none is given, every production org of the accounting
                // org that the user is permitted for.
                List<Long> manuOrgs = new ArrayList<>();
                //指定生产组织为空
                if (AcaAlgoxEmptyOrZeroUtils.isEmpty(manuorgId)) {
                    //默认计算全部生产组织
                    manuOrgs.addAll(ImportServiceHelper.getUserHasPermProOrgsByAccOrg(orgId, "sca_factcostreduction", "4730fc9f000025ae", this.getView().getFormShowParameter().getAppId()));
                } else {
                    manuOrgs.add(manuorgId);
                }
                // Only the first production org fills manuOrgId and the lock key, while
                // calcManuOrgIds gets the full list; an empty list makes get(0) throw, and the
                // catch below turns that into an error notification.
                recoveryParam.accumulate("manuOrgId", manuOrgs.get(0));
                recoveryParam.accumulate("calcManuOrgIds", manuOrgs);

                // For example, cost account 100 with first production org 7 gives "1007", and its
                // hash keys the reduction lock.
                costAccStr = costAccStr + manuOrgs.get(0);

            }
            // The second lock is the form-level mutex for operation "reductcalc" on
            // sca_factcostreduction, keyed by the hash of costAccStr.
            boolean mutexFlag = MutexHelper.require("sca_factcostreduction", costAccStr.hashCode(), "reductcalc", true, new StringBuilder());
            // When that lock is held elsewhere, the user sees the cost account's name, and the
            // first mutex is released so it is not left held.
            if (!mutexFlag) {
                DynamicObject costAcctObj = BusinessDataServiceHelper.loadSingleFromCache("cal_bd_costaccount", "name", new QFilter[]{new QFilter("id", "=", costAccountId)});
                String accountName = costAcctObj.getString("name");
                this.getView().showTipNotification(String.format(ResManager.loadKDString("成本账簿“%s”正在进行实际成本还原计算，请稍后执行。", "TerminalCalcEndEditPlugin_10", "macc-aca-formplugin"), accountName));
                AcaMutexHelper.releaseMutex(AcaMutexEnum.CALC_COSTREDC, costAccountId);
                return;
            }
            TaskHelper.startCostReductTask(this.getView(), 1157876764429562880L, recoveryParam.toString());
        } catch (Exception ex) {
            logger.error("计算完成执行成本还原报错：", ex);
            this.getView().showErrorNotification(String.format(ResManager.loadKDString("计算完成执行成本还原报错：%s", "TerminalCalcEndEditPlugin_13", "macc-aca-formplugin"), ex.getMessage()));
            AcaMutexHelper.releaseMutex(AcaMutexEnum.CALC_COSTREDC, costAccountId);
            MutexHelper.release("sca_factcostreduction", "reductcalc", String.valueOf(costAccStr.hashCode()));
        }

    }

    /**
     * Builds the reduction request for one accounting org and one cost account, returning null if
     * the org, cost account or period id is missing.
     */
    private JSONObject getCostRecoveryParam(Long orgId, Long costAccountId, Long manuorgId, Long periodId,Long currencyId) {
        if (orgId == null || costAccountId == null || periodId == null)
            return null;
        JSONObject jsonObj = new JSONObject();
        jsonObj.accumulate("calOrgId", orgId);
        jsonObj.accumulate("costAccountId", costAccountId);
        jsonObj.accumulate("periodId", periodId);
        // currencyId arrives as 0 from calcReduct's caller when the source JSON has no currency.
        jsonObj.accumulate("currency", currencyId);
        jsonObj.accumulate("taskId", 0);
        jsonObj.accumulate("usePreConstr", false);
        jsonObj.accumulate("checkMaterial", false);
        jsonObj.accumulate("checkConfigId", 1386108939132735488L);
        jsonObj.accumulate("periodIsCurrent", true);
        // The relation sets and the org-to-account map each hold only this one org and cost
        // account, so the reduction covers just this pair.
        Set<Long> allOrgIds = new HashSet<>(16);
        Set<Long> allCostAccounts = new HashSet<>(16);
        allOrgIds.add(orgId);
        allCostAccounts.add(costAccountId);
        jsonObj.accumulate("relationCalOrgIds", allOrgIds);
        jsonObj.accumulate("relationCostAccountIds", allCostAccounts);
        JSONObject relaOrgCostAccountMap = new JSONObject();
        // The map is keyed by the org id as a string, with the cost account id as its value.
        relaOrgCostAccountMap.accumulate(String.valueOf(orgId), costAccountId);
        jsonObj.accumulate("relaOrgCostAccountMap", relaOrgCostAccountMap);
        jsonObj.accumulate("appnum", "aca");
        return jsonObj;
    }

    /**
     * 根据组织Id、成本账簿Id、应用编码查询当前组织、成本账簿、应用编码下的“cad_sysparam”参数（tab=costaccounttabpage）
     *
     * @param orgId           组织Id
     * @param costaccountId   成本账簿Id
     * @param appNum          应用编码
     * @return 第一条匹配的参数，没有则返回null
     */
    public static DynamicObject getCostParam(Long orgId, Long costaccountId, String appNum) {
        QFilter qFilter = new QFilter("org", "=", orgId);
        qFilter.and(new QFilter("costaccount", "=", costaccountId));
        qFilter.and(new QFilter("tab", "=", "costaccounttabpage"));
        // An empty appNum drops the app filter, so parameters of any app can match.
        if (!StringUtils.isEmpty(appNum)) {
            qFilter.and(new QFilter("appnum", "=", appNum));
        }
        Map<Object, DynamicObject> params = BusinessDataServiceHelper.loadFromCache("cad_sysparam", qFilter.toArray());
        // When several rows match, the one returned is whichever comes first in the map's
        // iteration order.
        if (params.size() > 0) {
            return params.values().iterator().next();
        }
        return null;
    }
}
