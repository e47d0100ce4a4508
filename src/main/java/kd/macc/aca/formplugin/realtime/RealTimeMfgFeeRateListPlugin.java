/*
 * Builds the filter panel and lookups for the real-time manufacturing fee rate list around the org
 * taken from the inherited org cache. Filter-panel setup fills cost center combo columns for that
 * org. F7 handlers narrow cost center and cost account lookups to it. A search click saves the
 * chosen cost center id in the page cache under "costcenter". Opening a bill then passes that
 * cached value on as a custom parameter, so the bill gets whatever the last search stored.
 */
package kd.macc.aca.formplugin.realtime;

import java.util.List;
import java.util.Map;

import kd.bos.bill.BillShowParameter;
import kd.bos.context.RequestContext;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.macc.aca.formplugin.base.BaseOrgAndCostAccountListPlugin;
import kd.macc.cad.common.helper.AppIdHelper;
import kd.macc.cad.common.helper.StartCostHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;

/**
 * 实时制造费用计算率及分配率 列表插件
 **/
public class RealTimeMfgFeeRateListPlugin extends BaseOrgAndCostAccountListPlugin {

    /**
     * 打开列表过滤前确定根据表单进行何种过滤
     */
    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);

    }

    /**
     * 初始化高级页面
     * @param args 参数
     */
    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        super.filterContainerInit(args);
        ListShowParameter listShowParameter = (ListShowParameter) this.getView().getFormShowParameter();
        // Lookup views return here, before the args are stored and before any column is changed.
        if (listShowParameter.isLookUp()) {
            //是否查找界面，查找界面不需特殊处理
            return;
        }
        // The args are kept in the inherited field before the columns are changed.
        filterContainerInitArgs = args;
        List<FilterColumn> commonFilterColumns = args.getFilterContainerInitEvent().getCommonFilterColumns();
        for (FilterColumn filterColumn : commonFilterColumns) {
             // The org is resolved again for every column, although the result never depends on
             // the column. It is the first cached org if there is one, or else the current context
             // org if it passes the function check, or else null.
             List<Object> orgCache = this.getOrgCache();

            String orgId = null;
            if (CadEmptyUtils.isEmpty(orgCache)) {
                // 页面业务类型的核算组织为空时，取当前上下文的组织，f7会自动拦截非核算组织的录入，数据控制也会卡
                long currentOrgId = RequestContext.getOrCreate().getOrgId();
                // If the current org fails this check, orgId stays null and the cost center items
                // below are built for a null org.
                boolean isAccount = OrgUnitServiceHelper.checkOrgFunction(currentOrgId, "10");
                if (isAccount) {
                    orgId = String.valueOf(currentOrgId);
                }
            }else {
                // The cached entry is cast straight to String here, while the F7 handler goes
                // through String.valueOf and so also accepts non-String entries.
                orgId = (String) orgCache.get(0);
            }

            CommonFilterColumn commonFilterColumn = (CommonFilterColumn) filterColumn;
            String fieldName = commonFilterColumn.getFieldName();
            // Only columns on a sub-field of costcenter, such as "costcenter.id", get their items
            // replaced.
            if (fieldName.startsWith("costcenter.")) {
                List<ComboItem> listcomitem = commonFilterColumn.getComboItems();
                // The existing items are cleared in place first. When the helper returns nothing,
                // the column is left with no items rather than its defaults.
                listcomitem.clear();
                List<ComboItem> comboItems = getCostCenterComboItemListBy(orgId);
                if (!CollectionUtils.isEmpty(comboItems)) {
                    commonFilterColumn.setComboItems(comboItems);
                }
            }
        }
    }

    /**
     * F7前过滤成本中心和成本账簿
     */
    @Override
    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
        super.filterContainerBeforeF7Select(args);
        String fieldName = args.getFieldName();
        // The prefix has no dot, so both "costcenter" itself and its sub-fields match.
        if (fieldName.startsWith("costcenter")) {
            List<Object> orgIdList = getOrgCache();

            if (!CadEmptyUtils.isEmpty(orgIdList)) {
                // Going through String.valueOf lets both String and Long cache entries parse. A
                // non-numeric entry throws NumberFormatException.
                Long orgId = Long.valueOf(String.valueOf(orgIdList.get(0)));
                if (!CadEmptyUtils.isEmpty(orgId)) {
                    // This is appended to any filters already on the event, including those added
                    // by the super call.
                    QFilter filter = new QFilter("accountorg", "=", orgId);
                    filter.and("enable", "=", true);
                    filter.and("orgduty", "=", 4L);
                    args.getQfilters().add(filter);
                }
            }
        } else if (fieldName.startsWith(COSTACCOUNT)) {
            List<Object> orgIdList = getOrgCache();
            if (!CadEmptyUtils.isEmpty(orgIdList)) {
                QFilter enabledCostAccountIdsFilter = StartCostHelper.getEnabledFilter(orgIdList, AppIdHelper.getCurAppNumAndDefaultSca(getView()));
                List<QFilter> qfilters = args.getQfilters();
                // Unlike the cost center branch, this branch drops every filter already present,
                // so only the enabled-cost-account filter applies.
                qfilters.clear();
                qfilters.add(enabledCostAccountIdsFilter);
            }
        }
    }

    /**
     * 缓存过滤中所选的成本中心，供打开单据时传递
     */
    @Override
    public void filterContainerSearchClick(FilterContainerSearchClickArgs e) {
        super.filterContainerSearchClick(e);
        Map<String, List<Map<String, List<Object>>>> filterValues = e.getSearchClickEvent().getFilterValues();
        List<Map<String, List<Object>>> customfilter = filterValues.get("customfilter");
        if (customfilter == null || customfilter.isEmpty()) {
            return;
        }
        String costcenterPageCache = null;
        // Every entry is scanned, so if several match, the last one wins. If none match, null is
        // stored.
        for (int i = 0; i < customfilter.size(); i++) {
            Map<String, List<Object>> map = customfilter.get(i);
            List<Object> names = map.get("FieldName");
            //下拉选取的成本中心
            if ("costcenter.id".equals(String.valueOf(names.get(0)))) {
                List<Object> vals = map.get("Value");
                if (vals != null && !vals.isEmpty()) {
                    costcenterPageCache = String.valueOf(vals.get(0));
                }
            }
        }
        // The value is written even when it is null, which replaces a cost center cached by an
        // earlier search.
        this.getPageCache().put("costcenter", costcenterPageCache);
    }

    @Override
    public void beforeShowBill(BeforeShowBillFormEvent e) {
        super.beforeShowBill(e);
        BillShowParameter bsp = e.getParameter();
        // For example, after a search on cost center id 123, the bill gets custom param
        // "costcenter" = "123".
        String costCenter = this.getPageCache().get("costcenter");
        bsp.setCustomParam("costcenter", costCenter);
    }
}
