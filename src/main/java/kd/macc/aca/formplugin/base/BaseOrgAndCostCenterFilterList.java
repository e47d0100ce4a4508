/*
 * Sets up and keeps in step the accounting-org, cost-center and manufacturing-org filters of a
 * list page, and passes the chosen values to bills opened from the list. filterContainerInit fills
 * the org and cost-center combo columns and sets their defaults. Before that, initClickEvent marks
 * whether the org selection differs from the cached org. filterContainerSearchClick writes each
 * searched value into the page cache and rebuilds the columns when the org changes. The cache keys
 * ORG_FIELD, COSTCENTER and MANUORG are the shared state read by the F7 filters, beforeShowBill
 * and getCostCenterFilter.
 */
package kd.macc.aca.formplugin.base;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.bill.BillShowParameter;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.util.StringUtils;
import kd.macc.cad.common.helper.ClickEventHelper;
import kd.macc.cad.common.helper.ImportServiceHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;

public abstract class BaseOrgAndCostCenterFilterList extends BaseListPlugin  {

	protected static final String COSTCENTER = "costcenter";
	protected  static final String ACCTORG = "org";
	protected static final String MANUORG = "manuorg";
	/**
	 * Set by initClickEvent when the org column's selection differs from the cached org.
	 * filterContainerSearchClick then drops the dependent cost-center, cost-account and period
	 * filters, so values picked under the old org are not searched.
	 */
	private volatile boolean orgClick = false;

	@Override
	public void filterContainerInit(FilterContainerInitArgs args) {
		super.filterContainerInit(args);
		// Runs before the cache is rewritten below, so it compares the column selection with the
		// org cached by the previous round.
		initClickEvent(args);
		ListShowParameter listShowParameter = (ListShowParameter) this.getView().getFormShowParameter();
		// Lookup views return here: the combo lists and the cache are left as they are, and
		// filterContainerInitArgs is not stored.
		if (listShowParameter.isLookUp()) {
			return;
		}
		// Stored so filterContainerSearchClick can rerun this method when the org filter changes.
		filterContainerInitArgs = args;
		for (FilterColumn filterColumn : args.getFilterContainerInitEvent().getCommonFilterColumns()) {
			// The org is resolved in this order: page cache, then the org custom parameter, then
			// the current user's org if it passes checkOrgFunction with code "10". It stays empty
			// if none of these applies.
			String orgId = getPageCache().get(ORG_FIELD);
			if (StringUtils.isEmpty(orgId)) {
				orgId = getCustomParam("org");
				if (CadEmptyUtils.isEmpty(orgId)) {
					long currentOrgId = RequestContext.getOrCreate().getOrgId();
					boolean isaccount = OrgUnitServiceHelper.checkOrgFunction(currentOrgId, "10");
					if (isaccount) {
						orgId = String.valueOf(currentOrgId);
					}
				}
			}
			CommonFilterColumn commonFilterColumn = (CommonFilterColumn) filterColumn;
			String fieldName = commonFilterColumn.getFieldName();
			// Org column: its options are replaced by getORGComboItemList. The first option
			// becomes the default only when no org was resolved above; for example, an empty cache
			// and no parameter give the first item's value.
			if (fieldName.startsWith(String.format("%s.", ORG_FIELD))) {
				List<ComboItem> listcomitem = commonFilterColumn.getComboItems();
				listcomitem.clear();
				List<ComboItem> acctOrgs = getORGComboItemList();
				if (!CollectionUtils.isEmpty(acctOrgs)) {
					commonFilterColumn.setComboItems(acctOrgs);
					ComboItem item = acctOrgs.get(0);
					orgId = StringUtils.isEmpty(orgId) ? item.getValue() : orgId;
				}
				// A chosen org clears the cached cost center. With no org at all the cache holds
				// "0", so the next resolution stops at the cache instead of checking the parameter
				// and user org again.
				if (StringUtils.isNotEmpty(orgId)) {
					commonFilterColumn.setDefaultValue(orgId);
					getPageCache().put(ORG_FIELD, orgId);
					getPageCache().remove(COSTCENTER);
				}else {
					getPageCache().put(ORG_FIELD, "0");
				}
			}
			// orgId is read from the cache again for each column, so it reflects this round's org
			// column only if that column came earlier in the list.
			if (fieldName.startsWith("costcenter.")) {
				List<ComboItem> listcomitem = commonFilterColumn.getComboItems();
				listcomitem.clear();
				List<ComboItem> comboItems = getCostCenterComboItemList(orgId);
				if (!CollectionUtils.isEmpty(comboItems)) {
					commonFilterColumn.setComboItems(comboItems);
					ComboItem item = comboItems.get(0);
					// When ORG_FIELD equals "org" the default is empty, so no cost center is
					// preselected. Otherwise the first cost center is preselected and cached.
					String defVal = "org".equals(ORG_FIELD) ? "" : item.getValue();
					commonFilterColumn.setDefaultValue(defVal);
					getPageCache().put(COSTCENTER, defVal);
				}
			}

		}

	}

