/*
 * Checks the aca_ewipenter list and bill. It covers which cost accounts the panel offers and the
 * need for one before a new bill, and how the bill's period and cost-object pickers depend on the
 * cost center. It also checks what a sub-element choice fills in, when sub-material rows may be
 * edited, and how sub-item amounts add up to the sub row and the row.
 */
package kd.macc.aca.formplugin.calc;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.macc.aca.formplugin.Scripts;

class EwipEnterTest {

    @Test
    void listOffersTheOrgsOwnCostAccountsAndNewNeedsOne() {
        // Switching to org 104 leaves no cost account, so new is refused.
        List<String> out = Scripts.run("list aca_ewipenter", "columns", "filter org.id 104", "click tblnew");
        // 301 is claimed by another app
        assertTrue(out.contains("column costaccount.id items=[300 Main book] value=[300]"));
        assertTrue(out.contains("tip: 请先选择成本账簿。"));
        assertTrue(out.stream().noneMatch(l -> l.startsWith("shown")));
    }

    @Test
    void billFollowsCostAccountCostObjectAndSubItems() {
        // The cost-object picker is first tried before a cost center is set. Sub-elements 1401 and
        // 1411 then decide whether sub rows may be added, sub amounts 12.5 and 7.5 are entered,
        // and element is cleared before the save.
        List<String> out = Scripts.run("list aca_ewipenter", "click tblnew", "print org costaccount period currency", "f7 costobject",
                "f7 period", "set costcenter 900", "f7 costobject", "set costobject 2200", "print baseunit assignedproduct",
                "addrow entryentity", "set subelement 1401", "print element", "op newsubentry", "set subelement 1411", "op newsubentry",
                "set submateriel 1800", "print subbaseunit", "state submatversion#0 subauxpty#0", "set subamount 12.5",
                "op newsubentry", "set subamount 7.5", "print amount", "set element", "op save", "print element");
        assertTrue(out.contains("org = 100"));
        assertTrue(out.contains("currency = 1"));
        // The first cost-object pick, made before a cost center is set, only shows a tip.
        assertTrue(out.contains("tip: 请先录入成本中心。"));
        assertTrue(out.contains("f7 period filters: [periodtype = 700, isadjustperiod = false]"));
        // With cost center 900 set, the picker filters by org, cost center and product type C.
        assertTrue(out.contains("f7 costobject filters: [org = 100, costcenter = 900, producttype = C]"));
        assertTrue(out.contains("baseunit = 1950"));
        assertTrue(out.contains("element = 1500"));
        // With sub-element 1401, adding a sub row is refused.
        assertTrue(out.contains("error tip: 当前成本信息·成本子要素不是物料或者物料费用属性，不能编辑子物料信息。"));
        assertTrue(out.contains("subbaseunit = 1950"));
        // On sub row 0 the version can be edited while subauxpty stays disabled.
        assertTrue(out.contains("submatversion#0 visible=true enabled=true mustinput=false"));
        assertTrue(out.contains("subauxpty#0 visible=true enabled=false mustinput=false"));
        // 12.5 + 7.5 = 20.0 on the row.
        assertTrue(out.contains("amount = 20.0"));
        // The save refills the cleared element, now 1510 after sub-element 1411 was chosen.
        assertTrue(out.contains("element = 1510"));
    }

    @Test
    void subItemAmountsAddUpToTheSubRowAndTheRow() {
        // Sub rows of 12.5 and 7.5 are entered, then sub-items of 3 and 2 under the second sub
        // row.
        List<String> out = Scripts.run("list aca_ewipenter", "click tblnew", "set costcenter 900", "set costobject 2200",
                "addrow entryentity", "set subelement 1411", "op newsubentry", "set subamount 12.5", "op newsubentry",
                "set subamount 7.5", "addrow subitemdetail", "set samount 3", "addrow subitemdetail", "set samount 2",
                "print amount subamount", "op subitemdeleteentry", "print amount subamount");
        // The second sub row's 7.5 is replaced by its sub-items 3 + 2 = 5, so the row is 12.5 + 5
        // = 17.5.
        assertTrue(out.contains("amount = 17.5"));
        assertTrue(out.contains("subamount = 5"));
        // deleting the second sub-item leaves 3 on the sub row
        assertTrue(out.contains("amount = 15.5"));
        // The row likewise falls to 12.5 + 3 = 15.5.
        assertTrue(out.contains("subamount = 3"));
    }
}
