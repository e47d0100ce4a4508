/*
 * Checks the end page shown after a calculation finishes: its elapsed-time label, the success and
 * failure panels, and the ids it caches. Its buttons open the stock cost report, the calculation
 * result, the check report and the calculation report. A second test splits a run into rounds with
 * cost reduction and counts the running and end forms.
 */
package kd.macc.aca.formplugin.calc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.macc.aca.formplugin.Scripts;

class TerminalCalcEndEditPluginTest {

    @Test
    void endPageShowsTheOutcomeAndOpensTheReports() {
        // The close step leaves the check report, so the calcreport button is pressed on the end
        // page again.
        List<String> out = Scripts.run("open aca_terminalcalwizards", "set manuorg 102", "op calc", "wait", "text labtime labtimetext",
                "state panelsuccess panelfail", "cache checkResultId calcReportId", "button btncalcdetcomp", "button btncalcbill",
                "button checkresult", "close", "button calcreport");
        assertTrue(out.contains("labtimetext = 秒"));
        assertTrue(out.contains("panelsuccess visible=true enabled=true"));
        assertTrue(out.contains("panelfail visible=false enabled=true"));
        assertTrue(out.contains("cache calcReportId = 1000001"));
        assertTrue(out.stream().anyMatch(l -> l.startsWith("shown aca_finishstockcostrpt {custparam=")));
        assertTrue(out.stream().anyMatch(l -> l.startsWith("shown aca_calcresultnew {custparam=")));
        // The check report receives the id as a string inside custparam, while the calculation
        // report receives calcrecordid directly.
        assertTrue(out.contains("shown aca_calcreport \"合法性检查报告\" {custparam={\"checkResultId\":\"1000001\"}}"));
        assertTrue(out.contains("shown aca_calcreport \"计算报告\" {calcrecordid=1000001}"));
    }

    @Test
    void pendingRoundsStartAgainAndThenCostReduction() {
        // calcsize 2 splits the first run into two rounds. The second run opens the wizard again
        // and asks for cost reduction.
        List<String> out = Scripts.run("open aca_terminalcalwizards", "set manuorg 102", "set calcsize 2", "set calcreduct true",
                "op calc", "wait", "open aca_terminalcalwizards", "set manuorg 102", "set calcreduct true", "op calc", "wait");
        // round 1, round 2, then the cost reduction task; the reduction task frees its locks, so the next one starts
        assertEquals(5, out.stream().filter(l -> l.startsWith("shown aca_taskrunning")).count());
        // Only two running forms begin with this calOrgId-first calcParam; the other three begin
        // differently.
        assertEquals(2, out.stream().filter(l -> l.startsWith("shown aca_taskrunning {calcParam={\"calOrgId\":100,\"costAccountId\":300,\"periodId\":202612,")).count());
        assertTrue(out.stream().noneMatch(l -> l.contains("正在进行")));
        assertEquals(5, out.stream().filter(l -> l.startsWith("shown aca_terminalcalcend")).count());
    }
}
