/*
 * Backs the read-only view of a calculation report and turns clicks on its entry rows into the
 * related reports. initialize picks the record to load from the custom parameters. beforeBindData
 * sets whether the scheme field is shown, and it recovers reports whose calculation instance is no
 * longer alive: it marks the report type "9" and may release the cost account's calculation mutex.
 * registerListener wires the entry grid to hyperLinkClick, which tries several targets in a fixed
 * order and opens the first that applies. getEntryId turns the cost-object range stored in
 * nextpagepara_tag into a set of probill ids, which the difference reports use as a filter.
 */
package kd.macc.aca.formplugin.calc;

import com.google.common.collect.Sets;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.report.ReportShowParameter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.macc.aca.algox.enums.AcaMutexEnum;
import kd.macc.aca.algox.utils.AcaMutexHelper;
import kd.macc.cad.common.check.CalcCheckHelper;
import kd.macc.cad.common.helper.OrgHelper;
import kd.macc.cad.common.helper.PeriodHelper;
import kd.macc.cad.common.utils.CadBgParamUtils;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.macc.cad.common.utils.InstanceAliveHelper;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import org.apache.commons.lang.time.DateFormatUtils;

/**
 * 计算报告
 */
public class CalcReportEdit extends AbstractFormPlugin implements HyperLinkClickListener {

	/**
	 * Used for the click trace, date-parse failures and range-lookup errors below.
	 */
	private static final Log logger = LogFactory.getLog(CalcReportEdit.class);

	/**
	 * Sets the primary key before super.initialize loads the record. When custparam is non-empty,
	 * only its checkResultId counts, and calcrecordid is ignored even if custparam has no
	 * checkResultId. Only when custparam is empty is calcrecordid used.
	 */
	@Override
	public void initialize() {
		// 打开核算检查结果弹框时，传入主键
		BillShowParameter param = (BillShowParameter) this.getView().getFormShowParameter();
		String custparam = this.getView().getFormShowParameter().getCustomParam("custparam");
		if (!CadEmptyUtils.isEmpty(custparam)) {
			JSONObject custparamJs = JSONObject.fromObject(custparam);
			if (custparamJs.containsKey("checkResultId") && (custparamJs.get("checkResultId") != null)) {
				param.setPkId(custparamJs.getLong("checkResultId"));
			}
		} else {
			Object calcRecordId = this.getView().getFormShowParameter().getCustomParam("calcrecordid");
			if (calcRecordId != null) {
				param.setPkId(calcRecordId);
			}
		}
		// Set on every path, so any caller's status is replaced; the ADDNEW status used below when
		// reopening this same form also ends up as VIEW.
		param.setStatus(OperationStatus.VIEW);
		super.initialize();
	}

	/**
	 * Runs on every bind, including the one caused by the refresh in updateReportStatus.
	 */
	@Override
	public void beforeBindData(EventObject e) {
		super.beforeBindData(e);

		String billType = (String) this.getModel().getValue("billtype");
		String showCalScheme = CadBgParamUtils.getCadBgParamForString("showCalScheme", "0");
		// Both conditions must hold: showCalScheme defaults to "0" and must be "1", and billtype
		// must be "2". For example, showCalScheme "1" with billtype "1" still hides calscheme.
		this.getView().setVisible("1".equals(showCalScheme) && "2".equals(billType), "calscheme");

		String type = this.getModel().getDataEntity().getString("type");
		String instanceid = this.getModel().getDataEntity().getString("instanceid");
		// Only reports of type "2" or "0" that still carry an instance id are checked for a lost
		// instance; any other type skips the whole recovery.
		if (("2".equals(type) || "0".equals(type)) && !StringUtils.isEmpty(instanceid)) {
			boolean isAlive = InstanceAliveHelper.isAlive(instanceid);
			if (!isAlive) {
				// 判断服务器是否重启
				if ("true".equals(CadBgParamUtils.getCadBgParamForString("serverIsAliveTest", "true"))) {
					// 成本账簿
					DynamicObject costaccount = this.getModel().getDataEntity().getDynamicObject("costaccount");
					if (costaccount != null) {
						// 修改报告状态为等待计算
						updateReportStatus();
						// 只有当前会计期才进行计算互斥状态的恢复
						DynamicObject reportPeriod=this.getModel().getDataEntity().getDynamicObject("period");
						DynamicObject period = PeriodHelper.getCurrentPeriod(costaccount.getLong("id"));
						// Ids are compared as primitive longs. Without a current period or a
						// report period nothing is released, so a report from an earlier period
						// never frees the current calculation lock.
						if (period != null && reportPeriod != null && period.getLong("id") == reportPeriod.getLong("id")) {
							// 恢复成本账簿计算互斥状态
							AcaMutexHelper.releaseMutex(AcaMutexEnum.CALC_CALCULATE, costaccount.getLong("id"));
						}
					}
				}
				// Shown whenever the instance is not alive, even when costaccount is null or the
				// recovery is switched off.
				this.getView().showMessage(
						ResManager.loadKDString("监控到容器在计算过程中发生了重启，请重新进行计算。", "CalcReportEdit_8", "macc-aca-formplugin"));
			}
		}
	}

