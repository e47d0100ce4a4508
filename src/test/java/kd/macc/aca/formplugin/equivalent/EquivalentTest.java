/*
 * Tests the equivalent coefficient bill. A new bill from a filtered list takes the org, production
 * org, book and current period, and a bill of an older period opens for viewing. Copying, in the
 * bill or from the list, gives an unnumbered bill that keeps the rows and uses the current period.
 * The test also covers the new permission, filling a row from a cost object, batch fill, the
 * confirm when the book changes, and the checks on save.
 */
package kd.macc.aca.formplugin.equivalent;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.macc.aca.formplugin.Scripts;

class EquivalentTest {

    @Test
    void newBillFromTheListTakesOrgProductionOrgCostAccountAndCurrentPeriod() {
        // The list filters set book 300 and production org 102 before tblnew, and the new bill
        // picks them up. Copy runs once inside bill 2100 and once from the list selection.
        List<String> out = Scripts.run("list aca_equivalent", "filter costaccount.id 300", "filter manuorg.id 102", "click tblnew",
                "print org manuorg costaccount period", "status", "close", "openbill 2100", "status", "op copy", "print billno period",
                "grid entryentity", "close", "select 2100", "op copy", "print billno period", "grid entryentity");
        assertTrue(out.contains("org = 100"));
        assertTrue(out.contains("manuorg = 102"));
        assertTrue(out.contains("costaccount = 300"));
        assertTrue(out.contains("period = 202612"));
        assertTrue(out.contains("status = ADDNEW"));
        // 2100 is of 2026-11, not the current period
        assertTrue(out.contains("status = VIEW"));
        // copied in the bill and from the list: a new bill with the rows, in the current period
        assertEquals(2, out.stream().filter(l -> l.equals("billno = null")).count());
        // Both copies keep the row with cost center 900 and cost object 2200.
        assertEquals(2, out.stream().filter(l -> l.startsWith("entryentity {costcenter=900, costobject=2200")).count());
        // The new bill and the two copies each print one period, and all three are 202612.
        assertEquals(List.of("period = 202612", "period = 202612", "period = 202612"),
                out.stream().filter(l -> l.startsWith("period =")).collect(java.util.stream.Collectors.toList()));
    }

    @Test
    void newNeedsTheNewPermission() {
        // User 3 lacks the new permission, so tblnew only gives the tip and shows no form.
        List<String> out = Scripts.run("user 3", "list aca_equivalent", "click tblnew");
        assertTrue(out.contains("tip: 您没有“约当系数处理”的“新增”操作的功能权限。"));
        assertTrue(out.stream().noneMatch(l -> l.startsWith("shown")));
    }

    @Test
    void costObjectFillsTheRowAndBatchFillCopiesDown() {
        // Setting cost object 2201 on the second row fills costcenter, material and auxpty.
        // totalvalen 0.5, set on row 0, is batch filled into row 1. Batch fill on the costcenter
        // column is refused.
        List<String> out = Scripts.run("list aca_equivalent", "click tblnew", "addrow entryentity", "set costcenter 900",
                "set costobject 2200", "addrow entryentity", "set costobject 2201", "print costcenter material auxpty",
                "row entryentity 0 totalvalen", "set totalvalen 0.5", "click batchfillentry", "row entryentity 1", "print totalvalen",
                "row entryentity 1 costcenter", "click batchfillentry");
        assertTrue(out.contains("costcenter = 900"));
        assertTrue(out.contains("material = 1802"));
        assertTrue(out.contains("auxpty = 1860"));
        assertTrue(out.contains("totalvalen = 0.5"));
        assertTrue(out.contains("tip: 该列不支持批量填充。"));
    }

    @Test
    void changingTheCostAccountAsksAndClearsOrRestores() {
        // Answering no restores book 300. Answering yes keeps 301 and clears the rows, so the
        // final save fails for the missing coefficients.
        List<String> out = Scripts.run("list aca_equivalent", "filter costaccount.id 300", "click tblnew", "addrow entryentity",
                "set costcenter 900", "set costaccount 301", "confirm no", "print costaccount period", "set costaccount 301", "confirm yes",
                "print costaccount", "op save");
        assertTrue(out.contains("confirm (YesNo): 切换生产组织\\成本账簿，将清除单据信息，是否确认切换？"));
        assertTrue(out.contains("costaccount = 300"));
        // No puts back the book's own period too
        assertTrue(out.contains("period = 202612"));
        assertTrue(out.contains("costaccount = 301"));
        // the rows were cleared on Yes
        assertTrue(out.contains("tip: 未填写综合约当系数和明细约当系数,请填写完整。"));
    }

    @Test
    void saveRefusesMissingCostAccountProductionOrgOrTotal() {
        // Each save is refused at the first missing item, in order: the book, the production org,
        // then the row's coefficient. The last save passes once totalvalen is 1.
        List<String> out = Scripts.run("list aca_equivalent", "click tblnew", "op save", "set costaccount 300", "op save",
                "set manuorg 102", "addrow entryentity", "set costcenter 900", "op save", "set totalvalen 1", "op save");
        assertTrue(out.contains("tip: 请填写“成本账簿”。"));
        assertTrue(out.contains("tip: 请填写生产组织。"));
        assertTrue(out.contains("tip: 第1行未填写综合约当系数和明细约当系数,请填写完整。"));
        assertTrue(out.contains("op save: ok"));
    }
}
