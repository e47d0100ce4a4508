/*
 * Stores one check setting per accounting organisation in aca_checksetting: a check type and a
 * check allocation algorithm. The org field is filled from the parent page cache when the form
 * opens, and each org change reloads that org's saved values or sets defaults. Pressing btnok
 * calls saveData(false). If an existing setting changes check type while end-of-period WIP
 * material check rows exist, saveData asks for confirmation and stops. On Yes, confirmCallBack
 * calls saveData(true), which saves the setting and deletes those rows for every enabled cost
 * account's current period in the same transaction, then returns a tip to the parent and closes.
 */
package kd.macc.aca.formplugin.wipcostcheck;

import com.alibaba.fastjson.JSON;

import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.macc.aca.algox.enums.TerminalWipMatEnum;
import kd.macc.cad.common.helper.ImportServiceHelper;
import kd.macc.cad.common.helper.StartCostHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;

/**
 * Registers itself as the click listener for btnok, so click and confirmCallBack both end up in
 * saveData.
 */
public class CheckSettingEditPlugin extends AbstractFormPlugin implements ClickListener {

    /**
     * Binds the OK button and restricts the org picker; each later event handler depends on these
     * registrations.
     */
    @Override
    public void registerListener(final EventObject e) {
        super.registerListener(e);
        /*
         * 注册按钮监听事件,获得按钮控件
         */
        final Button confirm = (Button) this.getView().getControl("btnok");
        //添加按钮事件
        confirm.addClickListener(this);

        BasedataEdit calOrgBase = this.getControl("org");
        // Before the org F7 list opens, an id-in filter is added so only organisations returned by
        // ImportServiceHelper for view type "10" can be picked.
        calOrgBase.addBeforeF7SelectListener(evt -> {
            final ListShowParameter param = (ListShowParameter) evt.getFormShowParameter();
            final ListFilterParameter filterParameter = param.getListFilterParameter();
            List<QFilter> qFilters = filterParameter.getQFilters();
            List<Long> hasPermOrgIdsByOrgViewType = ImportServiceHelper.getHasPermOrgIdsByOrgViewType("10");
            qFilters.add(new QFilter("id", "in", hasPermOrgIdsByOrgViewType));
        });

    }

