/*
 * Makes a list's common filter panel cascade from accounting organisation to cost account, then to
 * period and to manufacturing organisation, with the page cache holding each choice.
 * filterContainerInit fills each column's combo items from the cached value of the column above it
 * and writes its own default back to the cache. filterContainerSearchClick copies the submitted
 * values into the cache and reruns that init, either fully or only for period and manuorg, so the
 * dependent lists follow the new choice. F7 pickers get matching QFilters, or a "1=0" filter that
 * matches no row when the needed parent value is missing. beforeShowBill passes the cached values
 * on to the bill form that opens.
 */
package kd.macc.aca.formplugin.base;

import com.google.common.collect.Maps;

import java.lang.reflect.AccessibleObject;
import java.lang.reflect.Field;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.list.LinkQueryPkIdCollection;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.orm.util.ReflectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.macc.cad.common.helper.AppIdHelper;
import kd.macc.cad.common.helper.ClickEventHelper;
import kd.macc.cad.common.helper.ImportServiceHelper;
import kd.macc.cad.common.helper.OrgHelper;
import kd.macc.cad.common.helper.StartCostHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;

public abstract class BaseOrgAndCostAccountListPlugin extends BaseListPlugin {
	/**
	 * When true, resetCostAccount leaves the cost account default empty instead of picking the
	 * first listed account.
	 */
	protected Boolean isCostAccountDef = false;

	protected static final String COSTACCOUNT = "costaccount";
	protected static final String ACCTORG = "org";

	// 核算组织是否被切换
	private volatile boolean orgClick = false;
	/**
	 * Period items from the last resetPeriod call; setPeriodValue checks submitted period values
	 * against this list.
	 */
	private List<ComboItem> comboItems;

	@Override
	public void filterContainerInit(FilterContainerInitArgs args) {
		// This must run before the full init, because resetOrg overwrites the cached organisation
		// that initClickEvent compares against.
		initClickEvent(args);
		filterContainerInit(args, null);
	}

	/**
	 * A null or empty initName handles every common column; otherwise only columns whose field
	 * name contains it are handled, e.g. "period" matches "period.id".
	 */
	private void filterContainerInit(FilterContainerInitArgs args, String initName) {
		super.filterContainerInit(args);
		FormShowParameter formShowParameter = this.getView().getFormShowParameter();
		ListShowParameter listShowParameter = (ListShowParameter) formShowParameter;
		// Lookup lists keep the superclass setup only and skip all cascading.
		if (listShowParameter.isLookUp()) {
			return;
		}
		// Kept so filterContainerSearchClick can rerun this init with the same columns.
		this.filterContainerInitArgs = args;
		for (FilterColumn filterColumn : args.getFilterContainerInitEvent().getCommonFilterColumns()) {
			// Read again for each column, so a column later in the loop sees the organisation that
			// resetOrg cached for an earlier column.
			List<Object> orgIdList = this.getOrgCache();
			CommonFilterColumn commonFilterColumn = (CommonFilterColumn) filterColumn;
			String fieldName = commonFilterColumn.getFieldName();
			if (StringUtils.isNotEmpty(initName) && !fieldName.contains(initName)) {
				continue;
			}
			if (fieldName.startsWith(String.format("%s.", ORG_FIELD))) {
				this.resetOrg(commonFilterColumn, orgIdList);
			}

			if (fieldName.startsWith("costaccount.")) {
				this.resetCostAccount(commonFilterColumn, orgIdList);
			}

			if (fieldName.startsWith("period.")) {
				// resetCostAccount writes this cache key earlier in the same pass if the cost
				// account column comes before the period column.
				String costAccountId = this.getPageCache().get(COSTACCOUNT);
				this.resetPeriod(commonFilterColumn, costAccountId);
			}
			if (fieldName.startsWith("manuorg.")) {
				this.resetManuorg(commonFilterColumn, orgIdList);
			}
		}
	}

