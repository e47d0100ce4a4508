/*
 * Builds a grid where users enter physical counts of work in process, one row per cost object, for
 * an accounting org, a cost account and that pair's current period. registerListener narrows the
 * org, cost account, manufacturing org and cost center pickers. afterBindData and propertyChanged
 * fill in defaults and keep the period and the manufacturing org field in step with the chosen
 * org. loadDataByCondition merges WipCostCheckService totals with saved aca_wipcostchecksave rows
 * and stores its query conditions in the page cache. saveOP reads those cached conditions, so it
 * does nothing until a load has run. refreshCheckNum sets saved counts to zero for cost objects
 * whose orders were closed within the period, and closing the import dialog reloads the grid.
 */
package kd.macc.aca.formplugin.wipcostcheck;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.JoinType;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.login.actions.SerializationUtils;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.orm.util.StringUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.macc.aca.business.wipcostcheck.WipCostCheckService;
import kd.macc.aca.common.vo.WipCostCheckSave;
import kd.macc.cad.common.helper.ImportServiceHelper;
import kd.macc.cad.common.helper.OrgHelper;
import kd.macc.cad.common.helper.StartCostHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.macc.cad.common.utils.DateUtils;

/**
 * @Description 在产品实盘点录入表单插件
 */
public class WipCostCheckPlugin extends AbstractFormPlugin {
    private static final Log logger = LogFactory.getLog(WipCostCheckPlugin.class);

    /**
     * Adds the toolbar click listener and a before-F7 hook on four pickers. Each hook adds
     * QFilters to the list the picker will show, so the filter is built each time a picker opens
     * and reads the org value at that moment. The manufacturing org, cost account and cost center
     * hooks cancel the opening and show a tip when no org is chosen.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addItemClickListeners(new String[]{"toolbarap"});
        BasedataEdit orgBaseData = this.getControl("org");
        orgBaseData.addBeforeF7SelectListener(evt ->{
            ListShowParameter param = (ListShowParameter) evt.getFormShowParameter();
            ListFilterParameter filterParameter = param.getListFilterParameter();
            List<QFilter> qFilters = filterParameter.getQFilters();
            // The org picker offers only the ids that ImportServiceHelper returns for the view
            // type passed here.
            List<Long> hasPermOrgIdsByOrgViewType = ImportServiceHelper.getHasPermOrgIdsByOrgViewType("10");
            qFilters.add(new QFilter("id","in",hasPermOrgIdsByOrgViewType));
        });
        BasedataEdit manuorgf = this.getControl("manuorgf");
        manuorgf.addBeforeF7SelectListener(evt -> {
            ListShowParameter param = (ListShowParameter) evt.getFormShowParameter();
            ListFilterParameter filterParameter = param.getListFilterParameter();
            List<QFilter> qFilters = filterParameter.getQFilters();
            DynamicObject createorg = (DynamicObject) this.getModel().getValue("org");
            if(createorg != null){
                // Allowed production orgs are looked up from the chosen accounting org, this
                // form's entity name from getBillEntityId and the app id of the current show
                // parameter.
                List<Long> manuOrgIds = ImportServiceHelper.getUserHasPermProOrgsByAccOrg((Long) createorg.getPkValue(),
                        getBillEntityId(), this.getView().getFormShowParameter().getAppId());
                DynamicObject manuorg = (DynamicObject) this.getModel().getValue("manuorgf");
                // The manufacturing org that is already chosen is removed from the allowed ids, so
                // the picker does not offer it again. The cast to Long selects remove(Object)
                // rather than remove by index.
                if (!ObjectUtils.isEmpty(manuorg) && !CollectionUtils.isEmpty(manuOrgIds)) {
                    manuOrgIds.remove((Long) manuorg.getPkValue());
                }
                qFilters.add(new QFilter("id","in",manuOrgIds));
            }else{
                this.getView().showTipNotification(ResManager.loadKDString("请选择核算组织。","WipCostCheckPlugin_1",
                        "macc-aca-formplugin",new Object[0]));
                evt.setCancel(true);
            }
        });
        BasedataEdit costaccount = this.getControl("costaccount");
        costaccount.addBeforeF7SelectListener(evt ->{
            ListShowParameter param = (ListShowParameter) evt.getFormShowParameter();
            ListFilterParameter filterParameter = param.getListFilterParameter();
            List<QFilter> qFilters = filterParameter.getQFilters();
            DynamicObject createorg = (DynamicObject) this.getModel().getValue("org");
            if(createorg != null){
                // Cost accounts are limited to the filter that StartCostHelper builds for this org
                // under the app code aca.
                qFilters.add(StartCostHelper.getEndInitCostAccountIdsFilter((Long)createorg.getPkValue(), "aca"));
            }else{
                this.getView().showTipNotification(ResManager.loadKDString("请选择核算组织。","WipCostCheckPlugin_1",
                        "macc-aca-formplugin",new Object[0]));
                evt.setCancel(true);
            }
        });
        BasedataEdit costcenterf = this.getControl("costcenterf");
        costcenterf.addBeforeF7SelectListener(evt -> {
            ListShowParameter param = (ListShowParameter) evt.getFormShowParameter();
            ListFilterParameter filterParameter = param.getListFilterParameter();
            List<QFilter> qFilters = filterParameter.getQFilters();
            DynamicObject createorg = (DynamicObject) this.getModel().getValue("org");
            if(createorg != null){
                // Cost centers must have orgduty 4 and must belong to the chosen accounting org.
                qFilters.add(new QFilter("orgduty","=",4L));
                qFilters.add(new QFilter("accountorg","=",createorg.getPkValue()));
            }else{
                this.getView().showTipNotification(ResManager.loadKDString("请选择核算组织。","WipCostCheckPlugin_1",
                        "macc-aca-formplugin",new Object[0]));
                evt.setCancel(true);
            }
        });
    }

    /**
     * Returns the name of the model's entity type. The manufacturing org picker passes it as the
     * bill entity to its permission lookup.
     */
    protected String getBillEntityId() {
        return this.getView().getModel().getDataEntityType().getName();
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // The org in the request context is used when the header has no org. It is written to the
        // field only when checkOrgFunction accepts it for function 10. orgId keeps the context org
        // either way, so the permission check and the load below run against it even if the field
        // stays empty.
        Long orgId = 0l;
        Object org = this.getModel().getValue("org");
        if (org == null) {
            orgId = RequestContext.get().getOrgId();
            if(OrgUnitServiceHelper.checkOrgFunction(orgId, "10")){
                this.getModel().setValue("org",orgId);
                this.getView().updateView("org");
            }
        } else {
            orgId = ((DynamicObject) org).getLong("id");
        }
        Object costaccount = this.getModel().getValue("costaccount");
        if (costaccount == null) {
            // When no cost account is set, getCostAccountByAccoutOrg supplies the default and the
            // current period is looked up for that account. If getSysCtrlPeriod finds no control
            // row it returns null, and periodf is then not changed.
            Long costAccountByAccoutOrg = getCostAccountByAccoutOrg();
            this.getModel().setValue("costaccount", costAccountByAccoutOrg);
            DynamicObject sysCtrlPeriod = this.getSysCtrlPeriod(orgId, costAccountByAccoutOrg);
            if (sysCtrlPeriod != null) {
                this.getModel().setValue("periodf", sysCtrlPeriod.getLong("currentperiod"));
                this.getView().updateView("periodf");
            }
            this.getView().updateView("costaccount");
        }
        // Passing true also sets the visibility of the grid's manuorg and manuorgname columns, not
        // only the header field.
        this.changeManuorgStatus(true);
        // 当前默认过滤条件
        Long manuorgfId = getDynamicObjectValueId("manuorgf");
        Long costaccountId = getDynamicObjectValueId("costaccount");
        Set<Long> costcenterfIds = getDynamicObjectCollectionValueId("costcenterf");
        // 查询权限
        Boolean hasPerm = PermissionServiceHelper.checkPermission(RequestContext.get().getCurrUserId(),
                orgId, "aca", "aca_wipcostcheck", "1MA5KNE0EUUA") == 1;
        // Without this permission item the grid is not loaded and no message is shown. The string
        // returned by loadDataByCondition is ignored here, so a missing org or account also just
        // leaves the grid blank.
        if (!hasPerm) {
            return;
        }
        loadDataByCondition(orgId, manuorgfId, costaccountId, costcenterfIds, true);
    }

