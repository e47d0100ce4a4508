/*
 * Backs the edit form of a bill that holds equivalent coefficients per cost object, with a header
 * of accounting org, manufacturing org, cost account and period, entry rows and detail rows under
 * each entry. Before each lookup opens, it builds filters from the header and the current row, and
 * cancels the lookup with a tip when a needed header value is missing. On binding it loads
 * defaults from the show parameters and the parent page cache, moves the period to the current
 * period, and makes the bill read-only when the stored period is not the current one. Field
 * changes clear dependent data. Switching the cost account or manufacturing org asks for
 * confirmation, and the page cache keys "fileName" and "oldFileValue" let confirmCallBack undo the
 * switch. The "copy" cache key carries a copy operation from beforeDoOperation into the next
 * beforeBindData, and saving checks the required header fields and entry coefficients.
 */
package kd.macc.aca.formplugin.equivalent;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.macc.cad.common.helper.CostAccountHelper;
import kd.macc.cad.common.helper.ImportServiceHelper;
import kd.macc.cad.common.helper.OrgHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;

/**
 *
 * @Description 约当系数维护编辑态
 *
 */
public class EquivalentEditPlugin extends AbstractBillPlugIn {
    /**
     * Callback id passed to the switch confirmation in propertyChanged; confirmCallBack handles a
     * closed message box only when it carries this id.
     */
    private static final String confirmCallBacks = "changeConfirmCallBacks";
    /**
     * Save, entry-editing and batch-fill item keys, all hidden together by beforeBindData when the
     * bill's period differs from the current period.
     */
    private static final String [] editItemKeys = new String[]{
        "bar_save","advconbaritemap","advconbaritemap1"
        ,"batchfillentry","addrow","deleterow","batchfill"
    };

