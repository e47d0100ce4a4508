/*
 * Starts the end-of-period cost calculation from the wizard and follows its task. Cancelling the
 * running form moves the task to the background. The test checks the end page it opens and the
 * check entries the task writes. A restart during the run is reported, the report waits again, and
 * the cost account is released.
 */
package kd.macc.aca.formplugin.calc;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.macc.aca.formplugin.Scripts;

class TaskRunningFormPluginTest {

    @Test
    void taskRunsInTheBackgroundAndTheFormOpensTheEndPage() {
        // The cancel button asks for a confirm before the running form closes. After that, wait
        // lets the task finish, and the entries of task record 1000000 and report 1000001 are
        // printed.
        List<String> out = Scripts.run("open aca_terminalcalwizards", "set manuorg 102", "op calc", "button cancel", "confirm cancel",
                "wait", "entries sca_taskrecord 1000000 entryentity", "entries aca_calcreport 1000001 entryentity");
        assertTrue(out.contains("confirm (OKCancel): 转后台计算后需要在成本计算报告中查询计算结果，是否继续？"));
        assertTrue(out.contains("closed aca_taskrunning"));
        assertTrue(out.stream().anyMatch(l -> l.startsWith("shown aca_terminalcalcend \"期末成本计算报告\" {calcrecordid=1000001, checkResultId=1000000, custparam={\"time\":")
                && l.contains("\"checkFailCount\":0,\"successCcCount\":2,\"orgId\":100,\"periodId\":202612,\"costAccountId\":300,\"manuorgId\":102")));
        // Across the two printed entry lists, exactly three rows carry substatus 3.
        assertTrue(out.stream().filter(l -> l.startsWith("entryentity {") && l.contains("substatus=3")).count() == 3);
        // the chosen production org's cost objects only: the one of the second factory is left out
        assertTrue(out.stream().anyMatch(l -> l.contains("item=核算范围检查, result=成本核算对象3个。")));
        assertTrue(out.stream().anyMatch(l -> l.contains("item=计算结果检查, result=有计算结果的成本核算对象2个，没有的1个。")));
    }

    @Test
    void aRestartedInstanceLeavesTheReportWaitingAgainAndFreesTheCostAccount() {
        // The second op calc can only start if the restart released the cost account. The count of
        // two running forms below shows that it did.
        List<String> out = Scripts.run("open aca_terminalcalwizards", "set manuorg 102", "op calc", "restart", "wait",
                "show aca_calcreport", "open aca_terminalcalwizards", "set manuorg 102", "op calc");
        assertTrue(out.contains("message: 监控到容器在计算过程中发生了重启，请重新进行计算。"));
        assertTrue(out.stream().anyMatch(l -> l.startsWith("aca_calcreport {billno=CRPT-1000001,") && l.contains("type=9")));
        assertTrue(out.stream().filter(l -> l.startsWith("shown aca_taskrunning")).count() == 2);
    }
}