    /**
     * Turns a multi-select base-data field into the set of selected ids, read from fbasedataid.id.
     * A null field value gives a new empty set, and duplicate ids collapse into one.
     */
    private Set<Long> getDynamicObjectCollectionValueId(String fieldName) {
        Object value = this.getModel().getValue(fieldName);
        if (value != null) {
            return ((DynamicObjectCollection) value).stream().map(o -> o.getLong("fbasedataid.id")).collect(Collectors.toSet());
        }
        return new HashSet<>();
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // Only the first entry of the change set is read, so newValue, oldValue and rowIndex all
        // describe that single change.
        Object newValue = e.getChangeSet()[0].getNewValue();
        Object oldValue = e.getChangeSet()[0].getOldValue();
        int rowIndex = e.getChangeSet()[0].getRowIndex();

        // The material's base unit precision is used to round quantities in both quantity cases
        // below. For example, with precision 2 an entry of 1.235 becomes 1.24 under ROUND_HALF_UP,
        // and with no material the precision stays 0, so 1.5 becomes 2.
        DynamicObject material = (DynamicObject) this.getModel().getValue("material");
        switch (e.getProperty().getName()) {
            case "finadjustqty": // 完工数量调整
                BigDecimal finAdjustQty = (BigDecimal) newValue;
                // 精度处理
                int precision = 0;
                if (material != null) {
                    precision = material.getInt("baseunit.precision");
                } else {
                    this.getView().showTipNotification(ResManager.loadKDString("未获取到当前产品编码的单位精度，默认精度取0，请注意。", "WipCostCheckPlugin_3",
                            "macc-aca-formplugin", new Object[0]));
                }
                if (finAdjustQty != null) {
                    finAdjustQty = finAdjustQty.setScale(precision, BigDecimal.ROUND_HALF_UP);
                }
                // A null adjustment skips recalculation, so derived columns keep their current
                // values; zero puts them back. The rounding above uses the material base unit
                // precision, or 0 when no material is found.
                if (newValue != null) {
                    // If the row has no current finish quantity, the method returns and leaves the
                    // typed adjustment without recalculating anything.
                    Object currentfinish = this.getModel().getValue("currentfinish", rowIndex);
                    if (currentfinish == null) {
                        return;
                    }
                    BigDecimal finQty = new BigDecimal(currentfinish.toString());
                    // The adjusted finish is the adjustment plus the current finish. For example,
                    // a finish of 8 and an adjustment of -3 give 5. A negative result is rolled
                    // back to the old adjustment.
                    BigDecimal finCheckQty = finAdjustQty.add(finQty);
                    // 完工数量不可小于0
                    if (BigDecimal.ZERO.compareTo(finCheckQty) > 0) {
                        this.getView().showTipNotification(ResManager.loadKDString("不能将完工数量调整为小于零，请检查。",
                                "WipCostCheckPlugin_20", "macc-aca-formplugin", new Object[0]));
                        // The rollback is wrapped in beginInit and endInit, so writing the old
                        // value back does not raise propertyChanged and re-enter this case.
                        this.getModel().beginInit();
                        this.getModel().setValue("finadjustqty", oldValue, rowIndex);
                        this.getModel().endInit();
                        return;
                    }
                    // 重新计算期末在产品和实盘点数量
                    BigDecimal startnum = (BigDecimal) this.getModel().getValue("startnum", rowIndex);
                    BigDecimal startchangenum = (BigDecimal) this.getModel().getValue("startchangenum", rowIndex);
                    BigDecimal currentinput = (BigDecimal) this.getModel().getValue("currentinput", rowIndex);
                    BigDecimal endproductchange = (BigDecimal) this.getModel().getValue("endproductchange", rowIndex);
                    // 期末在产品数量=期初数量+期初暂计变动数量+本月投入-本月完工
                    BigDecimal endproducting = startnum.add(startchangenum).add(currentinput).subtract(finCheckQty);
                    // 在产品实盘点数量=期末在产品数量+期末暂计变动数量
                    BigDecimal checkNum = endproducting.add(endproductchange);
                    // 期末在产品数量不可小于0
                    if (BigDecimal.ZERO.compareTo(endproducting) > 0) {
                        this.getView().showTipNotification(ResManager.loadKDString("不能将期末在产品账存数调整为小于零,请检查。",
                                "WipCostCheckPlugin_18", "macc-aca-formplugin", new Object[0]));
                        this.getModel().beginInit();
                        this.getModel().setValue("finadjustqty", oldValue, rowIndex);
                        this.getModel().endInit();
                        return;
                    }
                    // 实盘点数量不可小于0
                    if (BigDecimal.ZERO.compareTo(checkNum) > 0) {
                        this.getView().showTipNotification(ResManager.loadKDString("不能将在产品实盘数量调整为小于零,请检查。",
                                "WipCostCheckPlugin_19", "macc-aca-formplugin", new Object[0]));
                        this.getModel().beginInit();
                        this.getModel().setValue("finadjustqty", oldValue, rowIndex);
                        this.getModel().endInit();
                        return;
                    }
                    // These writes run outside beginInit, so setting checknum fires this method
                    // again through the checknum case. That case rounds the count, recomputes
                    // profitnum and stamps the user and time on the row.
                    this.getModel().setValue("fincheckqty", finCheckQty, rowIndex);
                    this.getModel().setValue("endproducting", endproducting, rowIndex);
                    this.getModel().setValue("checknum", checkNum, rowIndex);
                }
                break;
            case "checknum": // 实盘数量
                BigDecimal newCheckNum = (BigDecimal) newValue;
                // Clearing the count returns before any recalculation, so profitnum, user and
                // optime keep their previous values.
                if (newValue == null) {
                    return;
                }
                // 实盘数量，小于0的数据不可提交
                if (newCheckNum.compareTo(BigDecimal.ZERO) < 0) {
                    this.getView().showTipNotification(ResManager.loadKDString("实盘数量必须大于或者等于零，请检查。", "WipCostCheckPlugin_2",
                            "macc-aca-formplugin", new Object[0]));
                    this.getModel().beginInit();
                    this.getModel().setValue("checknum", oldValue, rowIndex);
                    this.getModel().endInit();
                    return;
                }
                // 精度处理
                precision = 0;
                if (material != null) {
                    precision = material.getInt("baseunit.precision");
                } else {
                    this.getView().showTipNotification(ResManager.loadKDString("未获取到当前产品编码的单位精度，默认精度取0，请注意。", "WipCostCheckPlugin_3",
                            "macc-aca-formplugin", new Object[0]));
                }
                newCheckNum = newCheckNum.setScale(precision, BigDecimal.ROUND_HALF_UP);
                // The rounded count is written back inside beginInit so the write does not
                // re-enter this case. The profit is then derived from the rounded value.
                this.getModel().beginInit();
                this.getModel().setValue("checknum", newCheckNum, rowIndex);
                this.getModel().endInit();
                changeValueBychecknum(newCheckNum, rowIndex);
                break;
            case "org": // 核算组织
                // Passing false changes only the header field's visibility. The grid columns
                // follow at the next load, which passes true.
                this.changeManuorgStatus(false);
                // 期间值清空
                this.getModel().setValue("periodf", null);
                // 成本账簿设置为默认值
                Long costAccountByAccoutOrg = getCostAccountByAccoutOrg();
                this.getModel().setValue("costaccount", costAccountByAccoutOrg);
                // 核算组织存在，根据核算组织和成本账簿设置期间，默认获取当期期间
                if (newValue != null && !CadEmptyUtils.isEmpty(costAccountByAccoutOrg)) {
                    Long orgId = ((DynamicObject) newValue).getLong("id");
                    // 从cal_sysctrlentity查询核算组织和成本账簿的当前期间
                    DynamicObject sysCtrlPeriod = this.getSysCtrlPeriod(orgId, costAccountByAccoutOrg);
                    if (sysCtrlPeriod != null) {
                        this.getModel().setValue("periodf", sysCtrlPeriod.getLong("currentperiod"));
                        this.getView().updateView("periodf");
                    }
                }
                // 生产组织置空
                this.getModel().setValue("manuorgf", null);
                // 重新选择组织时，生产成本中心为空
                this.getModel().setValue("costcenterf", null);
                break;
            case "costaccount": // 成本账簿
                // periodf is set again only when both the new account and the org are present.
                // Clearing either one leaves the period empty.
                Object org = this.getModel().getValue("org");
                // 期间值清空
                this.getModel().setValue("periodf", null);
                // 成本账簿不为空并且核算组织不为空，核算组织存在，根据核算组织和成本账簿设置期间，默认获取当期期间
                if (newValue != null && org != null) {
                    Long orgId = ((DynamicObject) org).getLong("id");
                    Long costAccountId = ((DynamicObject) newValue).getLong("id");
                    // 从cal_sysctrlentity查询核算组织和成本账簿的当前期间
                    DynamicObject sysCtrlPeriod = this.getSysCtrlPeriod(orgId, costAccountId);
                    if (sysCtrlPeriod != null) {
                        this.getModel().setValue("periodf", sysCtrlPeriod.getLong("currentperiod"));
                        this.getView().updateView("periodf");
                    }
                }
                break;
            default:

                break;
        }
    }

    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        super.beforeItemClick(evt);
        // Before the click is handled, the current user's permission on the header org is checked
        // for the item's permission code. An unset org is passed as 0. Cancelling the event stops
        // itemClick from running. Save, import and the import log share one permission item, and
        // the three refresh buttons share another.
        Boolean hasPerm = false;
        Long currUserId = RequestContext.get().getCurrUserId();
        Long orgId = getDynamicObjectValueId("org");
        switch (evt.getItemKey()) {
            case "exportentry": // 导出
                // 查询权限
                hasPerm = PermissionServiceHelper.checkPermission(currUserId,
                        orgId, "aca", "aca_wipcostcheck", "47150e89000000ac") == 1;
                if (!hasPerm) {
                    getView().showErrorNotification(ResManager.loadKDString("无“在产品盘点录入”的“查询”权限，请联系管理员。",
                            "WipCostCheckPlugin_22", "macc-aca-formplugin", new Object[0]));
                    evt.setCancel(true);
                }
                break;
            case "save": // 保存
            case "showImportstart": // 导入
            case "importdetails": // 导入过程表
                hasPerm = PermissionServiceHelper.checkPermission(currUserId,
                        orgId, "aca", "aca_wipcostcheck", "0=KX5+QVF5+R") == 1;
                if (!hasPerm) {
                    getView().showErrorNotification(ResManager.loadKDString("无“在产品盘点录入”的“保存”权限，请联系管理员。",
                            "WipCostCheckPlugin_23", "macc-aca-formplugin", new Object[0]));
                    evt.setCancel(true);
                }
                break;
            case "refresh": // 刷新
            case "refreshsavehand": // 刷新并加载已保存的手工数据
            case "refreshchecknum": // 刷新本期已关闭的期末在产品
                hasPerm = PermissionServiceHelper.checkPermission(currUserId,
                        orgId, "aca", "aca_wipcostcheck", "1MA5KNE0EUUA") == 1;
                if (!hasPerm) {
                    getView().showErrorNotification(ResManager.loadKDString("无“在产品盘点录入”的“刷新”权限，请联系管理员。",
                            "WipCostCheckPlugin_24", "macc-aca-formplugin", new Object[0]));
                    evt.setCancel(true);
                }
                break;
            default:

                break;
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        if (StringUtils.isEmpty(itemKey)) {
            return;
        }
        // The org id is read here but is used only by the refresh cases below.
        Long orgId = getDynamicObjectValueId("org");
        switch (itemKey) {
            case "save": // 保存
                saveOP();
                break;
            case "refresh": // 刷新
            case "refreshsavehand": // 刷新并加载已保存的手工数据
                Long manuorgfId = getDynamicObjectValueId("manuorgf");
                Long costaccountId = getDynamicObjectValueId("costaccount");
                Set<Long> costcenterfId = getDynamicObjectCollectionValueId("costcenterf");
                // 获取核算组织、成本账簿、生产组织关联的成本中心、期间信息，并在WipCostCheckService进行数据的汇总查询
                String tip = loadDataByCondition(orgId, manuorgfId, costaccountId, costcenterfId, "refreshsavehand".equals(itemKey));
                if ("Y".equals(tip)) {
                    getView().showSuccessNotification(ResManager.loadKDString("刷新数据成功。",
                            "WipCostCheckPlugin_4", "macc-aca-formplugin", new Object[0]));
                } else {
                    getView().showTipNotification(tip);
                }
                // Visibility of the manufacturing org field and the grid columns is set again
                // after the reload.
                this.changeManuorgStatus(true);
                break;
            case "refreshchecknum": // 刷新本期已关闭的期末在产品
                refreshCheckNum();
                break;
            case "showImportstart": // 导入
                showImportstart();
                break;
            case "importdetails": // 导入过程表
                ListShowParameter parameter = new ListShowParameter();
                parameter.setCaption(ResManager.loadKDString("在产品盘点录入导入结果表",
                        "WipCostCheckPlugin_5", "macc-aca-formplugin", new Object[0]));
                parameter.setBillFormId("bos_importlog");
                parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                parameter.setHasRight(true);
                ArrayList<QFilter> qFilters = new ArrayList<>();
                // The import log list shows only aca_wipcostchecksave entries created by the
                // current user, both created and modified between the start and the end of today.
                qFilters.add(new QFilter("sourceobj", "=", "aca_wipcostchecksave")
                        .and(new QFilter("creator", "=", RequestContext.get().getCurrUserId())));
                Date date = new Date();
                Date dayStartTime = DateUtils.getDayStartTime(date);
                Date dayEndTime = DateUtils.getDayEndTime(date);
                qFilters.add(new QFilter("modifytime", ">=", dayStartTime)
                        .and(new QFilter("modifytime", "<=", dayEndTime)));
                qFilters.add(new QFilter("createtime", ">=", dayStartTime)
                        .and(new QFilter("createtime", "<=", dayEndTime)));
                parameter.getListFilterParameter().setQFilters(qFilters);
                this.getView().showForm(parameter);
                break;
            default:

                break;
        }
    }

