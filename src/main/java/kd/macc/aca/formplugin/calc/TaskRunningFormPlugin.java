/*
 * Starts a background calculation task when the form binds its data, then polls the task's record
 * to drive a progress bar and a step-list control. beforeBindData calls start, which puts the
 * record, config, report, cost-account and org ids in the page cache, builds the task's JSON
 * parameter, creates the task class by reflection and submits it to a thread pool. Each progress
 * event reloads the "sca_taskrecord" row by the cached taskRecordId and redraws the steps. When
 * the record reports status 3 or 4 or progress of 100, the form closes and opens the page the
 * record names. If the cached server instance is no longer alive, the form closes, marks the calc
 * report type "9" and releases the calculation mutex.
 */
package kd.macc.aca.formplugin.calc;

import java.lang.reflect.Constructor;
import java.util.EventObject;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.instance.Instance;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.macc.aca.algox.enums.AcaMutexEnum;
import kd.macc.aca.algox.task.TaskRunning;
import kd.macc.aca.algox.utils.AcaMutexHelper;
import kd.macc.cad.common.thread.TaskType;
import kd.macc.cad.common.thread.ThreadHelper;
import kd.macc.cad.common.utils.CadBgParamUtils;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.macc.cad.common.utils.InstanceAliveHelper;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import org.apache.commons.lang3.StringUtils;

/**
 * @description: 任务执行
 */
public class TaskRunningFormPlugin extends AbstractFormPlugin implements ProgresssListener {

    private static final Log logger = LogFactory.getLog(TaskRunningFormPlugin.class);
    /**
     * Task class used when no "sca_taskconfig" row matches the given config id.
     */
    private static final String CHECKTASK_CLASS = "kd.macc.aca.algox.task.CheckTask";
    private static final String RUN_PROGRESSBARAP = "acaclacprogressbarap";
    private static final String CANCEL = "cancel";


