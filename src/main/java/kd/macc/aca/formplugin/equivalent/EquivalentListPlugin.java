/*
 * Runs a bill list's filter panel and toolbar, keeping the manufacturing-org and cost-account
 * filters tied to the first accounting org held in the page cache. filterContainerInit fills the
 * manufacturing-org combo with orgs the user may use under that org, and refills the cost-account
 * combo through resetCostAccount and getCostAccountComboItemListBy. Page-cache entries serve as
 * shared state: "org" holds a JSON array of org ids, "filterFlag" decides whether the
 * manufacturing-org list is rebuilt, and the chosen values go under "costaccount", "manuorgMine"
 * and "costaccountMine". Choosing a manufacturing org in a search sets filterFlag to "yes" and
 * runs filterContainerInit again with the arguments saved from its first call. Adding a bill is
 * blocked when no org is cached or the user lacks the new permission, and a "copy" cache flag
 * records whether the current operation is a copy.
 */
package kd.macc.aca.formplugin.equivalent;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.macc.aca.formplugin.base.BaseOrgAndCostAccountListPlugin;
import kd.macc.cad.common.helper.AppIdHelper;
import kd.macc.cad.common.helper.ImportServiceHelper;
import kd.macc.cad.common.helper.OrgHelper;
import kd.macc.cad.common.helper.StartCostHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;

/**
 * @description: 当量系数设置 列表插件
 */
public class EquivalentListPlugin extends BaseOrgAndCostAccountListPlugin {

    /**
     * Saved by filterContainerInit so filterContainerSearchClick can run it again; it is null
     * until the panel has been initialised once.
     */
    private FilterContainerInitArgs filterContainerInitArgs = null;
    private static final Log logger = LogFactory
            .getLog(EquivalentListPlugin.class);

