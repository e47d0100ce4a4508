/*
 * Drives the edit form for a work-in-process cost opening bill. It narrows the lookup lists for
 * organisation, cost account, cost centre, cost object and sub-element fields, prefills and checks
 * cost rows, and keeps three nested grids in step. The cost grid (entryentity) holds element rows,
 * and each of those owns sub-material rows (subentryentity). Each sub-material row stores its
 * sub-item breakdown as JSON in subitemjson_tag, which is unpacked into the subitemdetail grid for
 * editing and packed back after every change. The page cache key subIndex records which
 * sub-material row the subitemdetail grid is showing, and every write-back targets that row.
 * Amounts flow both ways: a sub-item edit is re-summed into its parent row, and a parent amount
 * edit is spread over the sub-items by ratio, with the rounding remainder given to the largest
 * share.
 */
package kd.macc.aca.formplugin.init;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.StringUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.aca.algox.utils.BigDecimalUtil;
import kd.macc.aca.algox.utils.CostaccountHelper;
import kd.macc.aca.common.constants.WipInitSubItem;
import kd.macc.aca.common.helper.AcaCostAccountHelper;
import kd.macc.aca.common.helper.AcaWipCostInitHelper;
import kd.macc.cad.common.constants.CommonConstant;
import kd.macc.cad.common.constants.DutyIdConstants;
import kd.macc.cad.common.helper.AppIdHelper;
import kd.macc.cad.common.helper.CurrencyHelper;
import kd.macc.cad.common.helper.ElementHelper;
import kd.macc.cad.common.helper.ElementRelationHelper;
import kd.macc.cad.common.helper.ImportServiceHelper;
import kd.macc.cad.common.helper.MatHelper;
import kd.macc.cad.common.helper.OrgHelper;
import kd.macc.cad.common.helper.StartCostHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;

/**
 * 制造成本-初始化-生产成本初始：编辑插件
 */
public class WipCostInitEditPlugin extends AbstractBillPlugIn implements RowClickEventListener {

    private static final String MATTYPE = "001";
    private static final String MATCOST = "002";

    /**
     * Type codes of the sub-elements whose cost rows may own sub-material rows;
     * disableEditSubEntry cancels newsubentry when the current row's sub-element type is absent or
     * not in this list.
     */
    private final static List<String> CAN_EDIT_SUB_ENTRY_ENTITY_TYPES = new ArrayList<String>(10) {
        {
            add(MATTYPE);
            add(MATCOST);
        }
    };

    /**
     * Entity name of the bound model, passed to the permission lookup that limits the
     * manufacturing organisation list.
     */
    protected String getBillEntityId() {
        return getView().getModel().getDataEntityType().getName();
    }

