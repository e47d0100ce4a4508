/*
 * Drives a period-end cost settlement wizard. The user picks an accounting org, cost account,
 * period, optional manufacturing org and currency, then runs either a calculation or a validity
 * check. Field changes cascade through setter helpers: the org refills cost account, period,
 * currency and the close flag, and the cost account refills org, currency, period and the
 * manufacturing-org input state. Lookup hooks narrow each F7 list by the current org and the
 * user's permissions. After a successful calc or check operation, conditionVilidator validates the
 * header and buildCalcParam serializes the form to JSON; calc then starts a background task under
 * a cost-account mutex, and check opens a check-task form.
 */
package kd.macc.aca.formplugin.calc;

import com.google.common.collect.Lists;

import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.util.StringUtils;
import kd.macc.aca.algox.constants.TerminalCalcCheck;
import kd.macc.aca.algox.enums.AcaMutexEnum;
import kd.macc.aca.algox.utils.AcaAlgoxTimeUtils;
import kd.macc.aca.algox.utils.AcaMutexHelper;
import kd.macc.aca.algox.utils.TaskHelper;
import kd.macc.aca.common.enums.TerminalCalcEnum;
import kd.macc.aca.common.helper.AcaCloseAccountHelper;
import kd.macc.aca.common.helper.AcaCostAccountHelper;
import kd.macc.aca.formplugin.base.SchemeSettingPlugin;
import kd.macc.cad.common.enums.ValidityCheckTypeEnum;
import kd.macc.cad.common.helper.CostAccountHelper;
import kd.macc.cad.common.helper.ImportServiceHelper;
import kd.macc.cad.common.helper.OrgHelper;
import kd.macc.cad.common.helper.PeriodHelper;
import kd.macc.cad.common.helper.StartCostHelper;
import kd.macc.cad.common.utils.CadBgParamUtils;
import kd.macc.cad.common.utils.CadEmptyUtils;

import net.sf.json.JSONObject;

/**
 * @Descripition 期末成本结算组件 （核算组织 成本账簿 计算期间 启用多工厂，生产组织 币别。）
 */
public class TerminalCalcWizards extends SchemeSettingPlugin {

    /**
     * Passes the five header field keys to the base scheme plugin, with a null first argument and
     * the flag set to false.
     */
    public TerminalCalcWizards() {
        super(null, Arrays.asList("org", "costaccount", "period", "manuorg", "currency"), false);
    }

