/*
 * Edit-form plugin for a terminal work-in-process material check bill: it narrows the lookup lists
 * of header and entry fields, fills header defaults, and keeps entry rows consistent as fields
 * change. Before binding, organization, cost center and cost account are taken from the form's
 * custom parameters; then currency, current period and book date are derived from the cost
 * account. After binding, the required field and the per-row enable states are set. Each later
 * edit flows through propertyChanged, which clears, derives or re-tags dependent fields. Most
 * lookups need a header organization chosen first and cancel with a tip otherwise.
 */
package kd.macc.aca.formplugin.wipcostcheck;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Set;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.FormShowParameter;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.DecimalEdit;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.macc.aca.algox.enums.TerminalWipMatEnum;
import kd.macc.aca.algox.utils.AcaCalcRangeHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;

/**
 * 终端在产品材料核查单编辑插件
 * */
public class TerminalWipMatCheckEditPlugin extends AbstractBillPlugIn {

	/**
	 * Each listener runs before its lookup list opens: it appends QFilters to the list's filter
	 * collection, or shows a tip and cancels the event so no list opens.
	 */
	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		BasedataEdit costaccount = this.getControl("costaccount");
		costaccount.addBeforeF7SelectListener(evt -> {
			ListShowParameter param = (ListShowParameter) evt.getFormShowParameter();
			ListFilterParameter filterParameter = param.getListFilterParameter();
			List<QFilter> qFilters = filterParameter.getQFilters();
			DynamicObject createorg = (DynamicObject) getModel().getValue("org");
			if (createorg!= null ) {
				// The account list is restricted to the ids collected by getCostAccountFilter for
				// the chosen organization.
				QFilter costAccountFilter = this.getCostAccountFilter(createorg);
				qFilters.add(costAccountFilter);
			}else{
				this.getView().showTipNotification(ResManager.loadKDString("请选择核算组织。","TerminalWipMatCheckEditPlugin_0","macc-aca-formplugin"));
				evt.setCancel(true);
			}
		});

		BasedataEdit costcenter = this.getControl("costcenter");
		costcenter.addBeforeF7SelectListener(evt -> {
			ListShowParameter param = (ListShowParameter) evt.getFormShowParameter();
			ListFilterParameter filterParameter = param.getListFilterParameter();
			List<QFilter> qFilters = filterParameter.getQFilters();
			DynamicObject createorg = (DynamicObject) getModel().getValue("org");
			if (createorg!= null ) {
				// Only cost centers whose orgduty equals 4 and whose accountorg is the header
				// organization are offered.
				QFilter showorgduty = new QFilter("orgduty", "=", 4L);
				QFilter calorg = new QFilter("accountorg", "=", createorg.getPkValue());
				qFilters.add(showorgduty);
				qFilters.add(calorg);
			}else{
				this.getView().showTipNotification(ResManager.loadKDString("请选择核算组织。","TerminalWipMatCheckEditPlugin_0","macc-aca-formplugin"));
				evt.setCancel(true);
			}
		});

		BasedataEdit costobject = this.getControl("costobject");
		costobject.addBeforeF7SelectListener(evt -> {
			// The cost center is checked before organization, account and period, so a missing
			// cost center is reported first.
			DynamicObject costcenterData = (DynamicObject) this.getModel().getValue("costcenter");
			if (costcenterData == null) {
				this.getView().showTipNotification(ResManager.loadKDString("请选择成本中心。","TerminalWipMatCheckEditPlugin_1","macc-aca-formplugin"));
				evt.setCancel(true);
				return;
			}
			ListShowParameter formShowParameter = (ListShowParameter) evt.getFormShowParameter();
			ListFilterParameter filterParameter = formShowParameter.getListFilterParameter();
			DynamicObject orgDy = (DynamicObject) this.getModel().getValue("org");
			DynamicObject costaccountDy = (DynamicObject) this.getModel().getValue("costaccount");
			DynamicObject periodDy = (DynamicObject) this.getModel().getValue("period");
			if (orgDy == null || costaccountDy == null||periodDy == null) {
				this.getView().showTipNotification(ResManager.loadKDString("请选择核算组织和成本账簿，并维护成本账簿的当前期间。","TerminalWipMatCheckEditPlugin_2","macc-aca-formplugin"));
				evt.setCancel(true);
				return;
			}
			// The allowed cost objects come from AcaCalcRangeHelper for the organization, account
			// and period ids. If that set is empty, no id filter is added, and the list is limited
			// only by cost center and product type "C".
			Set<Long> calcCurPeriodCostobjectRange = AcaCalcRangeHelper.getCalResultAndPlanCostObject(orgDy.getLong("id"), costaccountDy.getLong("id"), periodDy.getLong("id"), 0L);
			List<QFilter> qFilters = filterParameter.getQFilters();
			if (!CadEmptyUtils.isEmpty(calcCurPeriodCostobjectRange)){
				QFilter idQf = new QFilter("id", "in", calcCurPeriodCostobjectRange);
				qFilters.add(idQf);
			}
			QFilter costcenterQf = new QFilter("costcenter", "=", costcenterData.getPkValue());
			QFilter producttypeQf = new QFilter("producttype", "=", "C");
			qFilters.add(costcenterQf);
			qFilters.add(producttypeQf);
		});