	@Override
	public void filterContainerSearchClick(FilterContainerSearchClickArgs e) {
		super.filterContainerSearchClick(e);
		if (orgClick) {
			ClickEventHelper.deleteCustomFilter(e, "costcenter.id");
			ClickEventHelper.deleteCustomFilter(e, "costaccount.id");
			ClickEventHelper.deleteCustomFilter(e, "period.id");
		}
		Map<String, List<Map<String, List<Object>>>> filterValues = e.getSearchClickEvent().getFilterValues();
		List<Map<String, List<Object>>> customfilter = filterValues.get("customfilter");
		if (customfilter == null || customfilter.isEmpty()) {
			return;
		}
		// Each custom filter entry carries FieldName and Value lists, and only their first
		// elements are read. An entry with an empty value is skipped by continue, and so are the
		// remaining checks for that entry.
		for (int i = 0; i < customfilter.size(); i++) {
			Map<String, List<Object>> map = customfilter.get(i);
			List<Object> names = map.get("FieldName");
			if (String.format("%s.id", ORG_FIELD).equals(String.valueOf(names.get(0)))) {
				List<Object> vals = map.get("Value");
				if (vals == null || vals.isEmpty()) {
					continue;
				}
				String orgId = String.valueOf(vals.get(0));
				// An empty org id is cached as "0", the same marker filterContainerInit uses.
				getPageCache().put(ORG_FIELD, StringUtils.isEmpty(orgId) ? "0" : orgId);
				// 刷新cost
				getPageCache().remove(COSTCENTER);
				// 刷新成本中心
				filterContainerInit(this.filterContainerInitArgs);
			}
			// The cost-center and manufacturing-org selections are cached so beforeShowBill can
			// forward them.
			if ("costcenter.id".equals(String.valueOf(names.get(0)))) {
				List<Object> vals = map.get("Value");
				if (vals == null || vals.isEmpty()) {
					continue;
				}
				getPageCache().put(COSTCENTER, String.valueOf(vals.get(0)));
			}
			
			if ("manuorg.id".equals(String.valueOf(names.get(0)))) {
				List<Object> vals = map.get("Value");
				if (vals == null || vals.isEmpty()) {
					continue;
				}
				getPageCache().put(MANUORG, String.valueOf(vals.get(0)));
			}
		}
	}