    /**
     * Adds before-F7 hooks on three lookups. The cost-account and manufacturing-org hooks read the
     * org from the model when the list opens, so they always see the latest org.
     */
    public void registerListener(EventObject e) {
        super.registerListener(e);
        BasedataEdit orgControl = this.getControl("org");
        // Limits the accounting-org list to ids from getHasPermAccountOrgIds. Unlike the other two
        // hooks, which append to the QFilter list, this one sets the list filter directly.
        orgControl.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            ListShowParameter formShowParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            ListFilterParameter listFilterParameter = formShowParameter.getListFilterParameter();
            List<Long> hasPermAccountOrgIds = this.getHasPermAccountOrgIds();
            QFilter orgIdsFilter = new QFilter("id", "in", hasPermAccountOrgIds);
            listFilterParameter.setFilter(orgIdsFilter);
        });
        BasedataEdit costAccount = this.getControl("costaccount");
        costAccount.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            ListShowParameter formShowParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            ListFilterParameter filterParameter = formShowParameter.getListFilterParameter();
            List<QFilter> filters = filterParameter.getQFilters();
            DynamicObject org = (DynamicObject) this.getModel().getValue("org");
            // Without an org the cost-account list cannot be scoped, so a tip is shown and the
            // lookup is cancelled.
            if (org == null) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择核算组织。", "TerminalCalcWizards_0", "macc-aca-formplugin", new Object[0]));
                beforeF7SelectEvent.setCancel(true);
            } else {
                // Only cost accounts that have finished initialization for this org under the aca
                // app are offered.
                filters.add(StartCostHelper.getEndInitCostAccountIdsFilter((Long) org.getPkValue(), "aca"));
            }
        });
        BasedataEdit manuOrg = this.getControl("manuorg");
        manuOrg.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            ListShowParameter formShowParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            ListFilterParameter filterParameter = formShowParameter.getListFilterParameter();
            List<QFilter> qList = filterParameter.getQFilters();
            DynamicObject org = (DynamicObject) this.getModel().getValue("org");
            List<Long> manuIdList = Lists.newArrayList();
            if (org != null) {
                // Offers the manufacturing orgs the user may use under this accounting org for
                // this form's entity and app; the string key is passed unchanged.
                manuIdList = ImportServiceHelper.getUserHasPermProOrgsByAccOrg(Long.valueOf(org.getLong("id")), this.getBillEntityId(), "4730fc9f000025ae", this.getView().getFormShowParameter().getAppId());
                qList.add(new QFilter("id", "in", manuIdList));
            } else {
                this.getView().showTipNotification(ResManager.loadKDString("请选择核算组织。", "TerminalCalcWizards_0", "macc-aca-formplugin", new Object[0]));
                beforeF7SelectEvent.setCancel(true);
            }

        });
    }

    /**
     * Order matters. initData writes org, cost account, period, currency and the close flag first,
     * so initCalpolicy and changManuorgStatus then read the freshly set values.
     */
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        this.initData();
        this.initCalpolicy();
        this.changManuorgStatus();
        this.initScheme();
    }

    private void initScheme() {
        // The background parameter defaults to "0", so the scheme field stays hidden unless the
        // parameter is exactly "1".
        String showCalScheme = CadBgParamUtils.getCadBgParamForString("showCalScheme", "0");
        this.getView().setVisible("1".equals(showCalScheme), new String[]{"calscheme"});
    }

    /**
     * When the cost account uses multiple factories, the manufacturing org becomes required and
     * editable. Otherwise it is made optional, disabled and cleared, so a stale value cannot reach
     * buildCalcParam. With no cost account nothing is changed.
     */
    private void initCalpolicy() {
        DynamicObject costAccount = (DynamicObject) this.getModel().getValue("costaccount");
        if (costAccount != null) {
            BasedataEdit manuorgEdit = this.getControl("manuorg");
            if (CostAccountHelper.isEnableMulFactory(costAccount.getLong("id"))) {
                manuorgEdit.setMustInput(true);
                this.getView().setEnable(Boolean.valueOf(true), new String[]{"manuorg"});
            } else {
                manuorgEdit.setMustInput(false);
                this.getView().setEnable(Boolean.valueOf(false), new String[]{"manuorg"});
                this.getModel().setValue("manuorg", null);
                this.getView().updateView("manuorg");
            }
        }

    }

    /**
     * The form's own entity id serves as the bill id for the permission lookup and the
     * close-account check.
     */
    protected String getBillEntityId() {
        return this.getView().getEntityId();
    }

    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        // Follow-up work runs only when the platform reports the operation succeeded; a null
        // result or a failure does nothing here.
        if (e.getOperationResult() != null && e.getOperationResult().isSuccess()) {
            switch (e.getOperateKey()) {
                case "calc":
                    this.doCalc();
                    break;
                case "check":
                    this.doCheck();
                    break;
                default:
                    break;
            }
        }
    }

    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String proName = e.getProperty().getName();
        // On a cost-account change the org is filled first when empty, because setPeriod needs
        // both org and cost account. setCurrency reads only the cost account.
        switch (proName) {
            case "costaccount":
                this.setOrgByCostAccount();
                this.setCurrency();
                this.setPeriod();
                this.initCalpolicy();
                break;
            // The org case has no break, but the default branch is empty, so nothing further runs.
            case "org":
                this.initData();
                this.initCalpolicy();
                this.changManuorgStatus();
            default:
        }

    }

    /**
     * Validates the header, re-syncs the period, blocks closed multi-factory periods, then takes
     * the cost-account mutex and starts the calc task with the built JSON parameter.
     */
    private void doCalc() {
        if (this.conditionVilidator(TerminalCalcEnum.TERMINAL_CALC)) {
            // setPeriod may replace a user-picked period with the system's current period before
            // the period is read below.
            this.setPeriod();
            DynamicObject org = this.getModel().getDataEntity().getDynamicObject("org");
            String orgName = org.getLocaleString("name").getLocaleValue();
            DynamicObject costAccount = (DynamicObject) this.getModel().getValue("costaccount");
            Long costAccountId = costAccount.getLong("id");
            boolean enableMulFactory = CostAccountHelper.isEnableMulFactory(costAccountId);
            DynamicObject manuorg = (DynamicObject) this.getModel().getValue("manuorg");
            DynamicObject period = (DynamicObject) this.getModel().getValue("period");
            long manuOrgId = 0L;
            String manuStr = "";
            String lockStr = "";
            // For a multi-factory account, a missing manufacturing org ends the method without a
            // message. Otherwise org, account, manufacturing org and period are checked for a
            // closed account, and any returned id blocks the calculation.
            if (enableMulFactory) {
                if (manuorg == null) {
                    return;
                }

                manuStr = String.valueOf(manuorg.getLong("id"));
                lockStr = costAccountId + manuStr;
                manuOrgId = manuorg.getLong("id");
                List<Long> closeAccounts = AcaCloseAccountHelper.isCloseAccount(org.getLong("id"), costAccountId, manuOrgId, period.getLong("id"), this.getBillEntityId());
                if (closeAccounts != null && closeAccounts.size() > 0) {
                    this.getView().showErrorNotification(ResManager.loadKDString("核算组织、成本账簿、生产组织在当前期间已关账，不允许进行计算。", "TerminalCalcWizards_1", "macc-aca-formplugin", new Object[0]));
                    return;
                }
            }

            try {
                // The lock key is the cost-account id alone, so two calculations on the same
                // account exclude each other even with different manufacturing orgs. A non-empty
                // return is a message template, formatted with the org name.
                String lockErrStr = AcaMutexHelper.requireMutex(AcaMutexEnum.CALC_CALCULATE, costAccountId);
                if (StringUtils.isNotEmpty(lockErrStr)) {
                    this.getView().showErrorNotification(String.format(lockErrStr, orgName));
                    return;
                }

                String calcParam = this.buildCalcParam();
                if (CadEmptyUtils.isEmpty(calcParam)) {
                    this.getView().showErrorNotification(ResManager.loadKDString("没有符合条件的核算范围，不能继续期末成本结算。", "TerminalCalcWizards_2", "macc-aca-formplugin", new Object[0]));
                    return;
                }

                // The JSON string is parsed back so the check-config id can be added. accumulate
                // on a key not yet present simply sets it. The task type "2" is passed as given.
                JSONObject calcParamJs = JSONObject.fromObject(calcParam);
                Long calcTaskConfigId = TerminalCalcCheck.CALCTASKID;
                calcParamJs.accumulate("checkConfigId", TerminalCalcCheck.CALCCHECKCONFIGID);
                TaskHelper.startTask(this.getView(), this.getModel(), calcTaskConfigId, calcParamJs.toString(), "2");
            } catch (Exception e) {
                AcaMutexHelper.releaseMutex(AcaMutexEnum.CALC_CALCULATE, costAccountId);
                throw new KDBizException(e.getMessage());
            }
        }
    }

    /**
     * Validates with check-specific messages, then opens the check-task settings form in a new
     * main tab. It passes the serialized parameters, the check type and this wizard's form id as
     * calType; no mutex is taken.
     */
    private void doCheck() {
        if (this.conditionVilidator(TerminalCalcEnum.TERMINAL_CHECK)) {
            String checkParam = this.buildCalcParam();
            if (CadEmptyUtils.isEmpty(checkParam)) {
                this.getView().showErrorNotification(ResManager.loadKDString("没有符合条件的核算范围，不能继续合法性检查。", "TerminalCalcWizards_3", "macc-aca-formplugin", new Object[0]));
            } else {
                FormShowParameter showParameter = new FormShowParameter();
                showParameter.setFormId("cad_checktasksetting");
                showParameter.setCustomParam("checktype", ValidityCheckTypeEnum.CHECK_TER.getValue());
                showParameter.setCustomParam("calcParam", checkParam);
                showParameter.setCustomParam("calType", "aca_terminalcalwizards");
                showParameter.setCaption(ResManager.loadKDString("期末成本计算合法性检查", "TerminalCalcWizards_14", "macc-aca-formplugin", new Object[0]));
                showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                this.getView().showForm(showParameter);
            }
        }
    }

    /**
     * Builds a flat JSON object from the model. Org, cost account and currency are dereferenced
     * directly, so they must be set before the call; conditionVilidator covers org and cost
     * account. Org and currency are written by masterid, the others by id. The period,
     * manufacturing-org and scheme keys are left out when those fields are empty.
     */
    private String buildCalcParam() {
        JSONObject calcParamJs = new JSONObject();
        DynamicObject org = (DynamicObject) this.getModel().getValue("org");
        calcParamJs.accumulate("org", org.getLong("masterid"));
        DynamicObject costAccount = (DynamicObject) this.getModel().getValue("costaccount");
        calcParamJs.accumulate("costaccount", costAccount.getLong("id"));
        DynamicObject period = (DynamicObject) this.getModel().getValue("period");
        if (period != null) {
            calcParamJs.accumulate("period", period.getLong("id"));
            // Both period bounds use the yyyy-MM-dd HH:mm:ss pattern, for example a begin date
            // rendered as 2024-03-01 00:00:00.
            calcParamJs.accumulate("startDate", AcaAlgoxTimeUtils.formatDate(period.getDate("begindate"), "yyyy-MM-dd HH:mm:ss"));
            calcParamJs.accumulate("endDate", AcaAlgoxTimeUtils.formatDate(period.getDate("enddate"), "yyyy-MM-dd HH:mm:ss"));
        }

        DynamicObject manuOrg = (DynamicObject) this.getModel().getValue("manuorg");
        if (manuOrg != null) {
            calcParamJs.accumulate("manuOrgId", manuOrg.getLong("id"));
        }

        DynamicObject currency = (DynamicObject) this.getModel().getValue("currency");
        calcParamJs.accumulate("currencyId", currency.getLong("masterid"));
        // The option flags are copied as the model returns them, without conversion, so their JSON
        // types follow the field types.
        calcParamJs.accumulate("allinvmatcalout", this.getModel().getValue("allinvmatcalout"));
        calcParamJs.accumulate("calcreduct", this.getModel().getValue("calcreduct"));
        calcParamJs.accumulate("calccmpanal", this.getModel().getValue("calccmpanal"));
        calcParamJs.accumulate("conversionsubdetail", this.getModel().getValue("conversionsubdetail"));
        calcParamJs.accumulate("nestmatcheck", this.getModel().getValue("nestmatcheck"));
        calcParamJs.accumulate("matlevelonecalout", this.getModel().getValue("matlevelonecalout"));
        calcParamJs.accumulate("nestmatautorework", this.getModel().getValue("nestmatautorework"));
        calcParamJs.accumulate("importfacttransfer", this.getModel().getValue("importfacttransfer"));
        calcParamJs.accumulate("calcsize", this.getModel().getValue("calcsize"));
        calcParamJs.accumulate("negaunitpricedeal", this.getModel().getValue("negaunitpricedeal"));
        DynamicObject calScheme = (DynamicObject) this.getModel().getValue("calscheme");
        if (calScheme != null) {
            calcParamJs.accumulate("calSchemeId", calScheme.getLong("id"));
        }

        calcParamJs.accumulate("onlycheckresult", this.getModel().getValue("onlycheckresult"));
        return calcParamJs.toString();
    }

    /**
     * Checks, in order: org set, cost account set, cost account found in cache and enabled,
     * initialization finished for this app, period set. The first failure shows one error prefixed
     * by the operation label and returns false.
     */
    private boolean conditionVilidator(TerminalCalcEnum terminalType) {
        String operationName = "";
        // The enum is compared by value; any type other than TERMINAL_CALC gets the validity-check
        // label.
        if (TerminalCalcEnum.TERMINAL_CALC.getValue().equals(terminalType.getValue())) {
            operationName = ResManager.loadKDString("计算失败。", "TerminalCalcWizards_4", "macc-aca-formplugin", new Object[0]);
        } else {
            operationName = ResManager.loadKDString("合法性检查失败。", "TerminalCalcWizards_5", "macc-aca-formplugin", new Object[0]);
        }

        DynamicObject org = this.getModel().getDataEntity().getDynamicObject("org");
        if (org == null) {
            this.getView().showErrorNotification(String.format(ResManager.loadKDString("%s核算组织为空。", "TerminalCalcWizards_10", "macc-aca-formplugin", new Object[0]), operationName));
            return false;
        } else {
            DynamicObject acct = this.getModel().getDataEntity().getDynamicObject("costaccount");
            if (acct == null) {
                this.getView().showErrorNotification(String.format(ResManager.loadKDString("%s成本账簿为空。", "TerminalCalcWizards_11", "macc-aca-formplugin", new Object[0]), operationName));
                return false;
            } else {
                // The account is loaded from cache by id. A missing record and enable=false both
                // produce the same "not exist or disabled" error.
                DynamicObject costaccountDyn = BusinessDataServiceHelper.loadSingleFromCache(Long.valueOf(acct.getLong("id")), "cal_bd_costaccount");
                if (costaccountDyn != null && costaccountDyn.getBoolean("enable")) {
                    boolean isInit = StartCostHelper.isInit((Long) acct.getPkValue(), this.getView().getFormShowParameter().getAppId());
                    if (!isInit) {
                        this.getView().showErrorNotification(String.format(ResManager.loadKDString("%s账簿未结束初始化。", "TerminalCalcWizards_12", "macc-aca-formplugin", new Object[0]), operationName));
                        return false;
                    } else {
                        DynamicObject period = this.getModel().getDataEntity().getDynamicObject("period");
                        if (period == null) {
                            this.getView().showErrorNotification(String.format(ResManager.loadKDString("%s核算期间为空。", "TerminalCalcWizards_13", "macc-aca-formplugin", new Object[0]), operationName));
                            return false;
                        } else {
                            return true;
                        }
                    }
                } else {
                    this.getView().showErrorNotification(String.format(ResManager.loadKDString("%s账簿不存在或被禁用，请重新选择。", "TerminalCalcWizards_15", "macc-aca-formplugin", new Object[0]), operationName));
                    return false;
                }
            }
        }
    }

    /**
     * Sets the period from the system-control entry for the org and cost account. If org or
     * account is missing, or no entry exists, the period is left alone. For example, a field
     * period of 101 with current period 102 becomes 102; equal ids cause no setValue call.
     */
    private void setPeriod() {
        DynamicObject dataEntity = this.getModel().getDataEntity();
        DynamicObject org = dataEntity.getDynamicObject("org");
        DynamicObject costaccount = dataEntity.getDynamicObject("costaccount");
        if (org != null && costaccount != null) {
            QFilter qfOrg = new QFilter("org", "=", org.getLong("id"));
            QFilter qfCostAccount = new QFilter("entry.costaccount", "=", costaccount.getLong("id"));
            // The org and the entry's cost account both filter the query, and the entry's current
            // period is aliased to currentperiod for the read below.
            DynamicObject sysCtrlEntity = QueryServiceHelper.queryOne("cal_sysctrlentity", "id, entry.currentperiod currentperiod", new QFilter[]{qfOrg, qfCostAccount});
            if (sysCtrlEntity != null) {
                DynamicObject periodDyn = this.getModel().getDataEntity().getDynamicObject("period");
                if (periodDyn == null || sysCtrlEntity.getLong("currentperiod") != periodDyn.getLong("id")) {
                    this.getModel().setValue("period", sysCtrlEntity.getLong("currentperiod"));
                }

            }
        }
    }

    /**
     * Fills the org from the cost account's calculation org only while the org is still empty. A
     * set org is kept even if it differs from the account's org.
     */
    private void setOrgByCostAccount() {
        DynamicObject org = (DynamicObject) this.getModel().getValue("org");
        if (org != null) {
            return;
        }

        org = (DynamicObject) this.getModel().getValue("costaccount");
        if (org == null) {
            return;
        }

        DynamicObject costAccount = BusinessDataServiceHelper.loadSingle(org.getPkValue(), "cal_bd_costaccount");
        // If the account record cannot be loaded, the org is set to null.
        this.getModel().setValue("org", costAccount != null ? costAccount.getLong("calorg.id") : null);
    }

    /**
     * Writes the default org, then derives the cost account from it; a 0 id from the helper clears
     * the cost-account field. The period is taken as the current period for that id, and currency
     * and the close flag then follow from the new cost account.
     */
    private void initData() {
        Long accountOrgId = this.getDefaultOrg();
        this.getModel().setValue("org", accountOrgId);
        Long costAccountId = AcaCostAccountHelper.getCostAccountByAccoutOrgId(accountOrgId);
        if (costAccountId != 0L) {
            this.getModel().setValue("costaccount", costAccountId);
        } else {
            this.getModel().setValue("costaccount", null);
        }

        DynamicObject period = PeriodHelper.getCurrentPeriod(costAccountId);
        this.getModel().setValue("period", period);
        this.setCurrency();
        this.setCloseAccount();
    }

    /**
     * Derives the closeaccount flag. It resolves the business org (the owner) bound to the chosen
     * accounting org in the cost account's accounting system, loads that owner's close record, and
     * compares its close date with the period start.
     */
    private void setCloseAccount() {
        // An org switch starts from open; only a close record below closes the period again.
        this.getView().getModel().setValue("closeaccount", Boolean.FALSE);
        DynamicObject org = (DynamicObject) this.getModel().getValue("org");
        if (org == null) {
            return;
        }
        DynamicObject costAccount = (DynamicObject) this.getModel().getValue("costaccount");
        if (costAccount == null) {
            return;
        }

        DynamicObject period = (DynamicObject) this.getModel().getValue("period");
        if (period == null) {
            return;
        }
        // Reaching here needs org, cost account and period all set; any of them missing leaves the
        // flag false.
        Long calsystem = costAccount.getLong("calsystem.id");
        // The business-org entry of the chosen accounting org gives the owner.
        QFilter qfOrg = new QFilter("bizorgentry.bizorg", "<>", 0L);
        qfOrg.and("bizorgentry.bizacctorg", "=", org.getPkValue());
        DynamicObject accSys = QueryServiceHelper.queryOne("bd_accountingsys", "bizorgentry.bizorg", new QFilter[]{new QFilter("id", "=", calsystem), qfOrg});
        if (accSys == null) {
            return;
        }
        Long ownerId = accSys.getLong("bizorgentry.bizorg");
        // Only leaf records of that owner are considered. With no record, or a record without a
        // close date, the flag stays false.
        QFilter q = new QFilter("owner", "=", ownerId);
        q.and("isleaf", "=", Boolean.TRUE);
        DynamicObject closeInfo = BusinessDataServiceHelper.loadSingle("cal_closeaccounttable", "owner,closedate", new QFilter[]{q});
        if (closeInfo == null) {
            return;
        }
        Date closeDate = closeInfo.getDate("closedate");
        if (closeDate == null) {
            return;
        }

        // The closeaccount flag is set when the period begins on or before the close date, for
        // example a begin date of 2024-03-01 with a close date of 2024-03-31.
        if (period.getDate("begindate").compareTo(closeDate) <= 0) {
            this.getView().getModel().setValue("closeaccount", Boolean.TRUE);
        }
    }

    /**
     * The currency comes from the cost account's calculation policy, queried by policy id. With no
     * account or no policy, the currency field is left unchanged.
     */
    private void setCurrency() {
        DynamicObject costaccount = (DynamicObject) this.getModel().getValue("costaccount");
        if (costaccount == null) {
            return;
        }
        DynamicObject calpolicy = costaccount.getDynamicObject("calpolicy");
        if (calpolicy == null) {
            return;
        }

        DynamicObject result = QueryServiceHelper.queryOne("cal_bd_calpolicy", "currency", new QFilter[]{new QFilter("id", "=", calpolicy.getLong("id"))});
        Long currency = result.getLong("currency");
        this.getModel().setValue("currency", currency);
    }

    /**
     * Prefers the org already on the model, returning its masterid. Otherwise it uses the
     * request's current org if that org has function "10", else 0.
     */
    private Long getDefaultOrg() {
        DynamicObject org = (DynamicObject) this.getModel().getValue("org");
        if (!CadEmptyUtils.isEmpty(org)) {
            return org.getLong("masterid");
        } else {
            long currentOrgId = RequestContext.getOrCreate().getOrgId();
            boolean isaccount = OrgUnitServiceHelper.checkOrgFunction(currentOrgId, "10");
            if (isaccount) {
                return currentOrgId;
            } else {
                return 0L;
            }
        }
    }

    /**
     * Takes the user's permitted orgs and keeps those with duty "10". The all-orgs fallback
     * applies only when both lists are empty.
     */
    private List<Long> getHasPermAccountOrgIds() {
        List<Long> permOrgIds = PermissionServiceHelper.getUserHasPermOrgs(Long.parseLong(RequestContext.get().getUserId())).getHasPermOrgs();
        List<Long> orgIds = OrgUnitServiceHelper.filterOrgDuty(permOrgIds, "10");
        if (CadEmptyUtils.isEmpty(permOrgIds) && CadEmptyUtils.isEmpty(orgIds)) {
            orgIds = OrgUnitServiceHelper.getAllOrg("10");
        }

        return orgIds;
    }

    /**
     * Shows the manufacturing-org field only when an org is set and that org has multi-factory
     * enabled. initCalpolicy separately controls whether the field is required and editable, based
     * on the cost account.
     */
    private void changManuorgStatus() {
        DynamicObject accountorg = (DynamicObject) this.getModel().getValue("org");
        if (accountorg != null && OrgHelper.isOrgEnableMultiFactory((Long) accountorg.getPkValue())) {
            this.getView().setVisible(true, new String[]{"manuorg"});
        } else {
            this.getView().setVisible(false, new String[]{"manuorg"});
        }
    }
}
