/*
 * Runs the edit form of a cost bill. Its header holds an accounting org, cost account, period,
 * cost center and cost object. Each cost-information row in entryentity owns a nested
 * subentryentity of sub-items that carry amounts. registerListener narrows each basedata picker
 * using header values that are already entered, and afterBindData sets field states and fills in
 * defaults. propertyChanged then cascades edits: an element brings its default sub-element, a
 * sub-material brings its base unit and version rules, and sub-item amounts roll up into the row
 * amount. Operation hooks fill elements before save, block new sub-rows for unsuitable
 * sub-elements and recompute totals afterwards, while the page cache carries a flag that breaks
 * the loop between sub-material version and sub-material.
 */
package kd.macc.aca.formplugin.calc;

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
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.aca.algox.utils.BigDecimalUtil;
import kd.macc.aca.common.constants.WipInitSubItem;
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
 * Acting as the row-click listener lets a click on a cost-information row re-evaluate which
 * sub-item fields can be edited.
 */
public class EwipEnterPlugin extends AbstractBillPlugIn implements RowClickEventListener {

    private static final String MATTYPE = "001";
    private static final String MATCOST = "002";

    /**
     * Sub-element type codes that allow sub-items; disableEditSubEntry compares the current row's
     * sub-element type against this list before the "newsubentry" operation runs.
     */
    private static final List<String>
            CAN_EDIT_SUB_ENTRY_ENTITY_TYPES = new ArrayList<String>(10) {{
        add(MATTYPE);//物料
        add(MATCOST);//物料费用
    }};