    /**
     * Wires the two toolbars to itemClick and installs a before-lookup listener on each base-data
     * field. Every listener adds QFilters to the list parameter of the lookup being opened, so
     * each filter narrows that one list only.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // 工具栏、菜单项注册监听
        this.addItemClickListeners("advcontoolbarap","advcontoolbarap1");
        // 字段注册监听
        BasedataEdit manuorgEdit = this.getControl("manuorg");
        // Manufacturing org lookup: offers only the production orgs that the user may use under
        // the chosen accounting org for this bill and app, and cancels the lookup when no
        // accounting org is set.
        manuorgEdit.addBeforeF7SelectListener(evt -> {
            ListShowParameter param = (ListShowParameter) evt.getFormShowParameter();
            ListFilterParameter fp = param.getListFilterParameter();
            List<QFilter> qFilters = fp.getQFilters();
            DynamicObject createorg = (DynamicObject)getModel().getValue("org");
            if(createorg != null) {
                List<Long> manuOrgIds = ImportServiceHelper.getUserHasPermProOrgsByAccOrg((Long) createorg.getPkValue()
                        , this.getBillEntityId(), this.getView().getFormShowParameter().getAppId());
                DynamicObject manuorg = (DynamicObject)getModel().getValue("manuorg");
                if (!ObjectUtils.isEmpty(manuorg) && !CollectionUtils.isEmpty(manuOrgIds)) {
                    // The argument is cast to Long, so remove(Object) drops the org already
                    // selected rather than removing by index. The current value is therefore not
                    // offered again.
                    manuOrgIds.remove((Long) manuorg.getPkValue());
                }
                qFilters.add(new QFilter("id", "in", manuOrgIds));
            } else {
                this.getView().showTipNotification(ResManager.loadKDString("请选择核算组织。","EquivalentEditPlugin_0",
                        "macc-aca-formplugin",new Object[0]));
                evt.setCancel(true);
            }
        });
        BasedataEdit costaccount = this.getControl("costaccount");
        // Cost account lookup: limited to the accounts that getCostAccountFilter finds for the
        // chosen accounting org.
        costaccount.addBeforeF7SelectListener(evt -> {
            ListShowParameter param = (ListShowParameter) evt.getFormShowParameter();
            ListFilterParameter fp = param.getListFilterParameter();
            List<QFilter> qFilters = fp.getQFilters();
            DynamicObject createorg = (DynamicObject)getModel().getValue("org");
            if(createorg != null) {
                //获取成本账簿筛选过滤
                QFilter costAccountFilter = this.getCostAccountFilter(createorg);
                qFilters.add(costAccountFilter);
            } else {
                this.getView().showTipNotification(ResManager.loadKDString("请选择核算组织。","EquivalentEditPlugin_0",
                        "macc-aca-formplugin",new Object[0]));
                evt.setCancel(true);
            }
        });
        BasedataEdit costcenter = this.getControl("costcenter");
        // Cost center lookup: needs both the accounting org and the cost account. It then keeps
        // centers whose orgduty is 4 and whose accountorg is the chosen org.
        costcenter.addBeforeF7SelectListener(evt -> {
            ListShowParameter param = (ListShowParameter) evt.getFormShowParameter();
            ListFilterParameter fp = param.getListFilterParameter();
            List<QFilter> qFilters = fp.getQFilters();
            DynamicObject createorg = (DynamicObject)getModel().getValue("org");
            if(createorg != null) {
                DynamicObject costAccount = this.getModel().
                        getDataEntity().getDynamicObject("costaccount");
                if(CadEmptyUtils.isEmpty(costAccount)){
                    this.getView().showTipNotification(ResManager.loadKDString("请先选择成本账簿。",
                            "EquivalentEditPlugin_2", "macc-aca-formplugin",new Object[0]));
                    evt.setCancel(true);
                    return;
                }
                QFilter showorgduty=new QFilter("orgduty","=",4L);
                QFilter calorg = new QFilter("accountorg", "=", createorg.getPkValue());
                qFilters.add(showorgduty);
                qFilters.add(calorg);
            } else {
                this.getView().showTipNotification(ResManager.loadKDString("请选择核算组织。","EquivalentEditPlugin_0",
                        "macc-aca-formplugin",new Object[0]));
                evt.setCancel(true);
            }
        });
        BasedataEdit periodEdit = this.getControl("period");
        // Period lookup: org and cost account are checked in that order, so only the first missing
        // one is reported. The list is then limited by getUsePeriodFilter. A null filter means no
        // system control row exists for the pair, and the lookup is cancelled.
        periodEdit.addBeforeF7SelectListener(evt -> {
            DynamicObject accountOrg = this.getModel().
                    getDataEntity().getDynamicObject("org");
            if(CadEmptyUtils.isEmpty(accountOrg)){
                this.getView().showTipNotification(ResManager.loadKDString("请先选择核算组织。",
                        "EquivalentEditPlugin_1", "macc-aca-formplugin",new Object[0]));
                evt.setCancel(true);
                return;
            }
            DynamicObject costAccount = this.getModel().
                    getDataEntity().getDynamicObject("costaccount");

            if(CadEmptyUtils.isEmpty(costAccount)){
                this.getView().showTipNotification(ResManager.loadKDString("请先选择成本账簿。",
                        "EquivalentEditPlugin_2", "macc-aca-formplugin",new Object[0]));
                evt.setCancel(true);
                return;
            }
            ListShowParameter param = (ListShowParameter) evt.getFormShowParameter();
            ListFilterParameter fp = param.getListFilterParameter();
            // The primary keys are parsed through their string form, so they must print as plain
            // integers or Long.valueOf throws.
            QFilter usePeriodFilter = getUsePeriodFilter(Long.valueOf(String.valueOf(accountOrg.getPkValue())),
                    Long.valueOf(String.valueOf(costAccount.getPkValue())));
            if(usePeriodFilter == null){
                this.getView().showTipNotification(ResManager.loadKDString("在“启用标准核算”中未找到"
                        + "可用期间,请维护启用标准核算数据。","EquivalentEditPlugin_3",
                        "macc-aca-formplugin",new Object[0]));
                evt.setCancel(true);
                return;
            }
            fp.getQFilters().add(usePeriodFilter);
        });

        BasedataEdit subelement = this.getControl("subelement");
        // Subelement lookup in the detail grid: hides the subelements already used in the detail
        // rows of the focused entry row, so one entry cannot list a subelement twice.
        subelement.addBeforeF7SelectListener(evt -> {
            int currentRow = this.getModel().getEntryCurrentRowIndex("entryentity");
            DynamicObjectCollection  entryentitydetail = this.getModel().getEntryRowEntity("entryentity", currentRow)
                    .getDynamicObjectCollection("entryentitydetail");
            List<Long> usedSubelementIds = entryentitydetail.stream()
                    .map(o-> o.getLong("subelement.id")).filter(o -> o != null)
                    .collect(Collectors.toList());
            ListShowParameter param = (ListShowParameter) evt.getFormShowParameter();
            ListFilterParameter fp = param.getListFilterParameter();
            fp.getQFilters().add(new QFilter("id","not in",usedSubelementIds));

        });

        BasedataEdit costobject = this.getControl("costobject");
        // Cost object lookup: the period must be chosen and the focused entry row must have a cost
        // center. Objects already used on any entry row of the bill are excluded, and the rest are
        // kept only if their producttype is "C" and their cost center matches the row's.
        costobject.addBeforeF7SelectListener(evt -> {
            DynamicObject period = (DynamicObject)this.getModel().getValue("period");
            if(period == null){
                this.getView().showTipNotification(ResManager.loadKDString("请选择核算期间。",
                        "EquivalentEditPlugin_4", "macc-aca-formplugin",new Object[0]));
                evt.setCancel(true);
                return;
            }
            int currentRow = this.getModel().getEntryCurrentRowIndex("entryentity");
            DynamicObject  costcenterData = this.getModel().getEntryRowEntity("entryentity", currentRow)
                    .getDynamicObject("costcenter");
            if(costcenterData == null){
                this.getView().showTipNotification(ResManager.loadKDString("请选择成本中心。",
                        "EquivalentEditPlugin_5", "macc-aca-formplugin",new Object[0]));
                evt.setCancel(true);
                return;
            }
            DynamicObjectCollection entryentityData = this.getModel().getDataEntity(true).getDynamicObjectCollection("entryentity");
            List<Long> usedCostobjectIds = entryentityData.stream()
                    .map(o-> o.getLong("costobject.id")).filter(o -> o != null)
                    .collect(Collectors.toList());
            ListShowParameter param = (ListShowParameter) evt.getFormShowParameter();
            ListFilterParameter fp = param.getListFilterParameter();
            List<QFilter> qFilters = fp.getQFilters();
            // The exclusion is added only when at least one row already has a cost object.
            if(!CollectionUtils.isEmpty(usedCostobjectIds)){
                QFilter idQf=new QFilter("id","not in",usedCostobjectIds);
                qFilters.add(idQf);
            }
            QFilter costcenterQf=new QFilter("costcenter","=",costcenterData.getPkValue());
            qFilters.add(new QFilter("producttype", "=", "C"));
            qFilters.add(costcenterQf);

        });

    }

    /// 获取当前页面BillFormId
    protected String getBillEntityId() {
        // Gives the model's entity type name, which the manufacturing org lookup passes as the
        // bill id for the permission query.
        return this.getView().getModel().getDataEntityType().getName();
    }

    /**
     * 获取核算期间筛选
     * @param orgId
     * @param costAccountId
     * @return
     */
    public QFilter getUsePeriodFilter(Long orgId, Long costAccountId) {
        QFilter result = null;
        QFilter periodfilter = new QFilter("org", "=", orgId);
        periodfilter.and(new QFilter("entry.costaccount", "=", costAccountId));
        DynamicObjectCollection cal_sysctrlentity = QueryServiceHelper.query("cal_sysctrlentity",
                "org.id orgid,entry.costaccount.id acctid,entry.calpolicy.periodtype periodtype,entry.startperiod.id startperiod,entry.currentperiod.id currentperiod",
                periodfilter.toArray());
        if (cal_sysctrlentity.size() > 0) {
            // When several control rows match, only the first returned is used.
            DynamicObject periodDO = cal_sysctrlentity.get(0);
            result = new QFilter("periodtype", "=", periodDO.getLong("periodtype"));
            if (periodDO.get("startperiod") != null) {
                result.and(new QFilter("id", ">=", periodDO.getLong("startperiod")));
            }
            if (periodDO.get("currentperiod") != null) {
                result.and(new QFilter("id", "<=", periodDO.getLong("currentperiod")));
            }
        }
        return result;
    }

