/*
 * Drives the edit form of a material allocation bill, which spreads a header material quantity and
 * amount over entry rows that each point to a cost object. Picker hooks narrow the choices for
 * cost objects, cost drivers, elements and sub-elements, while the load hooks fill in missing data
 * and set field visibility from the bill's state. Manual allocation divides the header totals by
 * each row's allocation value, saves the bill and refreshes. A change of cost driver or allocation
 * dimension asks for confirmation and reallocates through a shared helper. Page cache keys carry
 * the pending choice across that refresh, so afterBindData can report when the new driver produced
 * no rows.
 */
package kd.macc.aca.formplugin.feealloc;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlParameter;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.macc.aca.algox.alloc.AcaMatAllocHelper;
import kd.macc.aca.algox.alloc.output.AllocResult;
import kd.macc.aca.algox.enums.ScaAllocEnum;
import kd.macc.aca.algox.utils.CostaccountHelper;
import kd.macc.aca.algox.utils.MatCostHelper;
import kd.macc.cad.common.enums.BgParamEnum;
import kd.macc.cad.common.helper.AppIdHelper;
import kd.macc.cad.common.helper.CostObjectHelper;
import kd.macc.cad.common.helper.ElementHelper;
import kd.macc.cad.common.helper.OrgHelper;
import kd.macc.cad.common.utils.CadBgParamUtils;
import kd.macc.cad.common.utils.CadEmptyUtils;

/**
 * Holds no fields of its own. All working state lives in the data model and in page cache keys
 * such as newDriverId, newDriverName, newAllocdim, oldDriverId and isRemove.
 */
public class MatAllocateEditPlugin extends AbstractBillPlugIn {
	
	@Override
	public void initialize() {
		super.initialize();
		//eca应用下修改标题
		if ("eca".equals(AppIdHelper.getCurAppNum(this.getView())) ) {
			this.getView().setFormTitle(new LocaleString(ResManager.loadKDString("材料耗用归集", "MatAllocateEditPlugin_18", "macc-aca-formplugin", new Object[0])));
		}
	}
	
	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// These listeners let beforeItemClick receive the add_row, del_row and bar_confirm items
		// from both toolbars.
		this.addItemClickListeners("tbmain","advcontoolbarap");
		this.addClickListeners("costdriver");
		
