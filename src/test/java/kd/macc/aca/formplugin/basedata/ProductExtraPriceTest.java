/*
 * Covers the aca_productextraprice list and bill. It checks the panel defaults, filtering rows by
 * validity, the columns kept across panel searches, and refusing a new bill for an org without a
 * cost account. It also checks price checks and amount totals on entry rows, when change may
 * reopen a bill, and refusing a delete while another user has the bill open.
 */
package kd.macc.aca.formplugin.basedata;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.macc.aca.formplugin.Scripts;

class ProductExtraPriceTest {

    @Test
    void listPanelFiltersByValidityAndNewBillCarriesTheChoice() {
        // listcolumns prints the list's column order with hidden flags; tblnew then opens a new
        // bill from the panel choice.
        List<String> out = Scripts.run("list aca_productextraprice", "columns", "listcolumns", "click tblnew", "print org costaccount currency");
        assertTrue(out.contains("column startperiod.name items=[202612 2026-12, 202611 2026-11] value=[202612]"));
        assertTrue(out.contains("column costaccount.name items=[300 Main book] value=[300]"));
        // 2001 ended in 2026-10, 2004 starts in 2027-01, 2003 is another org's
        assertTrue(out.contains("rows: [2000, 2002]"));
        // org.number is hidden while org.name stays shown.
        assertTrue(out.stream().anyMatch(l -> l.startsWith("list columns: [billno, org.number (hidden), org.name,")));
        // add=true marks a new bill; org 100 and cost account 300 are the panel defaults.
        assertTrue(out.contains("shown aca_productextraprice {add=true, costaccountId=300, orgId=100}"));
        assertTrue(out.contains("currency = 1"));
    }

    @Test
    void searchesKeepTheUnpickedColumnsAndNewIsRefusedWithoutACostAccount() {
        // The three rows lines come from the opening, the period pick and the switch to org 104,
        // in that order.
        List<String> out = Scripts.run("list aca_productextraprice", "filter startperiod.name 202612", "filter org.name 104", "click tblnew");
        // no default cost center after a period pick; no old book on an org without one
        assertEquals(List.of("rows: [2000, 2002]", "rows: [2000, 2002]", "rows: [91000]"),
                out.stream().filter(l -> l.startsWith("rows:")).collect(java.util.stream.Collectors.toList()));
        // Org 104 has no cost account, so tblnew stops with a tip and opens no bill.
        assertTrue(out.contains("tip: 当前核算组织下未找到成本账簿，无法新增。"));
        assertFalse(out.stream().anyMatch(l -> l.startsWith("shown")));
    }

    @Test
    void negativePriceIsResetAndAmountSumsThePrices() {
        // A price of -1 is refused and reset to 0. Prices 3 and 2 on two rows then total 5, and
        // deleting a row leaves 3.
        List<String> out = Scripts.run("list aca_productextraprice", "click tblnew", "addrow entryentity", "set subelement 1401",
                "set price -1", "print price element", "set price 3", "addrow entryentity", "set price 2", "print amount",
                "op deleteentry", "print amount");
        assertTrue(out.contains("tip: 定额单价应大于等于0。"));
        assertTrue(out.contains("price = 0"));
        // Choosing sub-element 1401 fills its element as 1500.
        assertTrue(out.contains("element = 1500"));
        assertEquals(List.of("amount = 5", "amount = 3"), out.stream().filter(l -> l.startsWith("amount")).collect(java.util.stream.Collectors.toList()));
    }

    @Test
    void changeReopensAnEarlierBillForTheCurrentPeriodButNotALaterOne() {
        // Bill 2000 is opened, its bar state read, change clicked and save's state read again.
        // Bill 2004 then tries the same change.
        List<String> out = Scripts.run("list aca_productextraprice", "openbill 2000", "state bar_change bar_save", "click bar_change",
                "print startperiod", "state bar_save", "close", "openbill 2004", "click bar_change", "print startperiod");
        assertTrue(out.contains("bar_change visible=true enabled=true"));
        // Save stays hidden until change is clicked.
        assertTrue(out.contains("bar_save visible=false enabled=true"));
        // Change moves the earlier bill's start period to the current one.
        assertTrue(out.contains("startperiod = 202612"));
        assertTrue(out.contains("bar_save visible=true enabled=true"));
        // For bill 2004 the book's period is earlier than the bill's, so change is refused and the
        // start period stays.
        assertTrue(out.contains("error tip: 账簿启用期间小于当前单的期间，不允许变更。"));
        assertTrue(out.contains("startperiod = 202701"));
    }

    @Test
    void deleteIsRefusedWhileAnotherUserHasTheBillOpen() {
        // User 2 opens the list while user 1 still has bill 2000 open, and user 2's delete is
        // refused. User 1 then deletes 2002.
        List<String> out = Scripts.run("list aca_productextraprice", "openbill 2000", "user 2", "list aca_productextraprice",
                "select 2000", "click tbldel", "user 1", "list aca_productextraprice", "select 2002", "click tbldel");
        assertTrue(out.contains("tip: 删除失败。所选单据单据已在其他页签中打开，如需继续操作，请关闭单据后重试，或重新登录后，再次尝试。"));
        // The last rows line, printed after user 1's delete, keeps only 2000.
        assertEquals("rows: [2000]", out.get(out.size() - 1));
    }
}
