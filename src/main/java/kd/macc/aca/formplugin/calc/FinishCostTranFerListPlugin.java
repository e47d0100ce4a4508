/*
 * Drives the list view of the aca_finishcosttranfer bills: it hides every row when no org is
 * cached in a macc app, and limits org pickers to permitted orgs. The "searchup" toolbar item
 * checks view permission on cal_costrecord_subentity, then opens the source cost records of the
 * selected rows. After a successful "importdatabyhand" operation, importData pulls rows for the
 * cached org, cost account and period. When rows for that account and period already exist,
 * importData shows a confirm, and confirmCallBack re-enters importData(false) to run the import
 * without asking again.
 */
package kd.macc.aca.formplugin.calc;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.OpenStyle;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.list.BillList;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.log.api.ILogService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.macc.aca.algox.costtranfer.FinishCostTranFerImportHelper;
import kd.macc.aca.formplugin.base.BaseOrgAndCostAccountListPlugin;
import kd.macc.cad.common.helper.AppIdHelper;
import kd.macc.cad.common.helper.ImportServiceHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.macc.cad.common.utils.WriteLogUtils;

public class FinishCostTranFerListPlugin extends BaseOrgAndCostAccountListPlugin {
    /**
     * Callback id that links the confirm in importData to confirmCallBack; confirmCallBack matches
     * the literal "callbackkey_delete", so this value and that case label must stay equal.
     */
    private static String CALLBACKKEY_DELETE="callbackkey_delete";

	private static final Log logger = LogFactory.getLog(FinishCostTranFerListPlugin.class);
	/**
	 * Operation-log service used only by writeLog.
	 */
	private ILogService logService = ServiceFactory.getService(ILogService.class);
	@Override
	public void setFilter(SetFilterEvent e) {
		super.setFilter(e);
		// Only the first cached org counts; an empty or null cache leaves org as "".
		List<Object> orgCache = getOrgCache();
		String org = "";
		if (!CadEmptyUtils.isEmpty(orgCache)) {
			org = (String)orgCache.get(0);
		}
		// "1=0" matches nothing, so with no org in a macc app the list shows no rows rather than
		// all of them.
		if(CadEmptyUtils.isEmpty(org) && AppIdHelper.isMacc(getView())){
			e.getQFilters().add(QFilter.of("1=0"));
		}
	}