    /**
     * Preselects the org from the parent form only when the model has no org yet and the form was
     * opened from a parent view.
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);

        Object calOrgData = this.getModel().getValue("org");
        IFormView parentView = this.getView().getParentView();
        if(calOrgData == null && parentView != null){
            // The parent caches "org" as a JSON array of id strings, and only the first is used;
            // for example '["123","456"]' gives "123". A missing cache entry leaves useOrg null
            // and skips loading.
            String useOrg = parentView.getPageCache().get("org");
            if(useOrg != null ){
                List<String> orgList = JSON.parseArray(useOrg, String.class);
                useOrg = orgList.get(0);
            }
            if(StringUtils.isNotEmpty(useOrg)){
                this.getModel().setValue("org",useOrg);
                DynamicObject orgData = null;
                // Long.parseLong needs the cached id to be numeric. If a setting for that org is
                // found, its check type and algorithm overwrite the model values.
                DynamicObject[] orgDatas = BusinessDataServiceHelper.load("aca_checksetting", "org,checktype,checkcal", new QFilter[]{new QFilter("org","=",Long.parseLong(useOrg))} );
                if(!CadEmptyUtils.isEmpty(orgDatas)){
                    orgData = orgDatas[0];

                    this.getModel().setValue("checktype",orgData.get("checktype"));
                    this.getModel().setValue("checkcal",orgData.get("checkcal"));
                }
            }
            // Refreshes all three fields because they were set in code after binding.
            this.getView().updateView("org");
            this.getView().updateView("checktype");
            this.getView().updateView("checkcal");
        }
    }

    /**
     * Only btnok is handled, and it always starts the first, unconfirmed save pass.
     */
    @Override
    public void click(final EventObject evt) {
        super.click(evt);
        final Control control = (Control) evt.getSource();
        final String key = control.getKey();
        if (key.equals("btnok")) {
            this.saveData(false);
        }
    }
    /**
     * callBack false is the first pass, which may stop to ask for confirmation. callBack true is
     * the confirmed pass, which skips the data check and deletes existing check data after saving.
     * opFlag carries the result tip back to the parent view.
     */
    private void saveData(Boolean callBack){
        HashMap<String, String> opFlag = new HashMap<>();

        DynamicObject org = (DynamicObject)this.getModel().getValue("org");
        Object checktype = this.getModel().getValue("checktype");
        Object checkcal = this.getModel().getValue("checkcal");
        // All three fields are required; if any is null, control falls through to the warning at
        // the end.
        if(org != null && checktype != null && checkcal != null){
            // The save and any deletions share one transaction, so a failure in either rolls back
            // both.
            try (TXHandle tx = TX.required()){
                try {
                    Long orgId = (Long)org.getPkValue();
                    QFilter qFilter = new QFilter("org","=", orgId);
                    DynamicObject[] settings = BusinessDataServiceHelper
                            .load("aca_checksetting", "org,checktype,checkcal", new QFilter[]{qFilter});
                    DynamicObject saveData;
                    // No saved row for the org means a new setting is created, and the change-type
                    // check never applies to it.
                    if(CadEmptyUtils.isEmpty(settings)){
                        saveData = BusinessDataServiceHelper.newDynamicObject("aca_checksetting");
                    }else{
                        saveData = settings[0];
                        // The data check runs only on the first pass and only when the stored
                        // check type differs from the one now chosen.
                        if(!callBack && !checktype.equals(saveData.getString("checktype"))){
                            Map<Long, Long> costAccountAndPeriodMap = this.getCostAccountAndPeriod(orgId);
                            Boolean exists = false;
                            for (Map.Entry<Long, Long> entry : costAccountAndPeriodMap
                                    .entrySet()) {
                                // Stops at the first cost account and period that still has WIP
                                // material check rows.
                                exists = this.checkExtisData(orgId, entry);
                                if(exists){
                                    break;
                                }
                            }
                            if(exists){
                                this.getView().showConfirm(ResManager.loadKDString("切换盘点方式，将清除该组织本期的所有期末材料在产盘点的数据，请确定是否切换。",
                                        "CheckSettingEditPlugin_1", "macc-aca-formplugin", new Object[0]),
                                        MessageBoxOptions.OKCancel, new ConfirmCallBackListener("changechecktype",this));
                                // Returns without saving. The user's answer comes back through
                                // confirmCallBack under callback id "changechecktype".
                                return ;
                            }
                        }
                    }
                    saveData.set("org", orgId);
                    saveData.set("checktype", checktype);
                    saveData.set("checkcal", checkcal);
                    SaveServiceHelper.save(new DynamicObject[]{saveData});
                    // deleteNum counts only deleted aca_terminalwipmatcheck rows. For example, two
                    // accounts deleting 3 and 2 rows give 5 in the success tip. The allocation
                    // rows removed in deleteData are not counted.
                    int deleteNum = 0;
                    if(callBack){
                        Map<Long, Long> costAccountAndPeriodMap = this.getCostAccountAndPeriod(orgId);
                        for (Map.Entry<Long, Long> entry : costAccountAndPeriodMap
                                .entrySet()) {
                            int num = this.deleteData(orgId,entry);
                            deleteNum += num;
                        }
                    }
                    String addtips = "";
                    if(deleteNum > 0){
                        addtips = String.format(ResManager.loadKDString("删除在产材料盘点数据%s条。",
                                "CheckSettingEditPlugin_2", "macc-aca-formplugin", new Object[0]),deleteNum);
                    }
                    opFlag.put("tips",
                            String.format(ResManager.loadKDString("盘点设置保存成功。%s",
                                    "CheckSettingEditPlugin_3", "macc-aca-formplugin", new Object[0]),addtips));
                }catch (Exception ex){
                    // On any exception the transaction is marked for rollback and the tip carries
                    // the exception message. The form still returns that tip to the parent and
                    // closes, as on success.
                    tx.markRollback();
                    opFlag.put("tips", String.format(ResManager.loadKDString("盘点设置保存失败。%s",
                            "CheckSettingEditPlugin_4", "macc-aca-formplugin", new Object[0]),ex.getMessage()));
                }
                this.getView().returnDataToParent(opFlag);
                this.getView().close();
                return;
            }
        }
        // Reached only when org, check type or algorithm is empty. The form stays open so the user
        // can fill them in.
        this.getView().showTipNotification(ResManager.loadKDString("核算组织或盘点方式或盘点分配算法未填写，请检查。", "CheckSettingEditPlugin_0",
                "macc-aca-formplugin", new Object[0]));
    }
    /**
     * @desc 判断是否有数据
     */
    private Boolean checkExtisData(Long orgId, Map.Entry<Long, Long> entry){
        // Entries with an empty cost account or period count as having no data.
        Long account = entry.getKey();
        Long period = entry.getValue();
        if(!CadEmptyUtils.isEmpty(account) && !CadEmptyUtils.isEmpty(period)){
            QFilter orgQf = new QFilter("org", "=", orgId);
            QFilter costaccountQf = new QFilter("costaccount", "=", account);
            QFilter periodQf = new QFilter("period", "=", period);
            QFilter[] qFilters = new QFilter[] { orgQf, costaccountQf, periodQf };
            return QueryServiceHelper.exists("aca_terminalwipmatcheck",qFilters);
        }
        return false;
    }

    /**
     * @desc 根据组织ID、成本账簿ID、期间ID删除盘点及分配数据
     * @return 删除的盘点数据条数
     */
    private int deleteData(Long orgId, Map.Entry<Long, Long> entry){
        // Both the check entity and the allocation entity are cleared with the same org, cost
        // account and period filters. Only the check entity's delete count is returned, and
        // entries with an empty account or period delete nothing and return 0.
        Long account = entry.getKey();
        Long period = entry.getValue();
        if(!CadEmptyUtils.isEmpty(account) && !CadEmptyUtils.isEmpty(period)){
            QFilter orgQf = new QFilter("org", "=", orgId);
            QFilter costaccountQf = new QFilter("costaccount", "=", account);
            QFilter periodQf = new QFilter("period", "=", period);
            QFilter[] qFilters = new QFilter[] { orgQf, costaccountQf, periodQf };
            int delete = DeleteServiceHelper.delete("aca_terminalwipmatcheck",
                    qFilters);
            DeleteServiceHelper.delete("aca_terminalwipmatallco",
                    qFilters);
            return delete;
        }
        return 0;
    }