	@Override
	public void filterContainerBeforeF7Select(final BeforeFilterF7SelectEvent args) {
		super.filterContainerBeforeF7Select(args);
		String fieldName = args.getFieldName();
		if (fieldName.startsWith(COSTACCOUNT)) {
			List<Object> orgIdList = this.getOrgCache();
			if (!CadEmptyUtils.isEmpty(orgIdList)) {
				// Only the first cached organisation is used; String.valueOf first handles cached
				// entries that come back from JSON as either strings or numbers.
				Long orgId = Long.valueOf(String.valueOf(orgIdList.get(0)));
				getCostAccountIdsFilter(args, orgId);
			} else {
				// "1=0" is never true, so the picker shows no accounts until an organisation is
				// chosen.
				args.getQfilters().add(QFilter.of("1=0"));
			}
		} else if (fieldName.startsWith(String.format("%s.", ORG_FIELD))) {
			// The organisation list is only tested for emptiness here; it does not restrict the
			// picker's rows.
			List<ComboItem> acctOrgs = this.getORGComboItemList();
			if (CadEmptyUtils.isEmpty(acctOrgs)) {
				args.getQfilters().add(QFilter.of("1=0"));
			}
		} else if (fieldName.startsWith("period")) {
			String costAccountId = this.getPageCache().get(COSTACCOUNT);
			if (!CadEmptyUtils.isEmpty(costAccountId)) {
				// Periods are limited to ids at or above the account's start period with the same
				// period type, and adjustment periods are left out. If no control entry exists, no
				// filter is added.
				DynamicObject sysCtrlEntity = getPeriodSetDynamicObject(Long.valueOf(costAccountId));
				if (sysCtrlEntity != null) {
					Long startPeriod = sysCtrlEntity.getLong("startperiod");
					QFilter idQf = new QFilter("id", ">=", startPeriod);
					idQf.and("periodtype", "=", sysCtrlEntity.getLong("periodtype"));
					args.getQfilters().add(new QFilter("isadjustperiod", "=", false));
					args.getQfilters().add(idQf);
				}
			} else {
				args.getQfilters().add(QFilter.of("1=0"));
			}
		} else if (fieldName.startsWith("manuorg")) {
			List<Object> orgIdList = this.getOrgCache();
			if (!CadEmptyUtils.isEmpty(orgIdList)) {
				Long orgId = Long.valueOf(String.valueOf(orgIdList.get(0)));
				// Production organisations are limited to those the user may use under the first
				// cached accounting organisation.
				List<Long> userHasPermProOrgsByAccOrg = ImportServiceHelper.getUserHasPermProOrgsByAccOrg(orgId,
						getBillEntityId(), AppIdHelper.getCurAppNumAndDefaultSca(this.getView()));
				args.getQfilters().add(new QFilter("id", "in", userHasPermProOrgsByAccOrg));
			} else {
				args.getQfilters().add(QFilter.of("1=0"));
			}
		}
	}

	protected void getCostAccountIdsFilter(BeforeFilterF7SelectEvent args, Long orgId) {
		// An empty orgId adds no filter, so the picker is left unrestricted.
		if (!CadEmptyUtils.isEmpty(orgId)) {
			QFilter enabledCostAccountIdsFilter = StartCostHelper.getEnabledCostAccountIdsFilter(orgId, AppIdHelper.getCurAppNumAndDefaultSca(this.getView()));
			args.getQfilters().add(enabledCostAccountIdsFilter);
		}
	}

	protected DynamicObject getPeriodSetDynamicObject(Long costaccountId) {
		QFilter costaccountFilter = new QFilter("entry.costaccount", "=", costaccountId);
		// The column aliases startperiod and periodtype are the names that
		// filterContainerBeforeF7Select reads back from the row.
		return QueryServiceHelper.queryOne("cal_sysctrlentity",
				"id,entry.startperiod startperiod,entry.currentperiod currentperiod,entry.calpolicy.periodtype periodtype",
				new QFilter[] { costaccountFilter });
	}