	@Override
	public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
		super.filterContainerBeforeF7Select(args);
		String fieldName = args.getFieldName();
		// When the user has no org options, 1=0 makes the F7 list return nothing.
		if (fieldName.startsWith(String.format("%s.", ORG_FIELD))) {
			List<ComboItem> acctOrgs = getORGComboItemList();
			if (CadEmptyUtils.isEmpty(acctOrgs)) {
				args.getQfilters().add(QFilter.of("1=0"));
			}
		}
		if (fieldName.startsWith("costcenter.")) {
			// Uses the same org resolution as filterContainerInit. With no org the cost-center F7
			// is emptied; otherwise it is limited to enabled cost centers of that accounting org
			// with orgduty 4.
			String orgId = getPageCache().get(ORG_FIELD);
			if (StringUtils.isEmpty(orgId)) {
				orgId = getCustomParam("org");
				if (CadEmptyUtils.isEmpty(orgId)) {
					long currentOrgId = RequestContext.getOrCreate().getOrgId();
					boolean isaccount = OrgUnitServiceHelper.checkOrgFunction(currentOrgId, "10");
					if (isaccount) {
						orgId = String.valueOf(currentOrgId);
					}
				}
			}
			if (CadEmptyUtils.isEmpty(orgId)) {
				args.getQfilters().add(QFilter.of("1=0"));
			} else {
				QFilter filter = new QFilter("accountorg", "=", Long.valueOf(orgId));
				filter.and("enable", "=", Boolean.TRUE);
				filter.and("orgduty", "=", 4L);
				args.getQfilters().add(filter);
			}
		} else if (fieldName.startsWith("period")) {
			args.getQfilters().add(new QFilter("isadjustperiod", "=", false));
			String costAccountId = getPageCache().get("costaccount");
			if (!CadEmptyUtils.isEmpty(costAccountId)) {
				DynamicObject sysCtrlEntity = getPeriodSetDynamicObject(Long.valueOf(costAccountId));
				if (sysCtrlEntity != null) {
					Long startPeriod = sysCtrlEntity.getLong("startperiod");
					QFilter idQf = new QFilter("id", ">=", startPeriod);
					idQf.and(new QFilter("periodtype", "=", sysCtrlEntity.getLong("periodtype")));
					args.getQfilters().add(idQf);
				}
			}
		} 
	}
	
	/**
	 * Queries one system-control row whose entry matches the cost account, aliasing the entry's
	 * start period, current period and calendar-policy period type. The caller handles a null
	 * result by adding no period range.
	 */
	private DynamicObject getPeriodSetDynamicObject(Long costaccountId) {
		QFilter costaccountFilter = new QFilter("entry.costaccount", "=", costaccountId);
		return QueryServiceHelper.queryOne("cal_sysctrlentity", "id,entry.startperiod startperiod,entry.currentperiod currentperiod,entry.calpolicy.periodtype periodtype", new QFilter[] {costaccountFilter});
	}


	/**
	 * 根据组织过滤项当前选中值与缓存中的组织是否一致，标记是否切换了核算组织
	 * 
	 * @param args
	 */
	private void initClickEvent(FilterContainerInitArgs args) {
		List<FilterColumn> filterColumns = args.getFilterContainerInitEvent().getCommonFilterColumns();
		Iterator<FilterColumn> iterator = filterColumns.iterator();
		String org = getPageCache().get(ORG_FIELD);

		while (iterator.hasNext()) {
			FilterColumn filterColumn = iterator.next();

			CommonFilterColumn commonFilterColumn = (CommonFilterColumn) filterColumn;
			String fieldName = commonFilterColumn.getFieldName();

			List<?> selectValue = (List<?>) ClickEventHelper.getSelectValue(commonFilterColumn.getClass(),
					commonFilterColumn);

			// With no selection the compared value is the empty string, so any non-empty cached
			// org counts as a change.
			boolean selNotNull = (selectValue != null && selectValue.size() > 0);
			Object defaultValue = "";
			if (selNotNull)
				defaultValue = selectValue.get(0);

			if (fieldName.startsWith("org.")) {
				// With no cached org the flag keeps its value from the previous round.
				if (org != null && !"".equals(org)) {
					if (!defaultValue.equals(org)) {
						orgClick = true;
					} else {
						orgClick = false;
					}
				}
			}
		}
	}

	/**
	 * Forwards the cached org, cost center and manufacturing org as custom parameters of the bill
	 * opened from the list, under the same keys used in the cache.
	 */
	public void beforeShowBill(BeforeShowBillFormEvent e) {
		BillShowParameter bsp = e.getParameter();
		String acctOrg = getPageCache().get(ORG_FIELD);
		String costCenter = getPageCache().get(COSTCENTER);
		String manuorg = getPageCache().get(MANUORG);
		bsp.setCustomParam(ORG_FIELD, acctOrg);
		bsp.setCustomParam(COSTCENTER, costCenter);
		bsp.setCustomParam(MANUORG, manuorg);
	}

	/**
	 * Overridable source for the cost-center column's options. getCostCenterFilter does not use it
	 * and calls getCostCenterComboItemListBy directly.
	 */
	protected List<ComboItem> getCostCenterComboItemList(String orgId) {
		return getCostCenterComboItemListBy(orgId);
	}
	
	/**
	 * Returns null when a cost center is cached or when the cached org has no cost-center options.
	 * Otherwise it limits to all options of that org; for example, values "101" and "102" give
	 * costcenter in (101, 102). Every option value must parse as a long.
	 */
	protected QFilter getCostCenterFilter() {
		QFilter qfCostCenter = null;
		String costCenterId = getPageCache().get(COSTCENTER);
		if (StringUtils.isEmpty(costCenterId)) {
			String orgId = getPageCache().get(ORG_FIELD);
			List<ComboItem> costCenterComboItems = getCostCenterComboItemListBy(orgId);
			if(!CollectionUtils.isEmpty(costCenterComboItems)) {
				List<Long> costCenterIds = new ArrayList<>(16);
				for(ComboItem combo : costCenterComboItems) {
					costCenterIds.add(Long.valueOf(combo.getValue()));
				}
				qfCostCenter = new QFilter(COSTCENTER, "in", costCenterIds);
			}
		}
		return qfCostCenter;
	}
	
	/**
	 * Passes the list's bill entity id and the form's app id along with the accounting org.
	 */
	protected List<ComboItem> getManuOrgComboItemsList(Long orgId){
		return ImportServiceHelper.getPermProOrgsByAccOrg(orgId, getBillEntityId(), getView().getFormShowParameter().getAppId());
	}

}
