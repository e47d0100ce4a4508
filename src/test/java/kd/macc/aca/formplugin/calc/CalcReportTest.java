/*
 * Checks the aca_calcreport list and report form. It covers the login-org default, the captions by
 * report type, what opening a report of a container that is no longer running does to the report
 * and to the cost account's calculation mutex, and which form each row hyperlink opens. The mutex
 * test calls AcaMutexHelper directly between scripts, so the scripts and the test must share one
 * mutex store.
 */
package kd.macc.aca.formplugin.calc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.macc.aca.formplugin.Scripts;
import kd.macc.cad.common.enums.AcaMutexEnum;
import kd.macc.cad.common.utils.AcaMutexHelper;

class CalcReportTest {

    @Test
    void listDefaultsToTheLoginOrgAndCaptionsReportsByType() {
        // The captions differ by report type: 3001 opens as the legality-check report, 3000 as the
        // calculation report.
        List<String> out = Scripts.run("list aca_calcreport", "columns", "f7filter period.id", "openbill 3001", "close", "openbill 3000");
        assertTrue(out.contains("column org.id items=[100 Head office, 101 Branch] value=[100]"));
        assertTrue(out.contains("f7 period.id rows: 202610,202611,202612,202701"));
        assertTrue(out.contains("shown aca_calcreport \"期末成本计算合法性检查报告\" pk=3001"));
        assertTrue(out.contains("shown aca_calcreport \"期末成本计算报告\" pk=3000"));
    }

    @Test
    void reportOfADeadContainerWaitsAgainAndFreesTheCurrentPeriodsMutex() {
        // An empty run only reseeds the data before the test takes the mutex itself.
        Scripts.run();
        // null means the mutex of cost account 300 was taken here.
        assertNull(AcaMutexHelper.requireMutex(AcaMutexEnum.CALC_CALCULATE, 300L));
        List<String> out = Scripts.run("open aca_calcreport calcrecordid=3000", "status", "print type");
        assertTrue(out.contains("message: 监控到容器在计算过程中发生了重启，请重新进行计算。"));
        assertTrue(out.contains("status = VIEW"));
        assertTrue(out.contains("type = 9"));
        // Opening report 3000 released the mutex taken above, so taking it again succeeds.
        assertNull(AcaMutexHelper.requireMutex(AcaMutexEnum.CALC_CALCULATE, 300L));
        // a report of an earlier period leaves the held mutex alone
        Scripts.more("open aca_calcreport calcrecordid=3003");
        // A message instead of null means the mutex taken by the previous require is still held.
        assertNotNull(AcaMutexHelper.requireMutex(AcaMutexEnum.CALC_CALCULATE, 300L));
        // Released so that later tests can take the mutex of account 300.
        AcaMutexHelper.releaseMutex(AcaMutexEnum.CALC_CALCULATE, 300L);
    }

    @Test
    void hyperlinksOpenTheReportsTheRowsName() {
        // Items 0 to 4 of report 3000 each open a different form. The last printed line is the
        // bill number of report 3002.
        List<String> out = Scripts.run("open aca_calcreport calcrecordid=3000", "link entryentity item 0", "link entryentity item 1",
                "link entryentity item 2", "link entryentity item 3", "link entryentity item 4", "open aca_calcreport calcrecordid=3002",
                "link entryentity item 0", "print billno");
        // Item 0 opens cad_costobjectlogarithm for org 100 over the whole period, with entry ids
        // that include 9100 and 9111.
        assertTrue(out.stream().anyMatch(l -> l.startsWith("shown cad_costobjectlogarithm {enddate=2026-12-31, entryIdSearchType=1, entryIds=[")
                && l.contains("9100") && l.contains("9111") && l.contains("org=100, startdate=2026-12-01")));
        assertTrue(out.stream().anyMatch(l -> l.startsWith("shown cad_collectnumcheck ") && l.contains("multargetbill=C")));
        // The calculation-output report opens as a plain list of id 3050 without a filter panel.
        assertTrue(out.contains("shown bos_list bill=cal_calculateoutrpt filters=[] ids=[3050] (no filter panel)"));
        assertTrue(out.contains("shown aca_matcalcanalrpt {costaccount=300, onlyshowdiff=true, org=100, period=202612, showmatdetail=true, showsubelement=true}"));
        assertTrue(out.contains("shown aca_calcreportdetail \"期末成本计算合法性检查结果明细报告\" {entryId=3014}"));
        // The check-result id 3001 is passed as a custom parameter.
        assertTrue(out.contains("shown aca_calcreport \"期末成本计算合法性检查报告\" {custparam={\"checkResultId\":3001}}"));
        assertEquals("billno = CRPT-002", out.get(out.size() - 1));
    }
}
