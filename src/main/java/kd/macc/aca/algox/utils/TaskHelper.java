/*
 * Starts background tasks from a form by saving their records first and then opening the
 * aca_taskrunning form. newTaskRecord saves a task record for the configuration, and startTask
 * also saves a calculation report filled from the JSON parameter. showProgress then hands the
 * parameter, the configuration id, the record id and, for calculation tasks only, the report id to
 * the modal form as custom parameters. The records are saved before the form opens, so every id it
 * receives already exists.
 */
package kd.macc.aca.algox.utils;

import java.util.Date;

import com.alibaba.fastjson.JSONObject;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 启动后台任务：建任务记录（与计算报告），打开进度页面（aca_taskrunning）
 **/
public class TaskHelper {

    public static final String PROGRESS_FORM = "aca_taskrunning";

    /**
     * Starts a calculation task: a waiting task record and a waiting calculation report of the
     * type for the org, cost account and period in the parameter, then the progress form.
     */
    public static void startTask(IFormView view, IDataModel model, Long taskConfigId, String calcParam, String reportType) {
        // The parameter must be a JSON object; its org, costaccount, period and manuOrgId values
        // go onto the report.
        JSONObject param = JSONObject.parseObject(calcParam);
        DynamicObject record = newTaskRecord(taskConfigId);
        DynamicObject report = BusinessDataServiceHelper.newDynamicObject("aca_calcreport");
        report.set("billtype", reportType);
        report.set("type", "0");
        report.set("org", param.getLong("org"));
        report.set("costaccount", param.getLong("costaccount"));
        report.set("period", param.getLong("period"));
        report.set("manuorg", param.getLong("manuOrgId"));
        report.set("creator", RequestContext.get().getCurrUserId());
        report.set("createtime", new Date());
        SaveServiceHelper.save(new DynamicObject[]{report});
        // The number is built from the primary key as it stands after the first save, which is why
        // the report is saved twice; a key of 1001 gives CRPT-1001.
        report.set("billno", "CRPT-" + report.getPkValue());
        SaveServiceHelper.save(new DynamicObject[]{report});
        showProgress(view, taskConfigId, calcParam, record.getPkValue(), report.getPkValue());
    }

    /**
     * Starts a cost reduction task: a waiting task record, then the progress form.
     */
    public static void startCostReductTask(IFormView view, Long taskConfigId, String param) {
        DynamicObject record = newTaskRecord(taskConfigId);
        showProgress(view, taskConfigId, param, record.getPkValue(), null);
    }

    private static DynamicObject newTaskRecord(Long taskConfigId) {
        DynamicObject config = BusinessDataServiceHelper.loadSingle(taskConfigId, "sca_taskconfig");
        DynamicObject record = BusinessDataServiceHelper.newDynamicObject("sca_taskrecord");
        record.set("taskconfig", taskConfigId);
        // When the configuration can't be loaded, the record still gets a localized default name
        // instead of failing.
        record.set("taskname", config == null ? ResManager.loadKDString("后台任务", "TaskHelper_0", "macc-aca-algox") : config.getString("name"));
        record.set("status", "1");
        record.set("progress", 0);
        record.set("starttime", new Date());
        record.set("creator", RequestContext.get().getCurrUserId());
        SaveServiceHelper.save(new DynamicObject[]{record});
        return record;
    }

    private static void showProgress(IFormView view, Long taskConfigId, String param, Object taskRecordId, Object calcReportId) {
        FormShowParameter fsp = new FormShowParameter();
        fsp.setFormId(PROGRESS_FORM);
        fsp.getOpenStyle().setShowType(ShowType.Modal);
        fsp.setCustomParam("calcParam", param);
        fsp.setCustomParam("taskConfigId", taskConfigId);
        fsp.setCustomParam("taskRecordId", taskRecordId);
        // Cost reduction tasks pass no report, and the form then gets no calcReportId parameter at
        // all.
        if (calcReportId != null) {
            fsp.setCustomParam("calcReportId", calcReportId);
        }
        view.showForm(fsp);
    }
}