	/**
	 * 判断核算组织的选中值是否与缓存的组织不同
	 */
	private void initClickEvent(FilterContainerInitArgs args) {

		// The raw iterator is cast per element; each common column is assumed to be a
		// CommonFilterColumn.
		List<FilterColumn> filterColumns = args.getFilterContainerInitEvent().getCommonFilterColumns();
		Iterator iterator = filterColumns.iterator();
		String org = this.getPageCache().get(ORG_FIELD);
		while (iterator.hasNext()) {
			FilterColumn filterColumn = (FilterColumn) iterator.next();
			CommonFilterColumn commonFilterColumn = (CommonFilterColumn) filterColumn;
			String fieldName = commonFilterColumn.getFieldName();
			List selectValue = (List) ClickEventHelper.getSelectValue(commonFilterColumn.getClass(),
					commonFilterColumn);
			boolean selNotNull = selectValue != null && selectValue.size() > 0;
			// An empty selection compares as "", so any cached organisation makes orgClick true.
			Object defaultValue = "";
			if (selNotNull) {
				defaultValue = selectValue.get(0);
			}

			// The cached value is a JSON list written by putOrgCache, and only its first entry is
			// compared. The comparison uses equals, so a selected value must match the cached
			// string in type as well as value.
			if (fieldName.startsWith("org.") && org != null && !"".equals(org)) {
				List<String> list = (List<String>) SerializationUtils.fromJsonString(org, List.class);
				String oldOrgId = list.get(0);
				if (!defaultValue.equals(oldOrgId)) {
					this.orgClick = true;
				} else {
					this.orgClick = false;
				}
			}
		}
	}

	private void resetManuorg(CommonFilterColumn commonFilterColumn, List<Object> orgIdList) {
		List<ComboItem> listcomitem = commonFilterColumn.getComboItems();
		// The list is cleared first, so an organisation with no permitted production organisations
		// leaves the column empty and the cached manuorg untouched.
		listcomitem.clear();
		if (!CollectionUtils.isEmpty(orgIdList)) {
			Long orgId = Long.valueOf(String.valueOf(orgIdList.get(0)));
			List<ComboItem> comboItems = ImportServiceHelper.getPermProOrgsByAccOrg(orgId, this.getBillEntityId(),
					this.getView().getFormShowParameter().getAppId());
			if (!CollectionUtils.isEmpty(comboItems)) {
				commonFilterColumn.setComboItems(comboItems);
				ComboItem item = comboItems.get(0);
				// When ORG_FIELD is "org" the default is empty; otherwise the first production
				// organisation becomes the default.
				String defVal = "org".equals(ORG_FIELD) ? "" : item.getValue();
				// 基础资料控件，默认改为空，由用户自己选择，不需要默认按当前用户默认实体的第一条来赋值
				commonFilterColumn.setDefaultValue(defVal);
				this.getPageCache().put("manuorg", defVal);
			}
		}
	}

	/**
	 * 按用户有权限的核算组织过滤
	 */
	protected void resetOrg(CommonFilterColumn commonFilterColumn, List<Object> orgIdList) {
		List<ComboItem> listcomitem = commonFilterColumn.getComboItems();
		// Cleared first; if the user has no permitted organisations, the column stays empty and
		// the cache is not changed.
		listcomitem.clear();
		List<ComboItem> acctOrgs = this.getORGComboItemList();
		if (CadEmptyUtils.isEmpty(acctOrgs)) {
			return;
		}

		String defOrgId = null;

		commonFilterColumn.setComboItems(acctOrgs);
		ComboItem item = acctOrgs.get(0);
		String defVal = item.getValue();
		// 设置页面参数
		FormShowParameter formShowParameter = this.getView().getFormShowParameter();
		String source = formShowParameter.getCustomParam("source");
		// A HyperLink source with a non-blank "org" parameter replaces the first listed
		// organisation as the default. The + "" turns a missing parameter into "null", which the
		// next check rejects.
		if ("HyperLink".equals(source)) {
			String org = formShowParameter.getCustomParam("org") + "";
			if (!CadEmptyUtils.isEmpty(org) && !"null".equals(org)) {
				// 核算组织通过前展程序给定参数
				defVal = org;
			}
		}
		// defOrgId is still null at this point, so it takes defVal.
		defOrgId = StringUtils.isEmpty(defOrgId) ? defVal : defOrgId;
		// An organisation already cached wins over the default; only an empty cache falls back,
		// e.g. no cache and first item "100" gives ["100"].
		if (CadEmptyUtils.isEmpty(orgIdList)) {
			orgIdList = Collections.singletonList(defOrgId);
		}
		commonFilterColumn.setDefaultValues(orgIdList);
		// putOrgCache also removes the cached cost account, so resetCostAccount rebuilds it for
		// the new organisation.
		this.putOrgCache(orgIdList);
	}

