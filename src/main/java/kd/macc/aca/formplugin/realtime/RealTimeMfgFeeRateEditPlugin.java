/*
 * Edit-form logic for a manufacturing fee rate bill: it narrows the base-data pickers by
 * accounting org and by element/subelement links, pre-fills the header from the form's custom
 * parameters, and keeps each entry row's element and subelement consistent. It also sets the
 * effect date and switches fields and toolbar buttons on and off by effect status and the org's
 * effect-control parameter. beforeDoOperation and afterDoOperation share the page-cache key
 * "dataChanged", so the dirty flag is recorded before an operation runs. After a successful save
 * of a changed record, that flag is used to reset the record to status "A" and clear its expiry
 * date.
 */
package kd.macc.aca.formplugin.realtime;

import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.macc.aca.common.helper.MatBaseDataFilterHelper;
import kd.macc.cad.common.helper.AppIdHelper;
import kd.macc.cad.common.helper.CalcRptHelper;
import kd.macc.cad.common.helper.CostAccountHelper;
import kd.macc.cad.common.helper.CostCenterHelper;
import kd.macc.cad.common.helper.SysParamHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.macc.cad.common.utils.DateUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * 实时制造费用分配率编辑页面
 *
 */
public class RealTimeMfgFeeRateEditPlugin extends AbstractBillPlugIn {

    /**
     * Toolbar item keys whose visibility is switched by the effect-status logic; each string must
     * equal a toolbar item key on the bill form.
     */
    private static final String KEY_BARITEM_NEW = "bar_new";
    private static final String KEY_BARITEM_SAVE = "bar_save";
    private static final String KEY_BARITEM_COPY = "bar_copy";
    private static final String KEY_BARITEM_EFFECT = "bar_effect";
    private static final String KEY_BARITEM_DELETE = "bar_delete";