	/**
	 * 更新报告状态等待计算
	 */
	private void updateReportStatus() {
		// Loads only id and type, sets type to "9", saves, then refreshes the view so it shows the
		// saved type. Once reloaded, the type no longer matches "2" or "0" in beforeBindData.
		Long calcReportId = this.getModel().getDataEntity().getLong("id");
		// A report without a saved id is neither saved nor refreshed.
		if (calcReportId != null && !CadEmptyUtils.isEmpty(calcReportId.toString())) {
			DynamicObject calcReport = BusinessDataServiceHelper.loadSingle(calcReportId,
					"aca_calcreport", "id,type");
			if (calcReport != null) {
				calcReport.set("type", "9");
				SaveServiceHelper.save(new DynamicObject[] { calcReport });
				this.getView().invokeOperation("refresh");
			}
		}
	}

	/**
	 * hyperLinkClick receives clicks only through this registration on the entryentity grid.
	 */
	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		EntryGrid entryGrid = this.getView().getControl("entryentity");
		entryGrid.addHyperClickListener(this);

	}

	/**
	 * Targets in order, stopping at the first match: the linked check report; a detail record
	 * keyed by the entry id; the cal_calculateoutrpt list; the analysis reports; and last, the
	 * source-bill difference reports, matched on the item text.
	 */
	@Override
	public void hyperLinkClick(HyperLinkClickEvent event) {
		String billType = (String) this.getModel().getValue("billtype");
		// For bill type 2, the first row holds the checkResultId of a linked check report, which
		// opens in a new tab when that record exists, and nothing else opens.
		if (event.getRowIndex() == 0 && "2".equals(billType)) {
			// String.valueOf turns a missing value into the text "null" rather than null.
			String param = String.valueOf(this.getModel().getValue("param", event.getRowIndex()));
			if (CadEmptyUtils.isEmpty(param)) {
				return;
			}
			JSONObject checkDescJs = JSONObject.fromObject(param);
			Object checkResultId = checkDescJs.get("checkResultId");
			// If the referenced check report no longer exists, the click opens nothing, and the
			// later targets are not tried either.
			if (!QueryServiceHelper.exists("aca_calcreport", checkResultId)) {
				return;
			}
			BillShowParameter formShowParameter = new BillShowParameter();
			formShowParameter.setFormId("aca_calcreport");
			formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
			// The whole param JSON is passed on unchanged; the new aca_calcreport tab reads its
			// checkResultId in initialize to choose its record.
			formShowParameter.setCustomParam("custparam", param);
			formShowParameter.setStatus(OperationStatus.ADDNEW);
			formShowParameter.setCaption(ResManager.loadKDString("期末成本计算合法性检查报告", "CalcReportEdit_0", "macc-aca-formplugin"));
			this.getView().showForm(formShowParameter);
			return;
		}
		// The entry's primary key doubles as the id of its aca_calcreportdetail record, so rows
		// without such a record fall through to the subnextentity checks.
		Object entryId = this.getModel().getEntryEntity("entryentity").get(event.getRowIndex()).getPkValue();
		if (QueryServiceHelper.exists("aca_calcreportdetail", entryId)) {
			BillShowParameter formShowParameter = new BillShowParameter();
			formShowParameter.setFormId("aca_calcreportdetail");
			formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
			formShowParameter.setCustomParam("entryId", entryId);
			formShowParameter.setStatus(OperationStatus.ADDNEW);
			// Only the caption depends on the bill type; the form and the parameters are the same.
			if ("2".equals(billType)) {
				formShowParameter.setCaption(ResManager.loadKDString("期末成本计算检查结果明细报告", "CalcReportEdit_7", "macc-aca-formplugin"));
			} else {
				formShowParameter.setCaption(ResManager.loadKDString("期末成本计算合法性检查结果明细报告", "CalcReportEdit_1", "macc-aca-formplugin"));
			}

			this.getView().showForm(formShowParameter);
			return;
		}
		String subnextentity = this.getModel().getEntryEntity("entryentity").get(event.getRowIndex()).getString("subnextentity");
		// subparam must hold startTime, endTime, orgId and costaccountId. The list shows records
		// of that org and account with calstatus "B" and a caltime within the inclusive range.
		if (StringUtils.isNotEmpty(subnextentity) && "cal_calculateoutrpt".equals(subnextentity)) {
			String jsonString = this.getModel().getEntryEntity("entryentity").get(event.getRowIndex()).getString("subparam");
			JSONObject jsonObject = JSONObject.fromObject(jsonString);
			List<Object> idList = null;
			try {
				// Parses using the commons-lang ISO pattern yyyy-MM-dd'T'HH:mm:ss, so times stored
				// in any other layout throw ParseException.
				SimpleDateFormat df = new SimpleDateFormat(DateFormatUtils.ISO_DATETIME_FORMAT.getPattern());
				Date startTime = df.parse(jsonObject.getString("startTime"));
				Date endTime = df.parse(jsonObject.getString("endTime"));
				Long orgId = jsonObject.getLong("orgId");
				Long costaccountId = jsonObject.getLong("costaccountId");
				QFilter filter = new QFilter("calorg", "=", orgId);
				filter.and("costaccount", "=", costaccountId);
				filter.and("calstatus", "=", "B");
				filter.and("caltime", ">=", startTime);
				filter.and("caltime", "<=", endTime);
				idList = QueryServiceHelper.queryPrimaryKeys("cal_calculateoutrpt", filter.toArray(), null, -1);
			} catch (ParseException e) {
				// When either time cannot be parsed, the error is logged and nothing opens.
				logger.error("日期解析失败", e);
				return;
			}
			// With no matching records the click does nothing, and no empty list is opened.
			if (idList != null && idList.size() != 0) {
				ListShowParameter showParameter = new ListShowParameter();
				showParameter.setBillFormId("cal_calculateoutrpt");
				showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
				// 不显示过滤和快速过滤
				showParameter.setShowFilter(false);
				showParameter.setShowQuickFilter(false);
				// Each key is added as a link-query id, so the list shows only the records found.
				for (Iterator iterator = idList.iterator(); iterator.hasNext();) {
					Object pkId = iterator.next();
					showParameter.addLinkQueryPkId(pkId);
				}
				this.getView().showForm(showParameter);
				return;
			}
			return;
		}
		// Both analysis reports take org, cost account and period from subparam. They open with
		// sub-elements, material detail and differences-only all switched on.
		if (StringUtils.isNotEmpty(subnextentity) && ("aca_matcalcanalrpt".equals(subnextentity) || "aca_mfgcocalcanalrpt".equals(subnextentity))) {
			String jsonString = this.getModel().getEntryEntity("entryentity").get(event.getRowIndex()).getString("subparam");
			JSONObject jsonObject = JSONObject.fromObject(jsonString);
			Long orgId = jsonObject.getLong("orgId");
			Long costaccountId = jsonObject.getLong("costaccountId");
			Long periodId = jsonObject.getLong("periodId");
			ReportShowParameter showParameter = new ReportShowParameter();
			ReportQueryParam queryParam = new ReportQueryParam();
			Map<String, Object> map = new HashMap<>(16);
			map.put("org", orgId);
			map.put("costaccount", costaccountId);
			map.put("period", periodId);
			map.put("showsubelement", Boolean.TRUE);
			map.put("onlyshowdiff", Boolean.TRUE);
			map.put("showmatdetail", Boolean.TRUE);
			showParameter.setFormId(subnextentity);
			showParameter.setCustomParams(map);
			showParameter.setQueryParam(queryParam);
			showParameter.setHasRight(true);
			showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
			this.getView().showForm(showParameter);
			return;
		}

		// Loaded per click in the current language, so the check below compares the item text with
		// the localized messages.
		String DIFF_COSTOBJECTANDSOURCEBILL = ResManager.loadKDString("成本核算对象归集与源单存在差异", "CalcReportEdit_2", "macc-aca-formplugin");
		String DIFF_PLANOUTPUTANDSOURCEBILL = ResManager.loadKDString("计划产量归集与源单存在差异", "CalcReportEdit_3", "macc-aca-formplugin");
		String DIFF_FACTOUTPUTANDSOURCEBILL = ResManager.loadKDString("完工产量归集与源单存在差异。", "CalcReportEdit_4", "macc-aca-formplugin");
		String DIFF_MATUSECOLLECTANDSOURCEBILL = ResManager.loadKDString("材料耗用归集与源单存在差异。", "CalcReportEdit_5", "macc-aca-formplugin");
		String DIFF_RESUSECOLLECTANDSOURCEBILL = ResManager.loadKDString("资源耗用量归集单与源单存在差异", "CalcReportEdit_6", "macc-aca-formplugin");
		String appNum = this.getView().getFormShowParameter().getAppId();
		DynamicObject accountOrg = (DynamicObject) this.getModel().getValue("org");
		DynamicObject period = (DynamicObject) this.getModel().getValue("period");
		String taskName = String.valueOf(this.getModel().getValue("item", event.getRowIndex()));
		logger.info("链接点击{}，{}，{}，{}，{}，{}", taskName, DIFF_COSTOBJECTANDSOURCEBILL, DIFF_PLANOUTPUTANDSOURCEBILL, DIFF_FACTOUTPUTANDSOURCEBILL,
				DIFF_MATUSECOLLECTANDSOURCEBILL, DIFF_RESUSECOLLECTANDSOURCEBILL);
		// The item text only has to be a prefix of a message. An item without the trailing full
		// stop of the third or fourth message still matches.
		if (DIFF_COSTOBJECTANDSOURCEBILL.startsWith(taskName) || DIFF_PLANOUTPUTANDSOURCEBILL.startsWith(taskName) || DIFF_FACTOUTPUTANDSOURCEBILL.startsWith(taskName)
				|| DIFF_MATUSECOLLECTANDSOURCEBILL.startsWith(taskName) || DIFF_RESUSECOLLECTANDSOURCEBILL.startsWith(taskName)) {
			// A report without an org or a period cannot set the date range, so nothing opens.
			if ((accountOrg == null) || (period == null)) {
				return;
			}
			Map<String, Object> map = new HashMap<>(16);
			Long accountOrgId = accountOrg.getLong("id");
			// Affects only the cost-object branch, where it shapes the set of manufacturing orgs.
			Boolean isMulFactory = OrgHelper.isOrgEnableMultiFactory(accountOrgId);
			ReportShowParameter showParameter = new ReportShowParameter();
			ReportQueryParam queryParam = new ReportQueryParam();
			map.put("org", accountOrgId);
			// The report covers the report period from its begin date to its end date.
			map.put("startdate", period.getDate("begindate"));
			map.put("enddate", period.getDate("enddate"));
			// Checked in the same order as above. Cost-object differences open
			// cad_costobjectlogarithm; the rest open cad_collectnumcheck with multargetbill B for
			// planned output, C for completed output, E for material use and D for resource use.
			if (DIFF_COSTOBJECTANDSOURCEBILL.startsWith(taskName)) {
				Set<Long> bizOrgs = CalcCheckHelper.getManuOrgIdsByEntity(this.getModel(), accountOrgId, "cad_costobject", isMulFactory, appNum);
				showParameter.setFormId("cad_costobjectlogarithm");
				map.put("mulbizorg", bizOrgs);
			} else if (DIFF_PLANOUTPUTANDSOURCEBILL.startsWith(taskName)) {
				showParameter.setFormId("cad_collectnumcheck");
				map.put("multargetbill", "B");
			} else if (DIFF_FACTOUTPUTANDSOURCEBILL.startsWith(taskName)) {
				showParameter.setFormId("cad_collectnumcheck");
				map.put("multargetbill", "C");
			} else if (DIFF_MATUSECOLLECTANDSOURCEBILL.startsWith(taskName)) {
				showParameter.setFormId("cad_collectnumcheck");
				map.put("multargetbill", "E");
			} else if (DIFF_RESUSECOLLECTANDSOURCEBILL.startsWith(taskName)) {
				showParameter.setFormId("cad_collectnumcheck");
				map.put("multargetbill", "D");
			} else {
				return;
			}
			// getEntryId is always called here with the join side included; it may return null,
			// and null is then passed as the entry filter.
			map.put("entryIds", getEntryId(accountOrgId, true));
			map.put("entryIdSearchType", "1");
			showParameter.setCustomParams(map);
			showParameter.setQueryParam(queryParam);
			showParameter.setHasRight(true);
			showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
			this.getView().showForm(showParameter);
		}
	}

	/**
	 * 打开单据和报表进行过滤时的参数
	 * 
	 * @param org            组织范围
	 * @param isGetJoinSide  是否判断成本核算对象关联方
	 */
	private Set<Long> getEntryId(Long org, boolean isGetJoinSide) {
		// Returns null when the tag is missing, when it has no checkCostObjectRange, when that
		// range is empty, or when any step throws; the exception is logged.
		Object nextpageparaTag = this.getModel().getValue("nextpagepara_tag");
		if (nextpageparaTag != null) {
			try {
				List<Long> costobjectIds = new ArrayList<Long>(10);
				JSONObject jsonObject = JSONObject.fromObject(nextpageparaTag);
				if (jsonObject.containsKey("checkCostObjectRange")) {
					JSONArray arr = jsonObject.getJSONArray("checkCostObjectRange");
					for (int i = 0; i < arr.size(); i++) {
						// Each element is read through its text, so numbers and numeric strings
						// both work. A non-numeric element throws, which is caught below and
						// yields null.
						costobjectIds.add(Long.parseLong(String.valueOf(arr.get(i))));
					}
				}
				if(costobjectIds.isEmpty()) {
					return null;
				}
				Set<Long> entryIds = Sets.newHashSetWithExpectedSize(10);
				QFilter filter = new QFilter("id", "in", costobjectIds);
				DataSet costObjects = QueryServiceHelper.queryDataSet("cadcostobject", "cad_costobject", "probill,productgroup,id", filter.toArray(), null);
				Set<Long> mainObjects = Sets.newHashSet();
				for (Row costObject : costObjects) {
					Long proBill = costObject.getLong("probill");
					// Cost objects without a probill add nothing to the result but can still count
					// as main objects.
					if(!CadEmptyUtils.isEmpty(proBill)) {
						entryIds.add(proBill);
					}
					Long productgroup = costObject.getLong("productgroup");
					// Only range objects with a productgroup are used to look up their joined cost
					// objects.
					if (!CadEmptyUtils.isEmpty(productgroup)) {
						mainObjects.add(costObject.getLong("id"));
					}
				}
				// This second query adds the probill of the org's cost objects whose mainproobj is
				// one of those main objects, leaving out producttype "C".
				if (!mainObjects.isEmpty() && isGetJoinSide) {
					filter = new QFilter("org", "=", org);
					filter.and("producttype", "!=", "C");
					filter.and("mainproobj", "in", mainObjects);
					DataSet costobjectDs = QueryServiceHelper.queryDataSet("ColDiffRptBase.queryObj", "cad_costobject", "probill", filter.toArray(), null);
					for(Row costObject : costobjectDs) {
						Long proBill = costObject.getLong("probill");
						if(!CadEmptyUtils.isEmpty(proBill)) {
							entryIds.add(proBill);
						}
					}
				}
				// Can be an empty set rather than null when the range exists but no object has a
				// probill.
				return entryIds;
			} catch (Exception ex) {
				logger.error("获取范围数据报错", ex);
			}
		}
		return null;
	}

}
