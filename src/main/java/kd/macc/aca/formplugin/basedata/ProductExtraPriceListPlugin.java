/*
 * Runs a bill list page whose rows are filtered by accounting organization, cost account, cost
 * center, manufacturing organization and start period, with the chosen values shared through the
 * page cache under keys such as "orgId", "costaccountId", "costcenterId", "manuorgId" and
 * "period". When the filter panel opens, filterContainerInit first picks a default organization
 * and then fills each dependent dropdown from it. On each search click, filterContainerSearchClick
 * caches the submitted values and refills the dropdowns that depend on them. setFilter then
 * narrows the query to records whose period range covers the selected start period. The New and
 * Delete toolbar buttons are checked first, and beforeShowBill hands the cached selections and the
 * add flag to the detail form it opens.
 */
package kd.macc.aca.formplugin.basedata;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.operate.MutexHelper;
import kd.bos.list.BillList;
import kd.bos.list.IListColumn;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.macc.aca.common.helper.AcaCostAccountHelper;
import kd.macc.aca.formplugin.base.BaseManuorgListPlugin;
import kd.macc.cad.common.helper.AppIdHelper;
import kd.macc.cad.common.helper.ClickEventHelper;
import kd.macc.cad.common.helper.ImportServiceHelper;
import kd.macc.cad.common.helper.OrgHelper;
import kd.macc.cad.common.helper.PeriodHelper;
import kd.macc.cad.common.helper.StartCostHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * 产成品成本其他价格录入-列表页面插件
 */
public class ProductExtraPriceListPlugin extends BaseManuorgListPlugin {

    //记录filterContainerInitArgs
    private FilterContainerInitArgs filterContainerInitArgs;
    //单击核算组织 换账簿
    private volatile boolean orgClick = false;
    /**标识新增单据**/
    private boolean add = false;

    @Override
    public void setFilter(SetFilterEvent e) {
        // Only the start period condition is rewritten. The others pass through unchanged, because
        // the framework builds them from the filter panel.
        List<QFilter> qFilters = e.getQFilters();
        for (QFilter qFilter : qFilters) {
            String property = qFilter.getProperty();
            Object val = qFilter.getValue();
            if ("startperiod.id".equals(property)) { // 起始期间
                // The selected period must fall inside each record's own range. After __setCP gets
                // "<=", the filter is ANDed with (endperiod >= value OR endperiod = 0), so an end
                // period of 0 counts as open-ended. For example, selecting period 5 keeps a row
                // spanning 3..7 and a row with start 4 and end 0, but drops a row with start 6.
                qFilter.__setCP("<=");
                QFilter endPeriodQf = new QFilter("endperiod.id", ">=", val);
                endPeriodQf.or("endperiod", "=", 0);
                qFilter.and(endPeriodQf);
            }
        }
        e.setOrderBy("org.number,costaccount.number,material.number");
        String orgId = getPageCache().get("orgId");
        // When no organization has been resolved into the cache, the list is restricted to org id
        // 0 rather than left unfiltered.
        if (StringUtils.isBlank(orgId)) {
            qFilters.add(new QFilter("org", "=", 0L));
        }
    }

    @Override
    public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
        super.beforeCreateListColumns(args);