    private void refreshCheckNum() {
        // 核算组织
        Long orgId = getDynamicObjectValueId("org");
        if (CadEmptyUtils.isEmpty(orgId)) {
            this.getView().showTipNotification(ResManager.loadKDString("请填写核算组织。",
                    "WipCostCheckPlugin_12", "macc-aca-formplugin", new Object[0]));
            return;
        }
        // 成本账簿
        long costAccountId = getDynamicObjectValueId("costaccount");
        if (CadEmptyUtils.isEmpty(costAccountId)) {
            this.getView().showTipNotification(ResManager.loadKDString("请填写“成本账簿”。",
                    "WipCostCheckPlugin_13", "macc-aca-formplugin", new Object[0]));
            return;
        }
        // 成本中心
        Set<Long> costCenterIds = getDynamicObjectCollectionValueId("costcenterf");
        // 生产组织
        Long manuOrg = getDynamicObjectValueId("manuorgf");
        WipCostCheckService wipCostCheckService = new WipCostCheckService();

        // 系统启用期间不可为空
        DynamicObject sysCtrlPeriod = this.getSysCtrlPeriod(orgId, costAccountId);
        // If there is no control row for this org and account, the method ends without a message.
        if (sysCtrlPeriod == null) {
            return;
        }
        // 按照核算组织、成本账簿、期间查询汇总数据
        DataSet fullDataSet = wipCostCheckService.loadDataByCondition(orgId, manuOrg, costAccountId, costCenterIds, sysCtrlPeriod);
        // copy() is taken so that fullDataSet is left for loadDataDataSetConvertMap, while the
        // copy yields the distinct cost object ids.
        DataSet costObjectDs = fullDataSet.copy().select("costobject").distinct();

        // 查询本期期末产品数量
        Map<String, BigDecimal> checkNumMap = wipCostCheckService.loadDataDataSetConvertMap(fullDataSet);

        // 收集成本对象id
        Set<Long> costObjectIds = new HashSet<>(16);
        for (Row row : costObjectDs) {
            costObjectIds.add(row.getLong("costobject"));
        }
        // 查询成本对象
        QFilter idQFilter = new QFilter("id", QFilter.in, costObjectIds);
        // 按业务类型过滤
        idQFilter.and("biztype", QCP.equals, "RO");
        // 查询生产订单单据id
        DataSet costObjectResult = QueryServiceHelper.queryDataSet("WipCostCheckPlugin.getCostObject",
                "cad_costobject", "id,probill,manuorg,costcenter,isoutsource", new QFilter[]{idQFilter}, null);
        Set<Long> proBillIds = new HashSet<>(16);
        Set<Long> omBillIds = new HashSet<>(16);
        // This loop reads a copy because costObjectResult is read again in the join below.
        for (Row row : costObjectResult.copy()) {
            if (row.getBoolean("isoutsource")) {
                omBillIds.add(row.getLong("probill"));
            } else {
                proBillIds.add(row.getLong("probill"));
            }
        }
        // closeFilter requires bizstatus C and a close book date no later than the end of the
        // period's last day. The same filter is applied to pom_mftorder and om_mftorder.
        QFilter pomQFilter = new QFilter("treeentryentity.id", QFilter.in, proBillIds);
        QFilter closeFilter = new QFilter("treeentryentity.bizstatus", "=", "C");
        closeFilter.and("treeentryentity.closebookdate", "<=", DateUtils.getDayEndTime(sysCtrlPeriod.getDate("enddate")));
        DataSet closePomDs = QueryServiceHelper.queryDataSet("WipCostCheckPlugin.getMftOrder",
                "pom_mftorder", "treeentryentity.id as probill", new QFilter[]{pomQFilter, closeFilter}, null);
        // 委外已关闭生产订单
        if (!CadEmptyUtils.isEmpty(omBillIds)) {
            QFilter omQFilter = new QFilter("treeentryentity.id", QFilter.in, omBillIds);
            DataSet closeOmDs = QueryServiceHelper.queryDataSet("WipCostCheckPlugin.getMftOrder",
                    "om_mftorder", "treeentryentity.id as probill", new QFilter[]{omQFilter, closeFilter}, null);
            // Outsourcing hits are unioned into the same probill column, so one join covers both
            // kinds of order.
            closePomDs = closePomDs.union(closeOmDs);
        }
        // 获取期间内，已关闭生产订单相关的整理后的成本对象id
        DataSet dealCostObjectDs = costObjectResult.join(closePomDs, JoinType.INNER).on("probill", "probill")
                .select(new String[]{"id", "manuorg", "costcenter"}).finish();
        costObjectIds.clear();
        Map<Long, String> costObjectInfoMap = new HashMap<>(16);
        for (Row row : dealCostObjectDs) {
            long costObjectId = row.getLong("id");
            costObjectIds.add(costObjectId);
            // Stores manuorg@costcenter@id so that new rows below can get their manufacturing org
            // and cost center back. For example, 11@22@33 splits into 11, 22 and 33.
            costObjectInfoMap.put(costObjectId,
                    String.format("%s@%s@%s", row.getLong("manuorg"),
                            row.getLong("costcenter"), costObjectId));
        }

        // With no cost objects on closed orders, nothing is loaded or saved and a success note is
        // shown.
        if (CadEmptyUtils.isEmpty(costObjectIds)) {
            this.getView().showSuccessNotification(ResManager.loadKDString("无本期关闭工单的期末在产品数据，不需要刷新。",
                    "WipCostCheckPlugin_21", "macc-aca-formplugin", new Object[0]));
            return;
        }

        // 获取已经导入保存的数据，若已经保存，则更新期末实盘点，未保存的新增数据
        // 核算组织、成本账簿和期间维度相同，生产组织、成本中心和成本对象粒度存在差异；其中的生产组织可以由多核算组织工厂开关控制
        // 以核算组织、成本账簿、期间作为维度过滤数据，通过生产组织、成本中心和成本对象，获取已输入维护的期末在产品数量
        QFilter orgQf = new QFilter("org", QFilter.equals, orgId);
        QFilter costAccountQf = new QFilter("costaccount", QFilter.equals, costAccountId);
        // The cost center filter is attached to orgQf with and(), so it narrows the same condition
        // instead of being a separate array element.
        if (!CadEmptyUtils.isEmpty(costCenterIds)) {
            orgQf.and(new QFilter("costcenter", QFilter.in, costCenterIds));
        }
        // 获取当前期间id
        long currentPeriodId = sysCtrlPeriod.getLong("currentperiod");
        QFilter costObjectFilter = new QFilter("costobject", QFilter.in, costObjectIds);
        QFilter periodQf = new QFilter("period", QFilter.equals, currentPeriodId);
        DynamicObject[] wipCostChecks = BusinessDataServiceHelper.load("aca_wipcostchecksave",
                "id,costobject,manuorg,costcenter,checknum,modifier,modifytime", new QFilter[]{orgQf, costAccountQf, periodQf, costObjectFilter});
        // 需要更新的数据，对应的成本对象
        Set<Long> updateCostObjectIds = new HashSet<>(16);
        long userId = RequestContext.get().getCurrUserId();
        Date modifyTime = new Date();
        // 收集新增的实盘点数据
        List<DynamicObject> addWipCostChecks = new ArrayList<>(costObjectIds.size());
        List<DynamicObject> updateWipCostChecks = new ArrayList<>(wipCostChecks.length);
        // When multi-factory is off, keys use manuorg 0. This matches the rows created below,
        // which also get manuorg 0.
        Boolean orgEnableMultiFactory = OrgHelper.isOrgEnableMultiFactory(orgId);
        for (DynamicObject wipCost : wipCostChecks) {
            long costObjectId = wipCost.getLong("costobject.id");
            updateCostObjectIds.add(costObjectId);
            long manuOrgId = orgEnableMultiFactory ? wipCost.getLong("manuorg.id") : 0l;
            String infoKey = String.format("%s@%s@%s", manuOrgId, wipCost.getLong("costcenter.id"), costObjectId);
            // 需要更新的数据：计算的期末在产品数量为空，或对应的期末产品数量不等于0
            if (checkNumMap.get(infoKey) == null || BigDecimal.ZERO.compareTo(checkNumMap.get(infoKey)) != 0) {
                wipCost.set("checknum", 0);
                // 修改人和修改时间
                wipCost.set("modifier", userId);
                wipCost.set("modifytime", modifyTime);
                updateWipCostChecks.add(wipCost);
            }
        }

        // 从已获取的期末在产品中，移除含实盘维护数据的生产订单数据
        costObjectIds.removeAll(updateCostObjectIds);
        // 结果仅包含新增数据
        for (Long costObjectId : costObjectIds) {
            // The manufacturing org and cost center stay 0 when the cost object has no entry in
            // costObjectInfoMap.
            long manuOrgId = 0l;
            long costCenterId = 0l;
            // 取对应成本对象查询的信息
            String costObjectInfo = costObjectInfoMap.get(costObjectId);
            if (!CadEmptyUtils.isEmpty(costObjectInfo)) {
                String[] split = costObjectInfo.split("@");
                // 多核算组织工厂开启
                if (orgEnableMultiFactory) {
                    manuOrgId = Long.parseLong(split[0]);
                }
                costCenterId = Long.parseLong(split[1]);
            }
            // 判断期末产品是否为0，为0则不生成实盘点输入数据
            String infoKey = String.format("%s@%s@%s", manuOrgId, costCenterId, costObjectId);
            // 期末在产品数量为0，跳过
            if (checkNumMap.get(infoKey) != null && BigDecimal.ZERO.compareTo(checkNumMap.get(infoKey)) == 0) {
                continue;
            }
            DynamicObject addWipCost = BusinessDataServiceHelper.newDynamicObject("aca_wipcostchecksave");
            // 核算组织
            addWipCost.set("org", orgId);
            // 成本账簿
            addWipCost.set("costaccount", costAccountId);
            // 期间
            addWipCost.set("period", currentPeriodId);
            // 生产组织
            addWipCost.set("manuorg", manuOrgId);
            // 成本中心
            addWipCost.set("costcenter", costCenterId);
            // 成本对象
            addWipCost.set("costobject", costObjectId);
            // 完工数量调整
            addWipCost.set("finadjustqty", 0);
            // 实盘数量
            addWipCost.set("checknum", 0);
            // 修改人和修改时间
            addWipCost.set("modifier", userId);
            addWipCost.set("modifytime", modifyTime);
            addWipCostChecks.add(addWipCost);
        }

        // 若工单未存在或实盘点数量一致
        if (CadEmptyUtils.isEmpty(addWipCostChecks) && CadEmptyUtils.isEmpty(updateWipCostChecks)) {
            // This note is also shown when every closed cost object already had a zero computed
            // quantity.
            this.getView().showSuccessNotification(ResManager.loadKDString("无本期关闭工单的期末在产品数据，不需要刷新。",
                    "WipCostCheckPlugin_21", "macc-aca-formplugin", new Object[0]));
            return;
        }

        // 更新数据信息，并保存
        if (!CadEmptyUtils.isEmpty(updateWipCostChecks)) {
            // 调用更新方法
            SaveServiceHelper.update(updateWipCostChecks.toArray(new DynamicObject[0]));
        }
        // 保存新增数据信息
        if (!CadEmptyUtils.isEmpty(addWipCostChecks)) {
            // Existing rows go through update and new rows through save, and both finish before
            // the reload reads the saved data back.
            SaveServiceHelper.save(addWipCostChecks.toArray(new DynamicObject[0]));
        }
        // Passing true keeps the saved rows, so the zero counts written above appear in the grid.
        loadDataByCondition(orgId, manuOrg, costAccountId, costCenterIds, true);
        // 刷新成功消息
        getView().showSuccessNotification(ResManager.loadKDString("刷新数据成功。",
                "WipCostCheckPlugin_4", "macc-aca-formplugin", new Object[0]));
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs e) {
        super.beforeDoOperation(e);

    }

