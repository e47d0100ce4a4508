/*
 * Tests cost close for a multi-factory org. The grid lists each production org with its close
 * period. Closing needs selected rows; it closes the current period, or logs that a row is already
 * closed, and unclosing clears the close. Close is also refused while a calculation holds the
 * book, refused without permission, and not needed for an org without multi-factory costing.
 */
package kd.macc.aca.formplugin.closeaccount;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.macc.aca.formplugin.Scripts;

class AcaCloseAccountPluginTest {

    @Test
    void closeRecordsTheCurrentPeriodAndUncloseRemovesIt() {
        // The first close has no rows selected. The second closes rows 0 and 1, where row 1 was
        // already closed. Row 1 is then unclosed, and the close table is printed.
        List<String> out = Scripts.run("open aca_closeaccount", "grid entryentity", "click btn_closeaccount", "selectrows entryentity 0 1",
                "click btn_closeaccount", "grid entryentity", "selectrows entryentity 1", "click btn_uncloseaccount", "grid entryentity",
                "show aca_closeaccounttable");
        // one row per permitted production org of the multi-factory org 100, with its close period
        assertTrue(out.contains("entryentity {calorg=100, closeperiod=null, costaccount=300, currentperiod=202612, manuorg=102, seq=1}"));
        assertTrue(out.contains("entryentity {calorg=100, closeperiod=202612, costaccount=300, currentperiod=202612, manuorg=105, seq=2}"));
        assertTrue(out.contains("tip: 没有选中行"));
        assertTrue(out.stream().anyMatch(l -> l.contains("closeperiod=202612") && l.contains("manuorg=102") && l.contains("result=A")));
        // Row 1 was already closed in 202612, so closing it again gives result B and this log
        // instead of a new close.
        assertTrue(out.stream().anyMatch(l -> l.contains("log=Second factory当前期间已关账。") && l.contains("result=B")));
        assertTrue(out.stream().anyMatch(l -> l.contains("closeperiod=null") && l.contains("manuorg=105") && l.contains("result=C")));
        // After the unclose, exactly one close table row remains for book 300.
        assertEquals(1, out.stream().filter(l -> l.startsWith("aca_closeaccounttable {") && l.contains("costaccount=300")).count());
    }

    @Test
    void closeIsRefusedWithoutPermissionOrWhileACalculationRuns() {
        // The calculation started first keeps the book busy, so the close is refused. User 3 lacks
        // the permission. For user 4, opening the page only gives the message that the org does
        // not use multi-factory costing.
        List<String> out = Scripts.run("open aca_terminalcalwizards", "set manuorg 102", "op calc", "open aca_closeaccount",
                "selectrows entryentity 0", "click btn_closeaccount", "user 3", "click btn_closeaccount", "user 4", "open aca_closeaccount");
        assertTrue(out.contains("error tip: 成本账簿正在进行“期末成本计算”，请稍后再试。"));
        assertTrue(out.contains("error tip: 很抱歉！您没有此操作的功能权限，请联系管理员。"));
        assertTrue(out.contains("message: 核算组织未启用多工厂核算，不需要处理成本关账。"));
    }
}
