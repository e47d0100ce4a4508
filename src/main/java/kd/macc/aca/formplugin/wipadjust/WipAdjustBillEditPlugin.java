/*
 * Drives the edit form of a cost adjustment bill for in-process products. The bill has a header
 * quantity adjustment, cost entry rows with amount adjustments, sub-material rows under each
 * entry, and a sub-item detail grid. Choosing a cost object fills the entries and sub rows from
 * helper data and marks them "sysImport". Later edits keep every "after adjust" value equal to the
 * base value plus its adjustment, and spread an entry's adjustment over its sub rows. Sub-item
 * details live as JSON on each sub row; the detail grid is rebuilt from that JSON and written back
 * to it, with the page cache keys "org" and "subIndex" linking the steps. F7 lists are filtered by
 * the accounting org. Deleting system rows is blocked, and an adjust-to-zero action negates all
 * balances in place.
 */
package kd.macc.aca.formplugin.wipadjust;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.util.Tuple2;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.BasedataProp;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.SubEntryGrid;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.SelectRowsEventListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.StringUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.aca.algox.utils.BigDecimalUtil;
import kd.macc.aca.algox.utils.CostaccountHelper;
import kd.macc.aca.common.constants.WipAdjustConstants;
import kd.macc.aca.common.constants.WipAdjustSubItem;
import kd.macc.aca.common.helper.PermItemCheckHelper;
import kd.macc.aca.common.helper.WipAdjustHelper;
import kd.macc.cad.common.helper.CalcKeycolHelper;
import kd.macc.cad.common.helper.CurrencyHelper;
import kd.macc.cad.common.helper.ElementHelper;
import kd.macc.cad.common.helper.FillBatchHelper;
import kd.macc.cad.common.helper.ImportServiceHelper;
import kd.macc.cad.common.helper.OrgHelper;
import kd.macc.cad.common.helper.PeriodHelper;
import kd.macc.cad.common.helper.StartCostHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;

/**
 * 类描述：在产品成本调整单-编辑器插件
*/
public class WipAdjustBillEditPlugin extends AbstractFormPlugin implements RowClickEventListener,SelectRowsEventListener {

	/**
	 * Serves three roles: the confirmation callback id, the operation key run after confirmation,
	 * and the name of the option variable set on that operation.
	 */
	private static final String CONFIRMBACK_ADJUSTZERO = "adjust_zero";

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// Row clicks on both the entry grid and the sub-material grid go to entryRowClick, which
		// refreshes field locking and the sub-item detail panel for the clicked row.
		EntryGrid entryGrid = this.getView().getControl("entryentity");
		entryGrid.addRowClickListener(this);

		SubEntryGrid subentryGrid = this.getView().getControl("subentryentity");
		subentryGrid.addRowClickListener(this);
		//新增
		this.addItemClickListeners("bar_new");
		// These registrations send toolbar clicks to beforeItemClick, where only "bar_new" gets a
		// check.
		this.addItemClickListeners("advcontoolbarap", "advcontoolbarap1", "tbmain");

		BasedataEdit costCenter = this.getControl("costcenter");
		// Limits the cost center list to centers of the accounting org. A cost center with orgduty
		// number 4 is required as well.
		costCenter.addBeforeF7SelectListener(beforeF7SelectEvent -> {
			ListShowParameter listShowParameter = (ListShowParameter)beforeF7SelectEvent.getFormShowParameter();
			// The org id in the page cache is put there by beforeBindData when the caller passes
			// an org. It takes priority over the bill's org field. With neither present, the
			// selection is cancelled so no unfiltered list opens.
			String org = this.getPageCache().get("org");
			DynamicObject orgObject = this.getModel().getDataEntity().getDynamicObject("org");
			if (org == null && orgObject == null) {
				beforeF7SelectEvent.setCancel(true);
				return;
			} 

			Long acctOrgId = org == null ? orgObject.getLong("id") : Long.parseLong(org);
			QFilter qf = new QFilter("accountorg","=",acctOrgId);
			qf.and(new QFilter("orgduty.number", "=", "4"));
			listShowParameter.getListFilterParameter().getQFilters().add(qf);
		});