	/**
	 * 将默认核算组织下可用成本核算账簿过滤，新增页面只展示可用的成本核算账簿
	 */
	protected void resetCostAccount(CommonFilterColumn commonFilterColumn, List<Object> orgIdList) {
		List<ComboItem> listcomitem = commonFilterColumn.getComboItems();
		listcomitem.clear();
		List<ComboItem> comboItems = this.getCostAccountComboItemListBy(orgIdList);
		if (CollectionUtils.isEmpty(comboItems)) {
			return;
		}
		commonFilterColumn.setComboItems(comboItems);

		ComboItem item = comboItems.get(0);
		String defVal = this.isCostAccountDef ? "" : item.getValue();
		// 设置页面参数
		FormShowParameter formShowParameter = this.getView().getFormShowParameter();
		String source = formShowParameter.getCustomParam("source");
		if ("HyperLink".equals(source)) {
			String costaccount = formShowParameter.getCustomParam(COSTACCOUNT) + "";
			if (!CadEmptyUtils.isEmpty(costaccount) && !"null".equals(costaccount)) {
				// 成本账簿通过前展程序给定参数
				defVal = costaccount;
			}
		}
		commonFilterColumn.setDefaultValue(defVal);
		// Cached so the period column in this pass and beforeShowBill both see the chosen account.
		this.getPageCache().put(COSTACCOUNT, defVal);
	}

	/**
	 * 将开启期间的之前的冲回期间过滤，之后没开放的期间过滤
	 */
	protected void resetPeriod(CommonFilterColumn commonFilterColumn, String costAccountId) {
		List<ComboItem> listcomitem = commonFilterColumn.getComboItems();
		listcomitem.clear();

		// With no cost account cached, period items are fetched for account 0.
		Long costAccount = 0L;

		if (StringUtils.isNotEmpty(costAccountId)) {
			costAccount = Long.parseLong(costAccountId);
		}

		this.comboItems = this.getPeriodComboItemsByLast(costAccount);

		if (CollectionUtils.isEmpty(this.comboItems)) {
			return;
		}

		// Runs before setComboItems so that a current period selection missing from the new list
		// is added to it.
		dealSelectVal(comboItems, commonFilterColumn);
		commonFilterColumn.setComboItems(this.comboItems);

		String defVal = this.comboItems.get(0).getValue();

		// 设置页面参数
		FormShowParameter formShowParameter = this.getView().getFormShowParameter();

		boolean linkQuery = false;
		try {
			LinkQueryPkIdCollection linkQueryPkIdCollection = ((ListShowParameter) formShowParameter)
					.getLinkQueryPkIdCollection();
			linkQuery = !CadEmptyUtils.isEmpty(linkQueryPkIdCollection);
		} catch (Exception e) {
			logger.error("getLinkQueryPkIdCollection error ->{}", e.getMessage());
		}

		if (linkQuery) {
			// A list opened with linked primary keys gets no default period.
			defVal = "";
		} else {
			// 前展过来的查询
			String source = formShowParameter.getCustomParam("source");
			if ("HyperLink".equals(source)) {
				String period = formShowParameter.getCustomParam("period") + "";
				if (!CadEmptyUtils.isEmpty(period) && !"null".equals(period)) {
					// 期间通过前展程序给定参数
					defVal = period;
				}
			}
		}

		commonFilterColumn.setDefaultValue(defVal);
		this.getPageCache().put("period", defVal);
	}