    /**
     * 保存操作
     */
    private void saveOP() {
        // Works from the conditions cached by the last loadDataByCondition, not from the header
        // fields, so the save matches what the grid was built from. If the cache lacks org,
        // account or period, or the grid is empty, nothing happens and no message is shown.
        DynamicObjectCollection entryentity = this.getModel().getEntryEntity("entryentity");
        String org = this.getView().getPageCache().get("org");
        String costaccount = this.getView().getPageCache().get("costaccount");
        String manuorgf = this.getView().getPageCache().get("manuorgf");
        String costcenterf = this.getView().getPageCache().get("costcenterf");
        String period = this.getView().getPageCache().get("period");
        if (!StringUtils.isEmpty(org) && !StringUtils.isEmpty(costaccount) && !StringUtils.isEmpty(period) && (entryentity.size() >= 1)) {
            Set<Long> costcenterfIds = new HashSet<>();
            if (!StringUtils.isEmpty(costcenterf)) {
                // costcenterf holds the JSON of the cost center id set written by
                // loadDataByCondition.
                costcenterfIds = SerializationUtils.fromJsonString(costcenterf, Set.class);
            }
            // 编辑后用户行数据信息
            Map<String, WipCostCheckSave> needSaveDataMap = new HashMap<>(entryentity.size());
            // 编辑后用户行数据对应的行号
            Map<String, Integer> rowNumMap = new HashMap<>(entryentity.size());
            WipCostCheckService wipCostCheckService = new WipCostCheckService();
            Long orgId = Long.parseLong(org);
            Long costAccountId = Long.parseLong(costaccount);
            Long manuorgId = StringUtils.isEmpty(manuorgf) ? 0L : Long.parseLong(manuorgf);
            DynamicObject sysCtrlPeriod = this.getSysCtrlPeriod(orgId, costAccountId);
            // 核算组织、生产组织、成本账簿、成本中心和期间 数据，进行汇总查询
            DataSet fullDataSet = wipCostCheckService.loadDataByCondition(orgId, manuorgId, costAccountId, costcenterfIds, sysCtrlPeriod);
            // 查询期末产品数量
            Map<String, BigDecimal> checkNumMap = wipCostCheckService.loadDataDataSetConvertMap(fullDataSet);
            // 表体行数，第一行为第1行
            int i = 0;
            StringBuilder tipsBuilder = new StringBuilder();
            for (DynamicObject entry : entryentity) {
                i++;
                // 操作人
                Long modifier = entry.getLong("user.id");
                // 操作时间
                Date opTime = entry.getDate("optime");
                BigDecimal finAdjustQty = entry.getBigDecimal("finadjustqty");
                BigDecimal checknum = entry.getBigDecimal("checknum");
                // Only rows last stamped with the current user are considered. loadDataByCondition
                // leaves the user empty on rows without saved data, and changeValueBychecknum
                // stamps it when the count is edited.
                if (CadEmptyUtils.isEmpty(modifier) || (Long.compare(modifier, RequestContext.get().getCurrUserId()) != 0)) {
                    continue;
                }
                // A missing or negative count on any considered row stops the whole save with a
                // tip, and no record is written.
                if (checknum != null && checknum.compareTo(BigDecimal.ZERO) >= 0) {
                    // Rows that share a key overwrite earlier ones in both maps, so the last such
                    // row wins.
                    String info = entry.getLong("manuorg.id") + "@" + entry.getLong("costcenter.id") + "@" + entry.getLong("costobject.id");
                    needSaveDataMap.put(info, new WipCostCheckSave(finAdjustQty, checknum, modifier, opTime));
                    rowNumMap.put(info, i);
                } else {
                    this.getView().showTipNotification(ResManager.loadKDString("手工填写的“实盘数量” 范围，应大于等于0， 请检查。",
                            "WipCostCheckPlugin_7", "macc-aca-formplugin", new Object[0]));
                    return;
                }
            }

            if (needSaveDataMap.size() < 1) {
                String tipStr = getTipStr(tipsBuilder);
                this.getView().showTipNotification(String.format(ResManager.loadKDString("没有需要保存的用户修改数据。%s",
                        "WipCostCheckPlugin_8", "macc-aca-formplugin", new Object[0]), tipStr));
                return;
            }
            // 查询已保存的数据，存在则更新，不存在则新增
            QFilter orgQf = new QFilter("org", QFilter.equals, Long.parseLong(org));
            QFilter periodQf = new QFilter("period", QFilter.equals, Long.parseLong(period));
            QFilter costaccountQf = new QFilter("costaccount", QFilter.equals, Long.parseLong(costaccount));
            // The manufacturing org and cost center filters stay null when nothing was cached for
            // them.
            QFilter manuorgfQf = StringUtils.isEmpty(manuorgf) ? null : new QFilter("manuorg", QFilter.equals, Long.parseLong(manuorgf));
            QFilter costcenterQf = null;
            if (!CadEmptyUtils.isEmpty(costcenterfIds)) {
                costcenterQf = new QFilter("costcenter", QFilter.in, costcenterfIds);
            }
            DynamicObject[] aca_wipcostchecksaves = BusinessDataServiceHelper.load("aca_wipcostchecksave",
                    "org,manuorg,costcenter,costaccount,period,costobject,checknum,finadjustqty,modifier,modifytime",
                    new QFilter[]{orgQf, costaccountQf, periodQf, costcenterQf, manuorgfQf}, "modifytime");
            // 生产组织 + 成本中心 + 成本对象 作为key
            Map<String, DynamicObject> costObjectIdMap = Arrays.stream(aca_wipcostchecksaves)
                    .collect(Collectors.toMap(o -> o.getLong("manuorg.id") + "@" + o.getLong("costcenter.id") + "@" + o.getLong("costobject.id"),
                            o -> o, (o1, o2) -> o2));
            ArrayList<DynamicObject> saveDataList = new ArrayList<>(costObjectIdMap.size());
            // 逐条判断需要更新或新增的数据
            for (Map.Entry<String, WipCostCheckSave> entry : needSaveDataMap.entrySet()) {
                String keyStr = entry.getKey();
                WipCostCheckSave wipCostCheckSave = entry.getValue();
                DynamicObject updateData = costObjectIdMap.get(keyStr);
                if (updateData != null) {
                    // A saved record whose count and adjustment both equal the entry is skipped
                    // and is not counted as changed.
                    if (wipCostCheckSave.getCheckQty().compareTo(updateData.getBigDecimal("checknum")) == 0
                            && wipCostCheckSave.getFinAdjustQty().compareTo(updateData.getBigDecimal("finadjustqty")) == 0) {
                        continue;
                    }
                    updateData.set("finadjustqty", wipCostCheckSave.getFinAdjustQty());
                    updateData.set("checknum", wipCostCheckSave.getCheckQty());
                    // 修改人和修改时间
                    updateData.set("modifier", wipCostCheckSave.getOperatorId());
                    updateData.set("modifytime", wipCostCheckSave.getOperateTime());
                    saveDataList.add(updateData);
                } else {
                    // A row with no saved record is stored only when a computed count exists and
                    // differs from the entry. Otherwise its row number goes into the tip list; for
                    // example, rows 3 and 5 build "3,5,".
                    BigDecimal calCheckNum = checkNumMap.get(keyStr);
                    // 系统计算的实盘点数量、和用户录入数量不一致，则生成新的数据
                    if (calCheckNum != null && calCheckNum.compareTo(wipCostCheckSave.getCheckQty()) != 0) {
                        String[] split = keyStr.split("@");
                        // 原先的表单数据不存在，则新增表单保存
                        updateData = BusinessDataServiceHelper.newDynamicObject("aca_wipcostchecksave");
                        updateData.set("org", Long.parseLong(org));
                        updateData.set("costaccount", Long.parseLong(costaccount));
                        updateData.set("period", Long.parseLong(period));
                        // The key parts are parsed back from the key, so manuorg, cost center and
                        // cost object come from the grid row.
                        updateData.set("manuorg", Long.valueOf(split[0]));
                        updateData.set("costcenter", Long.valueOf(split[1]));
                        updateData.set("costobject", Long.valueOf(split[2]));
                        updateData.set("finadjustqty", wipCostCheckSave.getFinAdjustQty());
                        updateData.set("checknum", wipCostCheckSave.getCheckQty());
                        // 修改人和修改时间
                        updateData.set("modifier", wipCostCheckSave.getOperatorId());
                        updateData.set("modifytime", wipCostCheckSave.getOperateTime());
                        saveDataList.add(updateData);
                    } else {
                        tipsBuilder.append(rowNumMap.get(keyStr)).append(',');
                    }
                }
            }
            if (saveDataList.size() < 1) {
                String tipStr = getTipStr(tipsBuilder);
                this.getView().showTipNotification(String.format(ResManager.loadKDString("用户未修改数据，没有需要保存的用户数据。%s",
                        "WipCostCheckPlugin_9", "macc-aca-formplugin", new Object[0]), tipStr));
                return;
            }
            SaveServiceHelper.save(saveDataList.toArray(new DynamicObject[0]));
            // The success message reports how many records were saved, followed by the rows whose
            // entry matched the calculation.
            this.getView().showSuccessNotification(String.format(ResManager.loadKDString(
                    "保存成功，成功修改数据 %1$s 条。%2$s", "WipCostCheckPlugin_16",
                    "macc-aca-formplugin", new Object[0]), saveDataList.size(), getTipStr(tipsBuilder)));
        }
    }