    /**
     * Without these registrations onProgress and beforeClick would not be called for the progress
     * bar and the cancel button.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        ProgressBar progressBar = this.getView().getControl(RUN_PROGRESSBARAP);
        progressBar.addProgressListener(this);
        Button cancelBtn = this.getView().getControl(CANCEL);
        cancelBtn.addClickListener(this);
    }

    @Override
    public void beforeClick(BeforeClickEvent evt) {
        super.beforeClick(evt);
        String itemKey = ((Control) evt.getSource()).getKey();
        // The cancel button only asks for confirmation; here nothing is sent to the running task,
        // which keeps going in the background.
        if (CANCEL.equals(itemKey)) {
            this.getView().showConfirm(ResManager.loadKDString("转后台计算后需要在成本计算报告中查询计算结果，是否继续？", "TaskRunningFormPlugin_0",
                    "macc-aca-formplugin", new Object[0]), MessageBoxOptions.OKCancel, new ConfirmCallBackListener("aca_TaskRunningFormPlugin-close"));
            // Cancelling the event stops the button's default handling, so the confirmation dialog
            // is the only effect of the click.
            evt.setCancel(true);
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        String callBackId = messageBoxClosedEvent.getCallBackId();
        // Must match the callback id passed to ConfirmCallBackListener in beforeClick.
        if ("aca_TaskRunningFormPlugin-close".equals(callBackId)) {
            MessageBoxResult result = messageBoxClosedEvent.getResult();
            // Any result other than Yes leaves the form open and still polling.
            if (MessageBoxResult.Yes.getValue() == result.getValue()) {
                this.getView().close();
            }
        }
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // toString on a missing custom param throws NullPointerException, so both calcParam and
        // taskConfigId must be supplied by the caller.
        String runningParaJS = this.getView().getFormShowParameter().getCustomParam("calcParam").toString();
        String taskConfigId = this.getView().getFormShowParameter().getCustomParam("taskConfigId").toString();
        // start must run first because it is what writes taskRecordId into the page cache read on
        // the next line.
        start(runningParaJS, taskConfigId);
        String taskRecordId = this.getPageCache().get("taskRecordId");
        DynamicObject taskRecord = BusinessDataServiceHelper.loadSingle(Long.valueOf(taskRecordId), "sca_taskrecord");
        buildRunningParam(taskRecord);
    }

    @Override
    public void onProgress(ProgressEvent progressEvent) {
        String taskRecordId = this.getPageCache().get("taskRecordId");
        // Only the fields read by this method, buildRunningParam and nextpage are loaded.
        DynamicObject taskRecord = BusinessDataServiceHelper.loadSingle(Long.valueOf(taskRecordId), "sca_taskrecord",
                "id,taskname,progress,status,nextpage,nextpagepara,entryentity.subname,entryentity.substarttime,entryentity" +
                        ".subtime,entryentity.substatus");
        progressEvent.setProgress(taskRecord.getInt("progress"));
        buildRunningParam(taskRecord);
        int progress = taskRecord.getInt("progress");
        // Status "3" or "4", or progress at or above 100, is taken as finished; the form is closed
        // before the next page is opened.
        if ("3".equals(taskRecord.getString("status")) || "4".equals(taskRecord.getString("status"))
                || progress >= 100) {// 执行完成
            this.getView().close();
            nextpage(taskRecord);
        }
        // instanceId is cached only when the "serverIsAliveTest" parameter is "true" (its
        // default), so otherwise this liveness check is skipped.
        String instanceId = this.getPageCache().get("instanceId");
        if (!StringUtils.isEmpty(instanceId)) {
            try {
                boolean isAlive = InstanceAliveHelper.isAlive(instanceId);
                if (!isAlive) {
                    this.getView().close();
                    String costAccountId = this.getPageCache().get("costAccountId");
                    // Report update and mutex release happen only when both a cost account and a
                    // non-empty calc report id were given.
                    if (!CadEmptyUtils.isEmpty(costAccountId)) {
                        Object calcReportId = this.getView().getFormShowParameter().getCustomParam("calcReportId");
                        if (calcReportId != null && !CadEmptyUtils.isEmpty(calcReportId.toString())) {
                            DynamicObject calcReport = BusinessDataServiceHelper.loadSingle(calcReportId, "aca_calcreport", "id,type");
                            // The save is skipped when the type is already "9", avoiding a
                            // redundant write.
                            if (calcReport != null && !"9".equals(calcReport.getString("type"))) {
                                calcReport.set("type", "9");
                                SaveServiceHelper.save(new DynamicObject[]{calcReport});
                            }
                            // Releases the CALC_CALCULATE mutex keyed by the cost account id
                            // parsed from the cache.
                            AcaMutexHelper.releaseMutex(AcaMutexEnum.CALC_CALCULATE, Long.parseLong(costAccountId));
                        }
                    }
                    this.getView().showMessage(ResManager.loadKDString("监控到容器在计算过程中发生了重启，请重新进行计算。",
                            "TaskRunningFormPlugin_8", "macc-aca-formplugin", new Object[0]));
                }
            } catch (Throwable e) {
                logger.error("TaskRunningFormPlugin error", e);
            }
        }
    }

    /**
     * Reads its parameters from the form's custom params and caches them, because later progress
     * events only see the page cache.
     */
    private void start(String runningParaJS, String taskConfigId) {
        String taskRecordId = this.getView().getFormShowParameter().getCustomParam("taskRecordId").toString();
        String taskParam = this.getView().getFormShowParameter().getCustomParam("calcParam").toString();
        Object calcReportId = this.getView().getFormShowParameter().getCustomParam("calcReportId");
        this.getPageCache().put("taskRecordId", taskRecordId);
        this.getPageCache().put("taskConfigId", taskConfigId);
        if (calcReportId != null)
            this.getPageCache().put("calcReportId", calcReportId.toString());
        JSONObject taskParamJs = JSONObject.fromObject(taskParam);
        // json-lib's accumulate turns the value into an array if calcParam already holds the key,
        // so the task would then receive an array for it.
        taskParamJs.accumulate("taskRecordId", taskRecordId);
        taskParamJs.accumulate("calcReportId", calcReportId);
        taskParamJs.accumulate("appNum", (this.getView().getFormShowParameter().getAppId()));
        // Cached so onProgress can release the mutex for this cost account after an instance
        // restart.
        if (taskParamJs.get("costaccount") != null) {
            this.getPageCache().put("costAccountId", taskParamJs.getString("costaccount"));
        }
        if (taskParamJs.get("manuOrgId")!=null){
            this.getPageCache().put("manuOrgId", taskParamJs.getString("manuOrgId"));
        }
        QFilter filter = new QFilter("id", "=", Long.parseLong(taskConfigId));
        DynamicObject taskConfig = BusinessDataServiceHelper.loadSingle("sca_taskconfig", "class", new QFilter[]{filter});
        ProgressBar progressBar = this.getView().getControl(RUN_PROGRESSBARAP);
        progressBar.setPercent(0, ResManager.loadKDString("开始执行 ...", "TaskRunningFormPlugin_1", "macc-aca-formplugin", new Object[0]));
        progressBar.start();
        // Example: no config row gives CHECKTASK_CLASS; a row whose class is empty returns here
        // with the bar started but no task running.
        String classpath = taskConfig == null ? CHECKTASK_CLASS : taskConfig.getString("class");
        if (CadEmptyUtils.isEmpty(classpath))
            return;
        try {
            Class<?> doClass;
            Constructor<?> con;
            // The named class must have a constructor taking one String and must implement
            // TaskRunning; otherwise reflection or the cast throws and the catch below handles it.
            doClass = Class.forName(classpath);
            con = doClass.getDeclaredConstructor(String.class);
            TaskRunning taskRunning = (TaskRunning) con.newInstance(taskParamJs.toString());
            // The current server instance id is stored on the calc report and, when enabled, in
            // the cache for the liveness check.
            String instanceId = Instance.getInstanceId();
            //判断是否开启分布式环境检测
            if("true".equals(CadBgParamUtils.getCadBgParamForString("serverIsAliveTest","true"))){
                this.getPageCache().put("instanceId", instanceId);
            }
            if(calcReportId != null && !CadEmptyUtils.isEmpty(calcReportId.toString())){
                DynamicObject calcReport = BusinessDataServiceHelper.loadSingle(calcReportId, "aca_calcreport", "id,instanceid");
                if(calcReport != null){
                    calcReport.set("instanceid",instanceId);
                    SaveServiceHelper.save(new DynamicObject[]{calcReport});
                }
            }
            ThreadHelper.execute(taskRunning, TaskType.ACA_CALC_PROCESS);
        } catch (Exception e) {
            logger.error(e);
            // No task runs, so nothing is left to follow.
            this.getView().close();
            this.getView().showErrorNotification(String.format(ResManager.loadKDString("任务启动失败：%s", "TaskRunningFormPlugin_9", "macc-aca-formplugin", new Object[0]), e.getMessage()));
        }

    }

