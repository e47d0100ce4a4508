/*
 * Drives the entry form of a single-product quota price bill, whose entry rows each pair a cost
 * item with a quota price that is totalled into the header amount. When the form opens,
 * beforeBindData seeds the organisation, cost account and currency for a new bill. afterBindData
 * then locks or unlocks fields, depending on whether the bill's start period matches the cost
 * account's current period. The F7 listeners narrow each picker to what the chosen organisation,
 * material and existing rows allow, and propertyChanged keeps each row's element and the total
 * amount in step. Making changes follows the bar_change path: beforeItemClick checks the periods,
 * then itemClick reopens editing and moves the start period forward.
 */
package kd.macc.aca.formplugin.basedata;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.List;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.FlexEdit;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.aca.common.helper.AcaCostAccountHelper;
import kd.macc.aca.formplugin.utils.AcaUtil;
import kd.macc.cad.common.helper.ImportServiceHelper;
import kd.macc.cad.common.helper.OrgHelper;

import org.apache.commons.lang3.StringUtils;

/**
 * 单件定额单
 */
public class ProductExtraPriceEditPlugin extends AbstractBillPlugIn {

    /**
     * Runs before fields are bound; it only prefills when the show parameter "add" is present and
     * true, which marks a new bill.
     */
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        FormShowParameter fsp = getView().getFormShowParameter();
        if (fsp.getCustomParam("add") != null) {
            boolean add = (boolean) fsp.getCustomParam("add");
            if (add) {
                Object orgId = fsp.getCustomParam("orgId");
                if (orgId != null) {
                    getModel().setValue("org", orgId);
                }
                Object costAccountId = fsp.getCustomParam("costaccountId");
                if (costAccountId != null) {
                    getModel().setValue("costaccount", costAccountId);
                    // Called after costaccount is set, because bindCurrency reads the cost account
                    // back from the model to find its currency.
                    bindCurrency();
                }

                getView().setVisible(false, "matversion", "auxpty", "bar_change");
            }
        }
        // Clears the dirty flag so the prefilled values are not reported as unsaved edits when the
        // user closes the form.
        getModel().setDataChanged(false);
    }

    public void afterBindData(EventObject e) {
        super.afterBindData(e);

        // Shows or hides the manufacturing org field for the organisation just bound.
        changManuorgStatus();

        FormShowParameter fsp = getView().getFormShowParameter();
        Object costAccountObj = fsp.getCustomParam("costaccountId");
        // costAccountId stays null when the parameter is absent, which skips all the period logic
        // below. Only a present but blank parameter falls back to the model's cost account; for
        // example, an empty string becomes the bound account's id.
        String costAccountId = null;
        if (costAccountObj != null) {
            costAccountId = String.valueOf(costAccountObj);
            if (StringUtils.isBlank(costAccountId)) {
                DynamicObject costAccount = (DynamicObject) getModel().getValue("costaccount");
                if (costAccount != null) {
                    costAccountId = String.valueOf(costAccount.getLong("id"));
                }
            }
        }
        // Both parameters are cast to String, so callers must pass them as strings; blank values
        // leave the bound data alone.
        String costCenterId = (String) fsp.getCustomParam("costcenterId");
        if (StringUtils.isNotBlank(costCenterId)) {
            getModel().setValue("costcenter", costCenterId);
        }
        String manuorgId = (String) fsp.getCustomParam("manuorgId");
        if(StringUtils.isNotBlank(manuorgId)){
            getModel().setValue("manuorg", manuorgId);
        }
        // The cost account can never be edited here, because the period checks and the change
        // action depend on it.
        getView().setEnable(Boolean.valueOf(false), new String[]{"costaccount"});
        AcaUtil.ctrlVerAndAuxpty(getView());

        if (fsp.getCustomParam("add") != null) {
            boolean isAdd = (boolean) fsp.getCustomParam("add");
            // Only existing bills (add is false) get the period-based locking; the material is
            // fixed for them.
            if (!isAdd) {
                getView().setEnable(Boolean.valueOf(false), new String[]{"material"});
                if (StringUtils.isNotBlank(costAccountId)) {
                    // A bill whose start period is the account's current period stays directly
                    // editable, so the separate change button is not needed.
                    if (samePeriod(costAccountId)) {
                        getView().setEnable(Boolean.valueOf(true), new String[]{"price", "subelement", "matversion", "auxpty", "btn_entry_del", "btn_entry_insert", "btn_entry_add"});
                        getView().setVisible(false, new String[]{"bar_change"});
                    } else {
                        // 非当前期间的数据
                        Date currentStartDate = AcaCostAccountHelper.getCurrentPeriodStartDateByCostAccountId(Long.parseLong(costAccountId));
                        Date startDate = (Date) getModel().getValue("startdate");
                        // 启用日期不早于当前期间开始日期的，不允许变更
                        if (startDate != null && startDate.compareTo(currentStartDate) >= 0) {
                            getView().setVisible(false, new String[]{"bar_change"});
                        } else {
                            // 有失效期间且启用日期早于失效日期的，不允许变更
                            if (getModel().getValue("endperiod") != null) {
                                // With an end period set, change is offered only when the start
                                // date is not before enddate. A null start date falls through and
                                // shows the button.
                                if (startDate != null && startDate.compareTo((Date) getModel().getValue("enddate")) < 0) {
                                    getView().setVisible(false, new String[]{"bar_change"});
                                } else {
                                    getView().setVisible(true, new String[]{"bar_change"});
                                }
                            } else {
                                getView().setVisible(true, new String[]{"bar_change"});
                            }
                        }
                        // Save is hidden and every editable part is disabled below;
                        // productExtraPriceChange re-enables them when bar_change is clicked.
                        getView().setVisible(false, new String[]{"bar_save"});

                        getView().setEnable(Boolean.valueOf(false), new String[]{"btn_entry_del", "btn_entry_insert", "btn_entry_add"});
                        getView().setEnable(Boolean.valueOf(false), new String[]{"remark"});
                        getView().setEnable(Boolean.valueOf(false), new String[]{"matversion", "auxpty"});
                        DynamicObjectCollection entry = getModel().getEntryEntity("entryentity");
                        // The subelement and price cells are locked row by row, since both are
                        // entry-level fields.
                        for (int i = 0; i < entry.size(); i++) {
                            getView().setEnable(Boolean.valueOf(false), i, new String[]{"subelement"});
                            getView().setEnable(Boolean.valueOf(false), i, new String[]{"price"});
                        }
                    }
                }
            }
        }
        getModel().setDataChanged(false);
    }


    /**
     * Returns true only when a start period is set and its id equals the current period id that
     * the helper returns for the cost account; it returns false when no start period is set.
     */
    private boolean samePeriod(String costAccountId) {
        if (getModel().getValue("startperiod") != null) {
            DynamicObject startPeriod = (DynamicObject) getModel().getValue("startperiod");
            Long startPeriodId = startPeriod.getLong("id");
            return startPeriodId.equals(AcaCostAccountHelper.getCurrentPeriodByCostAccountId(costAccountId));
        }
        return false;
    }

    /**
     * Adds before-F7 filters to five pickers. Each filter reads the model at the moment the picker
     * opens, so it reflects the current header and rows.
     */
    public void registerListener(EventObject e) {
        super.registerListener(e);

        BasedataEdit manuorgCtrl = getControl("manuorg");
        // When no accounting organisation is chosen, only a message is shown. The event is not
        // cancelled, and no filter is added.
        manuorgCtrl.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            DynamicObject org = (DynamicObject) getModel().getValue("org");
            if (org == null) {
                getView().showMessage(ResManager.loadKDString("请先选择“核算组织”。", "ProductExtraPriceEditPlugin_0", "macc-aca-formplugin"));
                return;
            }

            List<Long> manuOrg = ImportServiceHelper.getUserHasPermProOrgsByAccOrg((Long) org.getPkValue(), getBillEntityId(), getView().getFormShowParameter().getAppId());
            DynamicObject manuorg = (DynamicObject) getModel().getValue("manuorg");

            if (!ObjectUtils.isEmpty(manuorg) && !CollectionUtils.isEmpty(manuOrg)) {
                // The cast to Long makes this remove(Object), which removes by value rather than
                // by index. The currently chosen org is left out of the list.
                manuOrg.remove((Long) manuorg.getPkValue());
            }

            ListShowParameter parameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            ListFilterParameter filterParameter = parameter.getListFilterParameter();
            List<QFilter> qFilters = filterParameter.getQFilters();
            // Limits the list to orgs the user has permission for under the accounting
            // organisation, as returned by ImportServiceHelper.
            qFilters.add(new QFilter("id", "in", manuOrg));
        });


        BasedataEdit costcenterCtrl = getControl("costcenter");
        costcenterCtrl.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            DynamicObject org = (DynamicObject) getModel().getValue("org");
            if (org == null) {
                getView().showMessage(ResManager.loadKDString("请先选择“核算组织”。", "ProductExtraPriceEditPlugin_0", "macc-aca-formplugin"));
                return;
            }
            ListShowParameter parameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            ListFilterParameter filterParameter = parameter.getListFilterParameter();
            List<QFilter> qFilters = filterParameter.getQFilters();
            // Cost centers are limited to those with the fixed orgduty value whose accountorg is
            // the selected accounting organisation.
            qFilters.add(new QFilter("orgduty", "=", 4L));
            qFilters.add(new QFilter("accountorg", "=", org.getPkValue()));

        });

        BasedataEdit materialCtrl = getControl("material");
        // The material picker only warns when the organisation is missing; it adds no filter.
        materialCtrl.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            DynamicObject org = (DynamicObject) getModel().getValue("org");
            if (org == null) {
                getView().showMessage(ResManager.loadKDString("请先选择“核算组织”。", "ProductExtraPriceEditPlugin_0", "macc-aca-formplugin"));
                return;
            }
        });

        BasedataEdit subElementCtrl = getControl("subelement");
        // Each cost item may appear in only one row. The current row's own value is also excluded,
        // because it is already in the checked list.
        subElementCtrl.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            //过滤已选的成本项目
            ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            ListFilterParameter filterParameter = showParameter.getListFilterParameter();
            List<QFilter> qList = filterParameter.getQFilters();
            qList.add(new QFilter("id", "in", getUsableSubElement()));
        });

        BasedataEdit matVersionCtrl = getControl("matversion");
        // Versions are filtered to the selected material; with no material, the picker is left
        // unfiltered.
        matVersionCtrl.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            DynamicObject mat = (DynamicObject) getModel().getValue("material");
            if (mat == null) {
                return;
            }
            ListShowParameter parameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            ListFilterParameter filterParameter = parameter.getListFilterParameter();
            List<QFilter> qList = filterParameter.getQFilters();
            qList.add(new QFilter("material", "=", mat.getPkValue()));

        });

        
    }

    /**
     * Supplies the bill's entity name to the permission lookup for manufacturing orgs.
     */
    protected String getBillEntityId() {
        return getView().getModel().getDataEntityType().getName();
    }

    /**
     * Collects the subelement id of every entry row in row order, keeping duplicates.
     */
    private List<Long> getCheckedSubElement() {
        DynamicObjectCollection entryTable = getModel().getEntryEntity("entryentity");
        List<Long> checkedSubIds = new ArrayList<Long>(entryTable.size());
        for (DynamicObject dynamicObject : entryTable) {
            Long id = dynamicObject.getLong("subelement".concat(".id"));
            checkedSubIds.add(id);
        }
        return checkedSubIds;
    }

    /**
     * Queries all cost items with enable equal to "1", then removes every id already used by a
     * row. For example, enabled {1,2,3} with rows using {2} leaves {1,3}.
     */
    private List<Long> getUsableSubElement() {
        String selectedFields = "id";
        QFilter qFilter = new QFilter("enable", "=", "1");
        DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("cad_subelement", selectedFields, new QFilter[]{qFilter});
        List<Long> subElementIds = new ArrayList<Long>(dynamicObjects.size());
        dynamicObjects.forEach(dynamicObject -> subElementIds.add(dynamicObject.getLong("id")));
        subElementIds.removeAll(getCheckedSubElement());

        return subElementIds;
    }

    /**
     * Dispatches on the changed field; any other field name is ignored.
     */
    public void propertyChanged(PropertyChangedArgs e) {
        String name = (e.getProperty()).getName();
        switch (name) {
            case "material":
                // Reruns the version and auxiliary property control for the new material.
                AcaUtil.ctrlVerAndAuxpty(getView());
                break;
            case "subelement":
                setElement(e);
                break;
            case "price":
                checkAndCal(e);
                break;
            case "org":
                changManuorgStatus();
                break;
        }
    }

    /**
     * Reads only the first change-set entry's row. A negative price is reset to zero with a tip,
     * so -5 becomes 0; any other value triggers a recalculation of the total.
     */
    private void checkAndCal(PropertyChangedArgs e) {
        int rowIndex = e.getChangeSet()[0].getRowIndex();
        Object object = getView().getModel().getValue("price", rowIndex);
        if (object != null) {
            BigDecimal price = (BigDecimal) object;
            if (price.compareTo(BigDecimal.ZERO) < 0) {
                getModel().setValue("price", BigDecimal.ZERO, rowIndex);
                getView().showTipNotification(ResManager.loadKDString("定额单价应大于等于0。", "ProductExtraPriceEditPlugin_1", "macc-aca-formplugin"));
            } else {
                setAmount();
            }
        }
    }

    /**
     * Sums only strictly positive row prices into the header amount. For example, prices 10, 0 and
     * 2.5 give 12.5. It rescans all rows rather than adjusting the total by the one changed value.
     */
    private void setAmount() {
        DynamicObjectCollection entryTable = getModel().getEntryEntity("entryentity");
        BigDecimal amount = BigDecimal.ZERO;
        for (DynamicObject dynamicObject : entryTable) {
            BigDecimal price = dynamicObject.getBigDecimal("price");
            if (price.compareTo(BigDecimal.ZERO) > 0) {
                amount = amount.add(price);
            }
        }
        getModel().setValue("amount", amount);
    }

    /**
     * Copies the cost element linked to the selected cost item, looked up in cad_elementdetail,
     * into the same row. If no link row exists, the element is left unchanged.
     */
    private void setElement(PropertyChangedArgs e) {
        int rowIndex = e.getChangeSet()[0].getRowIndex();
        DynamicObject subElement = (DynamicObject) getView().getModel().getValue("subelement", rowIndex);
        if (subElement == null) {
            return;
        }
        Long subElementId = subElement.getLong("id");
        QFilter qfSubElement = new QFilter("subelement", "=", subElementId);
        DynamicObject dySubElement = QueryServiceHelper.queryOne("cad_elementdetail", "element", new QFilter[]{qfSubElement});
        if (dySubElement != null) {
            getView().getModel().setValue("element", Long.valueOf(dySubElement.getLong("element")), rowIndex);
        }
    }

    /**
     * Enables and shows auxpty according to the material's isuseauxpty flag, and marks it as
     * required either way. A material must already be selected.
     */
    private void setEnableAuxpty() {
        DynamicObject material = (DynamicObject) getModel().getValue("material");
        boolean enable = material.getBoolean("isuseauxpty");
        getView().setEnable(Boolean.valueOf(enable), new String[]{"auxpty"});
        FlexEdit auxpty = getControl("auxpty");
        auxpty.setMustInput(true);
        getView().setVisible(Boolean.valueOf(enable), new String[]{"auxpty"});
    }

    /**
     * Fills the currency only while it is empty. It takes the currency from the cost account's
     * calpolicy, loaded through the cache.
     */
    private void bindCurrency() {
        if (getModel().getValue("currency") == null) {
            DynamicObject costAccount = (DynamicObject) getModel().getValue("costaccount");
            if (costAccount == null) {
                return;
            }
            QFilter qFilter = new QFilter("id", "=", costAccount.getLong("id"));
            String selectFields = "calpolicy.currency";
            DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingleFromCache("cal_bd_costaccount", selectFields,
                    new QFilter[]{qFilter});
            getModel().setValue("currency", Long.valueOf(dynamicObject.getLong("calpolicy.currency.id")));
        }
    }

    /**
     * Deleting rows does not fire a price change, so the total is recomputed here after
     * deleteentry.
     */
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String opKey = afterDoOperationEventArgs.getOperateKey();
        if (StringUtils.equals(opKey, "deleteentry")) {
            setAmount();
        }
    }

    /**
     * Cancels the change when the current period begins before the bill's start period. For
     * example, a bill starting in March while the account's current period is February is
     * rejected.
     */
    public void beforeItemClick(BeforeItemClickEvent evt) {
        String itemKey = evt.getItemKey();
        if (StringUtils.equals(itemKey, "bar_change")) {
            // 检查启用期间
            DynamicObject costAccount = (DynamicObject) getModel().getValue("costaccount");
            DynamicObject startPeriod = (DynamicObject) getModel().getValue("startperiod");
            Long currentId = AcaCostAccountHelper.getCurrentPeriodByCostAccountId(String.valueOf(costAccount.getLong("id")));
            DynamicObject currentPeriod = BusinessDataServiceHelper.loadSingleFromCache("bd_period", new QFilter[]{new QFilter("id", "=", currentId)});
            Date beginDate = startPeriod.getDate("begindate");
            Date currentBeginDate = currentPeriod.getDate("begindate");
            if (currentBeginDate.compareTo(beginDate) < 0) {
                getView().showErrorNotification(ResManager.loadKDString("账簿启用期间小于当前单的期间，不允许变更。", "ProductExtraPriceEditPlugin_2", "macc-aca-formplugin"));
                evt.setCancel(true);
            }
        }
    }

    /**
     * Runs only after beforeItemClick has let bar_change through.
     */
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String key = evt.getItemKey();
        if (StringUtils.equals(key, "bar_change")) {
            this.productExtraPriceChange();
        }
    }

    /**
     * Swaps the change button for save and unlocks row editing. It then moves the start period to
     * the account's current period, and clears the dirty flag so the period move alone does not
     * count as an edit.
     */
    private void productExtraPriceChange() {
        getView().setVisible(false, new String[]{"bar_change"});
        getView().setVisible(true, new String[]{"bar_save"});

        getView().setEnable(Boolean.valueOf(true), new String[]{"btn_entry_add", "btn_entry_insert", "btn_entry_del"});
        DynamicObjectCollection entryTable = getModel().getEntryEntity("entryentity");
        for (int i = 0; i < entryTable.size(); i++) {
            getView().setEnable(Boolean.valueOf(true), i, new String[]{"subelement", "price"});
        }
        DynamicObject costAccount = (DynamicObject) getModel().getValue("costaccount");
        Long periodId = AcaCostAccountHelper.getCurrentPeriodByCostAccountId(String.valueOf(costAccount.getLong("id")));
        getModel().setValue("startperiod", periodId);
        getModel().setDataChanged(false);
    }

    /**
     * The manufacturing org field is shown only for an accounting organisation that has multiple
     * factories enabled, and is hidden when none is chosen.
     */
    private void changManuorgStatus(){
        DynamicObject accountorg = (DynamicObject) getModel().getValue("org");
        if(accountorg != null && OrgHelper.isOrgEnableMultiFactory((Long) accountorg.getPkValue())){
            getView().setVisible(true, new String[]{"manuorg"});
        }else{
            getView().setVisible(false, new String[]{"manuorg"});
        }
    }
}
