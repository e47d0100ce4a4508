package kd.macc.aca.algox.task;

import java.util.Date;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 后台任务：按任务参数（JSON）执行，并把进度、步骤和结果写入任务记录（sca_taskrecord）。
 * 任务记录状态：1 等待，2 执行中，3 完成，4 失败；步骤状态同样取 1~4。
 **/
public abstract class TaskRunning implements Runnable {

    protected final JSONObject param;

    protected TaskRunning(String param) {
        this.param = JSONObject.parseObject(param);
    }

    /** The first of the keys the parameter holds, as a number; 0 when none. */
    protected long paramLong(String... keys) {
        for (String key : keys) {
            // An empty string counts as absent.
            if (param.get(key) != null && !"".equals(param.getString(key))) {
                return param.getLongValue(key);
            }
        }
        return 0L;
    }

    protected DynamicObject loadRecord() {
        return BusinessDataServiceHelper.loadSingle(paramLong("taskRecordId"), "sca_taskrecord");
    }

    /** Lists the task's steps on its record, all waiting, and marks the task running. */
    protected void beginSteps(String... stepNames) {
        // Each call reloads the record so that the save starts from what is stored.
        DynamicObject record = loadRecord();
        DynamicObjectCollection steps = record.getDynamicObjectCollection("entryentity");
        steps.clear();
        for (String name : stepNames) {
            DynamicObject step = new DynamicObject(record.getDataEntityType().entry("entryentity"));
            step.set("subname", name);
            step.set("substatus", "1");
            steps.add(step);
        }
        record.set("status", "2");
        record.set("progress", 0);
        SaveServiceHelper.save(new DynamicObject[]{record});
    }

    /** Marks a step running from now. */
    protected void startStep(int index) {
        DynamicObject record = loadRecord();
        DynamicObject step = record.getDynamicObjectCollection("entryentity").get(index);
        step.set("substarttime", new Date());
        step.set("substatus", "2");
        SaveServiceHelper.save(new DynamicObject[]{record});
    }

    /** Ends a step done or failed, with its duration in milliseconds, and moves the progress on. */
    protected void endStep(int index, boolean success) {
        DynamicObject record = loadRecord();
        DynamicObjectCollection steps = record.getDynamicObjectCollection("entryentity");
        DynamicObject step = steps.get(index);
        Date start = step.getDate("substarttime");
        // The duration is 0 when the step never started.
        step.set("subtime", start == null ? 0L : new Date().getTime() - start.getTime());
        step.set("substatus", success ? "3" : "4");
        // The last step reaches 99 and only finish sets 100. For example, three steps give 33, 66
        // and 99.
        record.set("progress", (index + 1) * 99 / steps.size());
        SaveServiceHelper.save(new DynamicObject[]{record});
    }

    /** Ends the task done or failed, naming the page to show next and its parameters. */
    protected void finish(boolean success, String nextPage, String nextPagePara) {
        DynamicObject record = loadRecord();
        // Status "3" means done and "4" means failed, as for steps.
        record.set("status", success ? "3" : "4");
        record.set("progress", 100);
        record.set("endtime", new Date());
        record.set("nextpage", nextPage);
        record.set("nextpagepara", nextPagePara);
        SaveServiceHelper.save(new DynamicObject[]{record});
    }
}
