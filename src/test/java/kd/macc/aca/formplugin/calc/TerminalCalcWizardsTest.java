/*
 * Tests the end-of-period calculation wizard. Its defaults come from the login org, and it shows
 * the production org field, the filters of its pickers and the check setting it opens. It refuses
 * a closed period and a second start while a task runs, writes a task record, and reports an error
 * when no org is set.
 */
package kd.macc.aca.formplugin.calc;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.macc.aca.formplugin.Scripts;

class TerminalCalcWizardsTest {

    @Test
    void defaultsFollowTheLoginOrgAndCheckOpensTheCheckSetting() {
        // The print step lists each field as name = value. The state step prints whether manuorg
        // is visible, enabled and mandatory.
        List<String> out = Scripts.run("open aca_terminalcalwizards", "print org costaccount period currency", "state manuorg",
                "f7 costaccount", "f7 manuorg", "op check");
        assertTrue(out.contains("org = 100"));
        assertTrue(out.contains("costaccount = 300"));
        assertTrue(out.contains("period = 202612"));
        assertTrue(out.contains("currency = 1"));
        assertTrue(out.contains("manuorg visible=true enabled=true mustinput=true"));
        assertTrue(out.contains("f7 costaccount filters: [id in (300)]"));
        assertTrue(out.contains("f7 manuorg rows: 102,105"));
        // The check setting receives the wizard's org, book and period in calcParam, and ter as
        // the check type.
        assertTrue(out.stream().anyMatch(l -> l.startsWith("shown cad_checktasksetting \"期末成本计算合法性检查\" {calType=aca_terminalcalwizards, calcParam={\"org\":100,\"costaccount\":300,\"period\":202612,")
                && l.endsWith("checktype=ter}")));
    }

    @Test
    void calcRefusesAClosedPeriodAndASecondStartThenStartsTheTask() {
        // Production org 105 is closed in the period, so the first calc is refused. Org 102 starts
        // the task. A second wizard for 102 is then refused, because the book is still busy, and
        // the task record is printed with status 1.
        List<String> out = Scripts.run("open aca_terminalcalwizards", "set manuorg 105", "op calc", "set manuorg 102", "op calc",
                "open aca_terminalcalwizards", "set manuorg 102", "op calc", "show sca_taskrecord");
        assertTrue(out.contains("error tip: 核算组织、成本账簿、生产组织在当前期间已关账，不允许进行计算。"));
        assertTrue(out.stream().anyMatch(l -> l.startsWith("shown aca_taskrunning {calcParam={\"org\":100,\"costaccount\":300,")
                && l.endsWith("calcReportId=1000001, taskConfigId=1000001, taskRecordId=1000000}")));
        assertTrue(out.contains("error tip: 成本账簿正在进行“期末成本计算”，请稍后再试。"));
        assertTrue(out.stream().anyMatch(l -> l.startsWith("sca_taskrecord {") && l.contains("status=1, taskconfig=1000001, taskname=期末成本计算")));
    }

    @Test
    void withoutAnOrgNothingStarts() {
        // Logging in with org 102 leaves the wizard's org empty, so calc fails before any task
        // starts.
        List<String> out = Scripts.run("org 102", "open aca_terminalcalwizards", "print org", "op calc");
        assertTrue(out.contains("org = null"));
        assertTrue(out.contains("error tip: 计算失败。核算组织为空。"));
    }
}