		BasedataEdit manuOrg = this.getControl("manuorg");
		manuOrg.addBeforeF7SelectListener(new BeforeF7SelectListener() {
			@Override
			public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
				ListShowParameter listShowParameter = (ListShowParameter)beforeF7SelectEvent.getFormShowParameter();

				String org = getPageCache().get("org");
				DynamicObject orgObject = getModel().getDataEntity().getDynamicObject("org");
				if (org == null && orgObject == null) {
					beforeF7SelectEvent.setCancel(true);
					return;
				}
				Long acctOrgId = org == null ? orgObject.getLong("id") : Long.parseLong(org);
				// Shows only the production orgs that the current user has permission for under
				// this accounting org. The permission context is the form's entity name and the
				// app id.
				List<Long> manuorgList = ImportServiceHelper.getUserHasPermProOrgsByAccOrg(acctOrgId,getBillEntityId(),getView().getFormShowParameter().getAppId());
				QFilter orgfilter = new QFilter("id", "in", manuorgList);
				listShowParameter.getListFilterParameter().getQFilters().add(orgfilter);
			}
		});

		BasedataEdit costAccount = this.getControl("costaccount");
		costAccount.addBeforeF7SelectListener(evt -> {
			ListShowParameter showParameter = (ListShowParameter)evt.getFormShowParameter();
			ListFilterParameter filterParameter = showParameter.getListFilterParameter();
			List<QFilter> qFilters = filterParameter.getQFilters();
			String org = this.getPageCache().get("org");
			DynamicObject orgObject = this.getModel().getDataEntity().getDynamicObject("org");
			if (org == null && orgObject == null) {
				evt.setCancel(true);
				return;
			}
			
			Long acctOrgId = org == null ? orgObject.getLong("id") : Long.parseLong(org);
			// The cost account list takes its filter from StartCostHelper for the resolved
			// accounting org and the current app.
			qFilters.add(StartCostHelper.getEndInitCostAccountIdsFilter(acctOrgId,this.getView().getFormShowParameter().getAppId()));
		});

		BasedataEdit costObject = this.getControl("costobject");
		costObject.addBeforeF7SelectListener(new BeforeF7SelectListener() {
			@Override
			public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
				// A cost object can only be picked after both cost center and cost account are
				// set. Each missing field produces its own error and cancels the list.
				DynamicObject costcenter = getModel().getDataEntity().getDynamicObject("costcenter");
				if (costcenter == null) {
					getView().showErrorNotification(ResManager.loadKDString("请先选择“成本中心”。", "WipAdjustBillEditPlugin_0",
							"macc-aca-formplugin", new Object[0]));
					beforeF7SelectEvent.setCancel(true);
					return;
				}


				DynamicObject costaccount = getModel().getDataEntity().getDynamicObject("costaccount");
				if (costaccount == null) {
					getView().showErrorNotification(ResManager.loadKDString("请先选择“成本账簿”。", "WipAdjustBillEditPlugin_1",
							"macc-aca-formplugin", new Object[0]));
					beforeF7SelectEvent.setCancel(true);
					return;
				}

				ListShowParameter listShowParameter = (ListShowParameter)beforeF7SelectEvent.getFormShowParameter();

				// The org comes from the page cache first, otherwise from the bill's org field.
				String org = getPageCache().get("org");
				Long acctOrgId = org == null ? getModel().getDataEntity().getDynamicObject("org").getLong("id")
						: Long.parseLong(org);

				// Cost objects must belong to the org and the chosen cost center, with producttype
				// "C" and billstatus "C".
				QFilter costCenterFilter = new QFilter("org", "=", acctOrgId);
				costCenterFilter.and(new QFilter("costcenter", "=", costcenter.getPkValue()));
				costCenterFilter.and(new QFilter("producttype", "=", "C"));
				costCenterFilter.and(new QFilter("billstatus", "=", "C"));			
				// The production org narrows the list only when the org runs in multi-factory mode
				// and a production org has been chosen. Otherwise cost objects of all production
				// orgs stay listed.
				if (OrgHelper.isOrgEnableMultiFactory(acctOrgId)) {
					DynamicObject manuorg = getModel().getDataEntity().getDynamicObject("manuorg");
					if (manuorg != null) {
						costCenterFilter.and(new QFilter("manuorg", "=", manuorg.getPkValue()));
					}
				}

				listShowParameter.getListFilterParameter().getQFilters().add(costCenterFilter);
			}
		});
		
		BasedataEdit subElementCtrl = this.getControl("subelement");
		// Excludes the sub elements already chosen on other entry rows, so one sub element cannot
		// appear on two cost rows.
		subElementCtrl.addBeforeF7SelectListener(beforeF7SelectEvent -> {
			ListShowParameter showParameter = (ListShowParameter)beforeF7SelectEvent.getFormShowParameter();
			ListFilterParameter filterParameter = showParameter.getListFilterParameter();
			List<QFilter> qList = filterParameter.getQFilters();
			DynamicObjectCollection entries = this.getModel().getEntryEntity("entryentity");
			if (entries != null && entries.size() > 0) {
				int index = this.getModel().getEntryCurrentRowIndex("entryentity");
				DynamicObject obj = entries.get(index);
				Set<Long> subElementIdSet = new HashSet(16);

				for (DynamicObject entry : entries) {
					DynamicObject subelement = (DynamicObject)entry.get("subelement");
					if (entry.getPkValue() != obj.getPkValue() && subelement != null) {
						subElementIdSet.add((Long)subelement.getPkValue());
					}
				}
				qList.add(new QFilter("id", "not in", subElementIdSet));
			}
		});
		
		BasedataEdit sSubElementCtrl = this.getControl("ssubelement");
		// Does the same for the sub-item detail grid, excluding sub elements used on other detail
		// rows.
		sSubElementCtrl.addBeforeF7SelectListener(beforeF7SelectEvent -> {
			ListShowParameter showParameter = (ListShowParameter)beforeF7SelectEvent.getFormShowParameter();
			ListFilterParameter filterParameter = showParameter.getListFilterParameter();
			List<QFilter> qList = filterParameter.getQFilters();
			DynamicObjectCollection entries = this.getModel().getEntryEntity("subitemdetail");
			if (entries != null && !entries.isEmpty()) {
				int index = this.getModel().getEntryCurrentRowIndex("subitemdetail");
				Set<Long> subElementIdSet = new HashSet(16);
				int i = 0;

				for (DynamicObject entry : entries) {
					// The current row is skipped by its position rather than by key. This keeps
					// its own current value selectable when the user reopens the list on it.
					if (i++ == index) {
						continue;
					}
					DynamicObject ssubelement = (DynamicObject)entry.get("ssubelement");
					if (ssubelement != null) {
						subElementIdSet.add((Long)ssubelement.getPkValue());
					}
				}

				qList.add(new QFilter("id", "not in", subElementIdSet));
			}
		});
	}

	/**
	 * 获取当前表单标识
	 */
	protected String getBillEntityId(){
		// Returns the entity name of the bound model. The production org filter passes it as the
		// permission context.
		return  this.getView().getModel().getDataEntityType().getName();
	}

	@Override
	public void preOpenForm(PreOpenFormEventArgs e) {
		super.preOpenForm(e);
		FormShowParameter formShowParameter = (FormShowParameter)e.getSource();
		String adjustType = (String)formShowParameter.getCustomParam("adjustType");

		String billTitle = ResManager.loadKDString("期末在产品成本调整单",
				"WipAdjustBillEditPlugin_2", "macc-aca-formplugin", new Object[0]);
		if ("START".equalsIgnoreCase(adjustType)) {
			billTitle = ResManager.loadKDString("期初在产品成本调整单",
					"WipAdjustBillEditPlugin_3", "macc-aca-formplugin", new Object[0]);
		}
		formShowParameter.setCaption(ResManager.loadKDString(billTitle, "AcaAllocEnum_1", "WipAdjustBillEditPlugin_4"));
	}

	@Override
	public void beforeBindData(EventObject e) {
		// Applies defaults passed by the calling form. Without an "org" parameter the bill opens
		// with no defaults and no field locks.
		super.beforeBindData(e);
		FormShowParameter formShowParameter = this.getView().getFormShowParameter();
		String acctOrg = (String)formShowParameter.getCustomParam("org");
		if (acctOrg == null) {
			return;
		}

		String costCenter = (String)formShowParameter.getCustomParam("costcenter");
		String manuOrg = (String)formShowParameter.getCustomParam("manuorg");
		String adjustType = (String)formShowParameter.getCustomParam("adjustType");
		 // The adjust type is copied into the bill so the stored bill records which balance it
		 // adjusts.
		 getModel().setValue("adjusttype", adjustType);
		this.getView().setEnable(Boolean.FALSE, new String[]{"org"});
		this.getModel().setValue("org", acctOrg);
		// Cached so that the F7 listeners resolve the org even when the org field is empty. The
		// field itself is locked so the two cannot diverge.
		this.getPageCache().put("org", acctOrg);
		boolean isMultiFactory = OrgHelper.isOrgEnableMultiFactory(Long.valueOf(acctOrg));
		// A non-empty production org other than "0" is set and locked. The value "0" explicitly
		// clears the field and leaves it editable, and an empty value leaves it untouched.
		if (!StringUtils.isEmpty(manuOrg) && !"0".equals(manuOrg)) {
			this.getView().setEnable(Boolean.FALSE, new String[]{"manuorg"});
			this.getModel().setValue("manuorg", manuOrg);
		}

		if ("0".equals(manuOrg)) {
			this.getModel().setValue("manuorg", null);
		}

		// The production org field is hidden for orgs without multi-factory mode, because the cost
		// object filter only uses it in that mode.
		if (!isMultiFactory) {
			this.getView().setVisible(Boolean.FALSE, new String[]{"manuorg"});
		}

		if (!StringUtils.isEmpty(costCenter)) {
			this.getView().setEnable(Boolean.FALSE, new String[]{"costcenter"});
			this.getModel().setValue("costcenter", costCenter);
		}

		// 选择默认成本账簿
		setCostAccount(Long.valueOf(acctOrg));
		setViewSubItem();
		// Resets the changed flag so the defaults set above do not count as user edits when the
		// form is closed.
		getModel().setDataChanged(false);
	}

	/**
	 * 设置是否打开核算维度面板
	 */
	private void setViewSubItem() {
		// The sub-item panels stay hidden until a cost account is set and the helper's flag for
		// that account is true.
		boolean isViewSubItem = false;
		Long costaccountId = getModel().getDataEntity().getLong("costaccount.id");
		if (!CadEmptyUtils.isEmpty(costaccountId)) {
			isViewSubItem = CostaccountHelper.getCostElementByCostAccount(costaccountId);
		}

		if (isViewSubItem) {
			showSubItemView(0);
		} else {
			getView().setVisible(false, "subitementryadvconap");
		}
		String billstatus = getView().getModel().getDataEntity().getString("billstatus");
		// The second panel shows only when the flag is true and the bill status is not "A". In
		// status "A" only the entry panel toggled above is available.
		getView().setVisible(isViewSubItem && !"A".equals(billstatus), "subitemadvconap");
	}

	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		// A bill without a cost object has no computed rows, so nothing is recalculated.
		DynamicObject costObject = (DynamicObject)this.getModel().getValue("costobject");
		if (costObject == null) {
			return;
		}

		// Recomputes the after-adjust quantity and amounts from stored values so the display
		// agrees with the base plus adjustment, even if stored totals were stale.
		this.setAfterAdjustQty();
		this.setEntryentity();
		String billStatus = (String)this.getModel().getValue("billstatus");
		// Field locking is applied only to bills in status "A". Other statuses keep the form's
		// default enablement, and the changed flag is reset only in the "A" branch.
		if (!"A".equals(billStatus)) {
			return;
		}

		this.setEnableCostObjectRel(costObject);
		this.getModel().setDataChanged(false);
	}

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		FormOperate source = (FormOperate) args.getSource();
		String operateKey = source.getOperateKey();
		switch(operateKey) {
			case "newentry": {
				// A new entry row's outsourcing type is editable only when the header cost object
				// is flagged as outsourced.
				int rowIndex = this.getModel().getEntryCurrentRowIndex("entryentity");
				DynamicObject costObject = (DynamicObject)this.getModel().getValue("costobject");
				if (costObject != null) {
					boolean isOutSourType = costObject.getBoolean("isoutsource");
					this.getView().setEnable(Boolean.valueOf(isOutSourType), rowIndex, new String[]{"outsourcetype"});
				}
				break;
			}
			case "deleteentry": {
				int index = this.getModel().getEntryCurrentRowIndex("entryentity");
				String dataType = (String)this.getModel().getValue("datatype", index);
				// Rows brought in from the cost object (datatype "sysImport") cannot be deleted,
				// so the bill keeps every system balance. Only rows the user added may be removed.
				if ("sysImport".equals(dataType)) {
					args.setCancel(true);
					String msg = String.format(ResManager.loadKDString("不能删除系统携带的数据行。",
							"WipAdjustBillEditPlugin_5", "macc-aca-formplugin", new Object[0]));
					this.getView().showErrorNotification(msg);
				}
				break;
			}
			case "subdeleteentry": {
				int subIndex = this.getModel().getEntryCurrentRowIndex("subentryentity");
				DynamicObjectCollection subEntrys = this.getModel().getEntryEntity("subentryentity");
				DynamicObject subObj = subEntrys.get(subIndex);
				String subDataType = subObj.getString("subdatatype");
				if ("sysImport".equals(subDataType)) {
					args.setCancel(true);
					String msg = String.format(ResManager.loadKDString("不能删除系统携带的数据行。",
							"WipAdjustBillEditPlugin_5", "macc-aca-formplugin", new Object[0]));
					this.getView().showErrorNotification(msg);
				}
				break;
			}
			case "subnewentry": {
				int indexNew = this.getModel().getEntryCurrentRowIndex("entryentity");
				DynamicObject subElement = (DynamicObject)this.getModel().getValue("subelement", indexNew);
				// Sub-material rows hang under the current entry's sub element. Without one,
				// adding is cancelled before the type check below can read it.
				if (this.getModel().getValue("subelement", indexNew) == null) {
					args.setCancel(true);
					String msg = String.format(ResManager.loadKDString("不能新增子物料，对应的成本信息中成本子要素不能为空。",
							"WipAdjustBillEditPlugin_6", "macc-aca-formplugin", new Object[0]));
					this.getView().showErrorNotification(msg);
					return;
				}

				// Adding sub-material rows is allowed only when the sub element's type is in
				// WipAdjustConstants.MAT_SUBELE_TYPES.
				if (!WipAdjustConstants.MAT_SUBELE_TYPES.contains(subElement.getString("type"))) {
					String msg = String.format(ResManager.loadKDString("当前成本信息·成本子要素不是物料或者物料费用属性，不能编辑子物料信息。",
							"WipAdjustBillEditPlugin_7", "macc-aca-formplugin", new Object[0]));
					this.getView().showErrorNotification(msg);
					args.setCancel(true);
				}
				break;
			}
			case "subitemdeleteentry": {
				int ssubIndex = this.getModel().getEntryCurrentRowIndex("subitemdetail");
				DynamicObjectCollection ssubEntrys = this.getModel().getEntryEntity("subitemdetail");
				DynamicObject ssubObj = ssubEntrys.get(ssubIndex);
				String sDataType = ssubObj.getString("sdatatype");
				if ("sysImport".equals(sDataType)) {
					args.setCancel(true);
					String msg = String.format(ResManager.loadKDString("不能删除系统携带的数据行。",
							"WipAdjustBillEditPlugin_5", "macc-aca-formplugin", new Object[0]));
					this.getView().showErrorNotification(msg);
				}
				break;
			}
			case "adjust_zero":
				// The standard operation is cancelled and the zeroing is done in the form model by
				// adjustZeroOper. The bill is not saved by this step.
				args.setCancel(true);
				adjustZeroOper();
				break;
			default:
				break;
		}
	}

	/**
	 *调整为零操作
	 */
	private void adjustZeroOper() {
		// Refuses bills in status "B" or "C" and bills without a cost object. Any other status,
		// including "A", may be zeroed.
		String billstatus = this.getModel().getDataEntity().getString("billstatus");
		DynamicObject costobjectDyn = getModel().getDataEntity().getDynamicObject("costobject");
		if ("B".equals(billstatus) || "C".equals(billstatus)) {
			this.getView().showTipNotification(ResManager.loadKDString("只有暂存的数据才允许调零。",
					"WipAdjustBillEditPlugin_11", "macc-aca-formplugin", new Object[0]));
			return;
		}
		if (costobjectDyn == null) {
			this.getView().showTipNotification(ResManager.loadKDString("请先录入成本对象。",
					"WipAdjustBillEditPlugin_12", "macc-aca-formplugin", new Object[0]));
			return;
		}
		// Values are written on the data objects rather than through model setValue, so the
		// propertyChanged handlers, including the sub-row redistribution, do not run. The views
		// are refreshed by hand at the end.
		DynamicObject dyn = getModel().getDataEntity(false);
		// The quantity adjustment is the negated base. For example, wipqty 120 gives adjustqty
		// -120 and afteradjustqty 0.
		dyn.set("adjustqty", dyn.getBigDecimal("wipqty").negate());
		dyn.set("afteradjustqty", BigDecimal.ZERO);
		DynamicObjectCollection entryentity = getModel().getEntryEntity("entryentity");

		for (DynamicObject entry : entryentity) {
			DynamicObjectCollection subentryentity = entry.getDynamicObjectCollection("subentryentity");
			if (subentryentity != null && !subentryentity.isEmpty()) {
				for (DynamicObject subentry : subentryentity) {
					// Sub-item details are stored as a JSON array on the sub row. An empty string
					// leaves an empty list, which is written back as an empty array.
					String json = subentry.getString("subitemjson_tag");
					List<WipAdjustSubItem> subItems = new ArrayList(10);
					if (!StringUtils.isEmpty(json)) {
						subItems = JSON.parseArray(json, WipAdjustSubItem.class);
					}

					BigDecimal submatamt = BigDecimalUtil.getOrZero(subentry.getBigDecimal("submatamt"));
					BigDecimal submatqty = BigDecimalUtil.getOrZero(subentry.getBigDecimal("submatqty"));
					subentry.set("submatadjamt", submatamt.negate());
					// The base plus its own negation gives zero at the amount's scale, so every
					// after-adjust value becomes zero.
					subentry.set("aftersubmatadjamt", submatamt.add(submatamt.negate()));
					subentry.set("submatadjqty", submatqty.negate());
					subentry.set("aftersubmatadjqty", BigDecimal.ZERO);
					if (!CadEmptyUtils.isEmpty(subItems)) {
						subItems.forEach((subitem) -> {
							BigDecimal swipamt = subitem.getSwipamt();
							subitem.setSadjustamt(swipamt.negate());
							subitem.setSafteradjustamt(swipamt.add(swipamt.negate()));
						});
					}

					subentry.set("subitemjson_tag", JSONObject.toJSONString(subItems));
				}
			}

			// Each entry is zeroed the same way. For example, wipamt 250.00 gives adjustamt
			// -250.00 and afteradjustamt 0.00.
			BigDecimal wipAmt = BigDecimalUtil.getOrZero(entry.getBigDecimal("wipamt"));
			entry.set("adjustamt", wipAmt.negate());
			entry.set("afteradjustamt", wipAmt.add(wipAmt.negate()));
		}

		this.getView().showSuccessNotification(ResManager.loadKDString("操作成功。",
				"WipAdjustBillEditPlugin_13", "macc-aca-formplugin", new Object[0]));
		this.getView().updateView("entryentity");
		this.getView().updateView("subentryentity");
		this.getView().updateView("adjustqty");
		this.getView().updateView("afteradjustqty");
		// The detail grid is rebuilt from the updated JSON of the selected sub row. With no sub
		// row selected the index is negative and the panel is left as it was.
		int index = getModel().getEntryCurrentRowIndex("subentryentity");
		if (index >= 0) {
			showSubItemView(index);
		}
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs evt) {
		super.afterDoOperation(evt);
		String operateKey = evt.getOperateKey();
		switch(operateKey) {
			case "subnewentry": {
				int index = this.getModel().getEntryCurrentRowIndex("entryentity");
				int subIndex = this.getModel().getEntryCurrentRowIndex("subentryentity");
				// A new sub-material row inherits the sub element of the currently selected entry
				// row, matching what setSubMatInfo does when a material is picked.
				this.getModel().setValue("subsubelement", getModel().getValue("subelement", index), subIndex);
				break;
			}
			case "batchfillentry":
				// Batch fill copies values down the named columns. Each copied value then goes
				// through propertyChanged like a manual edit.
				FillBatchHelper.batchFill(this.getView(), "entryentity", new String[]{"adjustamt"});
				break;
			case "subbatchfillentry":
				FillBatchHelper.batchFill(this.getView(), "subentryentity", new String[]{"submatadjqty", "submatadjamt"});
				break;
			case "unaudit": {
				DynamicObject costObject = (DynamicObject)this.getModel().getValue("costobject");
				this.setEnableCostObjectRel(costObject);
				break;
			}
			case "save":
				this.setEnableCostObjectRel((DynamicObject)this.getModel().getValue("costobject"));
				// After a save, locking is reapplied and the bill is reloaded from the server, so
				// server-assigned values such as the bill number appear.
				this.getView().invokeOperation("refresh", OperateOption.create());
				break;
			case "submit":
				// The bill is refreshed only if the submit succeeded.
				if (evt.getOperationResult().isSuccess()) {
					this.getView().invokeOperation("refresh", OperateOption.create());
				}
				break;
			case "unsubmit":
				this.getView().invokeOperation("refresh", OperateOption.create());
				break;
			case "adjust_zero":
				this.getView().invokeOperation("refresh", OperateOption.create());
				break;
			default:
				break;
		}
	}

	private int getCurrencyPrecision() {
		// Returns the currency's amount precision. When no currency is set, two decimals are used.
		DynamicObject currency = this.getModel().getDataEntity().getDynamicObject("currency");
		if (currency == null) {
			return 2;
		} else {
			return currency.getInt("amtprecision");
		}
	}

	private void setAfterSubItemAdjAmt(int index) {
		// The sub-item after-adjust amount is its base plus its adjustment, with empty values read
		// as zero.
		BigDecimal swipamt = WipAdjustHelper.getOrZero(this.getModel().getValue("swipamt", index));
		BigDecimal sadjustamt = WipAdjustHelper.getOrZero(this.getModel().getValue("sadjustamt", index));
		this.getModel().setValue("safteradjustamt", swipamt.add(sadjustamt), index);
	}

	private void setAfterAdjustAmt(int index) {
		// For example, wipamt 500 and adjustamt -80 give afteradjustamt 420. An empty adjustment
		// leaves the after amount equal to the base.
		BigDecimal adjustamt = WipAdjustHelper.getOrZero(this.getModel().getValue("adjustamt", index));
		BigDecimal wipamt = WipAdjustHelper.getOrZero(this.getModel().getValue("wipamt", index));
		this.getModel().setValue("afteradjustamt", adjustamt.add(wipamt), index);
	}

	private void setAfterAdjustQty() {
		// Uses the same rule for the header: afteradjustqty = wipqty + adjustqty, with empty
		// values read as zero.
		BigDecimal adjustqty = WipAdjustHelper.getOrZero(this.getModel().getValue("adjustqty"));
		BigDecimal wipqty = WipAdjustHelper.getOrZero(this.getModel().getValue("wipqty"));
		this.getModel().setValue("afteradjustqty", adjustqty.add(wipqty));
	}

	private void setEnableCostObjectRel(DynamicObject costObject) {
		// Locks the fields of system rows and unlocks those of user rows. The sub-row indexes
		// refer to the sub grid currently shown, which holds the selected entry's rows.
		if (costObject != null) {
			Long orgId = getModel().getDataEntity().getLong("org.id");
			Long costaccountId = getModel().getDataEntity().getLong("costaccount.id");
			// The map describes the extra key columns configured for this org and cost account.
			// Each value's t1 is a sub-row field name, and these fields are locked or unlocked
			// together with the fixed fields.
			Map<String, Tuple2<String, IDataEntityProperty>> keycolFieldMap =
					CalcKeycolHelper.getWipAdjustKeyColFieldMap(orgId, costaccountId,false);
			DynamicObjectCollection entries = getModel().getEntryEntity("entryentity");
			if (!entries.isEmpty()) {
				for (int row = 0; row < entries.size(); row++){
					String dataType = entries.get(row).getString("datatype");
					// A system entry's sub element is locked, because its sub rows were loaded
					// under that sub element.
					if ("sysImport".equals(dataType)) {
						getView().setEnable(Boolean.FALSE, row, new String[]{"subelement"});
					}
					DynamicObjectCollection subEntrys = entries.get(row).getDynamicObjectCollection("subentryentity");
					for (int index = 0; index < subEntrys.size(); index++) {
						DynamicObject obj = subEntrys.get(index);
						String subDataType = obj.getString("subdatatype");
						if ("sysImport".equals(subDataType)) {
							getView().setEnable(Boolean.FALSE, index, new String[]{"outsourcetype"});
							getView().setEnable(Boolean.FALSE, index, new String[]{"submaterial"});
							// On a system sub row the adjustment quantity stays editable only if
							// the row has a material. A row without one has no quantity to adjust.
							if(obj.getDynamicObject("submaterial") == null){
								getView().setEnable(Boolean.FALSE, index, new String[]{"submatadjqty"});
							}
							getView().setEnable(Boolean.FALSE, index, new String[]{"submatqty"});
							getView().setEnable(Boolean.FALSE, index, new String[]{"version"});
							getView().setEnable(Boolean.FALSE, index, new String[]{"auxpty"});
							for (Tuple2<String, IDataEntityProperty> tuple: keycolFieldMap.values()) {
								getView().setEnable(Boolean.FALSE, index, new String[]{tuple.t1});
							}
						}
						else
						{
							getView().setEnable(Boolean.TRUE, index, new String[]{"outsourcetype"});
							getView().setEnable(Boolean.TRUE, index, new String[]{"submaterial"});
							getView().setEnable(Boolean.TRUE, index, new String[]{"submatadjqty"});
							getView().setEnable(Boolean.TRUE, index, new String[]{"submatqty"});
							DynamicObject submaterial = obj.getDynamicObject("submaterial");
							// For user rows, version and auxiliary property are enabled according
							// to the chosen material's flags and are disabled when there is no
							// material.
							setVersionAndAuxpty(submaterial, index);
							for (Tuple2<String, IDataEntityProperty> tuple: keycolFieldMap.values()) {
								getView().setEnable(Boolean.TRUE, index, new String[]{tuple.t1});
							}
						}
					}
				}
				getView().updateView("subentryentity");
				getView().updateView("entryentity");
			}
		}
	}

	private boolean setCostObjectRel(DynamicObject costObject) {
		// Clears quantities and both entry grids before loading, so rows of a previous cost object
		// never mix with the new one. With a null cost object only the header material data is
		// cleared. The method returns false only when another bill already covers the cost object;
		// the caller then skips locking and the detail panel.
		getModel().setValue("wipqty", null);
		getModel().setValue("adjustqty", null);
		getModel().deleteEntryData("entryentity");
		getModel().deleteEntryData("subentryentity");
		if (costObject == null) {
			getModel().setValue("wipqty", null);
			getModel().setValue("material", null);
			getModel().setValue("unit", null);
			getModel().setValue("matauxpty", null);
		} else {
			String adjustType = getView().getFormShowParameter().getCustomParam("adjustType");
			boolean isEnd = "END".equalsIgnoreCase(adjustType);
			// These reads assume org, cost account, period and cost center are all set. The cost
			// object F7 enforces cost center and cost account, and period follows from the cost
			// account.
			Long orgId = getModel().getDataEntity().getDynamicObject("org").getLong("id");
			Long costAccountId = getModel().getDataEntity().getDynamicObject("costaccount").getLong("id");
			Long periodId = getModel().getDataEntity().getDynamicObject("period").getLong("id");
			Long costCenterId = getModel().getDataEntity().getDynamicObject("costcenter").getLong("id");
			String billNo = getModel().getDataEntity().getString("billno");
			// The check uses adjust type, org, cost center, cost account, period and cost object,
			// and passes this bill's number.
			boolean isExistCostObject = WipAdjustHelper.isExistCostObject(adjustType, orgId, costCenterId, costAccountId, periodId, costObject.getLong("id"), billNo);
			if (isExistCostObject) {
				String msg = String.format(ResManager.loadKDString("该“核算组织+成本中心+成本账簿+核算期间”下，对应成本核算对象对应调整单已存在。", "WipAdjustBillEditPlugin_9", "macc-aca-formplugin", new Object[0]));
				this.getView().showTipNotification(msg);
				// Clearing the field fires propertyChanged again with a null cost object. That
				// call only clears the header material fields.
				getModel().setValue("costobject", null);
				return false;
			}

			// Material and base unit are copied from the cost object; the unit is left unchanged
			// when the material has none.
			getModel().setValue("material", costObject.get("material"));
			DynamicObject material = (DynamicObject)getModel().getValue("material");
			if (material != null) {
				Object baseunit = material.get("baseunit");
				if (baseunit != null) {
					getModel().setValue("unit", baseunit);
				}
			}

			Object auxpty = costObject.get("auxpty");
			if (auxpty != null) {
				getModel().setValue("matauxpty", auxpty);
			}

			Map<String, Tuple2<String, IDataEntityProperty>> keycolFieldMap = CalcKeycolHelper.getWipAdjustKeyColFieldMap(orgId, costAccountId, false);
			Map<String, Object> map = WipAdjustHelper.getCostObjectRelInfo(costObject.getLong("id"), getModel().getDataEntity(), adjustType, CostaccountHelper.getCostElementByCostAccount(costAccountId));
			if (!map.isEmpty()) {
				BigDecimal pdendqty = WipAdjustHelper.getOrZero(map.get("pdendqty"));
				BigDecimal endadjqty = WipAdjustHelper.getOrZero(map.get("endadjqty"));
				// "END" takes the period-end balance as is; other types add the end adjustment.
				// For example, pdendqty 100 and endadjqty -10 give wipqty 100 for END and 90 for
				// START. Entry amounts and sub-row quantities and amounts use the same rule.
				getModel().setValue("wipqty", isEnd ? pdendqty : pdendqty.add(endadjqty));
				if (map.get("detailInfo") != null) {
					List<Map<String, Object>> detailList = (List)map.get("detailInfo");
					Map<String, List<Map<String, Object>>> subMapInfo = (Map)map.get("subMap");
					DynamicObjectCollection entryEntity = getModel().getDataEntity(true).getDynamicObjectCollection("entryentity");

					for (Map<String, Object> detailMap : detailList) {
						DynamicObject entry = entryEntity.addNew();
						entry.set("element_id", detailMap.get("element"));
						entry.set("subelement_id", detailMap.get("subelement"));
						BigDecimal pdendamount = WipAdjustHelper.getOrZero(detailMap.get("pdendamount"));
						BigDecimal endadjamt = WipAdjustHelper.getOrZero(detailMap.get("endadjamt"));
						BigDecimal wipamt = isEnd ? pdendamount : pdendamount.add(endadjamt);
						entry.set("wipamt", wipamt);
						entry.set("afteradjustamt", wipamt);
						// Marking the row "sysImport" blocks its deletion in beforeDoOperation and
						// locks its sub element in setEnableCostObjectRel.
						entry.set("datatype", "sysImport");
						entry.set("outsourcetype", detailMap.get("outsourcetype"));
						// Sub rows are grouped by sub element and outsourcing type. For example,
						// sub element 1001 with type "A" looks up key "1001@A". An entry with no
						// group gets no sub rows.
						String keyStr = String.format("%s@%s", detailMap.get("subelement"), detailMap.get("outsourcetype"));
						List<Map<String, Object>> subList = (List)subMapInfo.get(keyStr);
						if (subList == null) {
							continue;
						}

						DynamicObjectCollection subEntrys = entry.getDynamicObjectCollection("subentryentity");
						for (Map<String, Object> subMap : subList) {
							DynamicObject subEntry = subEntrys.addNew();
							subEntry.set("submaterial_id", subMap.get("submaterial"));
							subEntry.set("version_id", subMap.get("submatversion"));
							subEntry.set("auxpty_id", subMap.get("subauxpty"));
							subEntry.set("calckeycol_id", subMap.get("calckeycol"));

							for (Map.Entry<String, Tuple2<String, IDataEntityProperty>> keyEntry : keycolFieldMap.entrySet()) {
								// Base-data key columns receive an id, so the value goes to the
								// field's "_id" property and loadRefence turns it into the
								// referenced object. Other key columns take the raw value.
								if (keyEntry.getValue().t2 instanceof BasedataProp) {
									subEntry.set(keyEntry.getValue().t1 + "_id", subMap.get(keyEntry.getKey()));
								} else {
									subEntry.set(keyEntry.getValue().t1, subMap.get(keyEntry.getKey()));
								}
							}

							BigDecimal subPdendqty = WipAdjustHelper.getOrZero(subMap.get("pdendqty"));
							BigDecimal subEndadjqty = WipAdjustHelper.getOrZero(subMap.get("endadjqty"));
							BigDecimal submatqty = isEnd ? subPdendqty : subPdendqty.add(subEndadjqty);
							subEntry.set("submatqty", submatqty);
							subEntry.set("aftersubmatadjqty", submatqty);
							subEntry.set("subsubelement_id", subMap.get("subelement"));
							BigDecimal subPdendamount = WipAdjustHelper.getOrZero(subMap.get("pdendamount"));
							BigDecimal subEndadjamt = WipAdjustHelper.getOrZero(subMap.get("endadjamt"));
							BigDecimal submatamt = isEnd ? subPdendamount : subPdendamount.add(subEndadjamt);
							subEntry.set("submatamt", submatamt);
							subEntry.set("aftersubmatadjamt", submatamt);
							subEntry.set("baseunit_id", subMap.get("baseunit"));
							subEntry.set("subdatatype", "sysImport");
							// The sub-item JSON comes as prepared by the helper, and
							// showSubItemView later reads it to fill the detail grid.
							subEntry.set("subitemjson_tag", subMap.get("subitemjson"));
						}

						// Only ids were set above. Loading the references fills the referenced
						// objects, such as material and unit, so the grid can show and read them.
						BusinessDataServiceHelper.loadRefence(subEntrys.toArray(new DynamicObject[0]), subEntrys.getDynamicObjectType());
						getView().updateView("subentryentity");
					}

					BusinessDataServiceHelper.loadRefence(entryEntity.toArray(new DynamicObject[0]), entryEntity.getDynamicObjectType());
					getView().updateView("entryentity");
				}
			}
		}
		return true;
	}

	private void reloadCostObjectRel(DynamicObject costObject) {
		String adjustType = getView().getFormShowParameter().getCustomParam("adjustType");
		Long costAccountId = getModel().getDataEntity().getDynamicObject("costaccount").getLong("id");
		Map<String, Object> map = WipAdjustHelper.getCostObjectRelInfo(costObject.getLong("id"), getModel().getDataEntity(), adjustType, CostaccountHelper.getCostElementByCostAccount(costAccountId));
		if (!map.isEmpty()) {
			Set<String> subelementSet = (Set)map.get("subelementSet");
			if (!CadEmptyUtils.isEmpty(subelementSet)) {
				Set<String> subSubelementSet = (Set)map.get("subSubelementSet");
				DynamicObjectCollection entries = getModel().getEntryEntity("entryentity");
				if (!entries.isEmpty()) {
					for (DynamicObject entry : entries) {
						Long subelementId = entry.getLong("subelement.id");
						String outSourceType = entry.getString("outsourcetype");
						if (subelementSet.contains(String.format("%s@%s", subelementId, outSourceType))) {
							entry.set("datatype", "sysImport");
							DynamicObjectCollection subEntrys = entry.getDynamicObjectCollection("subentryentity");

							for (DynamicObject subEntry : subEntrys) {
								String subKey = this.getSubelementSetKey(subEntry, outSourceType);
								if (subSubelementSet != null && subSubelementSet.contains(subKey)) {
									subEntry.set("subdatatype", "sysImport");
								}
							}
						}
					}
				}
			}
		}
	}

	@Override
	public void confirmCallBack(MessageBoxClosedEvent e) {
		super.confirmCallBack(e);
		// When the user answers Yes on the confirmation with this callback id, the same operation
		// is invoked again with the option variable set to "true".
		if (e.getResult() == MessageBoxResult.Yes) {
			if (CONFIRMBACK_ADJUSTZERO.equals(e.getCallBackId())) {
				OperateOption operationOption = OperateOption.create();
				operationOption.setVariableValue(CONFIRMBACK_ADJUSTZERO, "true");
				getView().invokeOperation(CONFIRMBACK_ADJUSTZERO, operationOption);
			}
		}
	}

	private String getSubelementSetKey(DynamicObject obj, String outSourceType) {
		// Builds a composite key for a sub row as
		// "subsubelement@submaterial@version@auxpty@outsourcetype". Each missing reference is
		// written as 0.
		DynamicObject subsubelement = obj.getDynamicObject("subsubelement");
		Long subsubelementId = subsubelement == null ? 0L : subsubelement.getLong("id");
		DynamicObject submaterial = obj.getDynamicObject("submaterial");
		Long submaterialId = submaterial == null ? 0L : submaterial.getLong("id");
		DynamicObject version = obj.getDynamicObject("version");
		Long versionId = version == null ? 0L : version.getLong("id");
		DynamicObject auxpty = obj.getDynamicObject("auxpty");
		Long auxptyId = auxpty == null ? 0L : auxpty.getLong("id");
		// For example, sub element 5, material 77, no version, no auxiliary property and type "B"
		// give "5@77@0@0@B".
		return String.format("%s@%s@%s@%s@%s", subsubelementId, submaterialId, versionId, auxptyId, outSourceType);
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		String name = e.getProperty().getName();
		// The row index is taken from the first change. It is used by the entry, sub and detail
		// field cases, each against its own grid.
		int rowIndex = e.getChangeSet()[0].getRowIndex();
		switch(name) {
			case "costcenter":
				// A new cost center, production org or cost account makes the cost object invalid.
				// Clearing it runs the "costobject" case below, which clears the loaded rows.
				getModel().setValue("costobject", null);
				break;
			case "manuorg":
				getModel().setValue("costobject", null);
				break;
			case "costaccount": {
				getModel().setValue("costobject", null);
				DynamicObject costAccount = (DynamicObject)getModel().getValue("costaccount");
				// No cost account is passed on as id 0, which setPeriodAndBookdate treats as
				// "clear period and book date".
				Long costAccountId = 0L;
				if (costAccount != null) {
					costAccountId = costAccount.getLong("id");
				}

				setPeriodAndBookdate(costAccountId);
				setViewSubItem();
				getModel().setValue("currency", CurrencyHelper.getCurrency(costAccount));
				break;
			}
			case "costobject": {
				DynamicObject costObject = (DynamicObject)getModel().getValue("costobject");
				// Locking and the detail panel are applied only when the load was not rejected as
				// a duplicate.
				if (this.setCostObjectRel(costObject)) {
					this.setEnableCostObjectRel(costObject);
					showSubItemView(0);
				}
				break;
			}
			case "submaterial":
				setSubMatInfo(rowIndex);
				break;
			case "adjustqty":
				setAfterAdjustQty();
				break;
			case "wipqty":
				setAfterAdjustQty();
				break;
			case "adjustamt":
				setAfterAdjustAmt(rowIndex);
				// An entry adjustment is applied to the after amount first and is then spread over
				// the entry's sub-material rows.
				this.updateSubMatAmt(rowIndex, this.getCurrencyPrecision());
				break;
			case "wipamt":
				setAfterAdjustAmt(rowIndex);
				break;
			case "submatadjamt":
				setAfterSubMatAdjAmt(rowIndex);
				break;
			case "submatamt":
				setAfterSubMatAdjAmt(rowIndex);
				break;
			case "submatadjqty":
				setAfterSubMatAdjQty(rowIndex);
				break;
			case "submatqty":
				this.setAfterSubMatAdjQty(rowIndex);
				break;
			case "subelement":
				ElementHelper.setElement(e, this.getView());
				// Sub rows belong to the entry's sub element, so changing it removes them. For a
				// system row this case is not reached, because its sub element field is locked.
				this.getModel().deleteEntryData("subentryentity");
				break;
			case "ssubelement": {
				DynamicObject subEle = (DynamicObject)getView().getModel().getValue("ssubelement", rowIndex);
				if (subEle == null) {
					return;
				}

				long subElementId = subEle.getLong("id");
				QFilter qfSubElement = new QFilter("subelement", "=", subElementId);
				// The parent cost element of the chosen sub element is looked up in
				// cad_elementdetail and filled in. It is left unchanged if no row matches.
				DynamicObject dySubElement = QueryServiceHelper.queryOne("cad_elementdetail", "element", new QFilter[]{qfSubElement});
				if (dySubElement != null) {
					getView().getModel().setValue("selement", dySubElement.getLong("element"), rowIndex);
				}

				// Edits in the detail grid are pushed back into the selected sub row's JSON and
				// adjustment amount.
				this.updateSubItemInfo();
				break;
			}
			case "sadjustamt":
				setAfterSubItemAdjAmt(rowIndex);
				this.updateSubItemInfo();
				break;
			default:
				break;
		}

	}

	private void updateSubMatAmt(int rowIndex, int pricise) {
		// Spreads the entry's adjustment over its sub rows. The weights are the existing sub
		// adjustments if any is non-zero, otherwise the sub base amounts. Rounding leftovers go to
		// the row with the largest weight.
		DynamicObjectCollection entrys = getModel().getEntryEntity("entryentity");
		DynamicObject entryObj = entrys.get(rowIndex);
		if (entryObj == null) {
			return;
		}

		DynamicObjectCollection subentryentity = entryObj.getDynamicObjectCollection("subentryentity");
		if (CadEmptyUtils.isEmpty(subentryentity)) {
			return;
		}

		BigDecimal adjamt = entryObj.getBigDecimal("adjustamt");
		BigDecimal totalAmt = BigDecimal.ZERO;
		BigDecimal tatalInAmt = BigDecimal.ZERO;

		// One non-zero sub adjustment is enough to switch the weights from base amounts to
		// adjustments.
		boolean isHasAdj=false;
		for (DynamicObject dyn : subentryentity) {
			BigDecimal subadjamt = BigDecimalUtil.getOrZero(dyn.getBigDecimal("submatadjamt"));
			BigDecimal subinamt = BigDecimalUtil.getOrZero(dyn.getBigDecimal("submatamt"));
			tatalInAmt = tatalInAmt.add(subinamt);
			totalAmt = totalAmt.add(subadjamt);
			if(subadjamt.compareTo(BigDecimal.ZERO) != 0){
				isHasAdj=true;
			}
		}

		// When the sub adjustments already add up to the entry adjustment, nothing is
		// redistributed. This is the case after setAfterSubMatAdjAmt writes their sum into the
		// entry, which stops the two handlers from undoing each other.
		if (adjamt.compareTo(totalAmt) == 0) {
			return;
		}

		totalAmt = BigDecimal.ZERO;
		DynamicObject maxDyn = null;
		// The first row with the strictly largest weight becomes maxDyn, so among equal weights
		// the earliest row wins.
		for (DynamicObject dyn : subentryentity) {
			BigDecimal subadjamt = BigDecimalUtil.getOrZero(dyn.getBigDecimal(isHasAdj?"submatadjamt":"submatamt"));
			totalAmt = totalAmt.add(subadjamt);
			if(maxDyn == null
					|| subadjamt.compareTo(BigDecimalUtil.getOrZero(maxDyn.getBigDecimal(isHasAdj?"submatadjamt":"submatamt"))) > 0){
				maxDyn = dyn;
			}
		}

		// An adjustment that cancels the whole base is applied row by row as the exact negation of
		// each base. For example, bases 60 and 40 with adjustment -100 give -60 and -40, which
		// avoids rounding.
		if (tatalInAmt.compareTo(adjamt.negate()) == 0) {
			for (DynamicObject dyn : subentryentity) {
				dyn.set("submatadjamt", BigDecimalUtil.getOrZero(dyn.getBigDecimal("submatamt")).negate());
			}

			getView().updateView("entryentity");
			return;
		}

		Map<DynamicObject,BigDecimal> dynRadioMap = Maps.newHashMapWithExpectedSize(10);
		// When all weights are zero, every row gets an equal ratio of 1/n to ten decimals. For
		// example, three rows get 0.3333333333 each.
		if (totalAmt.compareTo(BigDecimal.ZERO) == 0) {
			BigDecimal radio = BigDecimal.ONE.divide(new BigDecimal(subentryentity.size()), 10, RoundingMode.HALF_UP);
			for (DynamicObject dyn : subentryentity) {
				dynRadioMap.put(dyn,radio);
			}
		}
		else
		{
			for (DynamicObject dyn : subentryentity) {
				BigDecimal subadjamt = BigDecimalUtil.getOrZero(dyn.getBigDecimal(isHasAdj?"submatadjamt":"submatamt"));
				dynRadioMap.put(dyn,subadjamt.divide(totalAmt, 10, RoundingMode.HALF_UP));
			}
		}

		// diffAmt starts at the full adjustment and ends as the part lost to rounding.
		BigDecimal diffAmt = adjamt;
		for (DynamicObject dyn : subentryentity) {
			BigDecimal radio = dynRadioMap.get(dyn);
			if (radio == null) {
				continue;
			}
			// For example, adjustment 10.00 over three equal bases gives 3.33 per row, which
			// leaves diffAmt 0.01. That is added to the first row, giving 3.34, 3.33 and 3.33.
			BigDecimal subAdjAmt = adjamt.multiply(radio).setScale(pricise, RoundingMode.HALF_UP);
			dyn.set("submatadjamt", subAdjAmt);
			diffAmt = diffAmt.subtract(subAdjAmt);
		}

		if (diffAmt.compareTo(BigDecimal.ZERO) != 0 && maxDyn !=null) {
			maxDyn.set("submatadjamt", maxDyn.getBigDecimal("submatadjamt").add(diffAmt));
		}

		getView().updateView("entryentity");
	}

	private void setSubMatInfo(int rowIndex) {
		// Fills the base unit of the changed sub row from its material and copies in the current
		// entry's sub element. It then sets whether version and auxiliary property are editable.
		DynamicObject submaterial = (DynamicObject)this.getModel().getValue("submaterial");
		if (submaterial != null) {
			this.getModel().setValue("baseunit", submaterial.getLong("baseunit.id"), rowIndex);
		}

		int index = this.getModel().getEntryCurrentRowIndex("entryentity");
		this.getModel().setValue("subsubelement", this.getModel().getValue("subelement", index), rowIndex);
		this.setVersionAndAuxpty(submaterial, rowIndex);
	}

	private void setVersionAndAuxpty(DynamicObject submaterial, int rowIndex) {
		// With no material both fields are disabled, since there is nothing whose flags allow
		// them.
		Boolean isenablematerialversion = Boolean.FALSE;
		Boolean isuseauxptyFlag = Boolean.FALSE;
		if (submaterial != null) {
			isenablematerialversion = submaterial.getBoolean("isenablematerialversion");
			isuseauxptyFlag = submaterial.getBoolean("isuseauxpty");
		}

		this.getView().setEnable(isenablematerialversion, rowIndex, new String[]{"version"});
		this.getView().setEnable(isuseauxptyFlag, rowIndex, new String[]{"auxpty"});
	}

	private void setAfterSubMatAdjAmt(int rowIndex) {
		// The after amount of the sub row is submatamt + submatadjamt. If the row has sub-item
		// JSON, the new sub adjustment is spread over the sub items at currency precision and the
		// detail grid is rebuilt for this row.
		BigDecimal submatadjamt = WipAdjustHelper.getOrZero(getModel().getValue("submatadjamt", rowIndex));
		BigDecimal submatamt = WipAdjustHelper.getOrZero(getModel().getValue("submatamt", rowIndex));
		getModel().setValue("aftersubmatadjamt", submatadjamt.add(submatamt), rowIndex);
		Object json = getModel().getValue("subitemjson_tag", rowIndex);
		if (json != null && !StringUtils.isEmpty(json.toString())) {
			List<WipAdjustSubItem> subitems = JSON.parseArray(json.toString(), WipAdjustSubItem.class);
			WipAdjustHelper.calcAdjustSubItemAmt(subitems, submatadjamt, getCurrencyPrecision());
			getModel().setValue("subitemjson_tag", JSON.toJSONString(subitems), rowIndex);
			showSubItemView(rowIndex);
		}

		// The entry adjustment is then reset to the sum of all its sub adjustments. This fires the
		// "adjustamt" case, and updateSubMatAmt returns early because the totals already match.
		int entryindex = this.getModel().getEntryCurrentRowIndex("entryentity");
		DynamicObjectCollection entrys = this.getModel().getEntryEntity("entryentity");
		DynamicObject entryObj = entrys.get(entryindex);
		if (entryObj != null) {
			DynamicObjectCollection subentryentity = entryObj.getDynamicObjectCollection("subentryentity");
			if (!CadEmptyUtils.isEmpty(subentryentity)) {
				BigDecimal totalAmt = BigDecimal.ZERO;

				for (DynamicObject dyn : subentryentity) {
					BigDecimal adjamt = BigDecimalUtil.getOrZero(dyn.getBigDecimal("submatadjamt"));
					totalAmt = totalAmt.add(adjamt);
				}

				this.getModel().setValue("adjustamt", totalAmt, entryindex);
			}
		}
	}

	private void setAfterSubMatAdjQty(int index) {
		// The after quantity of the sub row is submatqty + submatadjqty, with empty values read as
		// zero.
		BigDecimal submatadjqty = WipAdjustHelper.getOrZero(getModel().getValue("submatadjqty", index));
		BigDecimal submatqty = WipAdjustHelper.getOrZero(getModel().getValue("submatqty", index));
		getModel().setValue("aftersubmatadjqty", submatadjqty.add(submatqty), index);
	}

	@Override
	public void beforeItemClick(BeforeItemClickEvent e) {
		super.beforeItemClick(e);
		switch(e.getItemKey()) {
			case "bar_new": {
				getModel().setDataChanged(false);
				// Before a new bill opens, the changed flag is cleared and the user's permission
				// to add bills under the current org is checked against a fixed permission item of
				// "aca_wipadjustbill". Without permission the click is cancelled.
				Long orgId = (Long)this.getModel().getDataEntity().getDynamicObject("org").getLong("id");
				//统一校验器方法
				boolean isPerm = PermItemCheckHelper.isPerm("aca_wipadjustbill", "47156aff000000ac", orgId);
				if (!isPerm) {
					String tips = ResManager.loadKDString("你没有该核算组织下新增权限，请联系管理员。",
							"WipAdjustBillEditPlugin_8", "macc-aca-formplugin", new Object[0]);
					this.getView().showTipNotification(tips);
					e.setCancel(true);
				}
				break;
			}
			default:
				break;
		}
	}

	private void setEntryentity() {
		// Recomputes the after amount of each entry row. Sub-row after values are recomputed only
		// for the first entry's sub rows, using their positions in the sub grid.
		DynamicObjectCollection entries = getModel().getEntryEntity("entryentity");
		for (int index = 0; index < entries.size(); index++) {
			setAfterAdjustAmt(index);
			if (index == 0) {
				DynamicObjectCollection subEntrys = entries.get(index).getDynamicObjectCollection("subentryentity");
				for (int subIndex = 0; subIndex < subEntrys.size(); subIndex++) {
					DynamicObject subObj = subEntrys.get(subIndex);
					BigDecimal submatadjamt = WipAdjustHelper.getOrZero(subObj.get("submatadjamt"));
					BigDecimal submatamt = WipAdjustHelper.getOrZero(subObj.get("submatamt"));
					getModel().setValue("aftersubmatadjamt", submatadjamt.add(submatamt), subIndex);
					BigDecimal submatadjqty = WipAdjustHelper.getOrZero(subObj.get("submatadjqty"));
					BigDecimal submatqty = WipAdjustHelper.getOrZero(subObj.get("submatqty"));
					getModel().setValue("aftersubmatadjqty", submatadjqty.add(submatqty), subIndex);
				}
			}
		}
	}

	@Override
	public void entryRowClick(RowClickEvent evt) {
		RowClickEventListener.super.entryRowClick(evt);
		// Clicks from grids that are not entry grids are ignored. The entry key then decides
		// between the entry and sub-material branches.
		if (!(evt.getSource() instanceof EntryGrid)) {
			return;
		}
		EntryGrid entryGrid = (EntryGrid)evt.getSource();
		if ("entryentity".equals(entryGrid.getEntryKey())) {
			// After an entry row click the sub grid shows that entry's sub rows. Their locking and
			// after values are therefore refreshed here, and only when a cost object is set.
			DynamicObject costObject = (DynamicObject) getModel().getValue("costobject");
			if (costObject != null) {
				Long orgId = getModel().getDataEntity().getLong("org.id");
				Long costaccountId = getModel().getDataEntity().getLong("costaccount.id");
				Map<String,Tuple2<String,IDataEntityProperty>> keycolFieldMap = CalcKeycolHelper.getWipAdjustKeyColFieldMap(orgId,costaccountId,false);
				// System sub rows get their material, quantity, version, auxiliary property and
				// key columns locked. User rows get them all unlocked, and unlike
				// setEnableCostObjectRel the version and auxiliary property are not checked
				// against the material's flags.
				DynamicObjectCollection subEntrys = getModel().getEntryEntity("subentryentity");
				for (int index = 0; index < subEntrys.size(); index++) {
					DynamicObject obj = subEntrys.get(index);
					String subDataType = obj.getString("subdatatype");
					if ("sysImport".equals(subDataType)) {
						getView().setEnable(Boolean.FALSE, index, new String[]{"submaterial"});
						getView().setEnable(Boolean.FALSE, index, new String[]{"submatqty"});
						if (obj.getDynamicObject("submaterial") == null) {
							getView().setEnable(Boolean.FALSE, index, new String[]{"submatadjqty"});
						}
						getView().setEnable(Boolean.FALSE, index, new String[]{"version"});
						getView().setEnable(Boolean.FALSE, index, new String[]{"auxpty"});
						for (Tuple2<String, IDataEntityProperty> tuple : keycolFieldMap.values()) {
							getView().setEnable(Boolean.FALSE, index, new String[]{tuple.t1});
						}
					}
					else
					{
						getView().setEnable(Boolean.TRUE, index, new String[]{"submatadjqty"});
						getView().setEnable(Boolean.TRUE, index, new String[]{"submaterial"});
						getView().setEnable(Boolean.TRUE, index, new String[]{"submatqty"});
						getView().setEnable(Boolean.TRUE, index, new String[]{"version"});
						getView().setEnable(Boolean.TRUE, index, new String[]{"auxpty"});
						for (Tuple2<String, IDataEntityProperty> tuple : keycolFieldMap.values()) {
							getView().setEnable(Boolean.TRUE, index, new String[]{tuple.t1});
						}
					}
					// Recalculating each sub row also rewrites the entry's adjustment as the sum
					// of the sub adjustments.
					this.setAfterSubMatAdjAmt(index);
					this.setAfterSubMatAdjQty(index);
				}
				// The detail panel moves to the first sub row of the newly selected entry.
				showSubItemView(0);
				getView().updateView("subentryentity");
			}
		}else if ("subentryentity".equals(entryGrid.getEntryKey())) {
			// A sub row click shows that row's sub items in the detail panel.
			showSubItemView(evt.getRow());
		}
	}
	/**
	 * 显示所选子物料行的子项明细
	 * @param selectRow
	 */
	private void showSubItemView(int selectRow) {
		// The panel stays hidden unless a cost account is set and its helper flag is true, the
		// same rule setViewSubItem uses.
		Long costaccountId = getModel().getDataEntity().getLong("costaccount.id");
		if (CadEmptyUtils.isEmpty(costaccountId)) {
			getView().setVisible(false, "subitementryadvconap");
			return;
		}

		boolean isViewSubItem = CostaccountHelper.getCostElementByCostAccount(costaccountId);
		if (!isViewSubItem) {
			getView().setVisible(false, "subitementryadvconap");
			return;
		}

		DynamicObjectCollection subEntrys = getModel().getEntryEntity("subentryentity");
		if (subEntrys == null) {
			getView().setVisible(false, "subitementryadvconap");
			return;
		}

		// A row index past the end, such as 0 when the entry has no sub rows, clears the detail
		// grid and disables add and delete without hiding the panel.
		if (subEntrys.size() <= selectRow) {
			disableSubItemView();
			return;
		}

		// The chosen row index is cached so that updateSubItemInfo writes detail edits back to
		// this sub row even if the grid's current row changes.
		getPageCache().put("subIndex", String.valueOf(selectRow));
		getView().setVisible(true, "subitementryadvconap");
		getView().setEnable(true, "subitemdel", "subitemadd");

		DynamicObjectCollection subitemdetail = getModel().getDataEntity(true).getDynamicObjectCollection("subitemdetail");
		// The detail grid is rebuilt from the sub row's JSON each time, so it never keeps items of
		// a previously shown row. Empty JSON leaves it empty.
		subitemdetail.clear();
		DynamicObject selectdyn = subEntrys.get(selectRow);
		String json = selectdyn.getString("subitemjson_tag");
		List<WipAdjustSubItem> subitems = null;

		if (!StringUtils.isEmpty(json)) {
			subitems = JSON.parseArray(json, WipAdjustSubItem.class);
			// Rows are added inside beginInit and endInit, and seq starts at 0 in JSON order.
			subitemdetail.beginInit();
			int i = 0;
			for (WipAdjustSubItem subitem : subitems) {
				DynamicObject dyn = subitemdetail.addNew();
				dyn.set("selement_id", subitem.getSelement());
				dyn.set("seq", i++);
				dyn.set("ssubelement_id", subitem.getSsubelement());
				dyn.set("swipamt", subitem.getSwipamt());
				dyn.set("sadjustamt", subitem.getSadjustamt());
				dyn.set("safteradjustamt", subitem.getSafteradjustamt());
				dyn.set("sdatatype", subitem.getDatatype());
			}
			subitemdetail.endInit();
			BusinessDataServiceHelper.loadRefence(subitemdetail.toArray(new DynamicObject[0]), subitemdetail.getDynamicObjectType());
		}
		getView().updateView("subitemdetail");
	}
	/**
	 * 禁用子项明细的增删并清空子项明细
	 */
	private void disableSubItemView() {
		// Clears the detail grid and disables add and delete, so no sub items can be entered
		// without a sub row.
		getView().setEnable(false, "subitemdel", "subitemadd");
		DynamicObjectCollection subitemdetail = getModel().getDataEntity(true).getDynamicObjectCollection("subitemdetail");
		subitemdetail.clear();
		getView().updateView("subitemdetail");
	}

	private void updateSubItemInfo() {
		// The cached index from showSubItemView wins over the grid's current row, so edits go back
		// to the sub row whose items are shown.
		int subIndex = getModel().getEntryCurrentRowIndex("subentryentity");
		if (getPageCache().get("subIndex") != null) {
			subIndex = Integer.parseInt(getPageCache().get("subIndex"));
		}
		DynamicObjectCollection subEntrys = getModel().getEntryEntity("subentryentity");
		DynamicObject subObj = subEntrys.get(subIndex);
		BigDecimal totalAmt = BigDecimal.ZERO;

		List<WipAdjustSubItem> subItems = new ArrayList(10);
		DynamicObjectCollection subitemdetail = getModel().getEntryEntity("subitemdetail");
		for (DynamicObject dyn : subitemdetail) {
			WipAdjustSubItem subItem = new WipAdjustSubItem();
			subItem.setDatatype(dyn.getString("sdatatype"));
			subItem.setSelement(dyn.getLong("selement.id"));
			subItem.setSsubelement(dyn.getLong("ssubelement.id"));
			subItem.setSwipamt(dyn.getBigDecimal("swipamt"));
			subItem.setSadjustamt(dyn.getBigDecimal("sadjustamt"));
			// Each sub item's after amount is recomputed from its base and adjustment. The
			// adjustments add up to the new sub-row adjustment.
			subItem.calcAfterAdjustAmt();
			totalAmt = totalAmt.add(subItem.getSadjustamt());
			subItems.add(subItem);
		}

		// The JSON, adjustment and after amount are written inside beginInit and endInit.
		// setAfterSubMatAdjAmt then respreads the total over the items and updates the entry's
		// adjustment total.
		subEntrys.beginInit();
		subObj.set("subitemjson_tag", JSONObject.toJSONString(subItems));
		subObj.set("submatadjamt", totalAmt);

		BigDecimal wipAmt = BigDecimalUtil.getOrZero(subObj.getBigDecimal("submatamt"));
		subObj.set("aftersubmatadjamt", totalAmt.add(wipAmt));
		setAfterSubMatAdjAmt(subIndex);
		subEntrys.endInit();
		getView().updateView("subentryentity");
	}

	private void setPeriodAndBookdate(Long costAccountId) {
		// For a real cost account id, period and book date come from its current period. Id 0
		// clears both.
		if (costAccountId != 0L) {
			DynamicObject curPeriod = PeriodHelper.getCurrentPeriod(costAccountId);
			getModel().setValue("period", curPeriod);
			Date date = PeriodHelper.getCurrentPeriodenddate(costAccountId);
			getModel().setValue("bookdate",date);
		} else {
			getModel().setValue("period", null);
			getModel().setValue("bookdate",null);
		}
	}

	private void setCostAccount(Long orgId) {
		// A cost account is preselected only when exactly one is available for the org and app.
		// With none or several, the field is left for the user.
		DynamicObjectCollection costAccountIds = WipAdjustHelper.getCostAccount(orgId,getView().getFormShowParameter().getAppId());
		if (costAccountIds != null && costAccountIds.size() == 1) {
			getModel().setValue("costaccount", costAccountIds.get(0).getLong("costaccountid"));
		}
	}
}