	private void dealSelectVal(List<ComboItem> listcomitem, CommonFilterColumn commonFilterColumn) {
		Map<String, List<Object>> valuemap = null;
		try {
			// The column's selected values are read through reflection from its commonFilters map,
			// keyed by field name; if this fails, valuemap stays null and the list is left as it
			// is.
			Field field = ReflectionUtils.findField(commonFilterColumn.getClass(), "commonFilters");
			AccessibleObject.setAccessible(new AccessibleObject[] { field }, true);
			valuemap = (Map<String, List<Object>>) field.get(commonFilterColumn);
		} catch (Exception e) {
			logger.error("反射获取属性失败", e);
		}
		if (valuemap != null && valuemap.containsKey(commonFilterColumn.getFieldName())) {
			List<Object> selectedValues = valuemap.get(commonFilterColumn.getFieldName());
			if (CadEmptyUtils.isEmpty(selectedValues) || selectedValues.get(0) == null) {
				return;
			}
			try {
				Long periodId = Long.valueOf(selectedValues.get(0).toString());
				boolean contain = false;
				for (ComboItem item : listcomitem) {
					if (item.getValue().equals(String.valueOf(periodId))) {
						contain = true;
					}
				}
				// A selected period missing from the list is loaded from bd_period and appended,
				// e.g. items "1","2" with selection 5 gain an item "5". A non-numeric selection
				// throws and is logged.
				if (!contain) {
					DynamicObject periodDyn = BusinessDataServiceHelper.loadSingleFromCache(periodId, "bd_period");
					if (periodDyn != null) {
						ComboItem item = new ComboItem();
						item.setCaption(new LocaleString(periodDyn.getString("name")));
						item.setValue(periodDyn.getString("id"));
						listcomitem.add(item);
					}
				}
			} catch (Exception ex) {
				logger.info("处理出错", ex);
			}
		}
	}

	@Override
	public void filterContainerSearchClick(FilterContainerSearchClickArgs e) {

		super.filterContainerSearchClick(e);
		// 判断是否改变了核算组织
		if (this.orgClick) {
			ClickEventHelper.deleteCustomFilter(e, COSTACCOUNT + ".id");
			ClickEventHelper.deleteCustomFilter(e, "period.id");
		}
		if (!CadEmptyUtils.isEmpty(e.getCurrentCommonFilter())) {
			// Picking a cost account also drops the period filter, since period choices depend on
			// the account.
			if ((COSTACCOUNT + ".id").equals(((List) e.getCurrentCommonFilter().get("FieldName")).get(0))) {
				ClickEventHelper.deleteCustomFilter(e, "period.id");
			}
		}

		Map<String, List<Map<String, List<Object>>>> filterValues = e.getSearchClickEvent().getFilterValues();
		List<Map<String, List<Object>>> customfilter = filterValues.get("customfilter");
		if (customfilter == null || customfilter.isEmpty()) {
			return;
		}

		// Stays empty unless a period value is submitted, and then setPeriodValue does nothing.
		Map<String, List<Object>> nowPeriodMap = Maps.newHashMapWithExpectedSize(16);
		for (int i = 0; i < customfilter.size(); i++) {
			Map<String, List<Object>> map = customfilter.get(i);
			List<Object> names = map.get("FieldName");
			if (String.format("%s.id", ORG_FIELD).equals(String.valueOf(names.get(0)))) {
				List<Object> vals = map.get("Value");
				if (CadEmptyUtils.isEmpty(vals)) {
					continue;
				}
				String orgId = (String) vals.get(0);
				List<Long> hasPermAccountOrgIds = OrgHelper.getHasPermAccountOrgIds(this.getBillEntityId(),
						AppIdHelper.getCurAppNum(getView()));
				// An empty or unpermitted organisation clears the cache to "", so getOrgCache
				// returns null and the full reinit below falls back to the first permitted
				// organisation.
				if (CadEmptyUtils.isEmpty(orgId) || !hasPermAccountOrgIds.contains(Long.parseLong(orgId))) {
					this.getPageCache().put(ORG_FIELD, "");
					this.getPageCache().remove(COSTACCOUNT);
					ClickEventHelper.deleteCustomFilter(e, "org.id");
				} else {
					this.putOrgCache(vals);
				}
				// Full reinit so that cost account, period and manuorg are rebuilt for the
				// organisation now cached.
				this.filterContainerInit(this.filterContainerInitArgs);
			}
			if ((COSTACCOUNT + ".id").equals(String.valueOf(names.get(0)))) {
				List<Object> vals = map.get("Value");
				if (vals == null || vals.isEmpty()) {
					continue;
				}
				String val = String.valueOf(vals.get(0));
				this.getPageCache().put(COSTACCOUNT, val);
				// Period is rebuilt first from the newly cached account, then manuorg.
				this.filterContainerInit(this.filterContainerInitArgs, "period");
				this.filterContainerInit(this.filterContainerInitArgs, "manuorg");
			}
			if ("manuorg.id".equals(String.valueOf(names.get(0)))) {
				List<Object> vals = map.get("Value");
				if (vals == null || vals.isEmpty()) {
					continue;
				}
				this.getPageCache().put("manuorg", String.valueOf(vals.get(0)));
			}
			if ("period.id".equals(String.valueOf(names.get(0)))) {
				List<Object> vals = map.get("Value");
				if (vals == null || vals.isEmpty()) {
					continue;
				}
				// The map itself is kept so setPeriodValue can change the submitted value in
				// place.
				nowPeriodMap = map;
				String val = String.valueOf(vals.get(0));
				this.getPageCache().put("period", val);
			}
		}
		setPeriodValue(nowPeriodMap);
	}