    @Override
    public void registerListener(EventObject e) {
        // Hooks row clicks on the cost and sub-material grids into entryRowClick, then attaches
        // before-lookup handlers that build each list filter from the bill's values at the moment
        // the list opens.
        super.registerListener(e);
        EntryGrid entryGrid = this.getView().getControl("entryentity");
        entryGrid.addRowClickListener(this);
        EntryGrid subentryentity = this.getView().getControl("subentryentity");
        subentryentity.addRowClickListener(this);
        BasedataEdit manuOrgEdit = this.getControl("manuorg");
        manuOrgEdit.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            DynamicObject org = this.getModel().getDataEntity().getDynamicObject("org");
            // Only production organisations the user may use under the chosen accounting
            // organisation are offered; with no accounting organisation set, no filter is applied
            // here.
            if(org != null){
                ListShowParameter param = (ListShowParameter)beforeF7SelectEvent.getFormShowParameter();
                ListFilterParameter filterParameter = param.getListFilterParameter();
                List<QFilter> filters = new ArrayList<>();
                List<Long> manuOrgIds = ImportServiceHelper.getUserHasPermProOrgsByAccOrg(Long.valueOf(org.getLong("id")), this.getBillEntityId(), this.getView().getFormShowParameter().getAppId());
                filters.add(new QFilter("id", QCP.in, manuOrgIds));
                filterParameter.setQFilters(filters);
            }
        });
        BasedataEdit costAccountEdit = this.getControl("costaccount");
        costAccountEdit.addBeforeF7SelectListener(evt ->{
            ListShowParameter param = (ListShowParameter)evt.getFormShowParameter();
            ListFilterParameter filterParameter = param.getListFilterParameter();
            DynamicObject org = this.getModel().getDataEntity().getDynamicObject("org");
            // The cost account list depends on the accounting organisation, so opening it without
            // one is cancelled with a prompt.
            if (org == null) {
                evt.setCancel(true);
                this.getView().showTipNotification(ResManager.loadKDString("请先选择核算组织。", "WipCostInitEditPlugin_3", "macc-aca-formplugin"));
                return;
            }
            Object orgId = org.getPkValue();
            String curAppNum = AppIdHelper.getCurAppNum(this.getView());
            // Appends, rather than replaces, a filter limiting the list to cost accounts enabled
            // for this organisation under the current application.
            QFilter costAccountIdFilter = StartCostHelper.getEnableQfilterByOrg((Long)orgId, Boolean.FALSE, curAppNum);
            filterParameter.getQFilters().add(costAccountIdFilter);
        });
        BasedataEdit costCenterEdit = this.getControl("costcenter");
        costCenterEdit.addBeforeF7SelectListener(evt ->{
            ListShowParameter param = (ListShowParameter)evt.getFormShowParameter();
            ListFilterParameter filterParameter = param.getListFilterParameter();
            List<QFilter> filters = new ArrayList<>();
            DynamicObject acctOrg = this.getModel().getDataEntity().getDynamicObject("org");
            // Without an accounting organisation, cost centres are filtered only by the basic
            // production duty.
            if (acctOrg!=null) {
                filters.add(new QFilter("accountorg", QCP.equals, acctOrg.getPkValue()));
            }
            filters.add(new QFilter("orgduty", QCP.equals, DutyIdConstants.BASIC_PRODUCT_ID));
            filterParameter.setQFilters(filters);
        });
        BasedataEdit costObjectEdit = this.getControl("costobject");
        costObjectEdit.addBeforeF7SelectListener(evt ->{
            ListShowParameter param = (ListShowParameter)evt.getFormShowParameter();
            ListFilterParameter filterParameter = param.getListFilterParameter();
            List<QFilter> filters = new ArrayList<>();
            DynamicObject costCenter = this.getModel().getDataEntity().getDynamicObject("costcenter");
            // Cost objects are looked up per cost centre, so the lookup is refused until one is
            // chosen.
            if (costCenter==null)
            {
                evt.setCancel(true);
                this.getView().showTipNotification(ResManager.loadKDString("请先录入成本中心。", "WipCostInitEditPlugin_0", "macc-aca-formplugin"));
                return;
            }
            filters.add(new QFilter("costcenter", QCP.equals, costCenter.getPkValue()));
            filters.add(new QFilter("producttype", QCP.equals, "C"));
            // Cost objects already recorded as used for this cost centre are left out; the not-in
            // filter is added only when that set has entries.
            Set<Long> usedCostObjectId = AcaWipCostInitHelper.getUsedCostObject(costCenter.getLong("id"));
            if(!CadEmptyUtils.isEmpty(usedCostObjectId)){
                filters.add(new QFilter("id", QCP.not_in, usedCostObjectId));//排除已使用的成本对象
            }
            filterParameter.setQFilters(filters);
        });

        // The set is read once, when listeners are registered, from the sub-elements already on
        // the cost rows. For an outsourced cost object it is emptied before being handed to
        // ElementHelper.elementAndSubEleF7Setting.
        Set<Long> selectedSubElementIds = this.getSelectedSubElementIds();
        DynamicObject costobjectDyn = this.getModel().getDataEntity().getDynamicObject("costobject");
        if(costobjectDyn != null && costobjectDyn.getBoolean("isoutsource")) {
            selectedSubElementIds.clear();
        }
        ElementHelper.elementAndSubEleF7Setting(this.getModel(), this, selectedSubElementIds);
        this.subMatVersionF7Setting();

        BasedataEdit sSubElementCtrl = this.getControl("ssubelement");
        sSubElementCtrl.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            ListShowParameter showParameter = (ListShowParameter)beforeF7SelectEvent.getFormShowParameter();
            ListFilterParameter filterParameter = showParameter.getListFilterParameter();
            List<QFilter> qList = filterParameter.getQFilters();

            DynamicObjectCollection entries = this.getModel().getEntryEntity("subitemdetail");
            // With no sub-item rows there is nothing to exclude, so the list opens with its
            // existing filters only.
            if(entries == null || entries.isEmpty()){
                return;
            }

            // Excludes the sub-elements already used on the other sub-item rows, but not on the
            // current row, so the row can keep its own value. Rows without one are passed over.
            int index = this.getModel().getEntryCurrentRowIndex("subitemdetail");
            Set<Long> subElementIdSet = new HashSet<>(16);
            int i = 0;
            for(DynamicObject entry : entries){
                if(i++ == index || entry.get("ssubelement") == null){
                    continue;
                }
                subElementIdSet.add((Long) ((DynamicObject) entry.get("ssubelement")).getPkValue());
            }
            qList.add(new QFilter("id", QCP.not_in, subElementIdSet));

        });
    }

    /**
     * Collects primary keys of the sub-elements set on every cost row, including the row being
     * edited, and skips rows without one. Duplicates collapse in the set.
     */
    private Set<Long> getSelectedSubElementIds() {
        Set<Long> selectedSubElementIds = new HashSet<>(16);
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");
        for(int i = 0; i < entryEntity.size(); ++i) {
            DynamicObject rowObject = entryEntity.get(i);
            DynamicObject subElement = rowObject.getDynamicObject("subelement");
            if(subElement != null) {
                selectedSubElementIds.add((Long)subElement.getPkValue());
            }
        }

        return selectedSubElementIds;
    }

    @Override
    public void afterBindData(EventObject e) {
        // Prepares the form after data is bound, in a fixed order: manufacturing organisation
        // state, currency, cost account from the list parameter, product details, default element
        // rows for new bills, locking once initialisation has ended, then per-row enable states
        // and the sub-item grid. setCostAccountFromList runs before setViewSubItem, so a cost
        // account passed from the list decides whether the sub-item panel is shown.
        super.afterBindData(e);
        DynamicObject org = (DynamicObject)this.getModel().getValue("org");
        BasedataEdit manuOrg;
        // With multiple factories the manufacturing organisation becomes required; otherwise it is
        // disabled. With no accounting organisation neither happens, and changManuorgStatus below
        // then hides the field.
        if(org != null) {
            if (OrgHelper.isOrgEnableMultiFactory(org.getLong("id")))
            {
                manuOrg = this.getControl("manuorg");
                manuOrg.setMustInput(true);
            }
            else {
                this.getView().setEnable(Boolean.valueOf(false), new String[]{"manuorg"});
            }
        }

        CurrencyHelper.setCurrency(this.getModel(), this.getView());
        this.setCostAccountFromList();
        setProductDetailInfo();
        //一键自动添加常用要素
        bindElementInfo();
        //成本账簿已结束初始化，单据不可编辑
        disableBill();
        //单据成本信息，期初金额不可编辑
        this.getView().setEnable(Boolean.valueOf(false), new String[]{"initamt"});
        changManuorgStatus();
        this.changeSonEntryEnable();
        this.setViewSubItem();
    }

    /**
     * 根据所选要素是否对成本期初细化的是：显示子物料维度分录
     */
    private void setViewSubItem(){
        // The sub-item panel is shown only when the cost account's elements call for sub-item
        // detail; when it is shown, it starts on the first sub-material row.
        boolean isViewSubItem = false;
        Long costaccountId = this.getModel().getDataEntity().getLong("costaccount.id");
        if(!CadEmptyUtils.isEmpty(costaccountId)){
            isViewSubItem = CostaccountHelper.getCostElementByCostAccount(costaccountId);
        }
        if(isViewSubItem){
            this.showSubItemView(0);
            this.getView().setVisible(true, "subitementryadvconap");
        }else{
            this.getView().setVisible(false, "subitementryadvconap");
        }
    }


    /**
     * Loads the sub-item breakdown of one sub-material row into the subitemdetail grid. The panel
     * is hidden when there is no cost account, when the account needs no sub-items, or when the
     * sub-material collection is absent. With selectRow past the last row, for example 0 on an
     * empty grid, it clears and locks the sub-item grid instead. Otherwise it caches selectRow as
     * subIndex and rebuilds the grid from the row's JSON.
     */
    private void showSubItemView(int selectRow){
        Long costaccountId = this.getModel().getDataEntity().getLong("costaccount.id");
        if(CadEmptyUtils.isEmpty(costaccountId)){
            this.getView().setVisible(false, "subitementryadvconap");
            return;
        }
        boolean isViewSubItem = CostaccountHelper.getCostElementByCostAccount(costaccountId);
        if(!isViewSubItem){
            this.getView().setVisible(false, "subitementryadvconap");
            return;
        }
        DynamicObjectCollection subEntrys = this.getModel().getEntryEntity("subentryentity");
        if(subEntrys == null){
            this.getView().setVisible(false, "subitementryadvconap");
            return;
        }

        if(subEntrys.size() <= selectRow){
            this.enableSubItemView();
            return;
        }
        // Must be cached before the grid is rebuilt, because updateSubItemInfo and
        // updateSubItemAmt write back to the row named here, not to the sub-material grid's
        // current row.
        this.getPageCache().put("subIndex", String.valueOf(selectRow));
        this.getView().setVisible(true, "subitementryadvconap");
        this.getView().setEnable(Boolean.valueOf(true), new String[]{"subitemdel", "subitemadd"});
        DynamicObjectCollection subitemdetail = this.getModel().getDataEntity(true).getDynamicObjectCollection("subitemdetail");
        // Clearing first keeps rows of the previously shown sub-material row out of this one; an
        // empty JSON leaves the grid empty.
        subitemdetail.clear();
        DynamicObject selectdyn = subEntrys.get(selectRow);
        String json = selectdyn.getString("subitemjson_tag");
        //如果分录子物料有值，需刷新子物料维度分录
        List<WipInitSubItem> subitems = null;
        if(!StringUtils.isEmpty(json)){
            subitems = JSON.parseArray(json, WipInitSubItem.class);
            // Rows are added between beginInit and endInit in JSON order, with seq numbered from
            // 0.
            subitemdetail.beginInit();
            int i = 0;
            for (WipInitSubItem subitem : subitems) {
                DynamicObject dyn = subitemdetail.addNew();
                dyn.set("selement_id", subitem.getSelement());
                dyn.set("seq", i++);
                dyn.set("ssubelement_id", subitem.getSsubelement());
                dyn.set("samount", subitem.getSamount());
                dyn.set("syearinamt", subitem.getSyearinamt());
                dyn.set("syearcomamt", subitem.getSyearcomamt());
            }
            subitemdetail.endInit();
            // Only ids were set above, so the referenced element and sub-element objects are
            // loaded to fill the rows' display values.
            BusinessDataServiceHelper.loadRefence(subitemdetail.toArray(new DynamicObject[0]), subitemdetail.getDynamicObjectType());
        }
        this.getView().updateView("subitemdetail");
    }

    private void enableSubItemView(){
        // Empties the sub-item grid and disables its add and delete buttons; used when no
        // sub-material row exists at the requested index.
        this.getView().setEnable(Boolean.valueOf(false), new String[]{"subitemdel", "subitemadd"});
        DynamicObjectCollection subitemdetail = this.getModel().getDataEntity(true).getDynamicObjectCollection("subitemdetail");
        subitemdetail.clear();
        this.getView().updateView("subitemdetail");
    }

    /**
     * Writes the sub-item grid back into its sub-material row by rebuilding the JSON list from
     * every grid row. With isUpdateAmt true, the row's three amounts become the column sums; for
     * example, sub-item amounts 30 and 70 give a subamount of 100. With false, the row amounts
     * stay as they are and are spread over the sub-items again.
     */
    private void updateSubItemInfo(boolean isUpdateAmt){
        int subIndex = this.getModel().getEntryCurrentRowIndex("subentryentity");
        // Falls back to the sub-material grid's current row only when showSubItemView has cached
        // no subIndex.
        if(this.getPageCache().get("subIndex") != null){
            subIndex = Integer.parseInt(this.getPageCache().get("subIndex"));
        }
        DynamicObjectCollection subEntrys = this.getModel().getEntryEntity("subentryentity");
        DynamicObject subObj = subEntrys.get(subIndex);
        BigDecimal totalAmt = BigDecimal.ZERO;
        BigDecimal inTotalAmt = BigDecimal.ZERO;
        BigDecimal comTotalAmt = BigDecimal.ZERO;
        List<WipInitSubItem> subItems = new ArrayList<>(10);
        DynamicObjectCollection subitemdetail = this.getModel().getEntryEntity("subitemdetail");
        for(DynamicObject dyn : subitemdetail){
            WipInitSubItem subItem = new WipInitSubItem();
            subItem.setSelement(dyn.getLong("selement.id"));
            subItem.setSsubelement(dyn.getLong("ssubelement.id"));
            subItem.setSamount(dyn.getBigDecimal("samount"));
            subItem.setSyearinamt(dyn.getBigDecimal("syearinamt"));
            subItem.setSyearcomamt(dyn.getBigDecimal("syearcomamt"));
            totalAmt = totalAmt.add(subItem.getSamount());
            inTotalAmt = inTotalAmt.add(subItem.getSyearinamt());
            comTotalAmt = comTotalAmt.add(subItem.getSyearcomamt());
            subItems.add(subItem);
        }
        subEntrys.beginInit();
        subObj.set("subitemjson_tag", JSONObject.toJSONString(subItems));
        //调整期初金额、本年累计投入、本年累计完工
        if(isUpdateAmt){
            subObj.set("subamount", totalAmt);
            subObj.set("matyearinputamt",inTotalAmt);
            subObj.set("matyearfinishamt",comTotalAmt);
        }else{
            // Each call re-reads the JSON just stored, redistributes the row's existing amount for
            // that column and re-renders the sub-item grid.
            this.updateSubItemAmt("subamount");
            this.updateSubItemAmt("matyearinputamt");
            this.updateSubItemAmt("matyearfinishamt");
        }
        subEntrys.endInit();
        this.getView().updateView("subentryentity");
    }

    /**
     * Spreads one amount of the shown sub-material row (subamount, matyearinputamt or
     * matyearfinishamt) over its sub-items in proportion to their current values. It then stores
     * the result back as JSON and redraws the sub-item grid. Nothing happens when the row has no
     * sub-item JSON or the JSON holds no items.
     */
    private void updateSubItemAmt(String propertyName){
        int subIndex = this.getModel().getEntryCurrentRowIndex("subentryentity");
        // The row shown in the sub-item grid, as in updateSubItemInfo.
        if(this.getPageCache().get("subIndex") != null){
            subIndex = Integer.parseInt(this.getPageCache().get("subIndex"));
        }

        DynamicObjectCollection subEntrys = this.getModel().getEntryEntity("subentryentity");
        DynamicObject subObj = subEntrys.get(subIndex);
        // When called from propertyChanged, the row already holds the edited value, and that value
        // is the amount spread below.
        BigDecimal amt = subObj.getBigDecimal(propertyName);
        String subitemjson = subObj.getString("subitemjson_tag");
        if(!StringUtils.isEmpty(subitemjson)){
            List<WipInitSubItem> subitems = null;
            if(!StringUtils.isEmpty(subitemjson)){
                subitems = JSON.parseArray(subitemjson, WipInitSubItem.class);
            }
            if(CadEmptyUtils.isEmpty(subitems)){
                return;
            }
            this.calcWipInitSubItemAmt(subitems, propertyName, amt);
            subObj.set("subitemjson_tag", JSON.toJSONString(subitems));
            this.showSubItemView(subIndex);
        }
    }

    /**
     * 计算 WipInitSubItem 的金额
     * @param adjAmt 金额
     */
    private void calcWipInitSubItemAmt(List<WipInitSubItem> subitems, String propertyName, BigDecimal adjAmt){
        // A null amount is treated as zero, so every sub-item's amount in the chosen column ends
        // up zero.
        if (adjAmt == null){
            adjAmt = BigDecimal.ZERO;
        }
        //特殊场景处理：如果子要素的个数 = 1，占比直接为1
        if(subitems.size() == 1){
            // A single sub-item takes the whole amount, whatever its old value was, including zero
            // or a negative value.
            setSubitemRadio(subitems, BigDecimal.ONE);
        }
        //如果调整金额为0，直接是占比为0，后续金额相关的数据都写成0
        else if (adjAmt.compareTo(BigDecimal.ZERO) == 0) {
            setSubitemRadio(subitems, BigDecimal.ZERO);
        }
        else{
            //计算各个子要素所占的比率
            BigDecimal totalAmt = BigDecimal.ZERO;
            // Ratios come from the sub-items' current values in the matching column: samount,
            // syearinamt, or syearcomamt for any other propertyName. Each ratio is a value over
            // the column sum. absMaxAmt tracks the value of largest magnitude, keeping the first
            // on ties, for use as the divisor when the sum is zero.
            BigDecimal absMaxAmt = null;
            for (WipInitSubItem subitem : subitems) {
                BigDecimal dAmt = null;
                if ("subamount".equals(propertyName)) {
                    dAmt = subitem.getSamount();
                } else if ("matyearinputamt".equals(propertyName)) {
                    dAmt = subitem.getSyearinamt();
                } else {
                    dAmt = subitem.getSyearcomamt();
                }
                totalAmt = totalAmt.add(dAmt);
                if(absMaxAmt != null && dAmt.abs().compareTo(absMaxAmt.abs()) <= 0){
                    continue;
                }
                absMaxAmt = dAmt;
            }
            //总金额 等于零时，采用绝对值最大的金额
            if(totalAmt.compareTo(BigDecimal.ZERO) == 0){
                totalAmt = absMaxAmt;
            }
            // Reached only when every value is zero, which makes absMaxAmt zero too; the amount is
            // then split evenly, for example 0.3333333333 each for three sub-items.
            if(totalAmt != null && totalAmt.compareTo(BigDecimal.ZERO) == 0) {
                //子要素之后加和为零，比例为1/个数
                BigDecimal radio = BigDecimal.ONE.divide(new BigDecimal(subitems.size()), 10, RoundingMode.HALF_UP);
                setSubitemRadio(subitems, radio);
            }else {
                //处理行，设置金额占比
                for (WipInitSubItem subitem : subitems) {
                    BigDecimal dAmt = null;
                    if ("subamount".equals(propertyName)) {
                        dAmt = subitem.getSamount();
                    } else if ("matyearinputamt".equals(propertyName)) {
                        dAmt = subitem.getSyearinamt();
                    } else {
                        dAmt = subitem.getSyearcomamt();
                    }
                    // Ratios keep ten decimal places, rounded half up; currency precision applies
                    // only to the amounts derived below.
                    subitem.setRadio(dAmt.divide(totalAmt, 10, RoundingMode.HALF_UP));
                }
            }
        }

        //计算出各个子要素的金额，并获取占比最大的子要素记录，尾差分配给该子要素
        BigDecimal diffAmt = adjAmt;
        WipInitSubItem maxSubItem = null;
        int precise = getCurrencyPrecision();
        for(WipInitSubItem subitem : subitems){
            if(maxSubItem == null || maxSubItem.getRadio().compareTo(subitem.getRadio()) < 0){
                maxSubItem = subitem;
            }

            if ("subamount".equals(propertyName)) {
                subitem.setSamount(subitem.getRadio().multiply(adjAmt).setScale(precise, RoundingMode.HALF_UP));
                diffAmt = diffAmt.subtract(subitem.getSamount());
            } else if ("matyearinputamt".equals(propertyName)) {
                subitem.setSyearinamt(subitem.getRadio().multiply(adjAmt).setScale(precise, RoundingMode.HALF_UP));
                diffAmt = diffAmt.subtract(subitem.getSyearinamt());
            } else {
                subitem.setSyearcomamt(subitem.getRadio().multiply(adjAmt).setScale(precise, RoundingMode.HALF_UP));
                diffAmt = diffAmt.subtract(subitem.getSyearcomamt());
            }
        }
        //有差异分摊
        if(diffAmt.compareTo(BigDecimal.ZERO) != 0 && maxSubItem != null){
            if ("subamount".equals(propertyName)) {
                maxSubItem.setSamount(maxSubItem.getSamount().add(diffAmt));
            } else if ("matyearinputamt".equals(propertyName)) {
                maxSubItem.setSyearinamt(maxSubItem.getSyearinamt().add(diffAmt));
            } else {
                maxSubItem.setSyearcomamt(maxSubItem.getSyearcomamt().add(diffAmt));
            }
        }
    }

    /**
     * 设置所有的子要素的分配比例
     * @param subitems
     * @param radio
     */
    private void setSubitemRadio(List<WipInitSubItem> subitems, BigDecimal radio){
        for (WipInitSubItem subitem : subitems){
            subitem.setRadio(radio);
        }
    }

    /**
     * 获取组织本位币的精度
     * @return
     */
    private int getCurrencyPrecision(){
        // Falls back to two decimals when the bill has no currency yet; otherwise uses the
        // currency's amtprecision.
        DynamicObject currency = this.getModel().getDataEntity().getDynamicObject("currency");
        if (currency==null)
        {
            return 2;
        }
        return currency.getInt("amtprecision");
    }


    /**
     * 编辑状态下，成本账簿已结束初始化时单据不可编辑
     */
    private void disableBill() {
        // Only edit status is checked, so new or view-mode bills are not locked here; in edit
        // status the cost account must already be set.
        OperationStatus status=this.getView().getFormShowParameter().getStatus();
        if(OperationStatus.EDIT.equals(status)){
            long costAccountId = this.getModel().getDataEntity().getDynamicObject("costaccount").getLong("id");
            if(AcaCostAccountHelper.isInited(costAccountId, AppIdHelper.getCurAppNum(this.getView()))){
                //成本信息、子物料信息、基本信息不可编辑，新增、保存、删除、审核按钮不可见
                this.getView().setEnable(Boolean.FALSE,"fs_costinfo");
                this.getView().setEnable(Boolean.FALSE, "fs_submatinfo");
                this.getView().setEnable(Boolean.FALSE, "fs_baseinfo");
                this.getView().setVisible(Boolean.FALSE, "bar_new");
                this.getView().setVisible(Boolean.FALSE, "bar_save");
                this.getView().setVisible(Boolean.FALSE, "bar_del");
                this.getView().setVisible(Boolean.FALSE, "bar_audit");
            }
        }
    }

    /**
     * Prefills the cost grid of a new bill with one row per default sub-element. It takes the
     * element type of the cost type CommonConstant.ACA_COST_TYPE_ID and finds enabled elements of
     * that type with status C. It also finds enabled default sub-elements with status C, then
     * reads their element and sub-element pairs ordered by element number. Any other bill status,
     * a missing cost type or no matching pair leaves the grid untouched.
     */
    private void bindElementInfo(){
        OperationStatus os = this.getView().getFormShowParameter().getStatus();
        if(!OperationStatus.ADDNEW.equals(os)){
            return;
        }

        DynamicObject costType = BusinessDataServiceHelper.loadSingle(CommonConstant.ACA_COST_TYPE_ID, "cad_costtype");
        if(costType == null){
            return;
        }
        long elementTypeId = costType.getLong("elementtype.id");
        Set<Long> elementIds = new HashSet<>();

        QFilter qfElementType = new QFilter("elementtype", QCP.equals, elementTypeId);
        QFilter qfEable = new QFilter("enable", QCP.equals, true);
        QFilter qfStatus = new QFilter("status", QCP.equals, "C");
        DynamicObjectCollection element = QueryServiceHelper.query("cad_element", "id", new QFilter[]{qfElementType, qfEable, qfStatus});
        for (DynamicObject ele: element) {
            elementIds.add(ele.getLong("id"));
        }

        QFilter qfDefaultValue = new QFilter("defaultvalue", QCP.equals, true);
        DynamicObjectCollection subElements = QueryServiceHelper.query("cad_subelement", "id", new QFilter[]{qfDefaultValue, qfEable, qfStatus});
        Set<Long> subIds = new HashSet<>();
        for (DynamicObject sub: subElements) {
            subIds.add(sub.getLong("id"));
        }

        QFilter qfElement = new QFilter("element", QCP.in, elementIds);
        QFilter qfSubElement = new QFilter("subelement", QCP.in, subIds);
        DynamicObjectCollection elementDetail = QueryServiceHelper.query("cad_elementdetail", "element.id,subelement.id", new QFilter[]{qfElement, qfSubElement, qfElementType}, "element.number");
        if(elementDetail.size() == 0)
        {
            return;
        }

        // Existing rows are removed only once at least one pair is found, so the prefilled rows
        // replace them rather than adding to them.
        this.getModel().deleteEntryData("entryentity");
        Set<Long> subEle = new HashSet<>();
        for (DynamicObject ele:elementDetail) {
            // A sub-element listed under several elements gets one row, paired with the element
            // that sorts first by number.
            if(subEle.contains(ele.getLong("subelement.id"))){
                continue;
            }
            subEle.add(ele.getLong("subelement.id"));
            int index = this.getModel().createNewEntryRow("entryentity");
            this.getModel().beginInit();
            this.getModel().setValue("element", ele.getLong("element.id"), index);
            this.getModel().setValue("subelement", ele.getLong("subelement.id"), index);
            this.getModel().endInit();
            // Marking the model unchanged keeps the generated rows from flagging the form as
            // modified.
            this.getModel().setDataChanged(false);
        }
        this.getView().updateView("entryentity");
    }

    /**
     * 设置成本账簿，从列表跳过来的，设置成本账簿值
     */
    private void setCostAccountFromList() {
        // A costaccountId custom parameter picks the cost account; without it the field keeps its
        // bound value.
        FormShowParameter fsp = this.getView().getFormShowParameter();
        String costAccountId = fsp.getCustomParam("costaccountId");
        if (!CadEmptyUtils.isEmpty(costAccountId)) {
            this.getModel().setValue("costaccount", costAccountId);
        }
    }



    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // Routes field edits by property name. Edits to element, subelement and submateriel keep
        // the cost and sub-material rows consistent. Sub-item grid edits flow up into the shown
        // sub-material row, and edits to that row's three amounts flow down into its sub-items.
        // The row index is taken from the first change only.
        String propertyName = e.getProperty().getName();
        ChangeData[] changeSet = e.getChangeSet();
        int rowIndex = e.getChangeSet()[0].getRowIndex();
        switch (propertyName) {
            case "costaccount":
                CurrencyHelper.setCurrency(this.getModel(), this.getView());
                setViewSubItem();
                break;
            case "element":
                // Setting the default sub-element between beginInit and endInit stops that change
                // from coming back through propertyChanged as a subelement edit.
                this.getModel().beginInit();
                this.setDefaultSubElement(changeSet[0]);
                this.getModel().endInit();
                this.clearSubEntryEntity(changeSet[0]);
                this.getView().updateView("entryentity");
                break;
            case "subelement":
                this.getModel().beginInit();
                ElementHelper.setElement(e, this.getView());
                this.getModel().endInit();
                this.getView().updateView("entryentity");
                break;
            // A sub-material set from a version change arrives with isFromSubMatVersionChanged
            // cached, and then the version just chosen is kept. A direct sub-material edit clears
            // the version instead.
            case "submateriel":
                this.setSubBaseUnit(changeSet[0]);
                this.changeSonEntryEnable(rowIndex);
                if (this.getPageCache().get("isFromSubMatVersionChanged") != null) {
                    return;
                }
                this.clearSubMatVersion();
                break;
            case "submatversion":
                this.setSubMat();
                break;
            case "costobject":
                this.setProductDetailInfo();
                break;
            case "amount":
                this.setInitAmount();
                break;
            case "org":
                changManuorgStatus();
                break;
            case "ssubelement":
                // Picking a sub-item's sub-element also sets its element from the first matching
                // element-detail record. The grid is then written back without changing the row
                // totals, which are re-spread over the sub-items.
                DynamicObject subEle =  (DynamicObject)getView().getModel().getValue("ssubelement", rowIndex);
                if(subEle == null)
                {
                    return;
                }
                long subElementId = subEle.getLong("id");
                QFilter qfSubElement = new QFilter("subelement", QCP.equals, subElementId);
                DynamicObject elementDetail =  QueryServiceHelper.queryOne("cad_elementdetail", "element", new QFilter[]{qfSubElement});
                if(elementDetail != null) {
                    getView().getModel().setValue("selement", elementDetail.getLong("element"), rowIndex);
                }
                updateSubItemInfo(false);
                break;
            case "samount":
            case "syearinamt":
            case "syearcomamt":
                // An edit to any sub-item amount re-totals the parent sub-material row.
                updateSubItemInfo(true);
                break;
            case "subamount":
            case "matyearinputamt":
            case "matyearfinishamt":
                // An edit to a parent row amount is spread down over that row's sub-items.
                updateSubItemAmt(propertyName);
                break;
        }
    }

    private void setInitAmount() {
        // Keeps the header opening amount equal to the sum of the amount column over all cost
        // rows; afterBindData disables the header field so this stays its only source.
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");
        BigDecimal totalAmount = BigDecimal.ZERO;
        for (int i = 0; i < entryEntity.size(); i++) {
            DynamicObject dynamicObject = entryEntity.get(i);
            BigDecimal amount = dynamicObject.getBigDecimal("amount");
            totalAmount = totalAmount.add(amount);
        }
        this.getModel().setValue("initamt",totalAmount);
    }

    private void setSubMat() {
        // Fills the sub-material from the chosen version's material. The cache flag is set only
        // around that setValue, so the resulting submateriel change skips clearSubMatVersion.
        // Removing it straight after lets later direct edits clear the version again.
        int entryCurrentRowIndex = this.getModel().getEntryCurrentRowIndex("subentryentity");
        DynamicObject subMatVersionObj = (DynamicObject) this.getModel().getValue("submatversion", entryCurrentRowIndex);
        if (subMatVersionObj == null) {
            return;
        }
        DynamicObject material = subMatVersionObj.getDynamicObject("material");
        if (material == null) {
            return;
        }
        this.getPageCache().put("isFromSubMatVersionChanged", "true");
        this.getModel().setValue("submateriel", material, entryCurrentRowIndex);
        this.getPageCache().remove("isFromSubMatVersionChanged");
        this.getView().updateView("submateriel", entryCurrentRowIndex);
    }

    private void clearSubMatVersion() {
        // Empties the current sub-material row's version between beginInit and endInit, so no
        // change handling runs for the cleared value.
        int entryCurrentRowIndex = this.getModel().getEntryCurrentRowIndex("subentryentity");
        this.getModel().beginInit();
        this.getModel().setValue("submatversion", null, entryCurrentRowIndex);
        this.getModel().endInit();
        this.getView().updateView("submatversion", entryCurrentRowIndex);
    }

    /**
     * 操作前监听
     *
     * @param args
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate source = (FormOperate) args.getSource();
        String operateKey = source.getOperateKey();
        // Every operation except close is refused once the cost account has finished
        // initialisation.
        switch (operateKey) {
            case "close":
                break;
            default:
                this.checkCostAccountInit(args);
                break;
        }

        // After that check, save fills missing elements from sub-elements, and submit drops rows
        // whose three amounts are all zero. newsubentry is refused for cost rows whose sub-element
        // type does not allow sub-materials.
        if("save".equals(operateKey)){
            this.setElementBySubElementForElementEmptyRow();
            return;
        }else if("submit".equals(operateKey)){
            this.clearEmptyAmountRow();
            return;
        }else if("newsubentry".equals(operateKey)){
            this.disableEditSubEntry(args);
            return;
        }
    }

    /**
     * 操作后监听
     * @param e
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        FormOperate operate = (FormOperate) e.getSource();
        String operateKey = operate.getOperateKey();
        // newsubentry re-applies per-row enable states and shows the first sub-material row. After
        // a sub-item row is deleted, the parent row is re-totalled from the remaining rows. Audit
        // reloads the bill.
        switch (operateKey){
            case "newsubentry":
                this.changeSonEntryEnable();
                break;
            case "subitemdeleteentry":
                this.updateSubItemInfo(true);
                break;
            case "audit":
                this.getView().invokeOperation("refresh", OperateOption.create());
                break;
        }
    }

    private void checkCostAccountInit(BeforeDoOperationEventArgs args){
        DynamicObject org = (DynamicObject)this.getModel().getValue("org");
        DynamicObject costAccount = (DynamicObject)this.getModel().getValue("costaccount");
        // Operations on a bill that lacks an organisation or a cost account are not blocked here.
        if(CadEmptyUtils.isEmpty(org) || CadEmptyUtils.isEmpty(costAccount)){
            return;
        }
        if(AcaCostAccountHelper.isInited(costAccount.getLong("id"), AppIdHelper.getCurAppNum(this.getView()))){
            this.getView().showErrorNotification(ResManager.loadKDString("当前成本账簿已经结束初始化，不允许当前操作。", "WipCostInitEditPlugin_1", "macc-aca-formplugin"));
            args.setCancel(true);
        }
    }

    /**
     * Collects cost rows whose amount, year input and year finish amounts are all zero, counting
     * null as zero, and removes them in one call. seq is 1-based, hence the minus one; for
     * example, rows with seq 2 and 5 are removed as indices 1 and 4.
     */
    private void clearEmptyAmountRow(){
        DynamicObjectCollection entryEntity = this.getModel().getDataEntity().getDynamicObjectCollection("entryentity");
        List<Integer> rowsForRemove = new ArrayList<>(10);
        for(DynamicObject row : entryEntity){
            BigDecimal amount = BigDecimalUtil.getOrZero(row.getBigDecimal("amount"));
            BigDecimal yearInputAmount = BigDecimalUtil.getOrZero(row.getBigDecimal("yearinputamt"));
            BigDecimal yearFinishAmount = BigDecimalUtil.getOrZero(row.getBigDecimal("yearfinishamt"));
            if(amount.compareTo(BigDecimal.ZERO) == 0
                    && yearInputAmount.compareTo(BigDecimal.ZERO) == 0
                    && yearFinishAmount.compareTo(BigDecimal.ZERO) == 0) {
                rowsForRemove.add(row.getInt("seq") - 1);
            }
        }
        if(!CadEmptyUtils.isEmpty(rowsForRemove)){
            int[] rowIndexForRemove = new int[rowsForRemove.size()];
            for(int index = 0; index < rowsForRemove.size(); index ++){
                rowIndexForRemove[index] = rowsForRemove.get(index);
            }
            this.getModel().deleteEntryRows("entryentity", rowIndexForRemove);
        }
    }

    /**
     * Refuses a new sub-material row when the current cost row has no sub-element, or has one
     * whose type code is not in CAN_EDIT_SUB_ENTRY_ENTITY_TYPES.
     */
    private void disableEditSubEntry(BeforeDoOperationEventArgs args){
        int entryCurrentRowIndex = this.getModel().getEntryCurrentRowIndex("entryentity");
        DynamicObject entryRowEntity = this.getModel().getEntryRowEntity("entryentity", entryCurrentRowIndex);
        DynamicObject subElement = entryRowEntity.getDynamicObject("subelement");
        if(subElement == null
                || subElement != null && !CAN_EDIT_SUB_ENTRY_ENTITY_TYPES.contains(subElement.getString("type"))){
            this.getView().showErrorNotification(ResManager.loadKDString("当前成本信息·成本子要素不是物料或者物料费用属性，不能编辑子物料信息。", "WipCostInitEditPlugin_2", "macc-aca-formplugin"));
            args.setCancel(true);
        }
    }

    /**
     * Before save, fills the element of each cost row that has a sub-element but no element, using
     * the element that ElementRelationHelper maps to that sub-element. Rows are addressed by seq
     * minus one, and values are set between beginInit and endInit, so the element change handling
     * in propertyChanged does not run for them.
     */
    private void setElementBySubElementForElementEmptyRow(){
        DynamicObjectCollection entryEntity = this.getModel().getDataEntity().getDynamicObjectCollection("entryentity");
        Set<Long> subElementIdsForElementEmptyRow = new HashSet<>(16);
        Map<Long, Integer> subElementIdAndRowIndexMap = new HashMap<>(16);
        for(DynamicObject row : entryEntity){
            DynamicObject subElement = row.getDynamicObject("subelement");
            DynamicObject element = row.getDynamicObject("element");
            if(element == null && subElement != null){
                Long subElementId = (Long) subElement.getPkValue();
                int rowIndex = row.getInt("seq");
                subElementIdsForElementEmptyRow.add(subElementId);
                subElementIdAndRowIndexMap.put(subElementId, rowIndex);
            }
        }
        Map<Long, Long> subElementIdAndElementIdMap = new HashMap<>(16);
        if(subElementIdsForElementEmptyRow.size() > 0){
            subElementIdAndElementIdMap = ElementRelationHelper.getSubElementIdAndElementIdMap(subElementIdsForElementEmptyRow);

            for(Map.Entry<Long, Integer> entrySet : subElementIdAndRowIndexMap.entrySet()){
                this.getModel().beginInit();
                this.getModel().setValue("element", subElementIdAndElementIdMap.get(entrySet.getKey()), entrySet.getValue().intValue() - 1);
                this.getModel().endInit();
            }
        }
    }

    private void setProductDetailInfo(){
        // Copies the base unit, auxiliary property and product material from the chosen cost
        // object to the header, then marks the model unchanged. With no cost object it returns,
        // and the base unit is set only when MatHelper returns entries for the material.
        DynamicObject costObject = this.getModel().getDataEntity().getDynamicObject("costobject");
        if(CadEmptyUtils.isEmpty(costObject)){
            return;
        }
        DynamicObject material = costObject.getDynamicObject("material");
        Map<Long, Long> matBaseUnit = MatHelper.getMatBaseUnit(Collections.singleton((Long) material.getPkValue()));
        if(matBaseUnit != null && matBaseUnit.size() > 0) {
            this.getModel().setValue("baseunit", matBaseUnit.get(material.getPkValue()));
        }

        this.getModel().setValue("auxpty", costObject.getLong("auxpty.id"));
        this.getModel().setValue("assignedproduct", material);

        this.getModel().setDataChanged(false);
    }

    private void setSubBaseUnit(ChangeData changeData) {
        // Sets the changed sub-material row's base unit from its material, writing directly on the
        // row object, then refreshes that cell of the current row.
        DynamicObject row = changeData.getDataEntity();
        if(CadEmptyUtils.isEmpty(row)){
            return;
        }

        DynamicObject baseUnit = row.getDynamicObject("submateriel.baseunit");
        row.set("subbaseunit", baseUnit);

        int entryCurrentRowIndex = this.getModel().getEntryCurrentRowIndex("subentryentity");
        this.getView().updateView("subbaseunit", entryCurrentRowIndex);
    }

    private void clearSubEntryEntity(ChangeData changeData){
        // When a cost row's element is replaced by one of a different type, the row's sub-material
        // rows are dropped. Setting or clearing the element (either side null) and same-type swaps
        // keep them.
        DynamicObject newValue = (DynamicObject)changeData.getNewValue();
        DynamicObject oldValue = (DynamicObject)changeData.getOldValue();
        if(newValue == null || oldValue == null){
            return;
        }
        String oldValueType = oldValue.getString("type");
        String newValueType = newValue.getString("type");
        if(!oldValueType.equals(newValueType)){
            DynamicObjectCollection subEntryEntity = changeData.getDataEntity().getDynamicObjectCollection("subentryentity");
            subEntryEntity.clear();
            this.getView().updateView("subentryentity");
        }
    }

    private void setDefaultSubElement(ChangeData changeData) {
        // Gives a cost row the first default sub-element of its new element, unless that
        // sub-element is already on a cost row; in that case the row's sub-element is cleared.
        // Clearing writes the row object directly, while the default goes through setValue on the
        // changed row.
        DynamicObject row = changeData.getDataEntity();
        DynamicObject element = row.getDynamicObject("element");
        if (CadEmptyUtils.isEmpty(element)) {
            return;
        }
        QFilter elementIdFilter = new QFilter("element", QCP.equals, element.getPkValue());
        DynamicObjectCollection defaultSubElement = ElementRelationHelper.getDefaultSubElement(elementIdFilter);
        Set<Long> selectedSubElementIds = getSelectedSubElementIds();

        if (CadEmptyUtils.isEmpty(defaultSubElement) || selectedSubElementIds.contains(defaultSubElement.get(0).getLong("subElementId"))) {
            row.set("subelement", null);
        } else {
            int rowIndex = changeData.getRowIndex();
            this.getModel().setValue("subelement", defaultSubElement.get(0).get("subElementId"), rowIndex);
        }
    }

    /**
     * 子物料版本F7过滤
     */
    private void subMatVersionF7Setting() {
        BasedataEdit subMatVersionEdit = this.getControl("submatversion");
        // The version list is limited to versions of the current row's sub-material; with no
        // sub-material the list keeps only its existing filters.
        subMatVersionEdit.addBeforeF7SelectListener(evt -> {
            ListShowParameter param = (ListShowParameter) evt.getFormShowParameter();
            ListFilterParameter filterParameter = param.getListFilterParameter();
            int entryCurrentRowIndex = this.getModel().getEntryCurrentRowIndex("subentryentity");
            DynamicObject subMaterial = (DynamicObject) this.getModel().getValue("submateriel", entryCurrentRowIndex);
            if (subMaterial != null) {
                Object subMatId = subMaterial.getPkValue();
                QFilter subMatIdFilter = new QFilter("material", QCP.equals, subMatId);
                List<Object> versionIds = QueryServiceHelper.queryPrimaryKeys("bd_bomversion", new QFilter[]{subMatIdFilter}, null, -1);

                QFilter versionIdsFilter = new QFilter("id", QCP.in, versionIds);

                filterParameter.getQFilters().add(versionIdsFilter);
            }
        });
    }

    /**
     * 根据核算组织是否启用多工厂，控制制造组织是否可见
     */
    private void changManuorgStatus() {
        DynamicObject accountorg = (DynamicObject)this.getModel().getValue("org");
        // Without an accounting organisation the field is hidden.
        if (accountorg != null && OrgHelper.isOrgEnableMultiFactory((Long) accountorg.getPkValue())) {
            this.getView().setVisible(true,"manuorg");
        } else {
            this.getView().setVisible(false,"manuorg");
        }
    }

    /**
     * 分录点击行监听
     * @param evt
     */
    @Override
    public void entryRowClick(RowClickEvent evt) {
        RowClickEventListener.super.entryRowClick(evt);
        // A click on a cost row refreshes the sub-material enable states and shows the first
        // sub-material row's sub-items. A click on a sub-material row shows that row's sub-items
        // and caches it as subIndex.
        EntryGrid entryGrid = (EntryGrid) evt.getSource();
        if("entryentity".equals(entryGrid.getEntryKey())){
            this.changeSonEntryEnable();
        }else if("subentryentity".equals(entryGrid.getEntryKey())){
            this.showSubItemView(evt.getRow());
        }
    }

    private void changeSonEntryEnable(){
        // For each sub-material row, enables the version field only when the material uses
        // versions, and the auxiliary property field only when it uses auxiliary properties. Rows
        // without a material get both fields disabled. It ends by showing the first sub-material
        // row, which resets subIndex to 0 when such a row exists.
        int rowCount = this.getModel().getEntryRowCount("subentryentity");
        if (rowCount >= 0) {
            for(int i = 0; i < rowCount; ++i) {
                DynamicObject material = (DynamicObject)this.getModel().getValue("submateriel", i);
                Boolean isenablematerialversion = false;
                Boolean isuseauxptyFlag = false;
                if (material != null) {
                    isenablematerialversion = material.getBoolean("isenablematerialversion");
                    isuseauxptyFlag = material.getBoolean("isuseauxpty");
                }
                this.getView().setEnable(isenablematerialversion, i, new String[]{"submatversion"});
                this.getView().setEnable(isuseauxptyFlag, i, new String[]{"subauxpty"});
            }
            this.showSubItemView(0);
        }
    }

    private void changeSonEntryEnable(int rowIndex) {
        // Applies the same enable rule to one row; called after that row's sub-material changes.
        DynamicObject material = (DynamicObject)this.getModel().getValue("submateriel", rowIndex);
        Boolean isenablematerialversion = false;
        Boolean isuseauxptyFlag = false;
        if (material != null) {
            isenablematerialversion = material.getBoolean("isenablematerialversion");
            isuseauxptyFlag = material.getBoolean("isuseauxpty");
        }
        this.getView().setEnable(isenablematerialversion, rowIndex, new String[]{"submatversion"});
        this.getView().setEnable(isuseauxptyFlag, rowIndex, new String[]{"subauxpty"});
    }
}