    private String getTipStr(StringBuilder tipsBuilder) {
        // Drops the trailing comma, so "3,5," becomes "3,5", and wraps the row list in a message.
        // An empty builder gives an empty string.
        if (tipsBuilder.length() > 0) {
            tipsBuilder.setLength(tipsBuilder.length() - 1);
            return String.format(ResManager.loadKDString("第 %s 行数据，您录入的实盘数量与计算一致，无需手工录入。",
                    "WipCostCheckPlugin_11", "macc-aca-formplugin", new Object[0]), tipsBuilder.toString());
        }
        return "";
    }

    /**
     * 根据用户输入的实盘数量，更新损益数量、操作人和操作时间
     */
    private void changeValueBychecknum(BigDecimal newCheckNum, int rowIndex) {
        // Profit is the count minus endproducting minus endproductchange, with null values read as
        // 0. For example, count 15, endproducting 12 and endproductchange 1 give 2. The row is
        // then stamped with the current user and time, and saveOP uses that stamp to pick the rows
        // to store.
        BigDecimal endproducting = (BigDecimal) this.getModel().getValue("endproducting", rowIndex);
        BigDecimal endproductchange = (BigDecimal) this.getModel().getValue("endproductchange", rowIndex);
        BigDecimal profitnum = (newCheckNum.subtract(getBigDecimalValue(endproducting))).subtract(getBigDecimalValue(endproductchange));
        this.getModel().setValue("profitnum", profitnum, rowIndex);
        this.getModel().setValue("user", RequestContext.get().getCurrUserId(), rowIndex);
        this.getModel().setValue("optime", new Date(), rowIndex);
        this.getView().updateView("profitnum", rowIndex);

    }