    /**
     * 构建Progress标签
     *
     * @param taskRecord
     */
    private void buildRunningParam(DynamicObject taskRecord) {
        String taskname = taskRecord.getString("taskname");
        int doneStep = 0;
        String doingStep = ResManager.loadKDString("执行中", "TaskRunningFormPlugin_2", "macc-aca-formplugin", new Object[0]);
        DynamicObjectCollection taskRecordEntrys = taskRecord.getDynamicObjectCollection("entryentity");
        JSONArray taskDetailInfos = new JSONArray();
        for (DynamicObject entry : taskRecordEntrys) {
            JSONObject taskDetailInfo = new JSONObject();
            String status = entry.getString("substatus");
            if ("7".equals(entry.getString("substatus")))
                status = "4";
            taskDetailInfo.accumulate("status", status);
            taskDetailInfo.accumulate("name", entry.get("subname"));
            if ("3".equals(entry.getString("substatus"))
                    || "4".equals(entry.getString("substatus"))
                    || "7".equals(entry.getString("substatus")))
                doneStep++;

            if ("2".equals(entry.getString("substatus"))) {
                doingStep = entry.getString("subname");
                break;
            }
            taskDetailInfos.add(taskDetailInfo);
        }
        CustomControl taskRunningUI = this.getView().getControl("tasksteps");
        JSONObject taskRunningUIPara = new JSONObject();
        taskRunningUIPara.accumulate("doneStep", doneStep);
        // totalStep counts every entry, including those after the break.
        taskRunningUIPara.accumulate("totalStep", taskRecordEntrys.size());
        taskRunningUIPara.accumulate("doingStep", doingStep);
        taskRunningUIPara.accumulate("taskname", taskname);
        taskRunningUIPara.accumulate("taskDetailInfos", taskDetailInfos.toString());
        taskRunningUI.setData(taskRunningUIPara.toString());
        Label currstep = this.getView().getControl("currsteplab");
        // Count and step name are joined with no separator, for example "2/4" directly followed by
        // the name.
        currstep.setText(doneStep + "/" + taskRecordEntrys.size() + doingStep);
    }

    /**
     * Opens the form named by the record's nextpage, using a bill show parameter when its entity
     * type is a bill type.
     */
    private void nextpage(DynamicObject taskRecord) {
        MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(taskRecord.getString("nextpage"));
        FormShowParameter showParameter = null;
        if (mainEntityType instanceof BillEntityType) {
            showParameter = new BillShowParameter();
        } else {
            showParameter = new FormShowParameter();
        }
        // Null when no calcReportId was passed to this form, so the next page then gets a null
        // calcrecordid.
        String calcRecordId = this.getPageCache().get("calcReportId");
        String nextPageFormId = taskRecord.getString("nextpage");
        showParameter.setFormId(nextPageFormId);
        showParameter.setCaption(getCaption(nextPageFormId));
        showParameter.setCustomParam("custparam", taskRecord.getString("nextpagepara"));
        showParameter.setCustomParam("calcrecordid", calcRecordId);
        // The next page receives the task record id under checkResultId.
        showParameter.setCustomParam("checkResultId", taskRecord.getLong("id"));
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        this.getView().showForm(showParameter);
    }

    /**
     * Returns the generic report caption for any form id other than the two listed.
     */
    private String getCaption(String formId) {
        String caption = ResManager.loadKDString("报告", "TaskRunningFormPlugin_5", "macc-aca-formplugin", new Object[0]);
        switch (formId) {
            case "aca_terminalcalcend":
                caption = ResManager.loadKDString("期末成本计算报告", "TaskRunningFormPlugin_6", "macc-aca-formplugin", new Object[0]);
                break;
            case "aca_calcreport":
                caption = ResManager.loadKDString("期末成本计算合法性检查报告", "TaskRunningFormPlugin_7", "macc-aca-formplugin", new Object[0]);
                break;
            default:
                break;
        }
        return caption;
    }
}