    /**
     * 获取成本账簿F7筛选
     * @param org
     * @return
     */
    private QFilter getCostAccountFilter(DynamicObject org){
        List<Long> costaccountIds = new ArrayList<>();
        QFilter orgFilter = new QFilter("org", "=", org.getPkValue());
        QFilter isStartStdCostFilter = new QFilter("entryentity.isenabled", "=", Boolean.TRUE);
        QFilter qfAppNum = new QFilter("appnum", "=", "aca");
        QFilter isinitFilter = new QFilter("entryentity.isinit", "=", true);
        DynamicObjectCollection costaccounts = QueryServiceHelper.query("sca_startstdcost",
                "entryentity.costaccount.id id", new QFilter[]{orgFilter, isStartStdCostFilter, qfAppNum, isinitFilter});
        for(DynamicObject costaccount : costaccounts){
            costaccountIds.add(costaccount.getLong("id"));
        }
        return new QFilter("id", "in", costaccountIds);
    }

    /**
     * Runs before the fields are shown. Defaults are set between beginInit and endInit, so they
     * are loaded without running the propertyChanged handlers and cannot open the switch
     * confirmation. The period check and the toolbar visibility come after endInit.
     */
    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        IFormView parentView = this.getView().getParentView();
        this.getModel().beginInit();
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        String acctOrg =  (String)formShowParameter.getCustomParam("orgId");
        // The orgId custom parameter is cast to String. It fills the org only when the bill has
        // none yet, so an existing bill keeps its stored org.
        if(acctOrg != null && this.getModel().getValue("org") == null) {
            this.getModel().setValue("org",acctOrg);
        }
        if(parentView != null) {
            String manuorg =  parentView.getPageCache().get("manuorgMine");
            // The parent's cached manufacturing org is used only if checkManuOrg confirms that it
            // lies under the accounting org. With no orgId parameter, checkManuOrg returns false
            // and nothing is set.
            if(manuorg != null && this.getModel().getValue("manuorg") == null) {
                if(checkManuOrg(acctOrg,manuorg)) {
                    this.getModel().setValue("manuorg",manuorg);
                }
            }

            String costaccount = parentView.getPageCache().get("costaccountMine");
            // The parent's cached cost account is used only if its calorg equals the accounting
            // org, as checked by checkCostAccount.
            if(costaccount != null && this.getModel().getValue("costaccount") == null) {
                if(checkCostAccount(acctOrg,costaccount)) {
                    this.getModel().setValue("costaccount",costaccount);
                }
            }

            // The "copy" flag may be in the parent's cache or in this view's own cache, where
            // beforeDoOperation writes it. Either way a copied bill takes the current period
            // instead of the source bill's.
            if("copy".equals(parentView.getPageCache().get("copy"))||"copy".equals(this.getView().getPageCache().get("copy"))) {
                setPeriod();
            }

        }
        this.getModel().endInit();