    private TableValueSetter getTableValueSetter() {
        // The field order here must match the order in which loadDataByCondition fills each
        // container array. Adding or moving a field means changing both.
        TableValueSetter vs = new TableValueSetter();
        vs.addField("period"); // 期间
        vs.addField("manuorg"); // 生产组织
        vs.addField("costcenter"); // 生产成本中心
        vs.addField("costobject"); // 成本对象
        vs.addField("startnum"); // 期初数量
        vs.addField("startchangenum"); // 期初暂计变动数量
        vs.addField("currentinput"); // 本月投入数量
        vs.addField("currentfinish"); // 本月耗用完工数量
        vs.addField("finadjustqty"); // 完工数量调整
        vs.addField("fincheckqty"); // 耗用完工数量（调整后）
        vs.addField("endproductchange"); // 期末暂计变动数量
        vs.addField("endproducting"); // 期末在产品数量
        vs.addField("material"); // 产品编码
        vs.addField("auxpty"); // 产品特征
        vs.addField("user"); // 操作人
        vs.addField("optime"); // 最后操作时间
        vs.addField("checknum"); // 实盘数量
        vs.addField("profitnum"); // 损益数量
        return vs;
    }

    /**
     * 按条件加载分录数据
     *
     * @param orgId           核算组织id
     * @param manuorgfId      生产组织id
     * @param costaccountId   成本账簿id
     * @param costcenterfId   成本中心id
     * @param isLoadUserData  是否加载用户输入的数据
     * @return 成功返回"Y"，否则返回提示信息
     */
    private String loadDataByCondition(Long orgId, Long manuorgfId, Long costaccountId, Set<Long> costcenterfId, Boolean isLoadUserData) {
        // 核算组织必录,查询条件处理
        if (CadEmptyUtils.isEmpty(orgId)) {
            // On a missing org or cost account, the period or its dates, the grid is left
            // untouched and the message is returned. Y means the load succeeded.
            return ResManager.loadKDString("请填写核算组织。", "WipCostCheckPlugin_12",
                    "macc-aca-formplugin", new Object[0]);
        }

        // 成本账簿必录
        if (CadEmptyUtils.isEmpty(costaccountId)) {
            return ResManager.loadKDString("请填写“成本账簿”。", "WipCostCheckPlugin_13",
                    "macc-aca-formplugin", new Object[0]);
        }

        // 查询本期间信息
        DynamicObject sysCtrlPeriod = this.getSysCtrlPeriod(orgId, costaccountId);
        if (sysCtrlPeriod == null) {
            return ResManager.loadKDString("通过核算组织和成本账簿,在“启用标准核算”中未找到当前期间,请维护启用标准核算数据。",
                    "WipCostCheckPlugin_14", "macc-aca-formplugin", new Object[0]);
        }

        Date begindate = sysCtrlPeriod.getDate("begindate");
        Date enddate = sysCtrlPeriod.getDate("enddate");
        if (begindate == null || enddate == null) {
            return ResManager.loadKDString("通过核算组织和成本账簿,在“启用标准核算”中的当前期间未维护开始日期和结束日期,请维护会计期间数据。",
                    "WipCostCheckPlugin_15", "macc-aca-formplugin", new Object[0]);
        }
        // 成本中心、生产组织可选
        WipCostCheckService wipCostCheckService = new WipCostCheckService();
        // The service returns rows for the org, account and current period, with the manufacturing
        // org and cost centers as optional filters. Sorting by manuorg, costcenter and costobject
        // fixes the grid order.
        DataSet fullDataSet = wipCostCheckService.loadDataByCondition(orgId, manuorgfId, costaccountId, costcenterfId, sysCtrlPeriod);
        fullDataSet = fullDataSet.orderBy(new String[]{"manuorg", "costcenter", "costobject"});
        // 已保存的数据
        Map<String, WipCostCheckSave> userDataMap = null;
        if (isLoadUserData) {
            // Saved rows are read only when isLoadUserData is true. Otherwise an empty map makes
            // every row use the computed values.
            userDataMap = getUserDataByHang(orgId, manuorgfId, costaccountId, costcenterfId, sysCtrlPeriod);
        } else {
            userDataMap = new HashMap<>();
        }
        StringBuilder keyBuilder = new StringBuilder();
        // 先清空分录，再设置值
        this.getModel().deleteEntryData("entryentity");
        // 批量设置表体，表体的数据更新获取
        TableValueSetter vs = getTableValueSetter();
        AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
        // 禁止其他监听事件的执行
        this.getModel().beginInit();
        while (fullDataSet.hasNext()) {
            // 清空key
            keyBuilder.setLength(0);
            Row row = fullDataSet.next();
            // 期初数量
            BigDecimal startnum = getBigDecimalValue(row.getBigDecimal("startnum"));
            // 期末暂计变动数量
            BigDecimal endproductchange = getBigDecimalValue(row.getBigDecimal("endproductchange"));
            // 本月投入数量
            BigDecimal currentinput = getBigDecimalValue(row.getBigDecimal("currentinput"));
            // 本月耗用完工数量
            BigDecimal currentfinish = getBigDecimalValue(row.getBigDecimal("currentfinish"));
            // 期初暂计变动数量
            BigDecimal startchangenum = getBigDecimalValue(row.getBigDecimal("startchangenum"));
            Long manuorg = row.getLong("manuorg");
            Long costcenter = row.getLong("costcenter");
            Long costobject = row.getLong("costobject");
            // The key format manuorg@costcenter@costobject must match the keys built by
            // getUserDataByHang, or saved data would not be found.
            String key = keyBuilder.append(manuorg).append("@")
                    .append(costcenter).append("@").append(costobject).toString();
            // 已保存的数据
            WipCostCheckSave userData = userDataMap.get(key);
            // 期初、暂计变动、本月投入和完工数量都为0，且不存在实盘点数据，则不显示
            if (CadEmptyUtils.isEmpty(startnum) && CadEmptyUtils.isEmpty(endproductchange)
                    && CadEmptyUtils.isEmpty(currentinput) && CadEmptyUtils.isEmpty(currentfinish)
                    && CadEmptyUtils.isEmpty(startchangenum) && userData == null) {
                continue;
            }
            // 列的个数
            Object[] container = new Object[vs.getFields().size()];
            int index = 0;
            // 期间
            container[index++] = sysCtrlPeriod.getLong("currentperiod");
            // 生产组织
            container[index++] = manuorg;
            // 成本中心
            container[index++] = costcenter;
            // 成本对象
            container[index++] = costobject;
            // 期初数量
            container[index++] = startnum;
            // 期初暂计变动数量
            container[index++] = startchangenum;
            // 本月投入数量
            container[index++] = currentinput;
            // 本月耗用完工数量
            container[index++] = currentfinish;
            // 完工数量调整
            BigDecimal finAdjustQty = BigDecimal.ZERO;
            // 完工数量调整后
            BigDecimal finCheckQty = currentfinish;
            // A saved adjustment replaces the zero default. For example, a finish of 8 with a
            // saved -3 gives an adjusted finish of 5.
            if (userData != null) {
                finAdjustQty = userData.getFinAdjustQty();
                finCheckQty = currentfinish.add(finAdjustQty);
            }
            container[index++] = finAdjustQty;
            // 耗用完工数量（调整后）
            container[index++] = finCheckQty;
            // 期末暂计变动数量
            container[index++] = endproductchange;
            // 期末在产品数量(期初数量+暂计变动+投入-完工数量)
            // 期初数量+期初暂计变动数量+本月投入数量-本月完工数量（调整后）
            BigDecimal endproducting = (startnum.add(startchangenum).add(currentinput)).subtract(finCheckQty);
            container[index++] = endproducting;
            // 产品编码
            container[index++] = row.getLong("material");
            // 产品特征
            container[index++] = row.getLong("auxpty");
            // 用户存在编辑过
            BigDecimal checknum;
            // Without saved data, the count defaults to endproducting plus endproductchange, so
            // the profit is 0. With saved data, the stored count is shown and the profit can
            // differ from 0.
            if (userData == null) {
                checknum = endproducting.add(endproductchange);
                // 修改人
                container[index++] = null;
                // 修改时间
                container[index++] = null;
            } else {
                checknum = userData.getCheckQty();
                // 修改人
                container[index++] = userData.getOperatorId();
                // 修改时间
                container[index++] = userData.getOperateTime();
            }
            // 损益数量=实盘点数量-期末在产品数量-期末暂计变动
            // 实盘点数量
            container[index++] = checknum;
            // 损益数量
            container[index++] = checknum.subtract(endproducting).subtract(endproductchange);

            keyBuilder.setLength(0);
            // 批量添加表体数据
            vs.addRow(container);
            // Rows are flushed to the model in batches of 1000 with a fresh setter each time, and
            // the remainder is flushed after the loop.
            if (vs.getCount() >= 1000) {
                model.batchCreateNewEntryRow("entryentity", vs);
                vs = getTableValueSetter();
            }
        }
        if (vs.getCount() > 0) {
            model.batchCreateNewEntryRow("entryentity", vs);
        }
        // 恢复并允许执行其他监听事件
        this.getModel().endInit();
        this.getView().updateView("entryentity");

        // 缓存查询条件，供保存时使用
        this.getView().getPageCache().put("org", String.valueOf(orgId));
        this.getView().getPageCache().put("costaccount", String.valueOf(costaccountId));
        this.getView().getPageCache().put("period", String.valueOf(sysCtrlPeriod.getLong("currentperiod")));
        this.getView().getPageCache().put("manuorgf", CadEmptyUtils.isEmpty(manuorgfId) ? "" : String.valueOf(manuorgfId));
        this.getView().getPageCache().put("costcenterf", SerializationUtils.toJsonString(costcenterfId));
        // 不加载用户数据时，删除已保存的用户数据
        if (!isLoadUserData) {
            // A plain refresh deletes the saved rows for the org, account and current period, and
            // also filters on the manufacturing org and cost centers when those are set.
            QFilter orgQf = new QFilter("org", QFilter.equals, orgId);
            QFilter periodQf = new QFilter("period", QFilter.equals, sysCtrlPeriod.getLong("currentperiod"));
            QFilter costaccountQf = new QFilter("costaccount", QFilter.equals, costaccountId);
            QFilter manuorgQf = CadEmptyUtils.isEmpty(manuorgfId) ? null : new QFilter("manuorg", QFilter.equals, manuorgfId);
            QFilter costcenterQf = CadEmptyUtils.isEmpty(costcenterfId) ? null : new QFilter("costcenter", QFilter.in, costcenterfId);
            DeleteServiceHelper.delete("aca_wipcostchecksave", new QFilter[]{orgQf, costaccountQf, manuorgQf, costcenterQf, periodQf});
        }

        boolean enableMulFactory = OrgHelper.isOrgEnableMultiFactory(orgId);
        // 多工厂组织不启用时，生产组织字段隐藏，
        if (!enableMulFactory) {
            this.getModel().setValue("manuorgf", null);
        }
        // The visibility is set from the org passed in, which can differ from the header value
        // when afterBindData used the request context org.
        this.getView().setVisible(enableMulFactory, "manuorgf", "manuorg", "manuorgname");
        this.getView().updateView("entryentity");
        return "Y";
    }