	private void setPeriodValue(Map<String, List<Object>> nowPeriodMap) {
		if (CadEmptyUtils.isEmpty(nowPeriodMap)) {
			return;
		}
		// With no periods listed, the submitted period is replaced by "" in the filter's own value
		// list.
		if (CadEmptyUtils.isEmpty(this.comboItems)) {
			List<Object> value = nowPeriodMap.get("Value");
			if (!CadEmptyUtils.isEmpty(value)) {
				value.clear();
				value.add("");
				this.getPageCache().put("period", "");
			}
		} else {
			List<Object> values = nowPeriodMap.get("Value");
			if (!CadEmptyUtils.isEmpty(values)) {
				Set<String> itemValues = this.comboItems.stream().map(o -> o.getValue()).collect(Collectors.toSet());
				if ("".equals(values.get(0))) {
					this.getView().getPageCache().put("period", "");
				} else if (!itemValues.contains(values.get(0))) {
					values.clear();
					values.add(this.comboItems.get(0).getValue());
					this.getView().getPageCache().put("period", this.comboItems.get(0).getValue());
				}
			}
		}
	}

	protected void putOrgCache(List<Object> vals) {
		// Stored as JSON, and the cost account cache is dropped so it is rebuilt for the new
		// organisation.
		this.getPageCache().put(ORG_FIELD, SerializationUtils.toJsonString(vals));
		this.getPageCache().remove(COSTACCOUNT);
	}

	protected List<Object> getOrgCache() {
		// Returns null, not an empty list, when nothing is cached.
		String orgId = this.getPageCache().get(ORG_FIELD);
		if (StringUtils.isNotEmpty(orgId)) {
			return (List<Object>) SerializationUtils.fromJsonString(orgId, List.class);
		}
		return null;
	}

	public void beforeShowBill(BeforeShowBillFormEvent e) {
		BillShowParameter bsp = e.getParameter();
		String acctOrg = this.getPageCache().get(ORG_FIELD);
		String costAccount = this.getPageCache().get(COSTACCOUNT);
		String manuorg = this.getPageCache().get("manuorg");

		// The raw JSON list goes under ORG_FIELD, and its first entry alone goes under "orgId".
		bsp.setCustomParam(ORG_FIELD, acctOrg);
		if (!StringUtils.isEmpty(acctOrg)) {
			List<Object> orgList = (List<Object>) SerializationUtils.fromJsonString(acctOrg, List.class);
			if (orgList != null && !orgList.isEmpty()) {
				bsp.setCustomParam("orgId", orgList.get(0));
			}
		}
		bsp.setCustomParam(COSTACCOUNT, costAccount);
		bsp.setCustomParam("manuorg", manuorg);
	}
}