		BasedataEdit material = this.getControl("material");
		material.addBeforeF7SelectListener(evt -> {
			ListShowParameter param = (ListShowParameter) evt.getFormShowParameter();
			ListFilterParameter filterParameter = param.getListFilterParameter();
			List<QFilter> qFilters = filterParameter.getQFilters();
			DynamicObject createorg = (DynamicObject) getModel().getValue("org");
			if (createorg!= null ) {
				// The platform's base-data filter for bd_material and the organization id limits
				// materials to those that organization may use.
				QFilter qfMat = BaseDataServiceHelper.getBaseDataFilter("bd_material",createorg.getLong("id"));
				qFilters.add(qfMat);
			}else{
				this.getView().showTipNotification(ResManager.loadKDString("请选择核算组织。","TerminalWipMatCheckEditPlugin_0","macc-aca-formplugin"));
				evt.setCancel(true);
			}
		});

		BasedataEdit matVersion = this.getControl("matversion");
		matVersion.addBeforeF7SelectListener(beforeF7SelectEvent ->{
			// Version and lot depend on the material of the entry row currently focused, so each
			// row is filtered by its own material.
			int rowIndex = getModel().getEntryCurrentRowIndex("entryentity");
			DynamicObject mat = (DynamicObject)this.getModel().getValue("material", rowIndex);
			if (mat != null ) {
				ListShowParameter parameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
				ListFilterParameter filterParameter = parameter.getListFilterParameter();
				List<QFilter> qList = filterParameter.getQFilters();
				qList.add(new QFilter("material","=",mat.getPkValue()));
			} else {
				this.getView().showTipNotification(ResManager.loadKDString("请先选择材料编号。","TerminalWipMatCheckEditPlugin_3","macc-aca-formplugin"));
				beforeF7SelectEvent.setCancel(true);
			}
		});
		BasedataEdit lot = this.getControl("lot");
		lot.addBeforeF7SelectListener(beforeF7SelectEvent ->{
			int rowIndex = getModel().getEntryCurrentRowIndex("entryentity");
			DynamicObject mat = (DynamicObject)this.getModel().getValue("material", rowIndex);
			if (mat != null) {
				ListShowParameter parameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
				ListFilterParameter filterParameter = parameter.getListFilterParameter();
				List<QFilter> qList = filterParameter.getQFilters();
				qList.add(new QFilter("material", "=", mat.getPkValue()));
			} else {
				this.getView().showTipNotification(ResManager.loadKDString("请先选择材料编号。","TerminalWipMatCheckEditPlugin_3","macc-aca-formplugin"));
				beforeF7SelectEvent.setCancel(true);
			}
		});
	}

	/**
	 * 绑定数据之前初始化数据
	 */
	@Override
	public void beforeBindData(EventObject e) {
		super.beforeBindData(e);
		FormShowParameter formShowParameter = this.getView().getFormShowParameter();
		// Parameters are passed as strings and applied only when the field is still empty, so a
		// saved bill keeps its stored values. The organization is locked only when it was supplied
		// this way.
		String acctOrg = (String) formShowParameter.getCustomParam("orgId");
		if (!StringUtils.isEmpty(acctOrg)&&this.getModel().getValue("org")==null) {
			this.getModel().setValue("org", acctOrg);
			this.getView().setEnable(false,"org");
		}
		String costcenter = (String) formShowParameter.getCustomParam("costcenter");
		if (!StringUtils.isEmpty(costcenter)&&this.getModel().getValue("costcenter")==null) {
			this.getModel().setValue("costcenter", costcenter);
		}
		String costaccount = (String) formShowParameter.getCustomParam("costaccount");
		if (!StringUtils.isEmpty(costaccount)&&this.getModel().getValue("costaccount")==null) {
			this.getModel().setValue("costaccount", costaccount);
		}
		// This must follow the assignments above, because currency and period are both read from
		// the cost account just set.
		this.setCurrency();
		// Passing true fills book date and period only when they are empty, preserving values
		// already on the bill.
		this.setCurrPeriodEndDate(true);
	}

	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		this.setMustInputField();
		// An index of -1 matches no row, so this only refreshes enable states and srcbillrow
		// without clearing any version or auxiliary property.
		this.setEntryFieldsEnable(-1);
		// The values written during binding would otherwise mark a freshly opened bill as
		// modified.
		getModel().setDataChanged(false);
	}

	/**
	 * The required field defaults to qty. When the organization's aca_checksetting record has the
	 * amount check type, amount becomes required instead. With no organization or no setting
	 * record, qty stays required.
	 */
	private void setMustInputField() {
		DynamicObject org = (DynamicObject) this.getModel().getValue("org");
		String fieldName = "qty";
		if (org != null) {
			DynamicObject loadData = BusinessDataServiceHelper.loadSingle("aca_checksetting", "checktype",new QFilter[] {new QFilter("org", "=", org.getPkValue())});
			if (!CadEmptyUtils.isEmpty(loadData)){
				String checktype = loadData.getString("checktype");
				fieldName = TerminalWipMatEnum.CHECKTYPE_AMOUNT.getValue().equals(checktype)?"amount":"qty";
			}
		}
		DecimalEdit control = this.getView().getControl(fieldName);
		control.setMustInput(true);
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		// Only the first change in the set is used, and its row index is applied to the entry
		// fields below.
		int rowIndex = e.getChangeSet()[0].getRowIndex();
		Object newValue = e.getChangeSet()[0].getNewValue();
		String fieldName = e.getProperty().getName();
		switch (fieldName){
			case "org":
				// Cost center and cost account are cleared because their lookups are filtered by
				// the organization and may no longer match.
				this.getModel().setValue("costcenter", null);
				this.getModel().setValue("costaccount", null);
				break;
			case "costaccount":
				this.setCurrency();
				// False forces the current period and book date of the new account to overwrite
				// existing values.
				this.setCurrPeriodEndDate(false);
				break;
			case "material":
				// A new material invalidates the row's version and auxiliary property, so that row
				// is cleared and its enable states are recomputed. The row is tagged as
				// hand-entered, and the unit is set to the material's base unit.
				this.setEntryFieldsEnable(rowIndex);
				this.getModel().setValue("source", TerminalWipMatEnum.SOURCE_HAND.getValue(),rowIndex);
				DynamicObject material = (DynamicObject)getModel().getValue("material", rowIndex);
				if (material != null) {
					this.getModel().setValue("unit", material.get("baseunit"),rowIndex);
				}
				break;
			case "costobject":
				// The cost object's material, auxiliary property and source bill row are copied
				// into the row. Clearing the cost object clears all three.
				if (newValue!=null) {
					DynamicObject costObj = (DynamicObject)newValue;
					this.getModel().setValue("costmaterial",costObj.get("material"),rowIndex);
					this.getModel().setValue("costauxpty",costObj.get("auxpty"),rowIndex);
					this.getModel().setValue("srcbillrow",costObj.getInt("srcbillrow"),rowIndex);
				}else{
					this.getModel().setValue("costmaterial",null,rowIndex);
					this.getModel().setValue("costauxpty",null,rowIndex);
					this.getModel().setValue("srcbillrow",null,rowIndex);
				}
				break;
			case "matversion":
			case "auxpty":
			case "batchno":
			case "unit":
			case "qty":
			case "amount":
				// Any manual edit to these quantity or attribute fields re-tags the row's source
				// as hand-entered.
				this.getModel().setValue("source", TerminalWipMatEnum.SOURCE_HAND.getValue(),rowIndex);
				break;
			default:
				break;
		}
	}

	/**
	 * 初始化分录是否可编辑
	 * */
	private void setEntryFieldsEnable(int changeIndex) {
		// Every row is recomputed, not just the changed one. A row without material has version,
		// lot and auxiliary property disabled, because all three flags start as false.
		int rowCount = this.getModel().getEntryRowCount("entryentity");
		for (int i = 0; i < rowCount; i++) {
			Boolean isenablematerialversion = false;
			Boolean isuseauxptyFlag = false;
			Boolean isenablelotFlag = false;
			DynamicObject material = (DynamicObject) getModel().getValue("material", i);
			if (material != null) {
				isenablematerialversion = material.getBoolean("isenablematerialversion");
				// Lot control is read from the material's inventory info by masterid, one query
				// per row. If no record exists, lot stays disabled.
				DynamicObject inventoryInfo = QueryServiceHelper.queryOne("bd_materialinventoryinfo", "enablelot", new QFilter[] {new QFilter("masterid","=",material.getLong("masterid"))});
				if (inventoryInfo != null) {
					isenablelotFlag = inventoryInfo.getBoolean("enablelot");
				}
				isuseauxptyFlag = material.getBoolean("isuseauxpty");
			}
			this.getView().setEnable(isenablematerialversion, i,"matversion");
			this.getView().setEnable(isenablelotFlag, i,"lot");
			this.getView().setEnable(isuseauxptyFlag, i,"auxpty");
			// Only the row named by changeIndex has its version and auxiliary property cleared.
			// Other rows keep their values.
			if (changeIndex==i){
				getModel().setValue("matversion",null,i);
				getModel().setValue("auxpty",null,i);
			}
			// srcbillrow is re-derived from the row's cost object on every pass, so it always
			// mirrors the cost object currently in that row.
			DynamicObject costobjectDy = (DynamicObject)this.getModel().getValue("costobject", i);
			if (costobjectDy != null){
				getModel().setValue("srcbillrow",costobjectDy.getInt("srcbillrow"),i);
			}else{
				getModel().setValue("srcbillrow",null,i);
			}
		}
	}

	/**
	 * 设置币种字段
	 * */
	private void setCurrency() {
		// The currency comes from the cost account's calculation policy. Without an account, the
		// currency is cleared.
		DynamicObject dataEntity = this.getModel().getDataEntity();
		DynamicObject costAccount = dataEntity.getDynamicObject("costaccount");
		if (costAccount == null) {
			this.getModel().setValue("currency", null);
			return;
		}
		DynamicObject result = QueryServiceHelper.queryOne("cal_bd_costaccount","calpolicy.currency AS currency",new QFilter[] {new QFilter("id","=",costAccount.get("id"))});
		Long currency = result.getLong("currency");
		this.getModel().setValue("currency", currency);
	}

	/**
	 * 设置当前期间和记账日期
	 * */
	private void setCurrPeriodEndDate(Boolean isinits) {
		// Nothing is set unless both organization and cost account are present and an enabled
		// system-control entry exists for that pair.
		DynamicObject dataEntity = this.getModel().getDataEntity();
		DynamicObject org = dataEntity.getDynamicObject("org");
		if (org==null) {
			return;
		}
		DynamicObject costAccount = dataEntity.getDynamicObject("costaccount");
		if (costAccount == null) {
			return;
		}

		Long orgId = org.getLong("id");
		Long costAccountId = costAccount.getLong("id");
		QFilter qfOrg = new QFilter("org","=",orgId);
		QFilter qfCostAccount = new QFilter("entry.costaccount","=",costAccountId);
		QFilter isInitFilter = new QFilter("entry.isenabled","=",'1');
		DynamicObject res = QueryServiceHelper.queryOne("cal_sysctrlentity", "entry.currentperiod as currentperiod,entry.currentperiod.enddate enddate", new QFilter[] {qfOrg,qfCostAccount,isInitFilter});
		if (res == null) {
			return;
		}
		Object bookdate = this.getModel().getValue("bookdate");
		// When isinits is true, an existing book date is kept. When it is false, for example after
		// the account changes, it is replaced by the end date of the account's current period.
		if (bookdate == null||!isinits ) {
			this.getModel().setValue("bookdate", res.getDate("enddate"));
		}
		Object period = this.getModel().getValue("period");
		if (period == null||!isinits ) {
			this.getModel().setValue("period", res.get("currentperiod"));
		}
	}

	private boolean checkCostAccount(String acctOrg,String costaccount){
		if (acctOrg==null ||costaccount==null || "".equals(costaccount)){
			return false;
		}
		DynamicObject costAccountData = QueryServiceHelper.queryOne("cal_bd_costaccount", "calorg.id as calorgid",
				new QFilter[]{new QFilter("id", "=", Long.parseLong(costaccount))});
		if (costAccountData != null) {
			Long calorgid = costAccountData.getLong("calorgid");
			if (calorgid != null && calorgid == Long.parseLong(acctOrg)){
				return true;
			}
		}
		return false;
	}

	/**
	 * 根据组织获取对应的实际成本核算账簿
	 * */
	private QFilter getCostAccountFilter(DynamicObject org) {
		// The offered accounts are those recorded in sca_startstdcost for this organization under
		// appnum aca, whose entries are both enabled and initialized.
		List<Long> costaccountIds = new ArrayList<>();
		QFilter orgFilter = new QFilter("org", "=", org.getPkValue());
		QFilter isStartStdCostFilter = new QFilter("entryentity.isenabled", "=",Boolean.TRUE);
		QFilter qfAppNum = new QFilter("appnum", "=","aca");
		QFilter isinitFilter = new QFilter("entryentity.isinit", "=",true);
		DynamicObjectCollection costaccounts = QueryServiceHelper.query("sca_startstdcost", "entryentity.costaccount.id id",
				new QFilter[] { orgFilter, isStartStdCostFilter,qfAppNum, isinitFilter });
		for (DynamicObject costaccount : costaccounts) {
			costaccountIds.add(costaccount.getLong("id"));
		}
		return new QFilter("id", "in", costaccountIds);
	}
}