    /**
     * 获取用户在产品实盘录入数据
     *
     * @param orgId         核算组织
     * @param manuorgfId    生产组织
     * @param costaccountId 成本账簿
     * @param costcenterfId 成本中心
     * @param period        期间
     * @return 	生产组织+@+costcenter+@+costobject  作为key
     */
    private Map<String, WipCostCheckSave> getUserDataByHang(Long orgId, Long manuorgfId, Long costaccountId, Set<Long> costcenterfId, DynamicObject period) {
        // Builds the saved-record map from aca_wipcostchecksave. The manufacturing org and cost
        // center filters are left null when their arguments are empty.
        QFilter orgQf = new QFilter("org", QFilter.equals, orgId);
        QFilter periodQf = new QFilter("period", QFilter.equals, period.getLong("currentperiod"));
        QFilter costaccountQf = new QFilter("costaccount", QFilter.equals, costaccountId);
        QFilter manuorgQf = CadEmptyUtils.isEmpty(manuorgfId) ? null : new QFilter("manuorg", QFilter.equals, manuorgfId);
        QFilter costcenterQf = CadEmptyUtils.isEmpty(costcenterfId) ? null : new QFilter("costcenter", QFilter.in, costcenterfId);
        // Rows are read in modifytime order, so for a duplicate key the last put, the latest
        // modified record, wins.
        DataSet rows = QueryServiceHelper.queryDataSet("getUserDataByHang", "aca_wipcostchecksave",
                "manuorg,costcenter,costobject,finadjustqty,checknum,modifier,modifytime",
                new QFilter[]{orgQf, costaccountQf, costcenterQf, manuorgQf, periodQf}, "modifytime");
        Map<String, WipCostCheckSave> userDataMap = new HashMap<>(8);
        StringBuilder keyBuilder = new StringBuilder();
        while (rows.hasNext()) {
            Row row = rows.next();
            // 以生产组织 + 成本中心 + 成本对象 为key
            Long manuorg = row.getLong("manuorg");
            Long costcenter = row.getLong("costcenter");
            Long costobject = row.getLong("costobject");
            // 完工数量调整
            BigDecimal finAdjustQty = row.getBigDecimal("finadjustqty");
            // 实盘点数量
            BigDecimal checknum = row.getBigDecimal("checknum");
            // 修改人
            Long modifier = row.getLong("modifier");
            // 修改时间
            Date modifytime = row.getDate("modifytime");
            String key = keyBuilder.append(manuorg).append("@")
                    .append(costcenter).append("@").append(costobject).toString();
            WipCostCheckSave wipCostCheckSave = new WipCostCheckSave(finAdjustQty, checknum, modifier, modifytime);
            userDataMap.put(key, wipCostCheckSave);
            // The builder is reset after each row so the next key starts empty.
            keyBuilder.setLength(0);
        }
        return userDataMap;
    }