    /**
     * The bill's entity name is passed to the permission lookup for manufacturing orgs, so the
     * allowed orgs are judged against this bill type.
     */
    protected String getBillEntityId() {
        return this.getView().getModel().getDataEntityType().getName();
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Both grids register this listener, but entryRowClick only acts when the click comes from
        // entryentity.
        EntryGrid entryGrid = this.getView().getControl("entryentity");
        entryGrid.addRowClickListener(this);
        EntryGrid subentryentity = this.getView().getControl("subentryentity");
        subentryentity.addRowClickListener(this);

        BasedataEdit manuOrgEdit = this.getControl("manuorg");
        // The manufacturing org picker is filtered only when an accounting org is set. It replaces
        // any existing filters with "id in" the production orgs the user may use under that
        // accounting org in the current app.
        manuOrgEdit.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            // 获取生产组织的过滤条件
            DynamicObject org = this.getModel().getDataEntity().getDynamicObject("org");
            if (org != null) {
                ListShowParameter param = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
                ListFilterParameter filterParameter = param.getListFilterParameter();
                List<QFilter> filters = new ArrayList<>();
                // 动态过滤
                List<Long> manuOrgIds = ImportServiceHelper.getUserHasPermProOrgsByAccOrg(
                        org.getLong("id"), this.getBillEntityId(), this.getView().getFormShowParameter().getAppId());
                filters.add(new QFilter("id", "in", manuOrgIds));
                filterParameter.setQFilters(filters);
            }
        });

        BasedataEdit costAccountEdit = this.getControl("costaccount");
        // Unlike the manufacturing org picker, the cost account picker appends its filter to the
        // existing ones, keeping only accounts that are enabled for the header org in the current
        // app.
        costAccountEdit.addBeforeF7SelectListener(evt -> {
            // 获取成本账簿的过滤条件
            ListShowParameter param = (ListShowParameter) evt.getFormShowParameter();
            ListFilterParameter filterParameter = param.getListFilterParameter();
            // 动态过滤
            Object orgId = this.getModel().getDataEntity().getDynamicObject("org").getPkValue();
            String curAppNum = AppIdHelper.getCurAppNum(this.getView());
            QFilter costAccountIdFilter = StartCostHelper.getEnableQfilterByOrg((Long)orgId, null, curAppNum);
            filterParameter.getQFilters().add(costAccountIdFilter);
        });

        BasedataEdit costCenterEdit = this.getControl("costcenter");
        // The cost center picker replaces its filters. The accounting-org condition is added only
        // when an org is chosen, but the basic-production duty condition is always added.
        costCenterEdit.addBeforeF7SelectListener(evt -> {
            ListShowParameter param = (ListShowParameter) evt.getFormShowParameter();
            ListFilterParameter filterParameter = param.getListFilterParameter();
            List<QFilter> filters = new ArrayList<>();
            // 根据核算组织过滤
            DynamicObject acctOrg = this.getModel().getDataEntity().getDynamicObject("org");
            if (acctOrg != null) {
                filters.add(new QFilter("accountorg", "=", acctOrg.getPkValue()));
            }
            // 只允许选择基本生产成本中心
            filters.add(new QFilter("orgduty", "=", DutyIdConstants.BASIC_PRODUCT_ID));
            filterParameter.setQFilters(filters);
        });

        BasedataEdit costObjectEdit = this.getControl("costobject");
        // The cost object picker needs a cost center: without one the picker is cancelled and a
        // tip is shown. Otherwise results are limited to the org, the chosen cost center and
        // producttype "C".
        costObjectEdit.addBeforeF7SelectListener(evt -> {
            ListShowParameter param = (ListShowParameter) evt.getFormShowParameter();
            ListFilterParameter filterParameter = param.getListFilterParameter();
            List<QFilter> filters = new ArrayList<>();
            DynamicObject costCenter = this.getModel().getDataEntity().getDynamicObject("costcenter");
            if (costCenter == null) {
                evt.setCancel(true);
                this.getView().showTipNotification(ResManager.loadKDString("请先录入成本中心。", "EwipEnterPlugin_0", "macc-aca-formplugin"));
                return;
            }
            // 根据核算组织过滤
            DynamicObject acctOrg = this.getModel().getDataEntity().getDynamicObject("org");
            if (acctOrg != null) {
                filters.add(new QFilter("org", "=", acctOrg.getPkValue()));
            }
            filters.add(new QFilter("costcenter", "=", costCenter.getPkValue()));
            filters.add(new QFilter("producttype", "=", "C"));
            filterParameter.setQFilters(filters);
        });

        BasedataEdit period = this.getControl("period");
        // The period picker needs a cost account. It then appends a period-type filter keyed by
        // the app id and the account id, and excludes adjustment periods.
        period.addBeforeF7SelectListener(evt -> {
            DynamicObject costAccountObj = (DynamicObject) this.getModel().getValue("costaccount");
            if (CadEmptyUtils.isEmpty(costAccountObj)) {
                this.getView().showTipNotification(ResManager.loadKDString("请先选择成本账簿。", "EwipEnterPlugin_2", "macc-aca-formplugin"));
                evt.setCancel(true);
                return;
            }
            ListFilterParameter filterParameter = ((ListShowParameter) evt.getFormShowParameter()).getListFilterParameter();
            List<QFilter> qFilters = filterParameter.getQFilters();
            qFilters.add(StartCostHelper.getPeriodTypeFilter(this.getView().getFormShowParameter().getAppId(), costAccountObj.getLong("id")));
            qFilters.add(new QFilter("isadjustperiod", "=", false));
        });

        // 获取所有已选择的子要素id
        Set<Long> selectedSubElementIds = this.getSelectedSubElementIds();

        // 如果成本对象是委外类型，清空已选择的子要素id即可清除所有子要素值
        DynamicObject costobjectDyn = this.getModel().getDataEntity().getDynamicObject("costobject");
        // For an outsourced cost object the exclusion set is emptied, so no sub-element is hidden
        // from the picker.
        if (costobjectDyn != null && costobjectDyn.getBoolean("isoutsource")) {
            selectedSubElementIds.clear();
        }

        // 设置要素|子要素的F7过滤，并排除已选择的子要素id
        ElementHelper.elementAndSubEleF7Setting(this.getModel(), this, selectedSubElementIds);

        // The version picker is registered last, alongside the other F7 filters.
        subMatVersionF7Setting();
    }

    /**
     * 获取所有已选择的,没有删除的,子要素值
     */
    private Set<Long> getSelectedSubElementIds() {
        // Walks every entryentity row in the model and collects the primary keys of their
        // sub-elements. Rows without a sub-element are skipped, and a sub-element used on several
        // rows appears once.
        Set<Long> selectedSubElementIds = new HashSet<>(16);

        // 获取所有成本信息行
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");
        // 成本信息行
        for (int index = 0; index < entryEntity.size(); index++) {
            DynamicObject rowObject = entryEntity.get(index);
            DynamicObject subElement = rowObject.getDynamicObject("subelement");
            if (subElement != null) {
                selectedSubElementIds.add((Long) subElement.getPkValue());
            }
        }

        return selectedSubElementIds;
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        DynamicObject org = (DynamicObject) this.getModel().getValue("org");
        if (org != null) {
            // The manufacturing org becomes mandatory for a multi-factory accounting org and is
            // disabled otherwise; with no org, neither change is made.
            if (OrgHelper.isOrgEnableMultiFactory(org.getLong("id"))) {
                BasedataEdit manuOrg = this.getControl("manuorg");
                manuOrg.setMustInput(true);
            } else {
                this.getView().setEnable(false, new String[]{"manuorg"});
            }
        }
        CurrencyHelper.setCurrency(this.getModel(), this.getView());
        setCostAccountFromList();
        // setProductDetailInfo resets the data-changed flag at its end, so defaults filled in
        // while binding do not mark the bill as edited.
        setProductDetailInfo();//带出产品的基本单位、辅助属性和指定产品
        this.getView().setEnable(false, "initamt");//初始金额字段在界面上不可编辑
        // Visibility of manuorg is set separately from its enable and must-input state above,
        // again from the multi-factory check.
        changManuorgStatus();
        changeSonEntryEnable();
    }

    /**
     * 重置当前子项行的成本金额
     */
    private void updateSubItemInfo(boolean isUpdateAmt) {
        // The target row defaults to the current subentryentity row, but a "subIndex" value in the
        // page cache takes precedence when present.
        int subIndex = this.getModel().getEntryCurrentRowIndex("subentryentity");
        if (this.getPageCache().get("subIndex") != null) {
            subIndex = Integer.parseInt(this.getPageCache().get("subIndex"));
        }
        // 获取所有子项行集合
        DynamicObjectCollection subEntrys = this.getModel().getEntryEntity("subentryentity");
        // 获取当前行
        DynamicObject subObj = subEntrys.get(subIndex);
        // Only samount values of subitemdetail are summed, with null read as zero; for example,
        // 10, null and 5.5 give 15.5.
        BigDecimal totalAmt = BigDecimal.ZERO;
        for (DynamicObject dyn : this.getModel().getEntryEntity("subitemdetail")) {
            totalAmt = totalAmt.add(BigDecimalUtil.getOrZero(dyn.getBigDecimal("samount")));
        }

        // beginInit and endInit around the write mean the sub-items' total does not fire another
        // propertyChanged, so the row's amount is summed again here.
        subEntrys.beginInit();
        // With isUpdateAmt false nothing is written, and only the subentryentity view is
        // refreshed.
        if (isUpdateAmt) {
            subObj.set("subamount", totalAmt);
        }
        subEntrys.endInit();
        if (isUpdateAmt) {
            // After the sub-row total changes, setAfterSubAmount re-totals the current
            // cost-information row's amount from all of its sub-rows.
            this.setAfterSubAmount(subIndex);
        }

        getView().updateView("subentryentity");
    }

    /**
     * 按各子项金额计算分配比例，并将调整金额按比例分配到各子项
     * @param propertyName 分配的金额字段
     * @param adjAmt 调整目标成本
     */
    private void calcWipInitSubItemAmt(List<WipInitSubItem> subitems,String propertyName, BigDecimal adjAmt) {
        // 目标值为null，视为0处理；
        if(adjAmt == null){
            // Spreads adjAmt over the sub-items by ratio, writing the result into the field chosen
            // by propertyName, and makes the rounded parts add up exactly to adjAmt.
            adjAmt = BigDecimal.ZERO;
        }
        // 只有一项时按1处理，目标值为0时比例全为0，否则以金额为基准计算分配比例；
        if(subitems.size() == 1) {
            // A single item gets ratio 1 and takes the whole target. A zero target gives every
            // item ratio 0, so every amount becomes 0.
            setSubitemRadio(subitems, BigDecimal.ONE);
        } else if (adjAmt.compareTo(BigDecimal.ZERO) == 0) {
            setSubitemRadio(subitems, BigDecimal.ZERO);
        } else {
            BigDecimal totalAmt = BigDecimal.ZERO;
            BigDecimal absMaxAmt = null;
            for(WipInitSubItem subitem : subitems){
                // The amount is chosen by propertyName: "subamount" uses samount,
                // "matyearinputamt" uses syearinamt, and any other name uses syearcomamt. Each
                // chosen amount must be non-null, because it is added and compared without a
                // check.
                BigDecimal dAmt = null;
                if("subamount".equals(propertyName)){
                    dAmt = subitem.getSamount();
                }else if("matyearinputamt".equals(propertyName)){
                    dAmt =subitem.getSyearinamt();
                }else{
                    dAmt =subitem.getSyearcomamt();
                }
                totalAmt = totalAmt.add(dAmt);
                // The strict greater-than keeps the first item when two amounts have the same
                // magnitude. For example, with 50 and -50 the item holding 50 is kept.
                if(absMaxAmt == null || dAmt.abs().compareTo(absMaxAmt.abs()) > 0 ) {
                    absMaxAmt = dAmt;
                }
            }
            if(totalAmt.compareTo(BigDecimal.ZERO) == 0){
                // 此时无法为目标值按比例分摊，先以绝对值最大的为基础计算比例；
                totalAmt = absMaxAmt;
            }
            // When the amounts sum to zero, each ratio is computed against the largest-magnitude
            // amount instead. For example, 50 and -50 divided by 50 give ratios 1 and -1.
            if( totalAmt != null && totalAmt.compareTo(BigDecimal.ZERO) != 0) {
                for (WipInitSubItem subitem : subitems) {
                    BigDecimal dAmt = null;
                    if("subamount".equals(propertyName)){
                        dAmt = subitem.getSamount();
                    }else if("matyearinputamt".equals(propertyName)){
                        dAmt =subitem.getSyearinamt();
                    }else{
                        dAmt =subitem.getSyearcomamt();
                    }
                    // Each ratio is the item's own amount over the total, rounded to 10 decimals
                    // with HALF_UP; amounts 30 and 70 give 0.3 and 0.7.
                    subitem.setRadio(dAmt.divide(totalAmt,10,RoundingMode.HALF_UP));
                }
            }else{
                // 此时绝对值最大的也为0，说明所有项的目标值也都为0，所以按平均的分摊比例处理；
                BigDecimal radio = BigDecimal.ONE.divide(new BigDecimal(subitems.size()),10, RoundingMode.HALF_UP);
                // All amounts are zero here, so every item gets an equal share; three items get
                // 0.3333333333 each.
                setSubitemRadio(subitems, radio);
            }
        }
        // 按比例以调整的成本为基础，计算各子项的新的目标值；
        BigDecimal diffAmt =  adjAmt;
        // diffAmt starts at the target, and each rounded share is subtracted from it, so what
        // remains is the rounding residue.
        WipInitSubItem maxSubItem = null;
        // Shares are rounded to the bill currency's amount precision, or to 2 places when no
        // currency is set.
        int precise = getCurrencyPrecision();
        for(WipInitSubItem subitem : subitems){
            // The item with the highest ratio takes the residue, and on ties the first item wins.
            // For example, a target of 10.00 with three ratios of 0.3333333333 gives 3.33 each,
            // leaving 0.01 for the first item, which becomes 3.34.
            if(maxSubItem == null || maxSubItem.getRadio().compareTo(subitem.getRadio()) < 0){
                maxSubItem = subitem;
            }
            if("subamount".equals(propertyName)){
                subitem.setSamount(subitem.getRadio().multiply(adjAmt).setScale(precise, RoundingMode.HALF_UP));
                diffAmt = diffAmt.subtract(subitem.getSamount());
            }else if("matyearinputamt".equals(propertyName)){
                subitem.setSyearinamt(subitem.getRadio().multiply(adjAmt).setScale(precise, RoundingMode.HALF_UP));
                diffAmt = diffAmt.subtract(subitem.getSyearinamt());
            }else{
                subitem.setSyearcomamt(subitem.getRadio().multiply(adjAmt).setScale(precise, RoundingMode.HALF_UP));
                diffAmt = diffAmt.subtract(subitem.getSyearcomamt());
            }
        }
        // 按分配比例计算后，可能存在四舍五入导致的金额差异，需要将差异的金额加负到比例最大的子项；
        if( diffAmt.compareTo(BigDecimal.ZERO) != 0 && maxSubItem != null){
            // With ratios 1 and -1 and a target of 20, the shares are 20 and -20 and the residue
            // is 20. The first item becomes 40, and 40 plus -20 gives back 20.
            if("subamount".equals(propertyName)){
                maxSubItem.setSamount(maxSubItem.getSamount().add(diffAmt));
            }else if("matyearinputamt".equals(propertyName)){
                maxSubItem.setSyearinamt(maxSubItem.getSyearinamt().add(diffAmt));
            }else{
                maxSubItem.setSyearcomamt(maxSubItem.getSyearcomamt().add(diffAmt));
            }
        }
    }

    /**
     * Gives every sub-item the same ratio value.
     */
    private void setSubitemRadio(List<WipInitSubItem> subitems, BigDecimal radio){
        for (WipInitSubItem subitem : subitems) {
            subitem.setRadio(radio);
        }
    }

    /**
     * 获取单据币别的金额精度
     * @return 默认为币别精度，无法获取时，默认为2位；
     */
    private int getCurrencyPrecision(){
        DynamicObject currency = this.getModel().getDataEntity().getDynamicObject("currency");
        if(currency == null){
            return 2;
        }else{
            // The precision is read from the currency's amtprecision field.
            return currency.getInt("amtprecision");
        }
    }

    /**
     * 将列表传入的成本账簿和期间带入单据
     */
    private void setCostAccountFromList() {
        // The list page can pass a cost account and a period as custom parameters; an empty
        // parameter is skipped, so the bill's current value stays.
        FormShowParameter fsp = this.getView().getFormShowParameter();
        String costAccountId = fsp.getCustomParam("costaccountId");
        String periodId = fsp.getCustomParam("period");
        if (!CadEmptyUtils.isEmpty(costAccountId)) {
            this.getModel().setValue("costaccount", costAccountId);
        }
        if (!CadEmptyUtils.isEmpty(periodId)) {
            this.getModel().setValue("period", periodId);
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String propertyName = e.getProperty().getName();
        ChangeData[] changeSet = e.getChangeSet();
        // Only the first change in the set is used, so this handler assumes the change set is not
        // empty.
        int rowIndex = e.getChangeSet()[0].getRowIndex();
        switch (propertyName) {
            case "costaccount":
            case "period":
                CurrencyHelper.setCurrency(this.getModel(), this.getView());
                break;
            case "element":
                // beginInit/endInit around setDefaultSubElement keep the sub-element assigned
                // there from running the "subelement" case. clearSubEntryEntity runs after it and
                // empties the row's sub-items when the element's type has changed.
                getModel().beginInit();
                setDefaultSubElement(changeSet[0]);
                getModel().endInit();
                clearSubEntryEntity(changeSet[0]);
                getView().updateView("entryentity");
                break;
            case "subelement":
                getModel().beginInit();
                ElementHelper.setElement(e, this.getView());
                getModel().endInit();
                getView().updateView("entryentity");
                break;
            // A new sub-material brings its base unit and re-evaluates that row's editable fields.
            // It then clears the sub-material version unless the change came from setSubMat, which
            // sets the cache flag around its own write.
            case "submateriel":
                setSubBaseUnit(changeSet[0]);
                changeSonEntryEnable(rowIndex);
                // 由子项物料版本带出的物料变更，不清空子项物料版本
                if(this.getPageCache().get("isFromSubMatVersionChanged") != null){
                    return;
                }
                clearSubMatVersion();
                break;
            case "submatversion"://子项物料版本更改
                setSubMat();
                break;
            case "costobject":
                // setProductDetailInfo resets the data-changed flag, so the flag is set back to
                // true afterwards to record that the user changed the cost object.
                setProductDetailInfo();
                this.getModel().setDataChanged(true);
                break;
            case "org":
                changManuorgStatus();
                break;
            case "ssubelement":
                DynamicObject subEle = (DynamicObject) this.getView().getModel().getValue("ssubelement",rowIndex);
                if (subEle == null){
                    return;
                }
                long subElementId = subEle.getLong("id");
                QFilter qfSubElement = new QFilter("subelement","=",subElementId);
                // The element mapped to the chosen sub-element is looked up in cad_elementdetail
                // and written to selement on the same row. If no mapping exists, selement is left
                // unchanged.
                DynamicObject dySubElement = QueryServiceHelper.queryOne("cad_elementdetail", "element", new QFilter[]{qfSubElement});
                if (dySubElement != null){
                    this.getView().getModel().setValue("selement",dySubElement.getLong("element"),rowIndex);
                }
                // The false argument only refreshes the sub-entry view; no amounts are written.
                updateSubItemInfo(false);
                break;
            case "samount":
            case "syearinamt":
            case "syearcomamt":
                // Editing any of the three sub-item amounts re-sums only samount into the current
                // sub-row's subamount, and then into the row amount.
                this.updateSubItemInfo(true);
                break;
            case "subamount": //子项成本
                // A direct edit of subamount rolls straight up into the current cost-information
                // row's amount.
                this.setAfterSubAmount(rowIndex);
                break;
            default:
                break;
        }
    }

    /**
     * 子项发生额变动时，更新这里的发生额
     */
    private void setAfterSubAmount(int index){
        // The total is always computed for the current entryentity row, which it looks up itself.
        // Null subamounts count as zero, so 12.50 and null give 12.50. A row with no sub-rows
        // keeps its existing amount.
        int entryindex = this.getModel().getEntryCurrentRowIndex("entryentity");
        DynamicObjectCollection entrys = this.getModel().getEntryEntity("entryentity");
        DynamicObject entryObj = entrys.get(entryindex);
        if (entryObj != null){
            DynamicObjectCollection subentryentity = entryObj.getDynamicObjectCollection("subentryentity");
            if (CadEmptyUtils.isEmpty(subentryentity)) {
                return ;
            }
            // 累计的总金额
            BigDecimal totalAmt = BigDecimal.ZERO;
            for ( DynamicObject dyn : subentryentity){
                BigDecimal subamount = BigDecimalUtil.getOrZero(dyn.getBigDecimal("subamount"));
                totalAmt= totalAmt.add(subamount);
            }
            this.getModel().setValue("amount",totalAmt,entryindex);
        }
    }

    /**
     * 子项物料版本改变时，子项物料信息也要进行带出
     */
    private void setSubMat(){
        // A version picked on the sub-row brings its material into submateriel on the same row; a
        // null version, or a version without a material, changes nothing.
        int entryCurrentRowIndex = this.getModel().getEntryCurrentRowIndex("subentryentity");
        DynamicObject subMatVersionObj = (DynamicObject) this.getModel().getValue("submatversion", entryCurrentRowIndex);
        if(subMatVersionObj == null){
            return;
        }
        DynamicObject material = subMatVersionObj.getDynamicObject("material");
        if(material == null){
            return;
        }
        // 避免 submatversion -> submateriel -> submatversion 的循环调用
        this.getPageCache().put("isFromSubMatVersionChanged", "true");
        this.getModel().setValue("submateriel", material, entryCurrentRowIndex);
        // The flag is removed right after the synchronous setValue, so a later manual change of
        // the sub-material still clears the version.
        this.getPageCache().remove("isFromSubMatVersionChanged");
        this.getView().updateView("submateriel", entryCurrentRowIndex);
    }

    /**
     * Because of beginInit/endInit, clearing the version fires no "submatversion" case, and the
     * view is refreshed explicitly afterwards.
     */
    private void clearSubMatVersion(){
        // 设置submatversion 字段为null，不引发其它字段变更
        int entryCurrentRowIndex = this.getModel().getEntryCurrentRowIndex("subentryentity");
        this.getModel().beginInit();
        this.getModel().setValue("submatversion", null, entryCurrentRowIndex);
        this.getModel().endInit();
        this.getView().updateView("submatversion", entryCurrentRowIndex);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate source = (FormOperate) args.getSource();
        String operateKey = source.getOperateKey();
        // Every operation except "close" calls checkCostAccountInit first.
        switch (operateKey) {
            case "close":
                break;
            default:
                checkCostAccountInit(args);
                break;
        }
        if ("save".equals(operateKey)) {
            // Before saving, rows that have a sub-element but no element get their element filled
            // in, so the saved rows carry both.
            setElementBySubElementForElementEmptyRow();
            return;
        }
        if ("newsubentry".equals(operateKey)) {
            // Adding a sub-row can be cancelled here, before the platform creates it.
            disableEditSubEntry(args);
            return;
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        FormOperate operate = (FormOperate)e.getSource();
        String operateKey = operate.getOperateKey();
        switch (operateKey){
            case "newsubentry":
                // New sub-rows have no material yet, so re-evaluating enablement leaves their
                // version and auxiliary-property fields disabled.
                changeSonEntryEnable();
                break;
            case "subitemdeleteentry":
                // After a sub-item row is deleted, the sub-row total and the row amount are
                // recomputed without it.
                updateSubItemInfo(true);
                break;
            case "audit":
                // 审核成功后更新界面数据
                this.getView().invokeOperation("refresh", OperateOption.create());
                break;
            default:
                break;
        }
    }

    /**
     * 检查组织和成本账簿是否已录入
     */
    private void checkCostAccountInit(BeforeDoOperationEventArgs args) {
        DynamicObject org = (DynamicObject) this.getModel().getValue("org");
        DynamicObject costAccount = (DynamicObject) this.getModel().getValue("costaccount");
        if (!CadEmptyUtils.isEmpty(org) && !CadEmptyUtils.isEmpty(costAccount)) {
            return;
        }
    }

    /**
     * 设置编辑分录行subentryentity
     */
    private void disableEditSubEntry(BeforeDoOperationEventArgs args) {
        // The operation is cancelled with an error when there is no current row, when the row has
        // no sub-element, or when the sub-element's type is not one of the two listed codes.
        int entryCurrentRowIndex = this.getModel().getEntryCurrentRowIndex("entryentity");
        DynamicObject entryRowEntity = this.getModel().getEntryRowEntity("entryentity", entryCurrentRowIndex);
        DynamicObject subElement = entryRowEntity == null ? null : entryRowEntity.getDynamicObject("subelement");

        // 子要素不是物料或者物料费用属性的，不能编辑子物料的信息
        if (subElement == null || (subElement != null && !CAN_EDIT_SUB_ENTRY_ENTITY_TYPES.contains(subElement.getString("type")))) {
            this.getView().showErrorNotification(ResManager.loadKDString("当前成本信息·成本子要素不是物料或者物料费用属性，不能编辑子物料信息。", "EwipEnterPlugin_1", "macc-aca-formplugin"));
            args.setCancel(true);
            return;
        }

        return;
    }

    /**
     * 要素为空而子要素有值的分录，通过子要素查询要素，赋值给要素字段
     */
    private void setElementBySubElementForElementEmptyRow() {
        // 获取所有成本信息行
        DynamicObjectCollection entryEntity = this.getModel().getDataEntity().getDynamicObjectCollection("entryentity");

        // 没有要素但是有子要素的行的子要素ids，用于批量查询要素
        Set<Long> subElementIdsForElementEmptyRow = new HashSet<>(16);
        // 没有要素但是有子要素的行的子要素ids和索引关系，因为有的分录行可能要素是符合条件的，所以不能通过子要素ids取分录行索引，所以需要额外收集
        Map<Long, Integer> subElementIdAndRowIndexMap = new HashMap<>(16);

        // 成本信息行
        for (DynamicObject row : entryEntity) {
            DynamicObject subElement = row.getDynamicObject("subelement");
            DynamicObject element = row.getDynamicObject("element");
            // 没有要素但是有子要素，不处理其它情况
            if (element == null && subElement != null) {
                Long subElementId = (Long) subElement.getPkValue();
                // seq is 1-based, which is why the row index is reduced by one when the element is
                // written back.
                int rowIndex = row.getInt("seq");

                subElementIdsForElementEmptyRow.add(subElementId);

                // When two element-less rows share a sub-element, the map keeps only the later
                // row's index, so only that row gets its element.
                subElementIdAndRowIndexMap.put(subElementId, rowIndex);
            }
        }

        Map<Long, Long> subElementIdAndElementIdMap = new HashMap<>(16);

        // 收集结束后，批量查找所有没有要素但是有子要素的分录对应的要素
        if (subElementIdsForElementEmptyRow.size() > 0) {
            // Every lookup is done in one batch call. A sub-element with no mapping yields null,
            // which is written to that row's element.
            subElementIdAndElementIdMap = ElementRelationHelper.getSubElementIdAndElementIdMap(subElementIdsForElementEmptyRow);

            // 从子要素id与要素id的map中，找到对应分录行的索引，并赋值
            for (Map.Entry<Long, Integer> entry : subElementIdAndRowIndexMap.entrySet()) {
                this.getModel().setValue("element", subElementIdAndElementIdMap.get(entry.getKey()), entry.getValue() - 1);
            }
        }
    }

    /**
     * 选择成本对象后，自动填充物料、辅助属性、基本单位
     */
    private void setProductDetailInfo() {
        DynamicObject costObject = this.getModel().getDataEntity().getDynamicObject("costobject");
        if (CadEmptyUtils.isEmpty(costObject)) {
            return;
        }
        // The cost object must carry a material, because its primary key is read without a null
        // check.
        DynamicObject material = costObject.getDynamicObject("material");
        //单据上指定产品的单位本身就是基本单位
        Map<Long, Long> matBaseUnit = MatHelper.getMatBaseUnit(Collections.singleton((Long) material.getPkValue()));
        if (matBaseUnit != null && matBaseUnit.size() > 0) {
                // The base unit comes from the material's base-unit map, keyed by the material id,
                // and is set only when the map is non-empty.
                this.getModel().setValue("baseunit", matBaseUnit.get((Long) material.getPkValue()));
        }
        this.getModel().setValue("auxpty", costObject.getLong("auxpty.id"));
        this.getModel().setValue("assignedproduct", material);
        // Resetting the data-changed flag keeps these derived defaults from counting as user
        // edits.
        this.getModel().setDataChanged(false);
    }

    /**
     * 当输入子物料的时候，自动带入基本单位
     *  @param changeData
     *
     */
    private void setSubBaseUnit(ChangeData changeData) {
        DynamicObject row = changeData.getDataEntity();
        if(CadEmptyUtils.isEmpty(row)){
            return;
        }
        // The base unit is written straight onto the row with set, which bypasses propertyChanged,
        // so the view is refreshed by hand.
        DynamicObject baseUnit = row.getDynamicObject("submateriel.baseunit");
        row.set("subbaseunit", baseUnit);
        int entryCurrentRowIndex = getModel().getEntryCurrentRowIndex("subentryentity");
        getView().updateView("subbaseunit", entryCurrentRowIndex);
    }

    private void clearSubEntryEntity(ChangeData changeData) {
        DynamicObject newValue = (DynamicObject) changeData.getNewValue();
        DynamicObject oldValue = (DynamicObject) changeData.getOldValue();
        // A first-time choice of element, or an element being cleared, leaves the sub-items alone;
        // only a switch between two elements is compared.
        if (newValue == null || oldValue == null) {
            return;
        }
        String oldValueType = oldValue.getString("type");
        String newValueType = newValue.getString("type");
        // Sub-items are cleared only when the old and new element types differ.
        if (!oldValueType.equals(newValueType)) {
            changeData.getDataEntity().getDynamicObjectCollection("subentryentity").clear();
            this.getView().updateView("subentryentity");
        }
        return;
    }

    /**
     * 选择要素时，过滤出对应要素组别的子要素数据网格的默认子要素赋值到子要素中
     * @param changeData
     */
    private void setDefaultSubElement(ChangeData changeData) {
        DynamicObject row = changeData.getDataEntity();
        DynamicObject element = row.getDynamicObject("element");
        if(CadEmptyUtils.isEmpty(element)){
            return;
        }
        QFilter elementIdFilter = new QFilter("element", "=", element.getPkValue());
        DynamicObjectCollection defaultSubElement = ElementRelationHelper.getDefaultSubElement(elementIdFilter);
        // 获取所有已选择的,没有删除的,子要素值
        Set<Long> selectedSubElementIds = this.getSelectedSubElementIds();
        // Only the first default sub-element is used. It is assigned through setValue on the
        // changed row unless some row already holds it, including this row's previous value; in
        // that case the sub-element is cleared directly on the row.
        if (!CadEmptyUtils.isEmpty(defaultSubElement) && !selectedSubElementIds.contains(defaultSubElement.get(0).getLong("subElementId"))) {
            int rowIndex = changeData.getRowIndex();
            getModel().setValue("subelement", defaultSubElement.get(0).get("subElementId"), rowIndex);
        } else {
            row.set("subelement", null);
        }
    }

    /**
     * 子项物料版本过滤
     */
    private void subMatVersionF7Setting() {
        BasedataEdit subMatVersionEdit = this.getControl("submatversion");
        // The version picker is narrowed to the bd_bomversion keys whose material is the current
        // sub-row's sub-material. With no sub-material, no filter is added.
        subMatVersionEdit.addBeforeF7SelectListener(evt -> {
            // 获取子项物料版本的过滤条件
            ListShowParameter param = (ListShowParameter) evt.getFormShowParameter();
            ListFilterParameter filterParameter = param.getListFilterParameter();
            // 动态过滤
            int entryCurrentRowIndex = this.getModel().getEntryCurrentRowIndex("subentryentity");
            DynamicObject subMaterial = (DynamicObject) this.getModel().getValue("submateriel", entryCurrentRowIndex);
            if (subMaterial != null) {
                Object subMatId = subMaterial.getPkValue();
                QFilter subMatIdFilter = new QFilter("material", "=", subMatId);
                List<Object> versionIds = QueryServiceHelper.queryPrimaryKeys("bd_bomversion",new QFilter[]{subMatIdFilter},null,-1);
                QFilter versionIdsFilter = new QFilter("id", "in", versionIds);
                filterParameter.getQFilters().add(versionIdsFilter);
            }
        });
    }

    /**
     * 检查核算组织是否启用多工厂,并设置生产组织可见
     */
    private void changManuorgStatus() {
        DynamicObject accountorg = (DynamicObject) this.getModel().getValue("org");
        // The manufacturing org is visible only for a multi-factory accounting org and is hidden
        // when no org is set.
        if(accountorg != null && OrgHelper.isOrgEnableMultiFactory((Long) accountorg.getPkValue())) {
            this.getView().setVisible(true, new String[]{"manuorg"});
        } else {
            this.getView().setVisible(false, new String[]{"manuorg"});
        }
    }

    @Override
    public void entryRowClick(RowClickEvent evt) {
        RowClickEventListener.super.entryRowClick(evt);
        EntryGrid entryGrid = (EntryGrid) evt.getSource();
        // Clicking a cost-information row switches the sub-rows shown, so their editable fields
        // are evaluated again.
        if ("entryentity".equals(entryGrid.getEntryKey())){
            changeSonEntryEnable();
        }
    }

    /**
     * 根据子物料是否启用子项物料版本来修改子项物料版本字段的是否可编辑
     * 子项辅助属性有无来修改
     */
    private void changeSonEntryEnable() {
        // Applies the per-row rule to every subentryentity row: the version field is editable only
        // when the material enables material versions, and auxiliary properties only when it uses
        // them. A row without a material has both disabled.
        int rowCount = this.getModel().getEntryRowCount("subentryentity");
        if (rowCount >= 0){
            for (int i = 0;i < rowCount;i++){
                DynamicObject material = (DynamicObject) this.getModel().getValue("submateriel",i);
                Boolean isenablematerialversion = false;
                Boolean isuseauxptyFlag = false;
                if (material != null){
                    isenablematerialversion = material.getBoolean("isenablematerialversion");
                    isuseauxptyFlag = material.getBoolean("isuseauxpty");
                }
                this.getView().setEnable(isenablematerialversion,i,new String[]{"submatversion"});
                this.getView().setEnable(isuseauxptyFlag,i,new String[]{"subauxpty"});
            }
        }
    }

    /**
     * Same rule as the loop above, applied to one row; the "submateriel" case calls it with the
     * changed row's index.
     */
    private void changeSonEntryEnable(int rowIndex) {
        DynamicObject material = (DynamicObject) this.getModel().getValue("submateriel",rowIndex);
        Boolean isenablematerialversion = false;
        Boolean isuseauxptyFlag = false;
        if (material != null){
            isenablematerialversion = material.getBoolean("isenablematerialversion");
            isuseauxptyFlag = material.getBoolean("isuseauxpty");
        }
        this.getView().setEnable(isenablematerialversion,rowIndex,new String[]{"submatversion"});
        this.getView().setEnable(isuseauxptyFlag,rowIndex,new String[]{"subauxpty"});
    }
}