    /**
     * Only a Yes answer to the check-type change prompt triggers the second pass. Cancel leaves
     * the form open and unsaved.
     */
    @Override
    public void confirmCallBack(final MessageBoxClosedEvent evt) {
        final MessageBoxResult result = evt.getResult();
        if("changechecktype".equals(evt.getCallBackId()) && MessageBoxResult.Yes.equals(result)) {
            this.saveData(true);
        }
    }

    /**
     * Only the org property is handled. A new org loads its saved check type and algorithm. An org
     * without a saved setting, or a cleared org, resets to check type "qty" and the equivalent
     * allocation algorithm.
     */
    @Override
    public void propertyChanged(final PropertyChangedArgs e) {
        super.propertyChanged(e);
        String proName = e.getProperty().getName();
        e.getChangeSet();
        // Reads the new value from the first change-set row, which is the single org field.
        Object newValue = e.getChangeSet()[0].getNewValue();
        if ("org".equals(proName)) {

            if (newValue != null) {
                DynamicObject orgData = null;
                DynamicObject[] orgDatas = BusinessDataServiceHelper.load("aca_checksetting", "org,checktype,checkcal", new QFilter[]{new QFilter("org","=",((DynamicObject)newValue).getPkValue())} );
                if(!CadEmptyUtils.isEmpty(orgDatas)){
                    orgData = orgDatas[0];
                    this.getModel().setValue("checktype",orgData.get("checktype"));
                    this.getModel().setValue("checkcal",orgData.get("checkcal"));
                }else{
                    this.getModel().setValue("checktype","qty");
                    this.getModel().setValue("checkcal",TerminalWipMatEnum.CHECKCAL_EQUIVALENT.getValue());
                }
            }else{
                this.getModel().setValue("checktype","qty");
                this.getModel().setValue("checkcal",TerminalWipMatEnum.CHECKCAL_EQUIVALENT.getValue());
            }
            this.getView().updateView("org");
            this.getView().updateView("checktype");
            this.getView().updateView("checkcal");
        }

    }
    /**
     * 获取组织下已启用成本账簿及其当前期间
     * @param orgId 组织id
     */
    protected Map<Long, Long> getCostAccountAndPeriod(Long orgId) {
        // Builds a map from each enabled cost account of the org to its current period. saveData
        // uses it both to look for existing check data and to drive deletion.
        QFilter filter = null;

        // The org filter and the enabled-cost-account restriction from StartCostHelper are added
        // only when orgId is not empty. The status and enable filters always apply.
        if (!CadEmptyUtils.isEmpty(orgId)) {
            filter = new QFilter("calorg", "=", orgId);
        }
        QFilter enableFilter = new QFilter("enable", "=", Boolean.TRUE);
        QFilter statusFilter = new QFilter("status", "=", "C");
        if (!CadEmptyUtils.isEmpty(orgId) && filter != null) {
            filter.and(StartCostHelper.getEnabledCostAccountIdsFilter(orgId, this.getView().getFormShowParameter().getAppId()));
        }
        Map<Long, Long> costAccountAndPeriodMap = new HashMap<Long,Long>();

        List<Object> cal_bd_costaccount = QueryServiceHelper.queryPrimaryKeys("cal_bd_costaccount", new QFilter[] { filter, statusFilter,
                enableFilter },null,-1);
        // With no matching cost accounts the map is empty. saveData then finds no data, never asks
        // for confirmation and deletes nothing.
        if (CollectionUtils.isEmpty(cal_bd_costaccount)) {
            return costAccountAndPeriodMap;
        }
        // Reads the org's system control entries for the found cost accounts, keeping only entries
        // whose isenabled flag is '1'.
        QFilter qfOrg = new QFilter("org", "=", orgId);
        QFilter qfCostAccount = new QFilter("entry.costaccount", "in", cal_bd_costaccount);
        QFilter isInitFilter = new QFilter("entry.isenabled", "=", '1');
        DataSet cal_sysctrlentity = QueryServiceHelper.queryDataSet("", "cal_sysctrlentity", "entry.currentperiod as currentperiod,entry.costaccount as costaccount",
                new QFilter[] { qfOrg, qfCostAccount, isInitFilter }, null);
        // Each row maps a cost account to its current period. If an account appears in more than
        // one row, the later row's period replaces the earlier one.
        while (cal_sysctrlentity.hasNext()) {
            Row row = cal_sysctrlentity.next();
            Long costaccount = row.getLong("costaccount");
            Long currentperiod = row.getLong("currentperiod");
            costAccountAndPeriodMap.put(costaccount, currentperiod);// 当前期间
        }
        return costAccountAndPeriodMap;
    }


}