        // A bill with no period gets the current period. A bill whose period differs from the
        // current one switches to view status. If getCurrPeriod finds no org, cost account or
        // enabled control row it returns 0, so any stored period then counts as different and the
        // bill becomes read-only.
        DynamicObject period =(DynamicObject) this.getModel().getValue("period");
        Boolean editable = true;
        if(period == null) {
            setPeriod();
        }else {
            Long periodId = period.getLong("id");
            Long currPeriodId = getCurrPeriod();
            if(currPeriodId.compareTo(periodId)!= 0){
                this.getView().setStatus(OperationStatus.VIEW);
                editable = false;
            } ;
        }

        // With editable false, every key in editItemKeys is hidden, so the toolbar and entry
        // editing items vanish together with the view status.
        this.getView().setVisible(editable,editItemKeys);

        // Clears the changed flag so that the values filled in during binding do not mark the bill
        // as modified.
        this.getModel().setDataChanged(false);

    }

    /**
     * 校验成本账簿合法性
     * @param acctOrg
     * @param costaccount
     * @return
     */
    private boolean checkCostAccount(String acctOrg,String costaccount) {
        if(acctOrg != null && costaccount != null && !"".equals(costaccount)) {
            DynamicObject costAccountData = QueryServiceHelper.queryOne("cal_bd_costaccount","calorg.id as calorgid",new QFilter[] {
               new QFilter("id", "=",Long.parseLong(costaccount))
            });
            if(costAccountData != null) {
                Long calorgid = costAccountData.getLong("calorgid");
                if(calorgid != null && calorgid.longValue() == Long.parseLong(acctOrg)) {
                    return true;
                }
            }
            return false;
        }
        return false;
    }

    /**
     * 校验生产组织合法性
     * @param acctOrg
     * @param manuorg
     * @return
     */
    private boolean checkManuOrg(String acctOrg,String manuorg) {
        // Gives true only when manuorg is among the orgs that getAllToOrg returns for the
        // accounting org with the fixed arguments shown. The list holds Longs, so both strings are
        // parsed before contains is called.
        if(acctOrg != null && manuorg != null && !"".equals(manuorg)) {
            // 获取核算组织下 所有生产组织
            List<Long> productOrgs = OrgUnitServiceHelper.getAllToOrg("10", "04", Long.parseLong(acctOrg), true);
            if(productOrgs.contains(Long.parseLong(manuorg))){
                return true;
            }
            return false;
        }
        return false;
    }

    /**
     * After binding, the element field is made required. changeManuorgStatus runs inside beginInit
     * and endInit so that clearing the manufacturing org here does not reach propertyChanged.
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);

        BasedataEdit element = this.getControl("element");
        element.setMustInput(true);

        // 切换生产组织状态
        this.getModel().beginInit();
        this.changeManuorgStatus();
        this.getModel().endInit();
    }

    /**
     * 获取当前期间
     * @return
     */
    private Long getCurrPeriod() {
        DynamicObject dataEntity = this.getModel().getDataEntity();
        DynamicObject org = dataEntity.getDynamicObject("org");
        if (org == null) {
            return 0L;
        }
        DynamicObject costAccount = dataEntity.getDynamicObject("costaccount");
        if (costAccount == null) {
            return 0L;
        }
        Long orgId = org.getLong("id");
        Long costAccountId = costAccount.getLong("id");
        QFilter qfOrg = new QFilter("org", "=", orgId);
        QFilter qfCostAccount = new QFilter("entry.costaccount", "=", costAccountId);
        QFilter isInitFilter = new QFilter("entry.isenabled", "=", '1');// 判断是否启用
        DynamicObject res = QueryServiceHelper.queryOne("cal_sysctrlentity",
                "entry.currentperiod currentperiod", new QFilter[]{qfOrg, qfCostAccount,isInitFilter});
        if (res != null) {
            return res.getLong("currentperiod");
        }
        return 0L;

    }

    /**
     * 切换生产组织状态
     */
    private void changeManuorgStatus() {
        Object org = this.getModel().getValue("org");
        BasedataEdit manuorg = this.getView().getControl("manuorg");
        // The manufacturing org is shown and required only when the org has multi-factory
        // enabled; otherwise it is hidden and cleared.
        if(!ObjectUtils.isEmpty(org)) {
            DynamicObject orgData = (DynamicObject)org;
            boolean enableMulFactory = OrgHelper.isOrgEnableMultiFactory((Long) orgData.getPkValue());
            if(enableMulFactory){
                // 是
                manuorg.setMustInput(true);
            }else {
                // 否
                manuorg.setMustInput(false);
                this.getModel().setValue("manuorg",null);
            }
            this.getView().setVisible(enableMulFactory,new String[]{"manuorg"});

        } else {
            this.getView().setVisible(false,new String[]{"manuorg"});
            manuorg.setMustInput(false);
            this.getModel().setValue("manuorg",null);
        }


    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        switch (itemKey) {
            case "batchfillentry":
                this.batchFill(this.getView() ,"entryentity" ,new String[] {"totalvalen"});
                setBatchDetailValen();
                break;
            case "batchfill":
                this.batchFill(this.getView() ,"entryentitydetail" ,new String[] {"detailvalen"});
                break;
            default:
                break;
        }
    }

    /**
     * 批量填充
     * @param view
     * @param entryName
     * @param needFillFields
     */
    private void batchFill(IFormView view , String entryName, String[] needFillFields) {
        IDataModel model = view.getModel();
        int currentRow = model.getEntryCurrentRowIndex(entryName);
        EntryGrid entryGrid = (EntryGrid) view.getControl(entryName);
        String selKey = entryGrid.getEntryState().getFocusField();
        List<String> needFillFieldList = Arrays.asList(needFillFields);
        if (!needFillFieldList.contains(selKey)) {
            view.showTipNotification(ResManager.loadKDString("该列不支持批量填充。","EquivalentEditPlugin_6",
                    "macc-aca-formplugin",new Object[0]));
            return;
        }
        // getEntryCurrentRowIndex gives -1 when no row is selected, and the fill stops with a tip.
        if (currentRow == -1 || CadEmptyUtils.isEmpty(selKey) || "0".equals(selKey)) {
            view.showTipNotification(ResManager.loadKDString("请选择单元格。","EquivalentEditPlugin_7", "macc-aca-formplugin",new Object[0]));
            return;
        }
        Object selValue = model.getValue(selKey, currentRow);
        if (selValue == null){
            view.showTipNotification(ResManager.loadKDString("请正确选择值填充。","EquivalentEditPlugin_8",
                    "macc-aca-formplugin",new Object[0]));
            return;
        }
        int rowCount = model.getEntryRowCount(entryName);
        // Starts after the current row. For example, with current row 2 of 5 rows, rows 3 and 4
        // receive the value.
        for (int i = currentRow+1; i < rowCount; i++) {
            model.setValue(selKey, selValue, i);
        }
    }
    
    /**
     * 批量填充综合系数后，将综合系数赋值给为空或为零的明细系数
     * 
     */
    private void setBatchDetailValen() {
        DynamicObject billObj = this.getModel().getDataEntity(true);
        DynamicObjectCollection entries = billObj.getDynamicObjectCollection("entryentity");
        for (DynamicObject entry : entries) {
            Object totalvalen = entry.get("totalvalen");
            DynamicObjectCollection detailEntries = entry.getDynamicObjectCollection("entryentitydetail");
            for (DynamicObject detailEntry : detailEntries) {
                BigDecimal detailvalen = (BigDecimal)detailEntry.get("detailvalen");
                // compareTo is used instead of equals, so a zero with any scale, such as 0.00,
                // also counts as zero.
                if(ObjectUtils.isEmpty(detailvalen) || BigDecimal.ZERO.compareTo(detailvalen) == 0){
                    detailEntry.set("detailvalen",totalvalen);
                }
            }
        }
    }



    /**
     * Only the first entry of the change set is read, so the handlers assume a single-cell change.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        ChangeData changeData = e.getChangeSet()[0];
        Object newValue = e.getChangeSet()[0].getNewValue();
        Object oldValue = e.getChangeSet()[0].getOldValue();
        int index = e.getChangeSet()[0].getRowIndex();
        String fieldName = e.getProperty().getName();
        switch (fieldName){
            // A new cost object takes the previous row's cost center when its own is empty. The
            // row's material and auxpty come from the cost object, or null when it is cleared. The
            // total coefficient and the detail rows of this entry are reset, because they belong
            // to the old object.
            case "costobject":
                Object rowCostcenter = this.getModel().getValue("costcenter",index);
                if(rowCostcenter == null && index > 0){
                    Object costcenter = this.getModel().getValue("costcenter",index - 1);
                    this.getModel().setValue("costcenter",costcenter,index);
                }
                Long materialId = null;
                Long auxptyId = null;
                if(newValue != null) {
                    materialId = ((DynamicObject)newValue).getLong("material.id");
                    auxptyId = ((DynamicObject)newValue).getLong("auxpty.id");
                }
                this.getModel().setValue("costobject",newValue,index);
                this.getModel().setValue("material",materialId,index);
                this.getModel().setValue("auxpty",auxptyId,index);
                this.getModel().setValue("totalvalen",null,index);
                // changeData.getDataEntity() is the changed entry row, so only that row's detail
                // collection is emptied. updateView then redraws the detail grid.
                changeData.getDataEntity().getDynamicObjectCollection("entryentitydetail").clear();
                this.getView().updateView("entryentitydetail");
                break;
            // After setting the period for the new cost account, there is no break, so control
            // falls into the manuorg branch and the same switch confirmation is shown.
            case "costaccount" :
                // 设置核算期间
                setPeriod();
            case "manuorg":
                // There is no prompt when the field had no earlier value or the value did not
                // change, so a first selection goes through quietly.
                if(ObjectUtils.isEmpty(oldValue) || oldValue.equals(newValue)) {
                    return;
                }
                // Keeps the field name and the old primary key as a string in the page cache. If
                // the user answers No, confirmCallBack reads them to put the old value back.
                this.getView().getPageCache().put("fileName",fieldName);
                this.getView().getPageCache().put("oldFileValue",oldValue == null ? null : String.valueOf(((DynamicObject)oldValue).getPkValue()));
                this.getView().showConfirm(ResManager.loadKDString("切换生产组织\\成本账簿，将清除单据信息，是否确认切换？",
                                "EquivalentEditPlugin_10", "macc-aca-formplugin",new Object[0]),
                        MessageBoxOptions.YesNo, ConfirmTypes.Default,
                        new ConfirmCallBackListener(confirmCallBacks));
                break;
            // Looks up the element that owns the chosen subelement in cad_elementdetail and writes
            // it into the same row. If no row is found, the element is left as it is.
            case "subelement" :
                if(newValue != null) {
                    QFilter subElementIdFilter = new QFilter("subelement", "=",((DynamicObject)newValue).getPkValue());
                    DynamicObject elementAndSubelement = QueryServiceHelper.queryOne("cad_elementdetail", "element",
                            new QFilter[]{subElementIdFilter});
                    if (elementAndSubelement != null) {
                        this.getModel().setValue("element",  elementAndSubelement.getLong("element"),index);
                        this.getView().updateView("element",index);
                    }
                }
                break;
            // Changing the accounting org only changes how the manufacturing org is shown. It does
            // not ask for confirmation.
            case "org":
                changeManuorgStatus();
                break;
            // A new cost center clears the row's cost object, total coefficient and detail rows.
            // Falling through into the totalvalen branch just ends the switch.
            case "costcenter":
                this.getModel().setValue("costobject",null,index);
                this.getModel().setValue("totalvalen",null,index);
                changeData.getDataEntity().getDynamicObjectCollection("entryentitydetail").clear();
                this.getView().updateView("entryentitydetail");
            case "totalvalen":
                break;
            default:
                break;
        
        }
    }

    /**
     * Writes the current period id from getCurrPeriod into the header and redraws it. When
     * getCurrPeriod finds nothing, the id written is 0.
     */
    private void setPeriod() {
        Long currPeriod = getCurrPeriod();
        this.getModel().setValue("period", currPeriod);
        this.getView().updateView("period");

    }

    /**
     * Writes "copy" into this view's page cache for a copy operation and clears it for any other,
     * so beforeBindData sees the flag only right after a copy. New needs the add permission on
     * aca_equivalent. Save is cancelled when the cost account is missing, or when the account has
     * multi-factory enabled and no manufacturing org is set, and otherwise goes on to
     * checkSaveValue.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs e) {
        super.beforeDoOperation(e);
        FormOperate operate = (FormOperate) e.getSource();
        String operateKey = operate.getOperateKey();
        if("copy".equals(operateKey)){
            this.getView().getPageCache().put("copy","copy");
        }else {
            this.getView().getPageCache().put("copy",null);
        }
        switch (operateKey){
            case "new":
                boolean flag = PermissionServiceHelper.hasNewPermission(RequestContext.get().getCurrUserId(), "aca", "aca_equivalent");
                if (!flag) {
                    this.getView().showTipNotification(ResManager.loadKDString("您没有“约当系数处理”的“新增”操作的功能权限。",
                            "EquivalentEditPlugin_11", "macc-aca-formplugin",new Object[0]));
                    e.setCancel(true);
                    return;
                }
                break;
            case "save":
                DynamicObject costaccount =(DynamicObject)this.getModel().getValue("costaccount");
                if (costaccount == null){
                    e.setCancel(true);
                    this.getView().showTipNotification(ResManager.loadKDString("请填写“" +
                            "成本账簿”。","EquivalentEditPlugin_14", "macc-aca-formplugin",new Object[0]));
                    return ;
                }
                if(costaccount != null) {
                   // This requirement is decided from the cost account through CostAccountHelper,
                   // while changeManuorgStatus decides visibility from the accounting org.
                   boolean enableMulFactory = CostAccountHelper.isEnableMulFactory((Long)costaccount.getPkValue());
                   if(enableMulFactory){
                       Object manuorg = this.getModel().getValue("manuorg");
                       if(manuorg == null){
                           e.setCancel(true);
                           this.getView().showTipNotification(ResManager.loadKDString("请填写生产组织。",
                                   "EquivalentEditPlugin_12", "macc-aca-formplugin",new Object[0]));
                           return ;
                       }
                   }
                }
                //校验约当系数必录
                checkSaveValue(e);
                break;
            default:
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {
        super.confirmCallBack(e);
        String callBackId = e.getCallBackId();
        switch (callBackId){
            case confirmCallBacks:
                if (MessageBoxResult.Yes.equals(e.getResult())) {
                    this.getModel().deleteEntryData("entryentity");
                    this.getModel().deleteEntryData("entryentitydetail");
                }else {
                    String fieldName =  this.getPageCache().get("fileName");
                    this.getModel().beginInit();
                    this.getModel().setValue(fieldName,this.getPageCache().get("oldFileValue"));
                    this.getModel().endInit();
                    this.getView().updateView(fieldName);
                    if("org".equals(fieldName)) {
                        this.changeManuorgStatus();
                    }
                    if("costaccount".equals(fieldName)) {
                        // Putting back an old cost account also moves the period back to that
                        // account's current period, which the costaccount branch had already
                        // changed.
                        setPeriod();
                    }
                }
                break;
        }
    }


    /**
     * 校验约当系数必录
     * @param e
     */
    private void checkSaveValue(BeforeDoOperationEventArgs e ){
        int i = 1;
        DynamicObjectCollection entryentity = this.getModel().getDataEntity(true)
                .getDynamicObjectCollection("entryentity");
        if (!CollectionUtils.isEmpty(entryentity) && entryentity.size() >=  1) {
            for (DynamicObject entry : entryentity) {
                if (entry.get("totalvalen") == null) {
                    this.getView().showTipNotification(String.format(ResManager.loadKDString("第%s行未填写综合约当系数和明细约当系数,请填写完整。", "EquivalentEditPlugin_15", "macc-aca-formplugin", new Object[0]), i));
                    e.setCancel(true);
                    return;
                }else {
                    i += 1;
                }

            }
        }else {
            this.getView().showTipNotification(ResManager.loadKDString("未填写综合约当系数和明细约当系数,请填写完整。", "EquivalentEditPlugin_13", "macc-aca-formplugin",new Object[0]));
            e.setCancel(true);
            return ;
        }
    }
}
