/*
 * Starts background cost recalculation from a list. The recalcbytime operation checks that an
 * organisation and a cost account are chosen, then opens aca_realtimecalcdate modally with a close
 * callback tagged dateModify. When that form returns data, closedCallBack checks again, takes the
 * REALTIME_CALCULATE mutex for the account and dispatches RealTimeCalcService.actRealTimeCalc with
 * a JSON parameter. The cost-account F7 lookup is limited to accounts StartCostHelper reports
 * enabled for the cached organisations.
 */
package kd.macc.aca.formplugin.realtime;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.threads.ThreadPools;
import kd.bos.util.StringUtils;
import kd.macc.aca.formplugin.base.BaseOrgAndCostAccountListPlugin;
import kd.macc.cad.common.enums.AcaMutexEnum;
import kd.macc.cad.common.helper.AppIdHelper;
import kd.macc.cad.common.helper.StartCostHelper;
import kd.macc.cad.common.utils.AcaMutexHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;

import net.sf.json.JSONObject;

/*
 * 实时成本重算记录
 */
public class RealTimeCalcLogListPlugin extends BaseOrgAndCostAccountListPlugin {

	private static final String closeBack_Date = "dateModify";

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
	}

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		FormOperate operate = (FormOperate) args.getSource();
		switch (operate.getOperateKey()) {
		case "recalcbytime":
			List<Object> orgCache = this.getOrgCache();
			// An empty organisation cache or cached cost account shows an error and leaves the
			// date dialog unopened.
			if(CadEmptyUtils.isEmpty(orgCache)) {
				this.getView().showErrorNotification(ResManager.loadKDString("请选择核算组织。","RealTimeCalcLogListPlugin_0", "macc-aca-formplugin", new Object[0]));
				return;
			}
			String costAccount = this.getPageCache().get(COSTACCOUNT);
			if(CadEmptyUtils.isEmpty(costAccount)) {
				this.getView().showErrorNotification(ResManager.loadKDString("请选择成本账簿。","RealTimeCalcLogListPlugin_1", "macc-aca-formplugin", new Object[0]));
				return;
			}
			//弹出选择期间弹框
			showDateSelectPage(costAccount);
			break;
		default:
			break;
		}
	}

	@Override
	public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {

		super.filterContainerBeforeF7Select(args);
		String fieldName = args.getFieldName();
		// startsWith matches any field whose name begins with the cost-account key. The existing
		// F7 filters are replaced, not added to, and stay as the superclass set them when no
		// organisation is cached.
		if(fieldName.startsWith(COSTACCOUNT)) {
			List<Object> orgIdList = this.getOrgCache();
			if(!CadEmptyUtils.isEmpty(orgIdList)) {
				QFilter enabledCostAccountIdsFilter = StartCostHelper.getEnabledFilter(orgIdList,AppIdHelper.getCurAppNumAndDefaultSca(this.getView()));
				args.getQfilters().clear();
				args.getQfilters().add(enabledCostAccountIdsFilter);
			}
		}
	}

	@Override
	public void setFilter(SetFilterEvent e) {
		super.setFilter(e);
	}

	private void showDateSelectPage(String costAccount) {
		FormShowParameter fsp = new FormShowParameter();
		fsp.setFormId("aca_realtimecalcdate");
		fsp.getOpenStyle().setShowType(ShowType.Modal);
		fsp.setCustomParam(COSTACCOUNT, costAccount);
		// The callback names this class and dateModify, so closedCallBack can tell the dialog's
		// result from other closings.
		fsp.setCloseCallBack(new CloseCallBack(this.getClass().getName(), closeBack_Date));
		this.getView().showForm(fsp);
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
		super.closedCallBack(closedCallBackEvent);
		String actionId = closedCallBackEvent.getActionId();
		switch (actionId) {
		case closeBack_Date:
			Map<String, Date> returnData = (Map<String, Date>) closedCallBackEvent.getReturnData();
			// Null return data means the dialog closed without a map, so nothing runs.
			if (returnData == null) {
				return;
			}
			List<Object> orgCache = this.getOrgCache();
			if(CadEmptyUtils.isEmpty(orgCache)) {
				this.getView().showErrorNotification(ResManager.loadKDString("请选择核算组织。","RealTimeCalcLogListPlugin_0", "macc-aca-formplugin", new Object[0]));
				return;
			}
			String costAccount = this.getPageCache().get(COSTACCOUNT);
			if(CadEmptyUtils.isEmpty(costAccount)) {
				this.getView().showErrorNotification(ResManager.loadKDString("请选择成本账簿。","RealTimeCalcLogListPlugin_1", "macc-aca-formplugin", new Object[0]));
				return;
			}
			// A non-empty message means the lock for this account could not be taken, and no
			// recalculation starts.
			String lockErrStr = AcaMutexHelper.requireMutex(AcaMutexEnum.REALTIME_CALCULATE,Long.parseLong(costAccount));
			if(StringUtils.isNotEmpty(lockErrStr)) {
				this.getView().showErrorNotification(lockErrStr);
				return;
			}
			Date startDate = returnData.get("startDate");
			Date endDate = returnData.get("endDate");
			JSONObject params = new JSONObject();
			// Only the first cached organisation is sent. Dates go as yyyy-MM-dd HH:mm:ss text,
			// and a null date is left out; e.g. with no end date the JSON holds only orgId,
			// costAccountId, type and startDate.
			params.accumulate("orgId", orgCache.get(0));
			params.accumulate("costAccountId", Long.parseLong(costAccount));
			params.accumulate("type", "1");
			SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			if(startDate != null) {
				params.accumulate("startDate", simpleDateFormat.format(startDate));
			}
			if(endDate != null) {
				params.accumulate("endDate", simpleDateFormat.format(endDate));
			}
			// The service call goes to ThreadPools.executeOnce with the JSON as a string, and the
			// notice says only that recalculation is under way, not that it finished.
			ThreadPools.executeOnce("RealTimeCalcLogListPlugin.recalcbytime", ()->DispatchServiceHelper.invokeBizService("macc", "aca", "RealTimeCalcService", "actRealTimeCalc", new Object[] { SerializationUtils.toJsonString(params)}));
			this.getView().showSuccessNotification(ResManager.loadKDString("后台重算中，请稍后查看重算结果。","RealTimeCalcLogListPlugin_3", "macc-aca-formplugin", new Object[0]));
			break;
		default:
			break;
		}
	}
}