    /**
     * Adds a before-F7 listener to six base-data fields; each one narrows or cancels the selection
     * list before it opens, so the filters apply only to picker choices and not to values set in
     * code.
     */
    @Override
    public void registerListener(EventObject e) {

        BasedataEdit costAccount = getControl("costaccount");
        // Cost account picker: the filter from getCostAccountFilter is appended to the list's
        // existing QFilters, so it narrows them rather than replacing them.
        costAccount.addBeforeF7SelectListener(evt -> {
            ListShowParameter param = (ListShowParameter) evt.getFormShowParameter();
            ListFilterParameter filterParameter = param.getListFilterParameter();
            List<QFilter> qFilters = filterParameter.getQFilters();
            DynamicObject org = (DynamicObject) getModel().getValue("org");
            // Without an org there is nothing to filter by, so the tip is shown and the picker is
            // cancelled instead of opening an unfiltered list.
            if (org != null) {
                // 核算组织使用的成本核算维度
                QFilter costAccountFilter = getCostAccountFilter(org.getLong("id"), AppIdHelper.getCurAppNum(getView()));
                qFilters.add(costAccountFilter);
            } else {
                getView().showTipNotification(ResManager.loadKDString("\u8bf7\u9009\u62e9\u6838\u7b97\u7ec4\u7ec7\u3002", "RealTimeMfgFeeRateEditPlugin_0", "macc-aca-formplugin", new Object[0]));
                evt.setCancel(true);
            }
        });

        // 成本中心:过滤条件“核算组织的成本中心”
        BasedataEdit costCenterEdit = getControl("costcenter");
        // Cost center picker: the org-based filter is built with the app id of this form's show
        // parameter, with null as the second argument; the picker is cancelled when no org is set.
        costCenterEdit.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            ListShowParameter formShowParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            ListFilterParameter filterParameter = formShowParameter.getListFilterParameter();
            List<QFilter> qList = filterParameter.getQFilters();
            DynamicObject accountOrg = (DynamicObject) getModel().getValue("org");
            if (accountOrg == null) {
                getView().showTipNotification(ResManager.loadKDString("\u8bf7\u9009\u62e9\u6838\u7b97\u7ec4\u7ec7\u3002", "RealTimeMfgFeeRateEditPlugin_0", "macc-aca-formplugin", new Object[0]));
                beforeF7SelectEvent.setCancel(true);
                return;
            }
            QFilter costCenterFilter = CostCenterHelper.getCostCenterByMultFactory(accountOrg.getLong("id"), null, getView().getFormShowParameter().getAppId());
            qList.add(costCenterFilter);
        });

        // 费用项目:只允许选择叶子节点
        BasedataEdit expenseItem = getControl("expenseitem");
        // Expense item picker: adds a condition so that only rows with isleaf true can be picked.
        expenseItem.addBeforeF7SelectListener(evt -> {
            ListShowParameter param = (ListShowParameter) evt.getFormShowParameter();
            ListFilterParameter filterParameter = param.getListFilterParameter();
            filterParameter.getQFilters().add(new QFilter("isleaf", "=", true));
        });

        // 设置成本要素和子要素对应关系
        BasedataEdit subElementCtrl = getControl("subelement");
        // Subelement picker for the main entry: the event's row gives that row's element, and the
        // list is limited to the subelements linked to it in cad_elementdetail; with no element
        // chosen the list is not limited.
        subElementCtrl.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            Object elementObj = getModel().getValue("element", beforeF7SelectEvent.getRow());
            if (elementObj != null) {
                DynamicObject element = (DynamicObject) elementObj;
                // setFilter sets the list's main filter, apart from the QFilters list the other
                // pickers append to.
                showParameter.getListFilterParameter()
                        .setFilter(new QFilter("id", "in", getSubElement(element.getLong("id"))));
            }
        });


        // 设置成本要素和子要素对应关系
        BasedataEdit attaSubElementCtrl = getControl("attsubelement");
        // Subelement picker for the attached entry: limited the same way by the row's attached
        // element, and then stripped of every subelement already used in any attached row.
        attaSubElementCtrl.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            Object attElementObj = getModel().getValue("attelement", beforeF7SelectEvent.getRow());
            if (attElementObj != null) {
                DynamicObject attElement = (DynamicObject) attElementObj;
                showParameter.getListFilterParameter()
                        .setFilter(new QFilter("id", "in", getSubElement(attElement.getLong("id"))));
            }
            // 去掉子要素中已选择的子要素
            DynamicObjectCollection attEntry = getModel().getEntryEntity("attentryentity");
            Set<Long> attSubElementIds = new HashSet<>(16);
            // The set also holds the value of the row being edited, so that row's current
            // subelement is hidden from its own picker too.
            attEntry.forEach(s -> attSubElementIds.add(s.getLong("attsubelement.id")));
            if (!CadEmptyUtils.isEmpty(attSubElementIds)) {
                showParameter.getListFilterParameter()
                        .getQFilters().add(new QFilter("id", "not in", attSubElementIds));
            }
        });

        // Material picker: cancelled without an org, otherwise given the material base-data filter
        // for that single org id.
        BasedataEdit material = this.getControl("material");
        material.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            final DynamicObject orgObj = this.getModel().getDataEntity().getDynamicObject("org");
            if (orgObj == null) {
                this.getView().showTipNotification(ResManager.loadKDString("\u8bf7\u5148\u9009\u62e9\u6838\u7b97\u7ec4\u7ec7\u3002", "RealTimeMfgFeeRateEditPlugin_1", "macc-aca-formplugin", new Object[0]));
                beforeF7SelectEvent.setCancel(true);
            } else {
                final Long orgId = orgObj.getLong("id");
                final ListShowParameter formShowParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
                final ListFilterParameter listFilterParameter = formShowParameter.getListFilterParameter();
                final List<QFilter> qFilters = listFilterParameter.getQFilters();
                qFilters.add(MatBaseDataFilterHelper.getBaseFilter(Collections.singletonList(orgId)));
            }
        });


    }

    /**
     * Pre-fills a new bill from the custom parameters "orgId", "costaccount" and "costcenter".
     * setEffectDate runs last because it returns early without an org and reads cost account and
     * cost center for its duplicate check.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        FormShowParameter fsp = getView().getFormShowParameter();
        Object orgId = fsp.getCustomParam("orgId");
        if (orgId != null) {
            getModel().setValue("org", orgId);
        }
        Object costAccountId = fsp.getCustomParam("costaccount");
        if (costAccountId != null) {
            // The currency comes from the cost account, when its id loads.
            getModel().setValue("costaccount", costAccountId);
            // The cost account is reloaded by id from cal_bd_costaccount; when nothing is found
            // the currency is left as it was.
            DynamicObject costAccount = BusinessDataServiceHelper.loadSingle(costAccountId, "cal_bd_costaccount");
            if (costAccount != null) {
                Long currency = CalcRptHelper.getCurrency(costAccount);
                getModel().setValue("currency", currency);
            }
        }
        Object costCenterId = fsp.getCustomParam("costcenter");
        // Set without a null check, so a missing "costcenter" parameter writes null into the
        // field.
        getModel().setValue("costcenter", costCenterId);

        setEffectDate();
    }

    /**
     * Reacts to field edits using only the first entry of the change set; calctype changes
     * visibility, and the other cases keep expense item, element and subelement in step on the
     * edited row.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String name = e.getProperty().getName();
        switch (name) {
            case "calctype":
                initVisible();
                break;
            case "expenseitem":
                DynamicObject org = (DynamicObject) getModel().getValue("org");
                // A cleared expense item (null new value) or a missing org leaves the row's
                // element and subelement untouched.
                Object newValue = e.getChangeSet()[0].getNewValue();
                if (org != null && newValue != null) {
                    DynamicObject expenseItem = (DynamicObject) newValue;
                    int rowIndex = e.getChangeSet()[0].getRowIndex();
                    // 根据核算组织、费用项目找到要素子要素对应关系
                    QFilter qFilter = new QFilter("org", "=", org.getLong("id"));
                    qFilter.and("expenseitem", "=", expenseItem.getLong("id"));
                    DynamicObject subElementExpense = BusinessDataServiceHelper
                            .loadSingle("cad_subelementexpense", "subelement", qFilter.toArray());
                    if (subElementExpense != null) {
                        long subElementId = subElementExpense.getLong("subelement.id");
                        // "子要素"
                        getModel().setValue("subelement", subElementId, rowIndex);
                        QFilter subElementIdFilter = new QFilter("subelement", "=", subElementId);
                        // queryOne returns a single detail row, so when a subelement belongs to
                        // several elements only that row's element is used.
                        DynamicObject element = QueryServiceHelper
                                .queryOne("cad_elementdetail", "element", new QFilter[]{subElementIdFilter});
                        if (element != null) {
                            // "要素"
                            getModel().setValue("element", element.getLong("element"), rowIndex);
                        }
                    }
                }
                break;
            // The "element"/"subelement" cases serve the main entry and the "att" cases serve the
            // attached entry; the boolean picks which pair of fields is written.
            case "element":
                setDefaultSubElement(e, false);
                break;
            case "subelement":
                setElement(e, false);
                break;
            case "attelement":
                setDefaultSubElement(e, true);
                break;
            case "attsubelement":
                setElement(e, true);
                break;
            default:

        }

    }

    /**
     * Derives the element from a newly chosen subelement through cad_elementdetail and writes it
     * to the same row. A cleared subelement, or one with no detail row, leaves the element as it
     * was.
     */
    private void setElement(PropertyChangedArgs e, boolean isAttElement) {
        String elementField = isAttElement ? "attelement" : "element";
        Object newValue = e.getChangeSet()[0].getNewValue();
        int rowIndex = e.getChangeSet()[0].getRowIndex();
        if (newValue == null) {
            return;
        }
        DynamicObject subEle = (DynamicObject) newValue;
        long subElementId = subEle.getLong("id");
        QFilter qfSubElement = new QFilter("subelement", "=", subElementId);
        DynamicObject dySubElement = QueryServiceHelper.queryOne("cad_elementdetail", "element",
                new QFilter[]{qfSubElement});
        if (dySubElement != null) {
            getModel().setValue(elementField, dySubElement.getLong("element"), rowIndex);
        }

    }

    /**
     * When an element is chosen, looks up its element type and keeps the row's current subelement
     * if both objects have the same "type" string, ignoring case. For example, "M" and "m" keep
     * it; otherwise setSubElement picks the default subelement for that element and type.
     */
    private void setDefaultSubElement(PropertyChangedArgs e, boolean isAttSubElement) {
        String subElementField = isAttSubElement ? "attsubelement" : "subelement";
        Object newValue = e.getChangeSet()[0].getNewValue();
        int rowIndex = e.getChangeSet()[0].getRowIndex();
        if (newValue == null) {
            return;
        }
        DynamicObject ele = (DynamicObject) newValue;
        long elementId = ele.getLong("id");
        // 要素对应的要素类型
        QFilter qfElement = new QFilter("id", "=", elementId);
        DynamicObject dyElement = QueryServiceHelper.queryOne("cad_element", "elementtype.id",
                new QFilter[]{qfElement});
        long elementTypeId = dyElement.getLong("elementtype.id");
        DynamicObject subElement = (DynamicObject) getModel().getValue(subElementField, rowIndex);
        if (subElement != null) {
            String type = ele.getString("type");
            String subtype = subElement.getString("type");
            if (type.equalsIgnoreCase(subtype)) {
                return;
            }
        }
        this.setSubElement(elementId, elementTypeId, subElementField, rowIndex);
    }

    /**
     * Gathers the subelements linked to the element and element type in cad_elementdetail, then
     * picks one of them with defaultvalue true. If none is flagged, the field keeps its value.
     */
    private void setSubElement(long elementId, long elementTypeId, String subElementField, int rowIndex) {
        QFilter qfElement;
        QFilter qfElementType;
        DynamicObjectCollection dyElementRelation;
        DynamicObject dySubElement;// 根据要素找对应的子要素
        qfElement = new QFilter("element", "=", elementId);
        qfElementType = new QFilter("elementtype", "=", elementTypeId);
        dyElementRelation = QueryServiceHelper.query("cad_elementdetail", "subelement",
                new QFilter[]{qfElement, qfElementType});
        if (dyElementRelation == null) {
            return;
        }
        Set<Long> eleIds = new HashSet<>();
        for (DynamicObject relation : dyElementRelation) {
            eleIds.add(relation.getLong("subelement"));
        }
        // qfElement is reused here for the defaultvalue condition; the element condition has
        // already been used in the query above.
        qfElement = new QFilter("defaultvalue", "=", true);
        QFilter qfSubElement = new QFilter("id", "in", eleIds);
        dySubElement = QueryServiceHelper.queryOne("cad_subelement", "id",
                new QFilter[]{qfSubElement, qfElement});
        if (dySubElement != null) {
            // 去掉附加分录中已选择的子要素
            DynamicObjectCollection attEntry = getModel().getEntryEntity("attentryentity");
            Set<Long> attSubElementIds = new HashSet<>(16);
            attEntry.forEach(s -> attSubElementIds.add(s.getLong("attsubelement.id")));
            long attSubElementId = dySubElement.getLong("id");
            if (!attSubElementIds.contains(attSubElementId)) {
                getModel().setValue(subElementField, dySubElement.getLong("id"), rowIndex);
            } else {
                getModel().setValue(subElementField, null, rowIndex);
            }
        }
    }

    /**
     * Runs on each data bind, for new and loaded bills alike. initVisible comes after
     * initOrgAndCostcenter, so its cost center enabling and its hiding of the effect button
     * override the status-based settings.
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        OperationStatus os = getView().getFormShowParameter().getStatus();
        initOrgAndCostcenter(os);
        initVisible();
    }

    /**
     * Starts from the default effect date, but only when an org is set. If the org's effect
     * control for aca_mfgplanfeerate is on, and a bill with status "E" already exists for the same
     * org, cost account, cost center and calc type, the date becomes the current time.
     */
    private void setEffectDate() {
        DynamicObject org = (DynamicObject) getModel().getValue("org");
        if (org == null) {
            return;
        }
        getModel().setValue("effectdate", DateUtils.getDefaultEffectDate());
        long orgId = org.getLong("id");
        // 根据核算组织获取是否生效控制参数
        Boolean isEnableEffect = SysParamHelper.getEnableEffectByOrg(orgId, AppIdHelper.getCurAppNum(getView()),
                "aca_mfgplanfeerate");
        if (isEnableEffect) {
            // 是否重复录入
            DynamicObject costAccount = (DynamicObject) getModel().getValue("costaccount");
            DynamicObject costCenter = (DynamicObject) getModel().getValue("costcenter");
            String calcType = (String) getModel().getValue("calctype");
            QFilter qFilter = new QFilter("org", "=", orgId);
            // An empty cost account or cost center is matched as id 0L, so the duplicate check
            // still runs with partial headers.
            qFilter.and("costaccount", "=", costAccount == null ? 0L : costAccount.getLong("id"));
            qFilter.and("costcenter", "=", costCenter == null ? 0L : costCenter.getLong("id"));
            qFilter.and("calctype", "=", calcType);
            qFilter.and("effectstatus", "=", "E");
            if (QueryServiceHelper.exists("aca_mfgplanfeerate", qFilter.toArray())) {
                getModel().setValue("effectdate", new Date());
            }
        }
    }

    /**
     * Runs before every operation. Outside ADDNEW status it stores the model's dirty flag as
     * "true" or "false" in the page cache, so afterDoOperation can see whether the data changed
     * before the save.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        OperationStatus operationStatus = formShowParameter.getStatus();
        // In ADDNEW status nothing is written, so afterDoOperation reads whatever the cache
        // already holds, or null if it holds nothing, which skips the status reset.
        if (!OperationStatus.ADDNEW.equals(operationStatus)) {
            boolean dataChanged = getModel().getDataChanged();
            getPageCache().put("dataChanged", String.valueOf(dataChanged));
        }
    }

    /**
     * Acts only after a successful "save" or "effect" operation; a null or failed result returns
     * at once.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        OperationResult opResult = args.getOperationResult();
        if (opResult == null || !opResult.isSuccess()) {
            return;
        }
        OperationStatus os = getView().getFormShowParameter().getStatus();
        if ("save".equals(args.getOperateKey())) {
            String dataChanged = getPageCache().get("dataChanged");
            // A save that changed an existing bill puts it back to status "A" and clears expdate.
            // The entity is written again with SaveServiceHelper.update, and only the expdate
            // control is refreshed.
            if (StringUtils.equals("true", dataChanged)) {
                DynamicObject dataEntity = getModel().getDataEntity();
                dataEntity.set("effectstatus", "A");
                dataEntity.set("expdate", null);
                // 重置有效生效状态
                SaveServiceHelper.update(dataEntity);
                getView().updateView("expdate");
            }
            // After a save the status-based layout is rebuilt. The effect button is shown again
            // after initVisible hid it, and the model is marked unchanged so the reset above does
            // not make it dirty.
            initOrgAndCostcenter(os);
            initVisible();
            getView().setVisible(true, KEY_BARITEM_EFFECT);
            getModel().setDataChanged(Boolean.FALSE);
        } else if ("effect".equals(args.getOperateKey())) {
            // 生效
            initOrgAndCostcenter(os);
            // After "effect" the layout is rebuilt and a refresh operation reloads the bill.
            getView().invokeOperation("refresh");
        }
    }

    /**
     * Lays out the form by operation status and effect status. The effect date is editable only
     * when the org's effect control is on and the status is "A"; without an org the control counts
     * as off.
     */
    private void initOrgAndCostcenter(OperationStatus os) {
        DynamicObject org = (DynamicObject) getModel().getValue("org");
        boolean isEnableEffect = org == null ? false : isEnableEffectByOrg(org.getLong("id"));
        String effectStatus = (String) getModel().getValue("effectstatus");
        boolean isUnEffect = "A".equals(effectStatus);
        getView().setEnable(isEnableEffect && isUnEffect, "effectdate");
        if (OperationStatus.ADDNEW.equals(os)) {
            FormShowParameter fsp = getView().getFormShowParameter();
            // Here the parameter is cast to String and parsed, for example "123" becomes 123L;
            // blank values are skipped, unlike afterCreateNewData, which passes the raw object.
            String costAccountId = (String) fsp.getCustomParam("costaccount");
            if (StringUtils.isNotBlank(costAccountId)) {
                getModel().setValue("costaccount", Long.parseLong(costAccountId));
            }
            Object costcenter = fsp.getCustomParam("costcenter");
            if (costcenter != null && !"".equals(costcenter.toString())) {
                getModel().setValue("costcenter", costcenter);
            }
            getView().setEnable(true, "remark", "calctype", "costcenter", "entryentity", "bar_newentry",
                    "bar_deleteentry", "attentryentity", "att_bar_newentry", "att_bar_deleteentry");
            getView().setVisible(true, KEY_BARITEM_SAVE);
        } else {
            // Loaded bill: "A" leaves header and entries editable, with save, effect and delete
            // shown and copy hidden. "E" locks bill number, remark, calc type and cost center. "F"
            // locks everything and hides all four buttons. Any other status changes nothing.
            switch (effectStatus) {
                case "A":// 待生效
                    getView().setEnable(true, "remark", "calctype", "costcenter", "entryentity", "bar_newentry",
                            "bar_deleteentry", "attentryentity", "att_bar_newentry", "att_bar_deleteentry");
                    getView().setVisible(true, KEY_BARITEM_SAVE, KEY_BARITEM_EFFECT, KEY_BARITEM_DELETE);
                    getView().setVisible(false, KEY_BARITEM_COPY);
                    break;
                case "E":// 生效
                    // With effect control on, an effective bill is fully locked and can only be
                    // copied; with it off, the entries stay editable and copy is hidden.
                    if (isEnableEffect) {
                        setEnable(false);
                        getView().setVisible(true, KEY_BARITEM_COPY);
                    } else {
                        getView().setEnable(true, "entryentity", "bar_newentry", "bar_deleteentry", "attentryentity",
                                "att_bar_newentry", "att_bar_deleteentry");
                        getView().setVisible(false, KEY_BARITEM_COPY);
                    }
                    getView().setEnable(false, "billno", "remark", "calctype", "costcenter");
                    // Save is shown for an effective bill only when effect control is off, which
                    // matches the entries being editable in that case.
                    getView().setVisible(!isEnableEffect, KEY_BARITEM_SAVE);
                    getView().setVisible(false, KEY_BARITEM_EFFECT, KEY_BARITEM_DELETE);
                    break;
                case "F":// 作废
                    setEnable(false);
                    getView().setEnable(false, "remark", "calctype", "costcenter");
                    getView().setVisible(false, KEY_BARITEM_EFFECT, KEY_BARITEM_DELETE, KEY_BARITEM_SAVE, KEY_BARITEM_COPY);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Enables or disables bill number, remark, both entries, their add and delete buttons, and
     * bar_configure as one group.
     */
    private void setEnable(Boolean enable) {
        getView().setEnable(enable, "billno", "remark", "entryentity", "bar_newentry", "bar_deleteentry", "bar_configure",
                "attentryentity", "att_bar_newentry", "att_bar_deleteentry");
    }

    /**
     * Reads the org's effect-control parameter for aca_mfgplanfeerate using the app id of the
     * form's show parameter.
     */
    private boolean isEnableEffectByOrg(Long orgId) {
        String appId = getView().getFormShowParameter().getAppId();
        return SysParamHelper.getEnableEffectByOrg(orgId, appId, "aca_mfgplanfeerate");
    }

    /**
     * A calc type of "R" shows the resource fields and makes resource required. Any other value,
     * null included, shows the material and expense item fields and makes material required.
     */
    private void initVisible() {
        // "计算方式"
        String calcType = (String) getModel().getValue("calctype");
        boolean isShowByResource = "R".equals(calcType);
        getView().setVisible(isShowByResource, "resource", "resourcename", "unit");
        // 物料
        getView().setVisible(!isShowByResource, "material", "materialname", "expenseitem", "expenseitemname");
        String effectStatus = (String) getModel().getValue("effectstatus");
        boolean isNotEffect = "A".equals(effectStatus);
        // Cost center is editable only in status "A", whatever initOrgAndCostcenter set before
        // this call.
        getView().setEnable(isNotEffect, "costcenter");
        BasedataEdit resource = getView().getControl("resource");
        resource.setMustInput(isShowByResource);
        BasedataEdit material = getView().getControl("material");
        material.setMustInput(!isShowByResource);
        // The effect button is always hidden here; afterDoOperation shows it again after a save.
        getView().setVisible(false, KEY_BARITEM_EFFECT);
    }

    /**
     * Returns the entity name of the data type bound to this view's model.
     */
    protected String getBillEntityId() {
        return this.getView().getModel().getDataEntityType().getName();
    }

    /**
     * 获取成本要素下的子要素
     *
     * @param elementId 成本要素
     * @return 子要素ID集合
     */
    private Set<Long> getSubElement(long elementId) {
        Set<Long> subElementIds = new HashSet<>();
        QFilter qfElement = new QFilter("element", "=", elementId);
        DynamicObjectCollection elementDetail = QueryServiceHelper.query("cad_elementdetail", "subelement.id",
                new QFilter[]{qfElement});
        // No detail rows give an empty set, which the subelement pickers pass straight into their
        // "id in" filter.
        if (CadEmptyUtils.isEmpty(elementDetail)) {
            return subElementIds;
        }
        for (DynamicObject ele : elementDetail) {
            subElementIds.add(ele.getLong("subelement.id"));
        }
        return subElementIds;
    }

    /**
     * 根据核算组织及应用，获取成本业务维度过滤条件
     *
     * @param orgId 核算组织
     * @param appId 应用
     * @return 成本业务维度过滤条件
     */
    private QFilter getCostAccountFilter(Long orgId, String appId) {
        List<Long> orgUseCostAccountIds = CostAccountHelper.getOrgUseStdCostAccount(orgId, appId);
        // The ids are passed as an array to an "id in" filter; an empty list yields an "in"
        // condition with no values.
        return new QFilter("id", "in", orgUseCostAccountIds.toArray());
    }

}
