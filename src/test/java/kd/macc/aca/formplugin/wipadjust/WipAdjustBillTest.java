/*
 * Tests the WIP cost adjustment bill in its END and START forms: loading a cost object's period
 * WIP, spreading an adjustment over sub-materials and sub-items, the zero adjustment and the row
 * rules, and the list's type filter, track-down and permissions. Most tests start from a new END
 * bill on cost center 900 through onNewEndBill, which puts the three shared script lines before
 * their own steps.
 */
package kd.macc.aca.formplugin.wipadjust;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.macc.aca.formplugin.Scripts;

class WipAdjustBillTest {

    /**
     * Shared opening: an END-type list, a new bill and cost center 900, which the cost-object F7
     * needs before it opens.
     */
    private static final String[] NEW_END_BILL = {"list aca_wipadjustbill adjustType=END", "click tblnew", "set costcenter 900"};

    /**
     * Copies the shared prefix into a new list before appending, so the static array is left
     * unchanged for the next test.
     */
    private static List<String> onNewEndBill(String... lines) {
        List<String> script = new java.util.ArrayList<>(List.of(NEW_END_BILL));
        script.addAll(List.of(lines));
        return Scripts.run(script.toArray(new String[0]));
    }

    @Test
    void aCostObjectBringsItsPeriodEndWipUnlessAnotherBillHasIt() {
        // 2200 is refused because another bill for the same org, cost center, cost account and
        // period already holds it; 2201 then loads wipqty 6 with system rows, and an adjustment of
        // 1 gives 7.
        List<String> out = onNewEndBill("print costaccount period", "set costobject 2200", "set costobject 2201", "print wipqty",
                "grid entryentity", "set adjustqty 1", "print afteradjustqty");
        assertTrue(out.contains("opened aca_wipadjustbill \"期末在产品成本调整单\""));
        assertTrue(out.contains("costaccount = 300"));
        assertTrue(out.contains("tip: 该“核算组织+成本中心+成本账簿+核算期间”下，对应成本核算对象对应调整单已存在。"));
        assertTrue(out.contains("wipqty = 6"));
        assertTrue(out.stream().anyMatch(l -> l.startsWith("entryentity {afteradjustamt=30, datatype=sysImport, element=1510") && l.contains("wipamt=30")));
        assertTrue(out.contains("afteradjustqty = 7"));
    }

    @Test
    void anEntrysAdjustmentIsSpreadOverItsSubMaterials() {
        List<String> out = onNewEndBill("set costobject 2201", "row entryentity 0", "set adjustamt 10", "print afteradjustamt",
                "grid subentryentity", "row entryentity 1", "set adjustamt 10", "grid subentryentity");
        // Row 0's system amount of 30 plus the adjustment of 10; row 1's 10 is then split 18:12 of
        // 30, that is 6 and 4.
        assertTrue(out.contains("afteradjustamt = 40"));
        // by the sub-materials' amounts 18 and 12
        assertTrue(out.stream().anyMatch(l -> l.contains("submatadjamt=6.00, submatamt=18")));
        assertTrue(out.stream().anyMatch(l -> l.contains("submatadjamt=4.00, submatamt=12")));
        // evenly when they have none: 10 over three rows, the remainder on the first
        assertTrue(out.stream().anyMatch(l -> l.contains("submatadjamt=3.34, submatamt=0, submaterial=1802")));
        // 10 / 3 is 3.333…; two rows at 3.33 leave 0.01, which goes onto 1802's row as 3.34.
        assertTrue(out.stream().filter(l -> l.contains("submatadjamt=3.33, submatamt=0")).count() == 2);
    }

    @Test
    void subItemsEnteredStayAndOutsourcedSubMaterialsLoad() {
        // Setting the cost object again, to 92100, reloads the entries, so the last grid shows
        // that object's sub-materials rather than 2201's.
        List<String> out = onNewEndBill("set costobject 2201", "row entryentity 0", "rowclick subentryentity 0", "addrow subitemdetail",
                "set ssubelement 1412", "set sadjustamt 6", "grid subitemdetail", "set costobject 92100", "row entryentity 0",
                "grid subentryentity");
        // 6 entered on the second sub-item stays there
        assertTrue(out.stream().anyMatch(l -> l.startsWith("subitemdetail {sadjustamt=0, safteradjustamt=18,")));
        assertTrue(out.stream().anyMatch(l -> l.startsWith("subitemdetail {sadjustamt=6, safteradjustamt=6,")));
        // the sub-material of a detail of outsourcing type 2
        assertTrue(out.stream().anyMatch(l -> l.contains("submatamt=9, submaterial=1802, submatqty=3")));
    }