		BasedataEdit costobjectCtrl = this.getControl("costobejctentry");
		costobjectCtrl.addBeforeF7SelectListener(new BeforeF7SelectListener() {
			@Override
			public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
				// The base filters leave out cost objects already chosen on any row and keep only
				// those with billstatus C and bizstatus A.
				List<QFilter> filters = getEntryCostObjectFilters();
				// For a return item, the picker is limited to cost objects of the header material
				// only when the rework-alloc-self flag is on; otherwise no material filter is
				// added. Any other bill excludes cost objects of the header material. getPkVal
				// yields 0 when the material is empty, so the filter then compares against 0.
				if (Boolean.TRUE.equals(getModel().getValue("isreturnitem"))) {
					if (AcaMatAllocHelper.getIsReworkAllocSelf()) {
						filters.add(new QFilter("material", "=",getPkVal("material")));
					}
				} else {
					filters.add(new QFilter("material", "!=",getPkVal("material")));
				}
				filters.add(new QFilter("costcenter", "=",getPkVal("costcenter")));
				filters.add(new QFilter("producttype", "=","C"));
				List<QFilter> qFilters = ((ListShowParameter) beforeF7SelectEvent.getFormShowParameter())
							.getListFilterParameter().getQFilters();
				// The filters are appended to the list's existing filters rather than replacing
				// them.
				qFilters.addAll(filters);
			}		
		});
		
		BasedataEdit costDriver = this.getControl("costdriver");
		costDriver.addBeforeF7SelectListener(new BeforeF7SelectListener() {
			@Override
			public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
				// Only cost drivers with status C, allocation class COSTOBJECT and the current
				// form's app id can be chosen.
				List<QFilter> filters = new ArrayList<>();
				filters.add(new QFilter("status", "=","C"));
				filters.add(new QFilter("allocclass", "=","COSTOBJECT"));
				filters.add(new QFilter("appnum", "=",getView().getFormShowParameter().getAppId()));
				List<QFilter> qFilters = ((ListShowParameter) beforeF7SelectEvent.getFormShowParameter())
							.getListFilterParameter().getQFilters();
				qFilters.addAll(filters);
			}		
		});

		BasedataEdit elemententryCtrl = this.getControl("elemententry");
		elemententryCtrl.addBeforeF7SelectListener(t -> {
			List<QFilter> qFilters = ((ListShowParameter) t.getFormShowParameter()).getListFilterParameter()
					.getQFilters();
			qFilters.add(new QFilter("type", "in", new String[] { "001" }));
		});

		BasedataEdit subelemententryCtrl = this.getControl("subelemententry");
		subelemententryCtrl.addBeforeF7SelectListener(t -> {
			DynamicObject elementDyn = (DynamicObject)getModel().getValue("elemententry");
			List<QFilter> qFilters = ((ListShowParameter) t.getFormShowParameter()).getListFilterParameter()
					.getQFilters();
			// When the element is empty, only the type filter applies and every type-001
			// sub-element is offered.
			if (elementDyn != null) {
				qFilters.add(new QFilter("id", "in", getSubElement(elementDyn.getLong("id"))));
			}
			qFilters.add(new QFilter("type", "in", new String[] { "001" }));
		});
	}

	/**
	 * Collects the sub-element ids linked to the given element in cad_elementdetail. The set
	 * removes repeated ids, and an element with no detail rows returns an empty set.
	 */
	public Set<Long> getSubElement(long elementId) {
		Set<Long> subElementIds = new HashSet<>();
		QFilter qfElement = new QFilter("element", "=", elementId);
		DynamicObjectCollection elementDetail = QueryServiceHelper.query("cad_elementdetail", "subelement.id",
				new QFilter[] { qfElement });
		if (elementDetail.size() == 0) {
			return subElementIds;
		}
		for (DynamicObject ele : elementDetail) {
			subElementIds.add(ele.getLong("subelement.id"));
		}
		return subElementIds;
	}

	/**
	 * Gathers the cost object id of every row that has one, so the picker cannot offer a cost
	 * object twice. With no filled rows, the not-in list is empty.
	 */
	private List<QFilter> getEntryCostObjectFilters() {
		List<Long> costObjectIds = new ArrayList<>();
		DynamicObjectCollection entrys =  getModel().getEntryEntity("entryentity");
		entrys.forEach(s->{
			if(s.getDynamicObject("costobejctentry")!=null) {
				costObjectIds.add(s.getDynamicObject("costobejctentry").getLong("id"));
			}
		});
		
		List<QFilter> filters = new ArrayList<>();
		filters.add(new QFilter("id", "not in",costObjectIds));
		filters.add(new QFilter("billstatus", "=","C"));
		filters.add(new QFilter("bizstatus", "=","A"));
		return filters;
	}

	@Override
	public void beforeBindData(EventObject e) {
		super.beforeBindData(e);

		//基本单位为空时取物料的基本单位并回写数据库
		DynamicObject baseunitDyn = getModel().getDataEntity().getDynamicObject("baseunit");
		// A missing base unit is copied from the material only when the material's base unit id is
		// non-zero. setDataChanged(false) keeps this fill from marking the bill as edited, and
		// updateBaseunit writes the value straight to the table so the stored bill matches what is
		// shown.
		if(baseunitDyn == null) {
			DynamicObject materialDyn = getModel().getDataEntity().getDynamicObject("material");
			if(materialDyn != null) {
				long baseunitId = materialDyn.getLong("baseunit.id");
				if(baseunitId != 0L) {
					getModel().setValue("baseunit", baseunitId);
					this.getModel().setDataChanged(false);
					updateBaseunit(this.getModel().getDataEntity().getLong("id"), baseunitId);
				}
				
			}
		}
		
		//将成本核算对象的物料、辅助属性同步到分录中
		DynamicObjectCollection dynObjCols = this.getModel().getDataEntity().getDynamicObjectCollection("entryentity");
		if(dynObjCols != null) {
			// The material and aux-property sync runs only for bills with fewer than 500 rows;
			// larger bills skip it. Each copy is followed by setDataChanged(false) so that loading
			// alone never leaves the bill dirty.
			if(dynObjCols.size() < 500) {
				for(DynamicObject dyn : dynObjCols) {
					DynamicObject costobject = dyn.getDynamicObject("costobejctentry");
					if(costobject != null) {
						dyn.set("costobjectmat",costobject.getDynamicObject("material"));
						dyn.set("costobjectauxpty",costobject.getDynamicObject("auxpty"));
					
						this.getModel().setDataChanged(false);
					}
				}
			}
		}
		
		// When the direct-material-allocation parameter is off, the three collection fields are
		// hidden.
		if(!CadBgParamUtils.getBgParamBoolean(BgParamEnum.DIRECT_MAT_ALLOC)) {
			this.getView().setVisible(Boolean.FALSE, new String[] {"collconfig","srcbilltype","nsrcauditdate"});
		}
	}
	
	/**
	 * Builds the table name from the alias of the sca_matalloc entity. It binds both ids as BIGINT
	 * parameters and runs a one-row batch on the cal route, outside the model save.
	 */
	private void updateBaseunit(long fid, long baseunitId) {
		MainEntityType mt = EntityMetadataCache.getDataEntityType("sca_matalloc");
		String updateSql = "update %s set fbaseunitid=? where fid = ?";
		List<Object[]> paramsList=new ArrayList<>(1);
		SqlParameter[] params = new SqlParameter[2];
		params[0] = new SqlParameter("baseunitid", Types.BIGINT, baseunitId);
		params[1] = new SqlParameter("id", Types.BIGINT, fid);
		paramsList.add(params);
		String sql = String.format(updateSql, mt.getAlias());
		DB.executeBatch(new DBRoute("cal"), sql, paramsList);
	}

	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);

		// These three visibility steps run for every bill, before the early return for bills that
		// already have a header cost object.
		this.disableFields();

		//是否显示生产组织字段
		this.changManuorgStatus();
		
		showProductNum();

		// 成本核算对象不为空时，不需要进行以下操作
		DynamicObject costobject = this.getModel().getDataEntity().getDynamicObject("costobject");
		// A header cost object marks a bill that needs no driver, so the driver checks below are
		// skipped.
		if (costobject != null) {
			return;
		}
		
		DynamicObject costdriver = this.getModel().getDataEntity().getDynamicObject("costdriver");
		// These keys are written by propertyChanged when the user picks a new cost driver. They
		// are read here after the refresh that follows reallocation.
		String newstd = this.getPageCache().get("newDriverId");
		String newstdName = this.getPageCache().get("newDriverName");
		if (costdriver == null && CadEmptyUtils.isEmpty(newstd)) {
			String tips = ResManager.loadKDString("分配标准为空，请先选择分配标准。", "MatAllocateEditPlugin_0", "macc-aca-formplugin", new Object[0]);
			this.getView().showErrorNotification(tips);
			return;
		}
		
		String costdriverId = costdriver == null ? "":costdriver.getString("id");
        // When a pending driver id still differs from the saved driver after reload, the new
        // driver yielded no driver values. Both keys are removed first, so the message shows only
        // once, and the driver name fills the %s in the tip.
        if(StringUtils.isNotEmpty(newstd) && !costdriverId.equals(newstd) && StringUtils.isNotEmpty(newstdName)) {
        	this.getPageCache().remove("newDriverId");
        	this.getPageCache().remove("newDriverName");
            String tips =  ResManager.loadKDString("所选分配标准%s没有对应的分配标准值，请维护后再进行修改分配标准。", "MatAllocateEditPlugin_1", "macc-aca-formplugin", new Object[0]);
            this.getView().showErrorNotification(String.format(tips, newstdName));
            return;
        }
        
        String newAllocdim = this.getPageCache().get("newAllocdim");
        String allocdim = this.getModel().getDataEntity().getString("allocdim");
        // A pending dimension that differs from the saved one is cleared. An error is shown only
        // when reallocation left the entry empty; a pending value equal to the saved one stays in
        // the cache.
        if(StringUtils.isNotEmpty(newAllocdim) && !newAllocdim.equals(allocdim)){
            this.getPageCache().remove("newAllocdim");
            DynamicObjectCollection entryentity = this.getModel().getDataEntity().getDynamicObjectCollection("entryentity");
            if(entryentity.isEmpty()) {
            	String tips = ResManager.loadKDString("所选分配标准和分配维度没有对应的分配标准值，请确认分配维度。", "MatAllocateEditPlugin_20", "macc-aca-formplugin", new Object[0]);
                this.getView().showErrorNotification(tips);
            }
        }
    }

	/**
	 * Product and product quantity are shown only when both org and cost center are set and the
	 * cost object rule for them has biztype SO. In every other case both fields are hidden.
	 */
	private void showProductNum(){
		DynamicObject  accountorg = (DynamicObject)getModel().getValue("org");
		DynamicObject  costcenter = (DynamicObject)getModel().getValue("costcenter");
		if(accountorg != null && costcenter != null){
			DynamicObject rule = CostObjectHelper.getRuleBy(accountorg.getLong("id"),costcenter.getLong("id"));
			if(rule != null && "SO".equals(rule.getString("biztype"))){
				this.getView().setVisible(true, new String[] {"product"}); //产品字段
				this.getView().setVisible(true, new String[] {"productnum"});//产品数量
			}else{
				this.getView().setVisible(false, new String[] {"product"});
				this.getView().setVisible(false, new String[] {"productnum"});
			}
		}else{
			this.getView().setVisible(false, new String[] {"product"});
			this.getView().setVisible(false, new String[] {"productnum"});
		}
	}
	// 设置可否点击
	private void disableFields() {
		// Treats allocstatus 2 as confirmed. It then disables the content panel and the confirm
		// button and hides the allocate button. The cost driver and the entry are editable only
		// when the header has no cost object. The sub-entry is shown only when the cost account
		// helper returns true and the status is 2.
		DynamicObject mainData = this.getModel().getDataEntity();
		String allocStatus = mainData.getString("allocstatus");
		boolean isConfirm = "2".equals(allocStatus);
		this.getView().setEnable(Boolean.valueOf(!isConfirm),
				new String[] { "contentpanelflex", "bar_confirm" });
		this.getView().setVisible(!isConfirm, new String[] { "bar_allocate" });

		boolean isCommonMat = this.isCommonMaterial();
		this.getView().setEnable(Boolean.valueOf(isCommonMat), new String[] {"costdriver", "entryentity" });
		if (!CostaccountHelper.getCostElementByCostAccount(mainData.getLong("costaccount.id"))
				|| !"2".equals(allocStatus)) {
			this.getView().setVisible(false, new String[] { "subentryentity" });
		}
		
	}

	// 操作前确认是否合法
	public void beforeItemClick(BeforeItemClickEvent e) {
		// Row add and delete are refused when the header has a cost object. Confirm on a
		// non-direct bill runs check with both the allocation-value and sub-element tests. Any
		// failure cancels the click.
		String tips = null;
		switch (e.getItemKey()) {
		case "add_row":
			if(!this.isCommonMaterial())
				tips = ResManager.loadKDString("不能增行。不是共耗材料。", "MatAllocateEditPlugin_2", "macc-aca-formplugin", new Object[0]);
			break;
		case "del_row":
			if(!this.isCommonMaterial())
				tips = ResManager.loadKDString("不能删行。不是共耗材料。", "MatAllocateEditPlugin_3", "macc-aca-formplugin", new Object[0]);
			break;

		case "bar_confirm":
			String useType = (String)getModel().getValue("usetype");
			boolean isDirMat = ScaAllocEnum.USETYPE_DRIECT.getValue().equals(useType);
			if(!isDirMat) {
				if (!this.check(ResManager.loadKDString("不能确认。", "MatAllocateEditPlugin_4", "macc-aca-formplugin", new Object[0]), true, true))
					e.setCancel(true);
			}
			break;
		}
		
		if (StringUtils.isNotEmpty(tips)) {
			this.getView().showTipNotification(tips);
			e.setCancel(true);
		}
	}
	
	/**
	 * Returns true exactly when the header cost object is empty. In that case the bill is shared
	 * and must be spread over rows.
	 */
	private boolean isCommonMaterial() {
		DynamicObject costObject = (DynamicObject) getModel().getValue("costobject");
		if (costObject == null)
			return true;
		return false;
	}

	// 操作前处理
	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs e) {
		// For op_confirm, any unsaved edit marks the bill as manually allocated before the
		// operation runs. op_allocate is always cancelled because manualAlloc saves and refreshes
		// on its own.
		super.beforeDoOperation(e);
		FormOperate formOperate = (FormOperate) e.getSource();
		String operateKey = formOperate.getOperateKey();
		switch (operateKey) {
		case "op_confirm":
			if (this.getModel().getDataChanged())
				this.getModel().setValue("alloctype", ScaAllocEnum.ALLOCTYPE_MANUAL.getValue());
			break;
		case "op_allocate":
			this.manualAlloc(); // 手动分配
			e.setCancel(true);
			break;

		default:
			break;
		}

	}
	
	/**
	 * Checks in a fixed order: the driver is set, the entry has rows, then each row's cost object,
	 * its sub-element when checkSubelement is true, and its non-zero allocation value when
	 * checkAllocValue is true. The first failure shows an error prefixed by opTypeErr, except for
	 * the sub-element message, and returns false.
	 */
	private boolean check(String opTypeErr, boolean checkAllocValue, boolean checkSubelement) {
		DynamicObject costdriver = this.getModel().getDataEntity().getDynamicObject("costdriver");
		if (costdriver == null) {
			String tips = String.format(
					ResManager.loadKDString("%s分配标准为空，请先选择分配标准。", "MatAllocateEditPlugin_15", "macc-aca-formplugin", new Object[0]),
					opTypeErr);
			this.getView().showErrorNotification(tips);
			return false;
		}
		DynamicObjectCollection entrys = this.getModel()
				.getEntryEntity("entryentity");
		if (CadEmptyUtils.isEmpty(entrys)) {
			this.getView()
					.showErrorNotification(String.format(ResManager.loadKDString("%s没有符合的分配标准值。",
							"MatAllocateEditPlugin_16", "macc-aca-formplugin", new Object[0]), opTypeErr));
			return false;
		}
		for (DynamicObject row : entrys) {
			if (row.getDynamicObject("costobejctentry") == null) {
				String tips = String.format(ResManager.loadKDString("%s存在分配明细行的所属成本核算对象为空。", "MatAllocateEditPlugin_17",
						"macc-aca-formplugin", new Object[0]), opTypeErr);
				this.getView().showErrorNotification(tips);
				return false;
			}
			if (checkSubelement && row.getDynamicObject("subelemententry") == null) {
				this.getView().showErrorNotification(ResManager.loadKDString("存在分配明细行的成本子要素为空。",
						"MatAllocateEditPlugin_7", "macc-aca-formplugin", new Object[0]));
				return false;
			}
			if (checkAllocValue && CadEmptyUtils.isEmpty(row.getBigDecimal("allocvalue"))) {
				String tips = String.format(ResManager.loadKDString("存在分配明细行的分配标准值为空或者为0。", "MatAllocateEditPlugin_8",
						"macc-aca-formplugin", new Object[0]), opTypeErr);
				this.getView().showErrorNotification(tips);
				return false;
			}
		}
		return true;
	}

	// 手动分配
	private void manualAlloc() {
		String useType = (String)getModel().getValue("usetype");
		boolean isDirMat = ScaAllocEnum.USETYPE_DRIECT.getValue().equals(useType);
		// A direct-use bill already names its cost object, so it is left unchanged.
		if(isDirMat) {
			String tips= ResManager.loadKDString("当前单据已找到所属成本核算对象，无需再次分配。","MatAllocateEditPlugin_9", "macc-aca-formplugin", new Object[0]);
			this.getView().showTipNotification(tips);
			return;
		}

		// Allocation values are not checked here, because zero rows are handled by the confirm
		// dialog below instead of a hard error.
		if (!this.check(ResManager.loadKDString("不能分配。", "MatAllocateEditPlugin_10", "macc-aca-formplugin", new Object[0]), false, false)) {
			return;
		}

		DynamicObjectCollection entrys = this.getModel()
				.getEntryEntity("entryentity");

		// At the first row with an empty or zero value, the user is asked to confirm. The
		// manualAlloc callback in confirmCallBack removes those rows and calls this method again.
		for (DynamicObject row : entrys) {
			if (CadEmptyUtils.isEmpty(row.getBigDecimal("allocvalue"))) {
				String tips =  ResManager.loadKDString("存在分配明细行的分配标准值为空或者为0，不能进行分配。确认删除数据再进行分配？","MatAllocateEditPlugin_11",
						"macc-aca-formplugin", new Object[0]);
				this.getView().showConfirm(tips, MessageBoxOptions.OKCancel, new ConfirmCallBackListener("manualAlloc"));
				return;
			}
		}
		
		// Amounts round to the currency's amount precision, and quantities round to the material
		// base unit precision, which stays 0 when the material has no base unit.
		int amtPrecision = this.getModel().getDataEntity().getDynamicObject("currency").getInt("amtprecision");
		BigDecimal useAmount = this.getModel().getDataEntity().getBigDecimal("useamount");
		BigDecimal useQty = this.getModel().getDataEntity().getBigDecimal("useqty");
		int matUnitPrecision = 0;
		DynamicObject materialDyn = getModel().getDataEntity().getDynamicObject("material");
		if(materialDyn == null) {
			this.getView().showTipNotification(ResManager.loadKDString("物料为空，不能进行手工分配。","MatAllocateEditPlugin_19","macc-aca-formplugin", new Object[0]));
			return;
		}
		
		if(materialDyn.getDynamicObject("baseunit") != null) {
			matUnitPrecision = materialDyn.getDynamicObject("baseunit").getInt("precision");
		}

		DynamicObject mainItem = this.getModel().getDataEntity();
		// Row edits run between beginInit and endInit. The early return on a non-positive total
		// also calls endInit, so the model does not stay in that state.
		this.getModel().beginInit();
		BigDecimal totalAllocVal = BigDecimal.ZERO;
		BigDecimal maxVal = null;
		// Records the largest allocation value and the sum of all values. Negative values can
		// bring the sum to zero or below, which stops the allocation.
		for (DynamicObject row : entrys) {
			BigDecimal val = row.getBigDecimal("allocvalue");
			if (maxVal == null || maxVal.compareTo(val) < 0)
				maxVal = val;

			totalAllocVal = totalAllocVal.add(val);
		}
		if (totalAllocVal.compareTo(BigDecimal.ZERO) <= 0) {
			this.getModel().endInit();
			String tips = ResManager.loadKDString("分配失败，分配标准值总和不能小于或等于0，请确认数据。","MatAllocateEditPlugin_23", "macc-aca-formplugin", new Object[0]);
			this.getView().showErrorNotification(tips);
			return;
		}
		
		int maxIndex = -1;
		int i = 0;
		BigDecimal maxQty = BigDecimal.ZERO;
		BigDecimal maxAmount = BigDecimal.ZERO;
		// The remainders start at the header totals and lose each row's rounded share. Whatever is
		// left after the loop goes to the largest row.
		BigDecimal amountDiff = useAmount;
		BigDecimal qtyDiff = useQty;

		Long materialId = materialDyn.getLong("id");
		Set<Long> materials = new HashSet<>();
		materials.add(materialId);
		Long orgId = this.getModel().getDataEntity().getLong("org.id");
		// Looks up the material's default element pair for the org; index 0 is written as the
		// element and index 1 as the sub-element.
		Map<Long,Long[]> matSubEleMap = ElementHelper.getDefSubEles(orgId, new HashSet<>(materials));
		Long[] matEleArr = matSubEleMap.get(materialId);

		for (DynamicObject entry : entrys) {
			DynamicObjectCollection subentryentity = entry.getDynamicObjectCollection("subentryentity");
			if(subentryentity != null){
				subentryentity.clear();
			}
			// Example: values 1, 1, 1 and a quantity of 10 at precision 0. The rate is
			// 0.333333333333, so each row gets 3 and the remainder is 1. All values tie at the
			// maximum, so the last row becomes the largest row and ends with 4, which keeps the
			// total at 10.
			BigDecimal rate = entry.getBigDecimal("allocvalue").divide(totalAllocVal, 12, BigDecimal.ROUND_HALF_UP);
			BigDecimal qty = useQty.multiply(rate).setScale(matUnitPrecision, BigDecimal.ROUND_HALF_UP);
			BigDecimal amount =useAmount.multiply(rate).setScale(amtPrecision, BigDecimal.ROUND_HALF_UP);
			entry.set("qty", qty);
			entry.set("amount", amount);

			// Uses compareTo, so on a tie the last row with the largest value receives the
			// remainder.
			if (entry.getBigDecimal("allocvalue").compareTo(maxVal) == 0) {
				maxIndex = i;
				maxQty = qty;
				maxAmount = amount;
			}
			qtyDiff = qtyDiff.subtract(qty);
			amountDiff = amountDiff.subtract(amount);
			i++;
			if(matEleArr != null){
				//将物料行上的成本要素、子要素写到分录上
				if(!(entry.getDynamicObject("subelemententry") != null && entry.getDynamicObject("elemententry") != null)){
					entry.set("subelemententry_id", matEleArr[1]);
					entry.set("elemententry_id", matEleArr[0]);
				}
			}
		}
		// maxIndex stays -1 only when no row matched maxVal. With a positive total this cannot
		// happen, because at least one row exists.
		if (maxIndex >= 0) {
			this.getModel().setValue("qty", maxQty.add(qtyDiff), maxIndex);
			this.getModel().setValue("amount", maxAmount.add(amountDiff), maxIndex);
		}
		// Marks the header as manually allocated, stamps the time and current user, and switches
		// the use type to public.
		mainItem.set("alloctype", ScaAllocEnum.ALLOCTYPE_MANUAL.getValue());
		mainItem.set("allocstatus", ScaAllocEnum.ALLOCSTATUS_ALLOC.getValue());
		mainItem.set("allocatedate", new Date());
		mainItem.set("alloctor", RequestContext.get().getCurrUserId());
		mainItem.set("usetype", ScaAllocEnum.USETYPE_PUBLIC.getValue());
		
		this.getModel().endInit();
		// Saves the data entity directly instead of through a form operation; the refresh then
		// reloads the saved bill.
		SaveServiceHelper.save(new DynamicObject[] {mainItem});
		
		this.getView()
				.showSuccessNotification(ResManager.loadKDString("分配成功。", "MatAllocateEditPlugin_13", "macc-aca-formplugin", new Object[0]));
		this.getView().invokeOperation("refresh");
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs e) {
		super.afterDoOperation(e);
		// Refreshes only after a successful confirm or unconfirm, so the screen picks up the new
		// allocation status.
		if (e.getOperationResult() == null || !e.getOperationResult().isSuccess())
			return;
		switch (e.getOperateKey()) {
		case "op_confirm":
		case "op_unconfirm": // 刷新页面
			this.getView().invokeOperation("refresh");
			break;
		}

	}

	public void beforePropertyChanged(PropertyChangedArgs e) {
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		// Only the first entry of the change set is read, so the value and row index apply to a
		// single-row change.
		Object newValue = e.getChangeSet()[0].getNewValue();
		int index = e.getChangeSet()[0].getRowIndex();
		String tips = ResManager.loadKDString("调整分配标准或分配维度时会重新分配。确认调整？","MatAllocateEditPlugin_21","macc-aca-formplugin", new Object[0]);
		switch (e.getProperty().getName()) {
		case "costdriver": // 分配标准
			if (newValue == null) { // 分配标准清空时清除之前的分配标准值
				cleanAllocValue();
				return;
			}
			String id = ((DynamicObject) newValue).getString("id");
			// Choosing the same driver as the cached oldDriverId opens no prompt.
			if(kd.bos.dataentity.utils.StringUtils.equals(id, getPageCache().get("oldDriverId"))) {
				return;
			}
			// The prompt is shown, then the pending driver is cached. The callback reallocates and
			// refreshes, and afterBindData reads these keys to detect a driver with no values.
			this.getView().showConfirm(tips, MessageBoxOptions.OKCancel, new ConfirmCallBackListener("allocConfim"));
			this.getPageCache().put("newDriverName",((DynamicObject) newValue).getString("name"));
			this.getPageCache().put("newDriverId", id);
			break;
		case "allocdim": //分配维度
			if (newValue == null) { // 分配维度
				return;
			}
			this.getView().showConfirm(tips, MessageBoxOptions.OKCancel, new ConfirmCallBackListener("allocConfim"));
			this.getPageCache().put("newAllocdim", newValue.toString());
			break;
		case "qty": // 数量改变，更新金额
			BigDecimal qty = (BigDecimal) newValue;
			// Amount becomes quantity times the row price without rounding. That setValue fires
			// the amount case, which derives the price again from amount and quantity.
			this.getModel().setValue("amount", qty.multiply((BigDecimal) this.getModel().getValue("price", index)), index);
			break;
		case "amount": // 金额改变，更新单价
			DynamicObject currency = this.getModel().getDataEntity().getDynamicObject("currency");
			int priceprecision = currency.getInt("priceprecision");
			BigDecimal amount = (BigDecimal) newValue;
			BigDecimal quantity = (BigDecimal) this.getModel().getValue("qty", index);
			// The price is rounded to the currency's price precision. A zero quantity gives a
			// price of zero instead of dividing by zero.
			this.getModel().setValue("price",
					quantity.compareTo(BigDecimal.ZERO) == 0 ? BigDecimal.ZERO : amount.divide(quantity, priceprecision, BigDecimal.ROUND_HALF_UP), index);
			break;
		case "elemententry": // 成本要素改变时更新成本子要素
			// writeBackElement sets isRemove to false only after its own setValue, so the
			// back-filled element does not clear the sub-element it came from. The next change of
			// element clears that row's sub-element once and resets the flag.
			if("false".equals(getPageCache().get("isRemove"))) {
				this.getModel().setValue("subelemententry", null,index);
				this.getPageCache().put("isRemove", "true");;
				//不用return
			}
			if (newValue == null) {
				this.getModel().setValue("subelemententry", null,index);
			}
			break;
		case "subelemententry": // 成本子要素改变时反填成本要素
			writeBackElement((DynamicObject) newValue, index);
			break;
		case "costobejctentry":
			if (newValue == null) {
				// Mirrors the load-time sync, so the row's cost object material and aux property
				// follow the chosen cost object or are cleared with it.
				this.getModel().setValue("costobjectmat",null, index);
				this.getModel().setValue("costobjectauxpty", null,index);
			}else {
				DynamicObject costobject = (DynamicObject)newValue;
				this.getModel().setValue("costobjectmat",costobject.getDynamicObject("material"), index);
				this.getModel().setValue("costobjectauxpty", costobject.getDynamicObject("auxpty"),index);
			}
			break;
		case "org":
			// A new org may change the multi-factory setting, so the production org field's
			// visibility is checked again.
			this.changManuorgStatus();
			break;
		default:
			break;
		}
	}
	
	/**
	 * 成本子要素改变反写成本要素
	 * @param subEle 更改的成本子要素
	 * @param rowIndex 更改行
	 */
	private void writeBackElement(DynamicObject subEle, int rowIndex) {
		// Does nothing when the sub-element was cleared or an element is already set. Otherwise it
		// takes the element from the first cad_elementdetail row that lists this sub-element.
		if (subEle == null || getModel().getValue("elemententry")!=null)
			return;

		long subElementId = subEle.getLong("id");
		QFilter qfSubElement = new QFilter("subelement", "=", subElementId);
		DynamicObject dySubElement = QueryServiceHelper.queryOne("cad_elementdetail", "element",
				new QFilter[] { qfSubElement });
		if (dySubElement != null) {
			this.getModel().setValue("elemententry", dySubElement.getLong("element"), rowIndex);
			this.getPageCache().put("isRemove", "false");
		}

	}

	// 清除所有分配标准值
	private void cleanAllocValue() {
		// Clears the value on every row. This runs when the cost driver is removed, since the old
		// values no longer match any driver.
		int rowCount = this.getModel().getEntryRowCount("entryentity");
		for (int i = 0; i < rowCount; i++) {
			this.getModel().setValue("allocvalue", null, i);
		}
	}

	@Override
	public void confirmCallBack(MessageBoxClosedEvent e) {
		super.confirmCallBack(e);
		// On yes, the shared helper reallocates the current bill. A refresh follows even when the
		// report holds errors; then an error notice is shown as well.
		if ("allocConfim".equals(e.getCallBackId()) && "yes".equalsIgnoreCase(e.getResultValue())) {
			DynamicObject mainData = this.getModel().getDataEntity();
			AllocResult result = AcaMatAllocHelper.doAlloc(mainData);
			if(result.isReportContainError()) {
				this.getView().showErrorNotification(ResManager.loadKDString("分配失败，请查看分配报告。","MatAllocateEditPlugin_22", "macc-aca-formplugin", new Object[0]));
			}
			this.getView().invokeOperation("refresh");
		}else if("manualAlloc".equals(e.getCallBackId()) && "yes".equalsIgnoreCase(e.getResultValue())) { //手工分配，删除分配标准为空的数据
			DynamicObjectCollection entrys = this.getModel()
					.getEntryEntity("entryentity");
			List<DynamicObject> removeEntrys = Lists.newArrayList();
			for (DynamicObject row : entrys) {
				if (CadEmptyUtils.isEmpty(row.getBigDecimal("allocvalue"))) {
					removeEntrys.add(row);
					continue;
				}
			}
			entrys.removeAll(removeEntrys);
			this.manualAlloc();
		}
	}
	
	@Override
	public void afterAddRow(AfterAddRowEventArgs e) {
		// The new row is taken to be the last one, and its price is set to the material's standard
		// price from the bill's matcostinfo.
		Long matCostInfoId = this.getModel().getDataEntity().getLong("matcostinfo");
		BigDecimal stdPrice = MatCostHelper.getMatStdPrice(matCostInfoId);
		int index = this.getModel().getEntryRowCount("entryentity")-1;
		if(index > -1) {
			this.getModel().setValue("price",stdPrice, index);
		}
	}
	
	/**
	 * Returns the id of the referenced object in the given header field, or 0 when the field is
	 * empty.
	 */
	private long getPkVal(String field) {
		DynamicObject mainItem = this.getModel().getDataEntity();
		DynamicObject item = mainItem.getDynamicObject(field);
		return Optional.ofNullable(item).map(s->s.getLong("id")).orElse(0L);
	}
	
	/**
	 * Adds one sub-entry row per entry row, copying the element and sub-element, with the row
	 * price as standard cost and the row amount as standard amount.
	 */
	private void setEleSubEntry(){
		DynamicObjectCollection entries = this.getModel().getDataEntity().getDynamicObjectCollection("entryentity");

		for (DynamicObject entry : entries) {
			DynamicObjectCollection subEntries =  entry.getDynamicObjectCollection("subentryentity");
			DynamicObject subEntry = subEntries.addNew();
			subEntry.set("element", entry.get("elemententry"));
			subEntry.set("subelement", entry.get("subelemententry"));
			subEntry.set("standardcost",entry.get("price"));
			subEntry.set("standardamt", entry.get("amount"));
		}
	}

	// 是否开启多生产工厂，控制生产组织字段是否显示
	private void changManuorgStatus() {
		// The production org field is shown only when an org is set and that org has multiple
		// factories enabled.
		DynamicObject  accountorg = (DynamicObject)getModel().getValue("org");
		if(accountorg != null && OrgHelper.isOrgEnableMultiFactory((Long) accountorg.getPkValue())) {
			this.getView().setVisible(true, new String[] {"manuorg"});
		}else {
			this.getView().setVisible(false, new String[] {"manuorg"});
		}
	}
}
