/*
 * Drives the list of work-in-process cost adjustment bills: it restricts rows to the adjust type
 * passed as the form's custom parameter and adds organization, cost center and manufacturing
 * organization filters on top of the inherited ones. The page cache is the shared state: the
 * accounting org under "org" is read by setFilter, the cost center F7, the new-bill check and
 * showAdjustBill, while filterContainerInit caches the default manufacturing org that
 * setManuorgFilter later reads. Trace-down clicks and successful pushes both pass the selected
 * bill ids to showAdjustBill, which opens the linked cost adjustment sub bills in a new tab.
 */
package kd.macc.aca.formplugin.wipadjust;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.Iterator;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.list.BillList;
import kd.bos.list.LinkQueryPkIdCollection;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.macc.aca.common.helper.PermItemCheckHelper;
import kd.macc.aca.formplugin.base.BaseOrgAndCostCenterFilterList;
import kd.macc.cad.common.helper.AppIdHelper;
import kd.macc.cad.common.helper.ImportServiceHelper;
import kd.macc.cad.common.helper.OrgHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;

/**
 * 在产品成本调整单
 */
public class WipAdjustBillListPlugin extends BaseOrgAndCostCenterFilterList {


    /**
     * 过滤条件初始化事件
     */
    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        super.filterContainerInit(args);
        // In lookup mode the base initialisation still runs, but the manufacturing org combo is
        // left as it is.
        ListShowParameter listShowParameter = (ListShowParameter) getView().getFormShowParameter();
        if (listShowParameter.isLookUp()) {
            return;
        }
        this.filterContainerInitArgs = args;
        @SuppressWarnings("unchecked")
        List<FilterColumn> allFilterColumns = args.getFilterContainerInitEvent().getCommonFilterColumns();
        for (Iterator<FilterColumn> filterColumnIterator = allFilterColumns.iterator(); filterColumnIterator.hasNext();) {
            FilterColumn filterColumn = filterColumnIterator.next();
            // The org id comes from the page cache on each pass, so it is the same for every
            // column.
            String orgId = getPageCache().get(ORG_FIELD);
            CommonFilterColumn commonFilterColumn = (CommonFilterColumn) filterColumn;
            String fieldName = commonFilterColumn.getFieldName();
            // Only manufacturing org columns are rebuilt; other columns keep their base setup.
            if (fieldName.startsWith("manuorg.")) {
                if (StringUtils.isEmpty(orgId)) {
                    this.getView().showTipNotification(ResManager.loadKDString("当前用户所在核算组织没有有权限。", "WipAdjustBillListPlugin_0", "macc-aca-formplugin", new Object[0]));
                    // This return ends the whole loop, so no later column is processed once the
                    // org is missing.
                    return;
                }
                List<ComboItem> listcomitem = commonFilterColumn.getComboItems();
                // The options are cleared first, so if the org is not multi-factory or has no
                // permitted manufacturing orgs, the column is left with no options and no default.
                listcomitem.clear();
                boolean isMultiFactory = OrgHelper.isOrgEnableMultiFactory(Long.valueOf(orgId));
                if (isMultiFactory) {
                    List<ComboItem> comboItems = getManuOrgComboItemsList(Long.valueOf(orgId));
                    if (!CollectionUtils.isEmpty(comboItems)) {
                        commonFilterColumn.setComboItems(comboItems);
                        ComboItem item = comboItems.get(0);
                        // The default is empty when ORG_FIELD equals "org", otherwise the first
                        // option's value. The same value is cached under "manuorg", and
                        // setManuorgFilter only builds a filter when that cache is empty.
                        String defVal = "org".equals(ORG_FIELD) ? "" : item.getValue();
                        commonFilterColumn.setDefaultValue(defVal);
                        getPageCache().put("manuorg", defVal);
                    }
                }
            }
        }
    }

    /**
     * 注册事件监听
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Both toolbars are registered so that itemClick and beforeItemClick receive their
        // buttons.
        this.addItemClickListeners("toolbarap", "advcontoolbarap");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        String adjustType = (String) formShowParameter.getCustomParam("adjustType");
        // The comparison ignores case, so "end" also counts; a missing adjustType hides the
        // trace-down, push and sub adjustment columns.
        if (!"END".equalsIgnoreCase(adjustType)) {
            this.getView().setVisible(Boolean.FALSE, new String[]{"tbl_trackdown", "tbl_push", "subadjustbillno", "subadjustid"});
        }

    }

    /**
     * 列表查询条件设置
     */
    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        String adjustType = (String) formShowParameter.getCustomParam("adjustType");
        // The adjust type filter is added even when the parameter is missing.
        e.getQFilters().add(new QFilter("adjusttype", "=", adjustType));
        // 过滤器范围过滤
        QFilter costCenterFilter = this.getCostCenterFilter();
        if (costCenterFilter != null) {
            e.getQFilters().add(costCenterFilter);
        }
        String orgId = this.getPageCache().get("org");
        if (CadEmptyUtils.isEmpty(orgId)) {
            // With no accounting org inside this app, the list is limited to org id 0 instead of
            // being left unfiltered.
            if (AppIdHelper.isMacc(this.getView())) {
                e.getQFilters().add(new QFilter("org", "=", 0L));
            }
        } else {
            boolean isMultiFactory = OrgHelper.isOrgEnableMultiFactory(Long.valueOf(orgId));
            // For a multi-factory org a manufacturing org filter is added only when none is
            // cached, as setManuorgFilter returns null otherwise.
            if (isMultiFactory) {
                QFilter manuorgFilter = this.setManuorgFilter();
                if (manuorgFilter != null) {
                    e.getQFilters().add(manuorgFilter);
                }
            }
        }
        // Rows sort by bill number as text, descending.
        e.setOrderBy("billno desc");
    }

    /**
     * 成本中心F7按核算组织和启用状态过滤
     */
    @Override
    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
        super.filterContainerBeforeF7Select(args);
        String fieldName = args.getFieldName();
        // The prefix test also covers nested cost center field names.
        if (fieldName.startsWith("costcenter")) {
            String accountorgId = this.getPageCache().get("org");
            if (!CadEmptyUtils.isEmpty(accountorgId)) {
                // Cost centers are limited to the cached accounting org and to enable = "1"; with
                // no org cached the F7 is not narrowed here.
                args.getQfilters().add(new QFilter("accountorg", "=", Long.valueOf(accountorgId)).and(new QFilter("enable", "=", "1")));
            }
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        if (StringUtils.isBlank(itemKey))
            return;

        // Any item key containing "trackdown" triggers this, not only an exact key.
        if (itemKey.contains("trackdown")) {
            BillList billlist = this.getControl("billlistap");
            ListSelectedRowCollection selectedRows = billlist.getSelectedRows();
            ListSelectedRowCollection billSelect = selectedRows.getBillListSelectedRowCollection();
            // With nothing selected the click does nothing and shows no tip.
            if (billSelect.isEmpty()) {
                return;
            }
            // The primary keys are cast to Long, which matches the id filter in showAdjustBill.
            List<Long> wipIds = billSelect.stream().map(e -> (Long) e.getPrimaryKeyValue())
                    .collect(Collectors.toList());
            this.showAdjustBill(wipIds, "tbl_trackdown");
        }
    }

    private void showAdjustBill(List<Long> wipIds, String itemKey) {
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        String adjustType = (String) formShowParameter.getCustomParam("adjustType");
        // A selected bill matches only if it has the list's adjust type and at least one entry or
        // sub-item row that points to a generated adjustment (id above 0).
        QFilter billnoqf = new QFilter("id", "in", wipIds);
        billnoqf.and(new QFilter("adjusttype", "=", adjustType));
        billnoqf.and(new QFilter("entryentity.subadjustid", ">", 0L).or("subitementry.sitemadjustid", ">", 0L));
        // The query yields flattened rows, so one bill can give several rows, each carrying an
        // entry-level id (subadjustid) and a sub-item id (subadjustid1).
        DynamicObjectCollection wipBills = QueryServiceHelper.query("aca_wipadjustbill", "costaccount,entryentity.subadjustid AS subadjustid,entryentity.subadjustbillno AS subadjustbillno,subitementry.sitemadjustid AS subadjustid1,subitementry.sitemadjustbillno AS subadjustbillno1", new QFilter[] {billnoqf});
        // On the push path an empty result shows no tip and carries on with an empty id list.
        if (wipBills.isEmpty() && "tbl_trackdown".equals(itemKey)) {
            this.getView().showTipNotification(
                    ResManager.loadKDString("所选单据未存在下推的成本调整单。", "WipAdjustBillListPlugin_1", "macc-aca-formplugin", new Object[0]));
            return;
        }
        List<Long> adjustbills = new ArrayList<>(10);
        List<Long> costaccounts = new ArrayList<>(10);
        for (DynamicObject dyn : wipBills) {
            Long id = dyn.getLong("subadjustid");
            // Null or zero ids are skipped; the same id can still be added more than once across
            // rows.
            if (!CadEmptyUtils.isEmpty(id)) {
                adjustbills.add(id);
            }

            Long subId = dyn.getLong("subadjustid1");
            if (!CadEmptyUtils.isEmpty(subId)) {
                adjustbills.add(subId);
            }
            // A cost account is added for every row, so it may repeat; this list later narrows the
            // opened list.
            costaccounts.add(dyn.getLong("costaccount"));
        }
        // Only ids that still exist as sub bills are kept; the row limit equals the number of
        // collected ids, duplicates included.
        List<Object> ids = QueryServiceHelper.queryPrimaryKeys("cal_costadjust_subentity", new QFilter[] {new QFilter("id", "in", adjustbills)}, "", adjustbills.size());
        if (ids != null && ids.size() != 0) {
            LinkQueryPkIdCollection linkQueryPkIdCollection = new LinkQueryPkIdCollection();
            Iterator<Object> iterator = ids.iterator();
            while (iterator.hasNext()) {
                Object pkId = iterator.next();
                linkQueryPkIdCollection.addLinkQueryPkId(pkId);
            }
            QFilter costaccountFilter = new QFilter("costaccount", "in", costaccounts);
            ListShowParameter showParameter = new ListShowParameter();
            showParameter.setBillFormId("cal_costadjust_subentity");
            showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            showParameter.setShowFilter(false);
            showParameter.setShowQuickFilter(false);
            // The opened list is filtered by the source bills' cost accounts as well as by the
            // linked primary keys.
            showParameter.getListFilterParameter().setFilter(costaccountFilter);
            showParameter.setLinkQueryPkIdCollection(linkQueryPkIdCollection);
            // The cost accounts are kept as JSON and the accounting org as a string, under keys
            // prefixed "adj_" in this page's cache.
            if (!costaccounts.isEmpty()) {
                this.getPageCache().put("adj_costaccount", JSON.toJSONString(costaccounts));
            }

            String orgId = this.getPageCache().get("org");
            if (!CadEmptyUtils.isEmpty(orgId)) {
                this.getPageCache().put("adj_calorg", orgId);
            }

            this.getView().showForm(showParameter);
        } else if ("tbl_trackdown".equals(itemKey)) {
            this.getView().showTipNotification(ResManager.loadKDString("所选单据未存在下推成本调整单。", "WipAdjustBillListPlugin_2", "macc-aca-formplugin", new Object[0]));
        }
    }

    /**
     * 操作执行后
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs evt) {
        super.afterDoOperation(evt);
        switch (evt.getOperateKey()) {
            // After a successful push, the adjustments generated for the still-selected rows are
            // opened and the list is refreshed; a failed push does neither.
            case "push_donothing":
                if (evt.getOperationResult().isSuccess()) {
                    BillList billlist = this.getControl("billlistap");
                    ListSelectedRowCollection selectedRows = billlist.getSelectedRows();
                    ListSelectedRowCollection billSelect = selectedRows.getBillListSelectedRowCollection();
                    if (!billSelect.isEmpty()) {
                        List<Long> wipIds = billSelect.stream().map(e -> (Long) e.getPrimaryKeyValue())
                                .collect(Collectors.toList());
                        this.showAdjustBill(wipIds, "push_donothing");
                    }
                    this.getView().invokeOperation("refresh");
                }
                break;
            // The list is refreshed whatever the outcome of the zero adjustment operation.
            case "adjust_zero":
                this.getView().invokeOperation("refresh", OperateOption.create());
        }
    }

    /**
     * 查看和修改单据时触发
     */
    @Override
    public void beforeShowBill(BeforeShowBillFormEvent e) {
        super.beforeShowBill(e);
        BillShowParameter bsp = e.getParameter();
        String adjustType = this.getView().getFormShowParameter().getCustomParam("adjustType");
        // The opened bill receives the same adjustType, so it runs in the same mode as this list.
        bsp.setCustomParam("adjustType", adjustType);
    }

    @Override
    public void beforeItemClick(BeforeItemClickEvent e) {
        super.beforeItemClick(e);
        String entityId = "";
        switch (e.getItemKey()) {
            // Only the new button is checked; every other item passes through unchanged.
            case "tblnew":
                String orgId = this.getPageCache().get("org");
                // Creating a bill requires an accounting org chosen in the filter; otherwise the
                // click is cancelled with a tip.
                if (CadEmptyUtils.isEmpty(orgId)) {
                    this.getView().showTipNotification(ResManager.loadKDString("请输入核算组织。", "WipAdjustBillListPlugin_3", "macc-aca-formplugin", new Object[0]));
                    e.setCancel(true);
                    return;
                }
                entityId = "aca_wipadjustbill";
                // The add permission item is checked for this entity within the cached org, and
                // the click is cancelled if it is missing.
                if (!PermItemCheckHelper.isPerm(entityId, "47156aff000000ac", Long.valueOf(orgId))) {
                    String tips = ResManager.loadKDString("你没有该核算组织下新增权限，请联系管理员。", "WipAdjustBillListPlugin_4", "macc-aca-formplugin", new Object[0]);
                    this.getView().showTipNotification(tips);
                    e.setCancel(true);
                    return;
                }
                break;
        }
    }

    /**
     * 未选生产组织时，按有权限的生产组织过滤
     */
    private QFilter setManuorgFilter() {
        QFilter qfManuorg = null;
        String manuorgId = getPageCache().get("manuorg");
        // A filter is built only when no manufacturing org is cached; with one cached, this
        // returns null and setFilter adds nothing.
        if (StringUtils.isEmpty(manuorgId)) {
            String orgId = this.getPageCache().get("org");
            // setFilter calls this only after checking that the org id is not empty, so the parse
            // has a value.
            List<ComboItem> manuorgIdComboItems = ImportServiceHelper.getPermProOrgsByAccOrg(Long.valueOf(orgId), getBillEntityId(), getView().getFormShowParameter().getAppId());
            List<Long> manuorgIds = new ArrayList<Long>(16);
            // Id 0 is included so bills without a manufacturing org still match, along with every
            // permitted manufacturing org under the accounting org.
            manuorgIds.add(0L);
            if (!CollectionUtils.isEmpty(manuorgIdComboItems)) {
                for (ComboItem combo : manuorgIdComboItems) {
                    manuorgIds.add(Long.valueOf(combo.getValue()));
                }
            }
            qfManuorg = new QFilter("manuorg", "in", manuorgIds);
        }
        return qfManuorg;
    }

}
