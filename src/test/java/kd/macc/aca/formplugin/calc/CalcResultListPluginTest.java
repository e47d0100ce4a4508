/*
 * Tests two buttons of the aca_calcresult list. One generates and deletes third-tab rows for
 * exactly one selected result, and the other adds joint- and by-product rows to the previous
 * period.
 */
package kd.macc.aca.formplugin.calc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.macc.aca.formplugin.Scripts;

class CalcResultListPluginTest {

    @Test
    void thirdTabIsGeneratedOnceForOneSelectedRowAndDeletedOnConfirm() {
        // btn_thirdgen is refused with nothing selected and with two rows selected, succeeds for
        // 3100 alone, then refuses a second run. Delete is cancelled once, confirmed once, and
        // then finds nothing.
        List<String> out = Scripts.run("list aca_calcresult", "click btn_thirdgen", "select 3100 3110", "click btn_thirdgen",
                "select 3100", "click btn_thirdgen", "entries aca_calcresult 3100 convsubmatentryentity", "click btn_thirdgen",
                "click btn_thirddel", "confirm no", "click btn_thirddel", "confirm yes", "entries aca_calcresult 3100 convsubmatentryentity",
                "click btn_thirddel", "confirm yes");
        // One refusal is for no selection, the other for the two-row selection.
        assertEquals(2, out.stream().filter(l -> l.equals("tip: 请选择一条需要生成第3页签的行数据。")).count());
        assertTrue(out.stream().anyMatch(l -> l.startsWith("convsubmatentryentity {amount=30,") && l.contains("qty=3, subelement=1411, submaterial=1800}")));
        assertTrue(out.stream().anyMatch(l -> l.startsWith("convsubmatentryentity {amount=5,") && l.contains("qty=5, subelement=1412, submaterial=1802}")));
        assertTrue(out.contains("tip: “核算组织+成本账簿+期间”已生成第3页签数据，不能重复生成。"));
        // Only the first entries listing shows third-tab rows; the listing after the confirmed
        // delete shows none.
        assertEquals(2, out.stream().filter(l -> l.startsWith("convsubmatentryentity")).count());
        // The last delete finds nothing left.
        assertTrue(out.contains("tip: 无数据可以删除。"));
    }

    @Test
    void jointAndByProductRowsAreAddedToThePreviousPeriodOnce() {
        // The button is clicked twice to show that the second run adds nothing.
        List<String> out = Scripts.run("list aca_calcresult", "click btn_updjoinproduct", "entries aca_calcresult 3110 entryentity",
                "click btn_updjoinproduct");
        // Two rows are generated; for A, pdendqty 40 is pdcurrqty 100 less currcomqty 60.
        assertTrue(out.contains("success tip: 操作成功，成功生成2条记录。"));
        // planned before 2026-12 minus finished before it
        assertTrue(out.stream().anyMatch(l -> l.contains("currcomqty=60") && l.contains("pdcurrqty=100") && l.contains("pdendqty=40")
                && l.contains("relacostobject=2211, relaproducttype=A, seq=777")));
        // B has currcomqty 0, so its whole 50 stays at period end.
        assertTrue(out.stream().anyMatch(l -> l.contains("currcomqty=0") && l.contains("pdendqty=50") && l.contains("relacostobject=2212, relaproducttype=B")));
        // The second click finds both rows already there and generates none.
        assertTrue(out.contains("success tip: 操作成功，成功生成0条记录。"));
    }
}