        List<IListColumn> columns = args.getListColumns();
        //默认隐藏组织编码、账簿编码、版本、辅助属性、备注、创建人、创建时间、修改人和修改时间
        List<String> defaultHiddenColumns = Lists.newArrayList("org.number", "costaccount.number", "matversion.name",
                "auxpty", "remark", "creator.name", "createtime",
                "modifier.name", "modifytime");
        // Columns are matched by their list field key. A key not in the hidden list keeps the
        // visibility the framework gave it.
        columns.forEach(column -> {
            if(defaultHiddenColumns.contains(column.getListFieldKey())) {
                column.setVisible(0);
            }
        });
    }

    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        super.filterContainerInit(args);
        // Runs before the lookup check, so orgClick is recomputed even when the list is opened for
        // selection.
        initClickEvent(args);
        ListShowParameter listShowParameter = (ListShowParameter) this.getView().getFormShowParameter();
        // In lookup mode the org defaults and dropdown rebuilding are skipped, and
        // filterContainerInitArgs stays unset.
        if (listShowParameter.isLookUp()){
            return;
        }
        // The args are kept so that filterContainerSearchClick can later rebuild individual
        // dropdowns through the private overload.
        this.filterContainerInitArgs = args;
        // setOrg must run first, because initFilterItem reads "orgId" from the page cache that
        // setOrg fills.
        setOrg();
        //过滤条件表单项条件控制
        initFilterItem(args);
    }

    /**
     * 过滤条件切换组织的判断标识
     * @param args
     */
    private void initClickEvent(FilterContainerInitArgs args){
        //初始化过滤条件表单
        List<FilterColumn> filterColumns = args.getFilterContainerInitEvent().getCommonFilterColumns();
        Iterator columnIterator = filterColumns.iterator();
        //获取页面缓存中的组织
        String org = getPageCache().get("orgId");
        while(columnIterator.hasNext()) {
            FilterColumn filterColumn = (FilterColumn)columnIterator.next();
            CommonFilterColumn commonFilterColumn = (CommonFilterColumn)filterColumn;
            String fieldName = commonFilterColumn.getFieldName();
            // selectValue holds the column's current selection. Only its first entry is compared,
            // and a missing selection compares as "".
            List<String> selectValue = (List<String>) ClickEventHelper.getSelectValue(commonFilterColumn.getClass(),commonFilterColumn);
            //保存表单默认值是否存在
            boolean selNotNull = selectValue != null && selectValue.size() > 0;
            Object defaultValue = "";
            if(selNotNull){
                defaultValue = selectValue.get(0);
            }
            // orgClick changes only when an org has already been cached. It becomes true when the
            // panel's org differs from the cached one, so the next search drops the now stale cost
            // account and period conditions.
            if(fieldName.startsWith("org.")){
                if(org!=null&&!"".equals(org)){
                    if(!defaultValue.equals(org)){
                        //缓存中的组织和刷新时所选的组织不相等
                        this.orgClick = true;
                    }else {
                        this.orgClick = false;
                    }
                }
            }
        }
    }

    /**
     * 初始化过滤条件的核算组织
     */
    private void setOrg(){
        List<ComboItem> acctOrgs = OrgHelper.getAccountOrg(this.getBillEntityId(),this.getView().getFormShowParameter().getAppId());
        // With no accounting organizations available, nothing is cached, and setFilter will then
        // restrict the list to org 0.
        if(CadEmptyUtils.isEmpty(acctOrgs)){
            return;
        }
        String orgId = getPageCache().get("orgId");
        // An org already in the cache, for example one chosen by an earlier search, is kept. A
        // default is picked only the first time.
        if(StringUtils.isBlank(orgId)){
            Long currAcctOrg = RequestContext.get().getOrgId();
            // The user's current organization is preferred only when it passes the function check
            // for code "10". Otherwise the first organization in the dropdown list is used.
            boolean isAccounting = OrgUnitServiceHelper.checkOrgFunction(currAcctOrg,"10");
            if(isAccounting){
                orgId = String.valueOf(currAcctOrg);
            }else {
                ComboItem comboItem = acctOrgs.get(0);
                orgId = comboItem.getValue();
            }
            getPageCache().put("orgId",orgId);
        }
    }

    /**
     * 初始化过滤条件表单项
     */
    private void initFilterItem(FilterContainerInitArgs args){
        String orgId = getPageCache().get("orgId");
        // The cost account list is built once for the cached org and reused in the loop. A blank
        // org yields an empty list.
        List<ComboItem> costaccountItems = StringUtils.isBlank(orgId) ? new ArrayList<>() : AcaCostAccountHelper.getCostAccountItems(orgId);
        for (FilterColumn filterColumn : args.getFilterContainerInitEvent().getCommonFilterColumns()) {
            CommonFilterColumn commonFilterColumn = (CommonFilterColumn) filterColumn;
            String fieldName = commonFilterColumn.getFieldName();
            List<ComboItem> listcomitem = commonFilterColumn.getComboItems();
            switch (fieldName){
                case "org.name":
                    //组织
                    if(CadEmptyUtils.isEmpty(listcomitem)){
                        break;
                    }
                    listcomitem.clear();
                    commonFilterColumn.setComboItems(OrgHelper.getAccountOrg(this.getBillEntityId(),this.getView().getFormShowParameter().getAppId()));
                    // The org dropdown defaults to the org that setOrg cached, so the panel and
                    // the cache agree.
                    commonFilterColumn.setDefaultValue(orgId);
                    break;

                case "costcenter.name":
                    //所属成本中心
                    if(CadEmptyUtils.isEmpty(listcomitem)){
                        break;
                    }
                    listcomitem.clear();
                    commonFilterColumn.setComboItems(getCostCenterComboItemListBy(orgId));
                    break;

                case "manuorg.name":
                    //制造组织
                    if(CadEmptyUtils.isEmpty(listcomitem)){
                        break;
                    }
                    listcomitem.clear();
                    // With a blank org, the manufacturing org dropdown is left with the list that
                    // was just emptied.
                    if(StringUtils.isNotBlank(orgId)){
                        commonFilterColumn.setComboItems(ImportServiceHelper.getPermProOrgsByAccOrg(Long.parseLong(orgId),this.getBillEntityId(),this.getView().getFormShowParameter().getAppId()));
                    }
                    break;

                case "costaccount.name":
                    //成本账簿
                    if(CadEmptyUtils.isEmpty(listcomitem)){
                        break;
                    }
                    listcomitem.clear();
                    commonFilterColumn.setComboItems(costaccountItems);
                    // The first cost account becomes both the default and the cached
                    // "costaccountId", which the start period case and beforeShowBill depend on.
                    if(costaccountItems!=null&&costaccountItems.size()>0){
                        commonFilterColumn.setDefaultValue(costaccountItems.get(0).getValue());
                        getPageCache().put("costaccountId",costaccountItems.get(0).getValue());
                    }
                    break;

                case "startperiod.name":
                    //开始期间
                    listcomitem.clear();
                    // This case reads "costaccountId" from the cache. It sees the value set in
                    // this loop only if the cost account column comes earlier in the column list;
                    // otherwise it uses whatever was cached before.
                    if(!CadEmptyUtils.isEmpty(getPageCache().get("costaccountId"))){
                        //获取成本账簿 当前期间及之前的期间
                        List<ComboItem> startPeriodItems = getPeriodComboItemsByLast(Long.valueOf(getPageCache().get("costaccountId")));
                        commonFilterColumn.setComboItems(startPeriodItems);
                        if(!CadEmptyUtils.isEmpty(startPeriodItems)){
                            commonFilterColumn.setDefaultValue(startPeriodItems.get(0).getValue());
                        }
                    }
                    break;

                default:
                    break;

            }
        }
    }

    protected String getBillEntityId() {
        // Returns the name of the list model's entity type. It is used as the bill entity id for
        // org lookups, permission queries and the delete mutex check.
        return ((IListView) this.getView()).getListModel().getDataEntityType().getName();
    }

    /**
     * Rebuilds only the columns whose field name contains initName, and an empty initName rebuilds
     * all of them. For example, "costaccount" matches "costaccount.name" but skips
     * "costcenter.name", and "period" reaches "startperiod.name".
     */
    private void filterContainerInit(FilterContainerInitArgs args, String initName) {
        super.filterContainerInit(args);
        ListShowParameter listShowParameter = (ListShowParameter) this.getView().getFormShowParameter();
        if (listShowParameter.isLookUp()) {
            return;
        }
        this.filterContainerInitArgs = args;
        for (FilterColumn filterColumn : args.getFilterContainerInitEvent().getCommonFilterColumns()) {
            CommonFilterColumn commonFilterColumn = (CommonFilterColumn) filterColumn;
            String fieldName = commonFilterColumn.getFieldName();
            if (kd.bos.util.StringUtils.isNotEmpty(initName) && !fieldName.contains(initName)) {
                continue;
            }
            // The cost center and cost account columns are refilled from the org that
            // filterContainerSearchClick has just cached.
            if (fieldName.startsWith("costcenter")) {
                String orgId = getPageCache().get("orgId");
                this.resetCostCenter(commonFilterColumn, orgId);
            }
            if (fieldName.startsWith("costaccount")) {
                String orgId = getPageCache().get("orgId");
                this.resetCostAccount(commonFilterColumn, orgId);
            }
            if (fieldName.startsWith("startperiod")) {
                String costAccountStr = getPageCache().get("costaccountId");
                // With no cost account cached, 0L is used, and the period list is then rebuilt
                // from that id.
                if (StringUtils.isBlank(costAccountStr)) {
                    this.resetPeriod(commonFilterColumn, 0L);
                    continue;
                }
                Long costAccountId = Long.valueOf(costAccountStr);
                this.resetPeriod(commonFilterColumn, costAccountId);
            }
        }
    }

    private void resetCostCenter(CommonFilterColumn commonFilterColumn, String orgId) {
        List<ComboItem> costCenterComboItemList = this.getCostCenterComboItemListBy(orgId);
        // Both branches replace the items. The empty case also caches "" so that beforeShowBill
        // does not pass a cost center from an earlier org.
        if (costCenterComboItemList.isEmpty()) {
            commonFilterColumn.setComboItems(costCenterComboItemList);
            getPageCache().put("costcenterId", "");
        } else {
            commonFilterColumn.setComboItems(costCenterComboItemList);
            commonFilterColumn.setDefaultValue(costCenterComboItemList.get(0).getValue());
            getPageCache().put("costcenterId", (costCenterComboItemList.get(0)).getValue());
        }

    }

    private void resetCostAccount(CommonFilterColumn commonFilterColumn, String orgId) {
        List<ComboItem> costAccountItems = AcaCostAccountHelper.getCostAccountItems(orgId);
        // Mirrors resetCostCenter. An empty result clears the cached cost account, which makes the
        // tblnew check in beforeItemClick refuse new bills.
        if (costAccountItems.isEmpty()) {
            commonFilterColumn.setComboItems(costAccountItems);
            getPageCache().put("costaccountId", "");
        } else {
            commonFilterColumn.setComboItems(costAccountItems);
            commonFilterColumn.setDefaultValue(costAccountItems.get(0).getValue());
            getPageCache().put("costaccountId", (costAccountItems.get(0)).getValue());
        }

    }

    protected void resetPeriod(CommonFilterColumn commonFilterColumn, Long costAccountId) {
        List<ComboItem> listcomitem = commonFilterColumn.getComboItems();
        // The column's current list is emptied in place before the new items are assigned.
        listcomitem.clear();
        List<ComboItem> comboItems = this.getPeriodComboItemsByLast(costAccountId);
        // The first period, which getPeriodComboItemsByLast puts as the current period, becomes
        // the default and is cached under "period". An empty result caches "".
        if (CollectionUtils.isEmpty(comboItems)) {
            commonFilterColumn.setComboItems(comboItems);
            getPageCache().put("period", "");
        } else {
            commonFilterColumn.setComboItems(comboItems);
            commonFilterColumn.setDefaultValue(comboItems.get(0).getValue());
            getPageCache().put("period", comboItems.get(0).getValue());
        }
    }

    /**
     * 获取成本中心
     *
     * @param orgId
     * @return
     */
    protected List<ComboItem> getCostCenterComboItemListBy(String orgId) {
        QFilter filter = null;
        if (!CadEmptyUtils.isEmpty(orgId)) {
            filter = new QFilter("accountorg", "=", Long.valueOf(orgId));
        } else {
            // A blank org falls back to accountorg = 0 instead of dropping the condition.
            filter = new QFilter("accountorg", "=", 0L);
        }
        QFilter enableFilter = new QFilter("enable", "=", "1");
        // These are the same enable and orgduty conditions that filterContainerBeforeF7Select
        // applies to the cost center picker, so the dropdown and the picker agree.
        QFilter orgdutyFilter = new QFilter("orgduty", "=", 4L);

        DynamicObjectCollection ccs = QueryServiceHelper.query("bos_costcenter", "id,name", new QFilter[]{filter, enableFilter, orgdutyFilter});
        if (CadEmptyUtils.isEmpty(ccs)) {
            return Lists.newArrayList();
        } else {
            List<ComboItem> costCenterItems = new ArrayList<>();
            ccs.forEach((cc) -> {
                ComboItem item = new ComboItem();
                item.setCaption(new LocaleString(cc.getString("name")));
                item.setValue(cc.getString("id"));
                // Duplicate rows from the query are skipped as judged by ComboItem.equals.
                if (!costCenterItems.contains(item)) {
                    costCenterItems.add(item);
                }

            });
            return costCenterItems;
        }
    }

    /**
     * 过滤条件 查询 点击事件
     * @param args
     */
    @Override
    public void filterContainerSearchClick(FilterContainerSearchClickArgs args) {
        super.filterContainerSearchClick(args);
        // orgClick was set in initClickEvent when the panel's org differed from the cached one.
        // The old cost account and period are then removed so they are not applied under the new
        // org.
        if (this.orgClick) {
            //删除成本账簿自定义查询条件
            ClickEventHelper.deleteCustomFilter(args, "costaccount.id");
            //删除开始期间自定义查询条件
            ClickEventHelper.deleteCustomFilter(args, "startperiod.id");
        }
        if (args.getCurrentCommonFilter() != null) {
            // When the changed field is the cost account, the period chosen under the previous
            // cost account is removed.
            String fieldName = ((List<String>) ((Map) args.getCurrentCommonFilter()).get("FieldName")).get(0);
            if ("costaccount.id".equals(fieldName)) {
                //删除期间自定义查询条件
                ClickEventHelper.deleteCustomFilter(args, "startperiod.id");
            }
        }
        Map<String, List<Map<String, List<Object>>>> filterValues = args.getSearchClickEvent().getFilterValues();
        List<Map<String, List<Object>>> customfilter = filterValues.get("customfilter");
        // Each customfilter entry carries parallel "FieldName" and "Value" lists. An entry with an
        // empty value list is skipped.
        if (customfilter != null && !customfilter.isEmpty()) {
            String orgId = "";
            for(int i = 0; i < customfilter.size(); ++i) {
                Map<String, List<Object>> filter = customfilter.get(i);
                List<Object> listFieldName = filter.get("FieldName");
                List<Object> listValue = filter.get("Value");
                if (!CadEmptyUtils.isEmpty(listValue)) {
                    // Field name j is paired with value j. Each recognized field caches its value,
                    // and the org and cost account fields also rebuild the dropdowns that depend
                    // on them.
                    for(int j = 0; j < listFieldName.size(); ++j) {
                        String fieldName = (String) listFieldName.get(j);
                        switch (fieldName) {
                            case "org.id":
                                //组织
                                orgId = (String) listValue.get(j);
                                getPageCache().put("orgId", orgId);
                                // The order matters. resetCostAccount caches the new
                                // "costaccountId" before the startperiod rebuild reads it.
                                this.filterContainerInit(this.filterContainerInitArgs, "costcenter");
                                this.filterContainerInit(this.filterContainerInitArgs, "costaccount");
                                this.filterContainerInit(this.filterContainerInitArgs, "startperiod");
                                break;
                            case "manuorg.id":
                                //制造组织
                                String manuOrgId = (String) listValue.get(j);
                                getPageCache().put("manuorgId", manuOrgId);
                                break;
                            case "costcenter.id":
                                //成本中心
                                String costcenterId = (String) listValue.get(j);
                                getPageCache().put("costcenterId", costcenterId);
                                break;
                            case "costaccount.id":
                                //成本账簿
                                String costaccountId = (String) listValue.get(j);
                                getPageCache().put("costaccountId", costaccountId);
                                // "period" matches the "startperiod.name" column, so the period
                                // options are rebuilt for the new cost account.
                                this.filterContainerInit(this.filterContainerInitArgs, "period");
                                break;
                        }
                    }
                }
            }
        }
    }

    /**
     * 过滤条件的F7过滤
     * @param args
     */
    @Override
    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
        super.filterContainerBeforeF7Select(args);
        String fieldName = args.getFieldName();
        // Cost account choices are limited to accounts enabled for the cached org and the current
        // app. With no org, the "1=0" condition matches nothing.
        if (fieldName.startsWith("costaccount")) {
            String orgId = getPageCache().get("orgId");
            if (!CadEmptyUtils.isEmpty(orgId)) {
                QFilter enabledCostAccountIdsFilter = StartCostHelper.getEnabledCostAccountIdsFilter(Long.valueOf(orgId), AppIdHelper.getCurAppNumAndDefaultSca(this.getView()));
                args.getQfilters().add(enabledCostAccountIdsFilter);
            } else {
                args.getQfilters().add(QFilter.of("1=0", new Object[0]));
            }
        } else if (fieldName.startsWith("org.")) {
            // The org picker is blocked only when there are no accounting organizations. Otherwise
            // no extra condition is added.
            List<ComboItem> acctOrgs = OrgHelper.getAccountOrg(this.getBillEntityId(),this.getView().getFormShowParameter().getAppId());
            if (CadEmptyUtils.isEmpty(acctOrgs)) {
                args.getQfilters().add(QFilter.of("1=0", new Object[0]));
            }
        } else if (fieldName.startsWith("costcenter.")) {
            String orgId = getPageCache().get("orgId");
            if (!CadEmptyUtils.isEmpty(orgId)) {
                // Uses the same conditions as getCostCenterComboItemListBy, but a blank org blocks
                // the picker instead of querying org 0.
                QFilter filter = new QFilter("accountorg", "=", Long.valueOf(orgId));
                filter.and("enable", "=", "1");
                filter.and("orgduty", "=", 4L);
                args.getQfilters().add(filter);
            } else {
                args.getQfilters().add(QFilter.of("1=0", new Object[0]));
            }
        } else if (fieldName.startsWith("startperiod")) {
            String costAccountStr = getPageCache().get("costaccountId");
            if (CadEmptyUtils.isEmpty(costAccountStr)) {
                args.getQfilters().add(QFilter.of("1=0", new Object[0]));
            } else {
                QFilter costaccountFilter = new QFilter("entry.costaccount", "=", Long.valueOf(costAccountStr));
                // Reads the system control entry for the cached cost account to get its start
                // period and period type.
                DynamicObject sysCtrlEntity = QueryServiceHelper.queryOne("cal_sysctrlentity", "id,entry.startperiod startperiod,entry.currentperiod currentperiod,entry.calpolicy.periodtype periodtype", new QFilter[]{costaccountFilter});
                if (sysCtrlEntity != null) {
                    Long startPeriod = sysCtrlEntity.getLong("startperiod");
                    // Allowed periods have an id not less than the start period's id, the same
                    // period type, and are not adjustment periods. When no control entry exists,
                    // no condition is added.
                    QFilter idQf = new QFilter("id", ">=", startPeriod);
                    idQf.and("periodtype", "=", sysCtrlEntity.getLong("periodtype"));
                    args.getQfilters().add(idQf);
                    args.getQfilters().add(new QFilter("isadjustperiod", "=", false));
                }
            }
        }

    }

    /**
     * 显示单据详情前传递参数
     *
     * @param e
     */
    public void beforeShowBill(BeforeShowBillFormEvent e) {
        Map<String, Object> params = new HashMap<>(2);
        String orgId = this.getPageCache().get("orgId");
        // A missing org or cost account shows a tip and cancels the event. The params are still
        // filled, with the blank value included.
        if (StringUtils.isBlank(orgId)) {
            this.getView().showTipNotification(ResManager.loadKDString("请先选择核算组织。", "ProductExtraPriceListPlugin_0", "macc-aca-formplugin", new Object[0]));
            e.setCancel(true);
        }

        params.put("orgId", orgId);
        String costAccountId = this.getPageCache().get("costaccountId");
        if (StringUtils.isBlank(costAccountId)) {
            this.getView().showTipNotification(ResManager.loadKDString("请先选择“成本账簿”。", "ProductExtraPriceListPlugin_1", "macc-aca-formplugin", new Object[0]));
            e.setCancel(true);
        }

        params.put("costaccountId", costAccountId);
        String manuorgId = this.getPageCache().get("manuorgId");
        if (StringUtils.isNotBlank(manuorgId)) {
            params.put("manuorgId", manuorgId);
        }

        String costCenterId = this.getPageCache().get("costcenterId");
        if (StringUtils.isNotBlank(costCenterId)) {
            params.put("costcenterId", costCenterId);
        }
        // 标识是否为新增
        params.put("add", this.add);
        e.getParameter().setCustomParams(params);
    }

    /**
     * 清除add标识
     * @param args
     */
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        // Resets add so that a bill opened from a hyperlink reaches beforeShowBill with add =
        // false.
        this.add = false;
    }

    /**
     * 拦截器
     * @param evt
     */
    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        super.itemClick(evt);
        switch (evt.getItemKey()) {
            // New is refused while no cost account is cached, for example when resetCostAccount
            // found none for the org.
            case "tblnew":
                String costAccountId = this.getPageCache().get("costaccountId");
                if (StringUtils.isEmpty(costAccountId)) {
                    this.getView().showTipNotification(ResManager.loadKDString("当前核算组织下未找到成本账簿，无法新增。", "ProductExtraPriceListPlugin_2", "macc-aca-formplugin", new Object[0]));
                    evt.setCancel(true);
                } else {
                    this.add = true;
                }
                break;
            case "tbldel":
                // Every selected primary key is checked with MutexHelper.enableReentrant for
                // "delete". The first key that fails shows the tip and cancels the whole delete.
                BillList billList = this.getControl("billlistap");
                ListSelectedRowCollection rows = billList.getSelectedRows();
                for (Object row : rows.getPrimaryKeyValues()) {
                    boolean isEnableDelete = MutexHelper.enableReentrant(this.getBillEntityId(), row, "delete");
                    if (!isEnableDelete) {
                        this.getView().showTipNotification(ResManager.loadKDString("删除失败。所选单据单据已在其他页签中打开，如需继续操作，请关闭单据后重试，或重新登录后，再次尝试。", "ProductExtraPriceListPlugin_3", "macc-aca-formplugin", new Object[0]));
                        evt.setCancel(true);
                        return;
                    }
                }
                break;
        }

    }

    /**
     * 根据成本账簿 取当前期间及之前最多两个期间（不早于起始期间）
     * @param costAccountId
     */
    private List<ComboItem> getPeriodComboItemsByLast(Long costAccountId) {
        // Returns at most three periods, newest first, and stops early at the start period. For
        // example, with start P1 and current P3 it returns [P3, P2, P1]; with start P2 it returns
        // [P3, P2]; with start P3 it returns [P3]. If the query or the current period is missing,
        // it returns an empty list.
        List<ComboItem> periodComboItems = new ArrayList<>();
        DynamicObject curPeriodAndEnAblePeriod = PeriodHelper.getCurrentPeriodAndEnAblePeriod(costAccountId);
        if (curPeriodAndEnAblePeriod == null) {
            return periodComboItems;
        }
        DynamicObject currentperiod = curPeriodAndEnAblePeriod.getDynamicObject("currentperiod");
        if (currentperiod == null) {
            return periodComboItems;
        }
        Long startperiodId = 0L;
        DynamicObject startperiod = curPeriodAndEnAblePeriod.getDynamicObject("startperiod");
        if (startperiod != null) {
            startperiodId = startperiod.getLong("id");
        }
        //添加当前期间展示
        addCombItem(periodComboItems, null, currentperiod);
        //若当期期间是开始期间，展示当前期间
        if(Long.compare(startperiodId, currentperiod.getLong("id")) == 0){
            return periodComboItems;
        }
        //取前一个期间，若前一期间是开始期间，展示
        DynamicObject prePeriod = PeriodHelper.getPreviousPeriod(currentperiod.getPkValue());
        if (prePeriod == null) {
            return periodComboItems;
        }
        addCombItem(periodComboItems, null, prePeriod);
        if(Long.compare(startperiodId, prePeriod.getLong("id")) == 0){
            return periodComboItems;
        }
        //取前前一个期间并展示
        DynamicObject prePrePeriod = PeriodHelper.getPreviousPeriod(prePeriod.getPkValue());
        if (prePrePeriod == null) {
            return periodComboItems;
        }
        // The third period is added without comparing it to the start period, since the walk ends
        // here anyway.
        addCombItem(periodComboItems, null, prePrePeriod);
        return periodComboItems;
    }

    private void addCombItem(List<ComboItem> periodComboItems, String caption, DynamicObject period) {
        // A null period adds nothing, so callers can pass optional periods directly.
        if (null == period) {
            return;
        }

        ComboItem item = new ComboItem();
        String periodId = period.getString("id");

        // Every caller here passes a null caption, so the period's name is shown. A non-empty
        // caption would override it.
        if (kd.bos.util.StringUtils.isEmpty(caption)) {
            item.setCaption(new LocaleString(period.getString("name")));
        } else {
            item.setCaption(new LocaleString(caption));
        }
        // The value is the period id as a string, the form that resetPeriod caches under "period"
        // and that the start period filter submits.
        item.setValue(periodId);

        periodComboItems.add(item);
    }}