    @Test
    void adjustZeroAndTheRowRules() {
        // Deleting a system row is refused, adding a sub-material on row 2 is refused because its
        // sub-element is not a material one, and adjust_zero cancels the WIP, 6 to -6 in quantity
        // and 12 to -12 in amount; the bill is saved and reopened as 1000000.
        List<String> out = onNewEndBill("f7 costobject", "set costobject 2201", "row entryentity 0", "op deleteentry",
                "row entryentity 2", "op subnewentry", "op adjust_zero", "print adjustqty afteradjustqty", "grid entryentity", "op save", "close",
                "openbill 1000000", "state subelement#0");
        assertTrue(out.contains("error tip: 不能删除系统携带的数据行。"));
        assertTrue(out.contains("error tip: 当前成本信息·成本子要素不是物料或者物料费用属性，不能编辑子物料信息。"));
        assertTrue(out.contains("adjustqty = -6"));
        assertTrue(out.contains("afteradjustqty = 0"));
        assertTrue(out.stream().anyMatch(l -> l.startsWith("entryentity {adjustamt=-12, afteradjustamt=0,")));
        // saved as a draft, it reopens with its system rows locked
        assertTrue(out.contains("subelement#0 visible=true enabled=false mustinput=false"));
        // A separate script leaves the cost center empty to reach the cost-object F7 guard.
        List<String> noCostCenter = Scripts.run("list aca_wipadjustbill adjustType=END", "click tblnew", "f7 costobject");
        assertTrue(noCostCenter.contains("error tip: 请先选择“成本中心”。"));
    }

    @Test
    void aStartBillTakesThePreviousPeriodEndWithItsAdjustments() {
        // The START bill reads the end of the period before, not this period's end.
        List<String> out = Scripts.run("list aca_wipadjustbill adjustType=START", "click tblnew", "set costcenter 900", "set costobject 2201",
                "print wipqty");
        assertTrue(out.contains("opened aca_wipadjustbill \"期初在产品成本调整单\""));
        // no quantity left at the end of the period before, plus its END adjustment of 2
        assertTrue(out.contains("wipqty = 2"));
    }

    @Test
    void theListFiltersByTypeAndTracksDownTheCostAdjustments() {
        // The START list shows no rows and hides track-down; on the END list one of the three
        // track-down attempts finds no pushed cost adjustment and two show the same adjustment
        // list; as user 3 both tblnew and bar_new are refused, then user 1 takes 5300 back to a
        // draft.
        List<String> out = Scripts.run("list aca_wipadjustbill adjustType=START", "state tbl_trackdown",
                "list aca_wipadjustbill adjustType=END", "columns",
                "select 5300", "click tbl_trackdown", "select 5310", "click tbl_trackdown", "op push_donothing", "user 3",
                "click tblnew", "openbill 5300", "click bar_new", "user 1", "op unaudit", "op submit", "op unsubmit", "print billstatus",
                "click bar_new");
        assertTrue(out.contains("rows: []"));
        assertTrue(out.contains("tbl_trackdown visible=false enabled=true"));
        assertTrue(out.contains("rows: [5300, 5310]"));
        // The manuorg column offers 102 and 105 with nothing chosen.
        assertTrue(out.contains("column manuorg.name items=[102 Factory, 105 Second factory] value=[]"));
        assertTrue(out.contains("tip: 所选单据未存在下推成本调整单。"));
        assertTrue(out.stream().filter(l -> l.equals("shown bos_list bill=cal_costadjust_subentity filters=[costaccount in (300)] ids=[5410] "
                + "(no filter panel)")).count() == 2);
        assertTrue(out.stream().filter(l -> l.equals("tip: 你没有该核算组织下新增权限，请联系管理员。")).count() == 2);
        // unsubmitted back to a draft; with the permission bar_new opens a new bill
        assertTrue(out.contains("billstatus = A"));
        assertTrue(out.stream().filter(l -> l.equals("opened aca_wipadjustbill \"期末在产品成本调整单\"")).count() == 2);
    }
}