    /**
     * 过滤面板初始化事件处理
     *
     * @param args 过滤面板初始化事件参数
     */
    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        super.filterContainerInit(args);
        List<FilterColumn> commonFilterColumns = args.getCommonFilterColumns();
        filterContainerInitArgs = args;
        for (FilterColumn filterColumn : commonFilterColumns) {
            String fieldName = filterColumn.getFieldName();
            CommonFilterColumn commonFilterColumn = (CommonFilterColumn) filterColumn;
            String useOrg = this.getPageCache().get("org");
            if (useOrg != null) {
                // Only the first id of the cached JSON array is used, e.g. ["101","102"] gives org
                // 101.
                List<String> orgList = JSON.parseArray(useOrg, String.class);
                useOrg = orgList.get(0);
            }

            if (fieldName.startsWith("manuorg.")) {
                String filterFlag = this.getPageCache().get("filterFlag");
                // The list is rebuilt when an org is known and filterFlag is "yes" or not yet set,
                // so the first initialisation and a later manufacturing-org search rebuild it,
                // while other calls skip it.
                if (StringUtils.isNotEmpty(useOrg) && ("yes".equals(filterFlag) || !StringUtils.isNotEmpty(filterFlag))) {
                    List<Long> manuOrg = ImportServiceHelper.getUserHasPermProOrgsByAccOrg(Long.valueOf(Long.parseLong(useOrg)), this.getBillEntityId(), this.getView().getFormShowParameter().getAppId());
                    ArrayList<ComboItem> comboItems = new ArrayList<>();
                    if (!CollectionUtils.isEmpty(manuOrg)) {
                        logger.info("生产组织 " + manuOrg);
                        // Each combo item shows the org's name and takes the org's primary key as
                        // its value.
                        DynamicObject[] loadData = BusinessDataServiceHelper.load("bos_org", "name", new QFilter[]{new QFilter("id", "in", manuOrg)});
                        for (int i = 0; i < loadData.length; i++) {
                            ComboItem comboItem = new ComboItem();
                            comboItem.setCaption(new LocaleString(loadData[i].getString("name")));
                            comboItem.setValue(String.valueOf(loadData[i].getPkValue()));
                            comboItems.add(comboItem);
                        }
                        commonFilterColumn.setComboItems(comboItems);
                    } else {
                        // With no permitted manufacturing org the combo is left empty and its
                        // default cleared, so no stale org stays selected.
                        commonFilterColumn.setComboItems(comboItems);
                        commonFilterColumn.setDefaultValue("");
                    }
                    // Setting the flag to "no" stops later initialisations from rebuilding the
                    // list until a search sets it to "yes" again.
                    this.getPageCache().put("filterFlag", "no");
                }
            }
            //如果是核算成本则清空重新赋值
            if (fieldName.startsWith("costaccount.")) {
                resetCostAccount(commonFilterColumn, useOrg);
            }
        }

    }

    /**
     * 描述：切换核算组织，重新设置核算成本信息
     *
     * @param commonFilterColumn 核算成本过滤列
     * @param orgId 核算组织id
     */
    protected void resetCostAccount(CommonFilterColumn commonFilterColumn, String orgId) {
        List<ComboItem> listcomitem = commonFilterColumn.getComboItems();
        listcomitem.clear();
        if (StringUtils.isNotEmpty(orgId)) {
            List<ComboItem> comboItems = this.getCostAccountComboItemListBy(Collections.singletonList(orgId));
            if (CollectionUtils.isEmpty(comboItems)) {
                return;
            }
            commonFilterColumn.setComboItems(comboItems);
            // Because the list is ordered with the main account first, the first item is the
            // fallback default.
            ComboItem item = comboItems.get(0);
            // 优先使用传入的核算成本参数，否则取第一项
            String defVal = getCustomParam("costaccount");
            if (CadEmptyUtils.isEmpty(defVal)) {
                defVal = item.getValue();
            }
            commonFilterColumn.setDefaultValue(defVal);
            // The chosen default is also cached under "costaccount" so the list can use it beyond
            // the filter panel.
            this.getPageCache().put("costaccount", defVal);
        }
    }

    /**
     * 获取某核算组织下的启用状态的核算成本
     *
     * @param orgId 核算组织id
     * @return 核算成本下拉项
     */
    @Override
    protected List<ComboItem> getCostAccountComboItemListBy(List<Object> orgId) {
        QFilter filter = null;
        if (!CadEmptyUtils.isEmpty(orgId)) {
            List<Long> lOrgIds = new ArrayList<>();
            orgId.forEach(id -> lOrgIds.add(Long.valueOf(id.toString())));
            filter = new QFilter("calorg", "in", lOrgIds);
        } else {
            List<Long> orgIds = OrgHelper.getCurrAccountOrg(this.getBillEntityId(), this.getView().getFormShowParameter().getAppId());
            filter = new QFilter("calorg", "in", orgIds);
        }
        QFilter enableFilter = new QFilter("enable", "=", Boolean.TRUE);
        QFilter statusFilter = new QFilter("status", "=", "C");

        if (!CadEmptyUtils.isEmpty(orgId)) {
            filter.and(StartCostHelper.getEnabledCostAccountIdsFilter(orgId, AppIdHelper.getCurAppNumAndDefaultSca(this.getView())));

        }
        DynamicObjectCollection ccs = QueryServiceHelper.query("cal_bd_costaccount", "id,name", new QFilter[]{filter, statusFilter, enableFilter}, "ismainaccount desc,number asc");
        if (CollectionUtils.isEmpty(ccs)) {
            return null;
        } else {
            List<ComboItem> acctItems = new ArrayList<>();
            ccs.forEach((cc) -> {
                ComboItem item = new ComboItem();
                item.setCaption(new LocaleString(cc.getString("name")));
                item.setValue(cc.getString("id"));
                // An item is added only if contains does not already find it in the list.
                if (!acctItems.contains(item)) {
                    acctItems.add(item);
                }

            });
            return acctItems;
        }
    }

    /**
     * setfilter事件处理
     *
     * @param e setfilter事件参数
     */
    @SuppressWarnings("unchecked")
    @Override
    public void setFilter(SetFilterEvent e) {
        //处理过滤面板过滤
        List<Object> orgCache = this.getOrgCache();
        // With no org in the cache, the list query is limited to rows whose org is 0.
        if (CadEmptyUtils.isEmpty(orgCache)) {
            List<QFilter> qFilters = e.getQFilters();
            qFilters.add(new QFilter("org", "=", Long.valueOf(0L)));
        }
    }

    /**
     * 过滤面板查询点击事件处理
     *
     * @param args 过滤面板查询参数
     */
    @SuppressWarnings("unchecked")
    @Override
    public void filterContainerSearchClick(FilterContainerSearchClickArgs args) {
        super.filterContainerSearchClick(args);
        Map<String, List<Map<String, List<Object>>>> filterValues = args.getSearchClickEvent().getFilterValues();
        if (filterValues.containsKey("customfilter")) {
            List<Map<String, List<Object>>> customfilter = filterValues.get("customfilter");
            if (customfilter == null || customfilter.isEmpty()) {
                return;
            }

            // Each custom filter entry holds parallel lists, where FieldName at index j goes with
            // Value at index j.
            for (int i = 0; i < customfilter.size(); i++) {
                Map<String, List<Object>> filter = customfilter.get(i);
                List<Object> listValue = filter.get("Value");
                List<Object> listFieldName = filter.get("FieldName");
                for (int j = 0; j < listFieldName.size(); j++) {
                    String fieldName = (String) listFieldName.get(j);
                    switch (fieldName) {
                        case "manuorg.id":
                            this.getPageCache().put("manuorgMine", (String) listValue.get(j));
                            // Choosing a manufacturing org sets filterFlag to "yes" and re-runs
                            // filterContainerInit with the saved arguments, so the filter panel is
                            // rebuilt with the new choice.
                            this.getPageCache().put("filterFlag", "yes");
                            this.filterContainerInit(filterContainerInitArgs);
                            break;
                        case "costaccount.id":
                            this.getPageCache().put("costaccountMine", (String) listValue.get(j));
                            break;
                    }
                }
            }
        }
    }

    /**
     * 界面标识初始化事件处理
     */
    @Override
    public void initialize() {
        super.initialize();
    }

    /**
     * 注册本单据界面事件处理
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners("tblnew");  // 增加工具条上新增按钮事件监听
    }


    /**
     * 点击新增按钮前检查核算组织是否为空
     */
    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        String itemkey = evt.getItemKey();
        // Adding needs an org in the page cache under ORG_FIELD; without it the click is cancelled
        // with an error notice.
        if ("tblnew".equals(itemkey) && StringUtils.isEmpty(this.getPageCache().get(ORG_FIELD))) {
            this.getView().showErrorNotification(ResManager.loadKDString("核算组织为空不能执行新增操作。", "EquivalentListPlugin_0", "macc-aca-formplugin"));
            evt.setCancel(true);
            return;
        }
    }

    /**
     * 过滤面板F7过滤事件处理
     *
     * @param args F7过滤参数
     */
    @Override
    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
        super.filterContainerBeforeF7Select(args);
        String fieldName = args.getFieldName();
        // F7 lookups on any field whose name starts with "org" are limited to the org ids
        // ImportServiceHelper returns for view type "10".
        if (fieldName.startsWith("org")) {
            args.getQfilters().add(new QFilter("id", "in", ImportServiceHelper.getHasPermOrgIdsByOrgViewType("10")));
        }
    }
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs e) {
        super.beforeDoOperation(e);
        FormOperate operate = (FormOperate) e.getSource();
        String operateKey = operate.getOperateKey();
        if ("copy".equals(operateKey)){
            this.getView().getPageCache().put("copy","copy");
        }else {
            this.getView().getPageCache().put("copy",null);
        }
        switch (operateKey){
            case "new":
                boolean flag = PermissionServiceHelper.hasNewPermission(RequestContext.get().getCurrUserId(),"aca","aca_equivalent");
                if (!flag){
                    this.getView().showTipNotification(ResManager.loadKDString("您没有“约当系数处理”的“新增”操作的功能权限。", "EquivalentListPlugin_1", "macc-aca-formplugin"));
                    e.setCancel(true);
                    return;
                }
                break;
        }
    }
}