	@Override
	public void itemClick(ItemClickEvent evt) {
		super.itemClick(evt);
		String itemKey = evt.getItemKey();
		switch (itemKey){
			case "searchup"://核算成本记录
				// The permission is checked before any row is read, so a user without it gets only
				// the tip.
				boolean flag = PermissionServiceHelper.checkPermission(RequestContext.get().getCurrUserId(), "cal", "cal_costrecord_subentity", "47150e89000000ac");
				if(!flag){
					//您没有“核算成本记录”的“查看”操作的功能权限。
					getView().showTipNotification(ResManager.loadKDString("您没有“核算成本记录”的“查看”操作的功能权限。","FinishCostTranFerListPlugin_0",
							"macc-aca-formplugin",new Object[0]));
					return;
				}

				BillList billList = getControl("billlistap");
				ListSelectedRowCollection rows = billList.getSelectedRows();

				if(rows.size() == 0){
					getView().showTipNotification(ResManager.loadKDString("请选择需要上查的完工成本结转单。","FinishCostTranFerListPlugin_1",
							"macc-aca-formplugin",new Object[0]));
					return;
				}
				Object[] primaryKeyValues = rows.getPrimaryKeyValues();
				// Only the sourcecalid field is loaded for the selected ids, since that is all the
				// search-up needs.
				DynamicObject[] tranFerBills = BusinessDataServiceHelper.load("aca_finishcosttranfer", "sourcecalid", new QFilter[]{
						new QFilter("id", "in", primaryKeyValues)
				});
				// One source record id is collected per selected transfer row that has one, so the
				// count of ids decides below whether a single bill or a list is opened.
				List<Object> sourcecalIds = Arrays.stream(tranFerBills).filter(bill -> bill.getLong("sourcecalid") != 0L).map(bill -> bill.getLong("sourcecalid")).collect(Collectors.toList());

				// If no selected bill has a non-zero sourcecalid, the list is empty and the helper
				// opens nothing and shows no message.
				showSearchUpBillOrBillList("cal_costrecord_subentity",sourcecalIds);
		}
	}


	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs evt) {
		super.afterDoOperation(evt);
		switch (evt.getOperateKey()) {
			case "importdatabyhand":
				if(evt.getOperationResult().isSuccess()){
					// Same permission check as "searchup", run only once the import operation
					// itself has succeeded, because the import leads to cost records the user must
					// be allowed to view.
					boolean flag = PermissionServiceHelper.checkPermission(RequestContext.get().getCurrUserId(), "cal", "cal_costrecord_subentity", "47150e89000000ac");
					if(!flag){
						//您没有“核算成本记录”的“查看”操作的功能权限。
						getView().showTipNotification(ResManager.loadKDString("您没有“核算成本记录”的“查看”操作的功能权限。","FinishCostTranFerListPlugin_0",
								"macc-aca-formplugin",new Object[0]));
						return;
					}
					importData(true);
				}
				break;
			case "generatevoucher":
				if (!evt.getOperationResult().isSuccess()) {
					getView().showTipNotification(ResManager.loadKDString("凭证生成失败，错误详情请查看凭证生成报告。","FinishCostTranFerListPlugin_3",
							"macc-aca-formplugin",new Object[0]));
				}
				break;
			default:
				break;
		}
	}

	/**
	 * Needs org, cost account and period all cached as non-empty numeric strings, since
	 * Long.valueOf runs outside the try block; otherwise a tip asks the user to pick them.
	 */
	private void importData(boolean isCheckExists) {
		List<Object> orgCache = getOrgCache();
		String org = "";
		if (!CadEmptyUtils.isEmpty(orgCache)) {
			org = (String)orgCache.get(0);
		}
		String costaccount = getPageCache().get("costaccount");
		String period = getPageCache().get("period");
		if (!CadEmptyUtils.isEmpty(costaccount) && !CadEmptyUtils.isEmpty(period) && !CadEmptyUtils.isEmpty(org)) {
			Long orgId = Long.valueOf(org);
			Long costaccountId = Long.valueOf(costaccount);
			Long periodId = Long.valueOf(period);

			// With the check on and data present, the method returns after showing the confirm,
			// and nothing is imported yet; the import resumes only through confirmCallBack calling
			// importData(false).
			if (isCheckExists) {
				//校验是否存在
				boolean exists = this.getIsHasImportData(costaccountId,periodId);
				if(exists){
					getView().showConfirm(ResManager.loadKDString("重新引入会覆盖当前期间上次引入数据，请确定是否执行引入？",
							"FinishCostTranFerListPlugin_6",
							"macc-aca-formplugin",new Object[0]), MessageBoxOptions.OKCancel, ConfirmTypes.Delete,new ConfirmCallBackListener(CALLBACKKEY_DELETE,this));
					return;
				}
			}


			// The helper fills infoMsg, and the same text goes to the operation log and the
			// message box; the refresh runs first so the list already shows the new rows.
			try {
				StringBuilder infoMsg = new StringBuilder();
				FinishCostTranFerImportHelper.finishCostTranFerImport(orgId, costaccountId, periodId, infoMsg);
				writeLog(infoMsg.toString());
				this.getView().invokeOperation("refresh");
				getView().showMessage(infoMsg.toString());
			} catch (Exception e) {
				// On failure the exception message is both logged and substituted for %s in the
				// notification.
				logger.error("完工入库成本结转单引入失败",e);
				writeLog(e.getMessage());
				getView().showErrorNotification(String.format(ResManager.loadKDString("引入失败。%s",
						"FinishCostTranFerListPlugin_15",
						"macc-aca-formplugin",new Object[0]), e.getMessage()));
			}

		} else {
			getView().showTipNotification(ResManager.loadKDString("成本账簿或者期间为空，请选择正确的成本账簿和期间进行引入操作。",
					"FinishCostTranFerListPlugin_4",
					"macc-aca-formplugin",new Object[0]));

		}
	}

	/**
	 * Matches any existing bill with this cost account and period; org is not part of the filter.
	 */
	private boolean getIsHasImportData(Long costaccountId, Long periodId) {
		QFilter filter=new QFilter("costaccount","=",costaccountId);
		filter.and("period", "=", periodId);
		return QueryServiceHelper.exists("aca_finishcosttranfer",filter.toArray());
	}

	/**
	 * F7下拉前事件
	 */
	@Override
	public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
		super.filterContainerBeforeF7Select(args);
		String fieldName = args.getFieldName();
		// Every filter field whose name begins with "org" is limited to the org ids the helper
		// returns for view type "10".
		if (fieldName.startsWith("org")) {// 组织过滤
			args.getQfilters().add(new QFilter("id", "in", ImportServiceHelper.getHasPermOrgIdsByOrgViewType("10")));
		}
	}

	@Override
	public void confirmCallBack(MessageBoxClosedEvent e) {
		super.confirmCallBack(e);
		String callBackId = e.getCallBackId();
		MessageBoxResult result = e.getResult();
		switch (callBackId) {
			case "callbackkey_delete":
				// Only a Yes result reruns the import, with the existence check off; any other
				// result leaves the data untouched.
				if(MessageBoxResult.Yes.equals(result)){
					importData(false);
				}
				break;
		}
	}

	/**
	 * The operation type is the localized "引入数据" text, recorded against aca_finishcosttranfer and
	 * the app id of the current form.
	 */
	private void writeLog(String info) {
		String opType = ResManager.loadKDString("引入数据", "FinishCostTranFerListPlugin_16", "macc-aca-formplugin",
				new Object[0]);
		WriteLogUtils.writeLog(logService, RequestContext.get(), opType, info,
				"aca_finishcosttranfer",
				this.getView().getFormShowParameter()
						.getAppId());
	}

	/**
	 * A null or empty id list opens nothing; one id opens that bill; two or more open a filtered
	 * list.
	 */
	private void showSearchUpBillOrBillList(String entityName,List<Object> ids) {
		IFormView view = getView();
		if(CadEmptyUtils.isEmpty(ids)){
			return;
		}
		//单张单据
		if(ids.size()==1){
			// A single record opens in a new main tab in VIEW status, with rights preset on the
			// show parameter.
			BillShowParameter bill = new BillShowParameter();
			bill.setFormId(entityName);
			OpenStyle style = new OpenStyle();
			style.setShowType(ShowType.MainNewTabPage);
			bill.setOpenStyle(style);
			bill.setPkId(ids.get(0));
			bill.setHasRight(true);
			bill.setBillStatus(BillOperationStatus.VIEW);
			view.showForm(bill);
		}else{
			// 在新tab中打开按所选数据过滤的单据列表
			ListShowParameter parameter = new ListShowParameter();
			parameter.setBillFormId(entityName);
			parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
			parameter.setHasRight(true);
			// useorgIdFilter is passed as a list holding one empty string, and source is passed as
			// the fixed text "CalHandleExpCostPlugin".
			ArrayList<Object> orgIds = new ArrayList<>();
			orgIds.add("");
			parameter.setCustomParam("useorgIdFilter", orgIds);
			parameter.setCustomParam("source", "CalHandleExpCostPlugin");
			// The page cache "org" holds a JSON string array whose first element becomes calorg;
			// if the key is absent, calorg is passed as null.
			String useOrg = getPageCache().get("org");
			if (useOrg != null) {
				List<String> orgList = JSON.parseArray(useOrg, String.class);
				useOrg = orgList.get(0);
			}
			parameter.setCustomParam("calorg", useOrg);
			parameter.setCustomParam("costaccount", getPageCache().get("costaccount"));
			// The opened list is filtered to exactly the collected source ids, for example three
			// selected bills with ids 11, 12 and 13 give a list of those three records.
			QFilter qFilter = new QFilter("id", "in", ids);
			ListFilterParameter listFilterParameter = new ListFilterParameter();
			listFilterParameter.setQFilters(Collections.singletonList(qFilter));
			parameter.setListFilterParameter(listFilterParameter);
			view.showForm(parameter);
		}

	}
}