    private BigDecimal getBigDecimalValue(BigDecimal value) {
        // Any value that CadEmptyUtils counts as empty becomes zero, so null quantities do not
        // break the arithmetic.
        return CadEmptyUtils.isEmpty(value) ? BigDecimal.ZERO : value;
    }


    /**
     * 获取系统启用控制中核算组织和成本账簿的当前期间信息，不存在时返回null
     */
    private DynamicObject getSysCtrlPeriod(Long orgId, Long costaccountId) {
        // Reads the current period id and its begin and end dates for the org and account from
        // cal_sysctrlentity. When several rows match, the first one returned is used.
        QFilter periodfilter = new QFilter("org", QCP.equals, orgId);
        periodfilter.and(new QFilter("entry.costaccount", QCP.equals, costaccountId));
        DynamicObjectCollection cal_sysctrlentity = QueryServiceHelper.query("cal_sysctrlentity",
                "id,entry.currentperiod.id currentperiod,entry.currentperiod.begindate as begindate,entry.currentperiod.enddate as enddate",
                periodfilter.toArray());
        if (cal_sysctrlentity.size() > 0) {
            return cal_sysctrlentity.get(0);
        } else {
            return null;
        }
    }

    private Long getDynamicObjectValueId(String fieldName) {
        DynamicObject value = (DynamicObject) this.getModel().getValue(fieldName);
        // Returns 0 rather than null for an empty field, so callers can unbox safely and test the
        // value with CadEmptyUtils.
        return value == null ? 0l : value.getLong("id");
    }

    /**
     * 改变生产组织的状态，若多核算组织工厂模型指定未启用则生产组织字段隐藏
     *
     * @param refreshEntry 是否同时设置分录中生产组织列的可见性
     */
    private void changeManuorgStatus(Boolean refreshEntry) {
        // 生产组织要根据核算组织是否启用多核算组织工厂模型,若否则隐藏生产组织
        Object org = this.getModel().getValue("org");
        // With an org, the field is shown or hidden by the multi-factory switch and cleared when
        // the switch is off. With no org, it is hidden and cleared.
        if (!ObjectUtils.isEmpty(org)) {
            DynamicObject orgData = (DynamicObject) org;
            // 判断核算组织是否启用多工厂
            boolean enableMulFactory = OrgHelper.isOrgEnableMultiFactory((Long) orgData.getPkValue());
            // 多工厂组织不启用时，生产组织字段隐藏，且清空该字段值
            if (!enableMulFactory) {
                this.getModel().setValue("manuorgf", null);
            }
            if (refreshEntry) {
                this.getView().setVisible(enableMulFactory, "manuorgf", "manuorg", "manuorgname");
            } else {
                this.getView().setVisible(enableMulFactory, "manuorgf");
            }
        } else {
            if (refreshEntry) {
                this.getView().setVisible(false, "manuorgf", "manuorg", "manuorgname");
            } else {
                this.getView().setVisible(false, "manuorgf");
            }
            this.getModel().setValue("manuorgf", null);
        }
    }


    private Long getCostAccountByAccoutOrg() {
        // Returns 0 when there is no org. It returns null when sca_startstdcost has no enabled,
        // initialized row with an enabled account for the org and app. It returns the id when
        // exactly one row matches, and otherwise the first main account or null.
        Long accountOrgId = 0l;
        Object org = this.getModel().getValue("org");
        if (org == null) {
            return 0l;
        } else {
            accountOrgId = ((DynamicObject) org).getLong("id");
        }
        String fields = "entryentity.costaccount.id id,entryentity.costaccount.name name,entryentity.costaccount.ismainaccount ismainaccount";
        QFilter orgFilter = new QFilter("org", "=", accountOrgId);
        QFilter isEnabledFilter = new QFilter("entryentity.isenabled", QFilter.equals, Boolean.TRUE);
        QFilter isInitFilter = new QFilter("entryentity.isinit", QFilter.equals, true);
        QFilter enable = new QFilter("entryentity.costaccount.enable", QFilter.equals, Boolean.TRUE);

        String appId = this.getView().getFormShowParameter().getAppId();
        // The app id falls back to aca when the show parameter carries none.
        if (kd.bos.util.StringUtils.isEmpty(this.getView().getFormShowParameter().getAppId())) {
            appId = "aca";
        }
        QFilter appNumQF = new QFilter("appnum", "=", appId);
        QFilter[] filters = new QFilter[]{orgFilter, isEnabledFilter, isInitFilter, enable,appNumQF};
        DynamicObjectCollection result = QueryServiceHelper.query("sca_startstdcost", fields, filters, null);
        if (result == null || result.size() == 0) {
            return null;
        } else {
            if (result.size() == 1) {
                DynamicObject costaccount = result.get(0);
                return costaccount.getLong("id");
            } else {
                for (DynamicObject res : result) {
                    if (res.getBoolean("ismainaccount")) {
                        return res.getLong("id");
                    }
                }
                return null;
            }
        }
    }


    /**
     * 导入处理
     */
    private void showImportstart() {
        // Opens the import dialog modally for aca_wipcostchecksave with the named import plugin.
        // The callback id importstart is what closedCallBack matches to reload the grid.
        FormShowParameter paramGroups = new FormShowParameter();
        paramGroups.getOpenStyle().setShowType(ShowType.Modal);
        paramGroups.setFormId("bos_importstart");
        Map<String, Object> customParam = new HashMap<>();
        customParam.put("BillFormId", "aca_wipcostchecksave");
        customParam.put("ListName", ResManager.loadKDString("在产品盘点录入列表", "WipCostCheckPlugin_0",
                "macc-aca-formplugin", new Object[0]));
        customParam.put("ImportPlugin", "kd.macc.aca.opplugin.wipcostcheck.WipCostCheckImportPlugin");
        customParam.put("ServiceAppId", "aca");
        paramGroups.setCustomParams(customParam);
        paramGroups.setCloseCallBack(new CloseCallBack(this, "importstart"));
        this.getView().showForm(paramGroups);
    }


    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        String actionId = e.getActionId();
        switch (actionId) {
            case "importstart": // 导入回调
                // After the import dialog closes, the grid is reloaded from the current header
                // fields with saved data kept, so imported rows appear.
                Long orgId = getDynamicObjectValueId("org");
                Long manuorgfId = getDynamicObjectValueId("manuorgf");
                Long costaccountId = getDynamicObjectValueId("costaccount");
                Set<Long> costcenterfId = getDynamicObjectCollectionValueId("costcenterf");
                loadDataByCondition(orgId, manuorgfId, costaccountId, costcenterfId, true);
                this.changeManuorgStatus(true);
                break;
            default:

                break;
        }
    }
}
