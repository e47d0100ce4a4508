/*
 * Covers the WIP material count list and its check setting, the count bill's fields, the
 * allocation, query and import of counts, and the WIP cost count form with its save and refresh.
 * Each test runs one Scripts.run script and checks the printed lines, so the order of steps in
 * each script is what the assertions rest on.
 */
package kd.macc.aca.formplugin.wipcostcheck;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.macc.aca.formplugin.Scripts;

class WipCheckTest {

    @Test
    void checkSettingSavesAndAChangedTypeClearsThePeriodsCountsAfterAConfirm() {
        // The first btnok, with checkcal cleared, is refused; with equivalent it saves. Reopened,
        // changing checktype from qty to amount asks first, and yes deletes the org's one count
        // row for the period before saving.
        List<String> out = Scripts.run("list aca_terminalwipmatcheck", "click checkSetting", "print org checktype checkcal", "set checkcal",
                "button btnok", "set checkcal equivalent", "button btnok", "click checkSetting", "set checktype amount", "button btnok",
                "confirm yes", "show aca_terminalwipmatcheck", "show aca_checksetting");
        assertTrue(out.contains("checktype = qty"));
        assertTrue(out.contains("tip: 核算组织或盘点方式或盘点分配算法未填写，请检查。"));
        assertTrue(out.contains("success tip: 盘点设置保存成功。"));
        assertTrue(out.contains("confirm (OKCancel): 切换盘点方式，将清除该组织本期的所有期末材料在产盘点的数据，请确定是否切换。"));
        assertTrue(out.contains("success tip: 盘点设置保存成功。删除在产材料盘点数据1条。"));
        assertTrue(out.stream().noneMatch(l -> l.startsWith("aca_terminalwipmatcheck {")));
        assertTrue(out.contains("aca_checksetting {checkcal=equivalent, checktype=amount, id=6000, org=100}"));
    }

    @Test
    void aNewCountBillNeedsTheNewPermissionOfTheCountBill() {
        // user 1 may add equivalents only, user 3 count bills only
        List<String> out = Scripts.run("list aca_terminalwipmatcheck", "op new", "user 3", "list aca_terminalwipmatcheck", "op new");
        // The new op is checked against the count bill's own new right, so user 1 is cancelled and
        // user 3 passes; toList keeps both lines in script order.
        assertEquals(List.of("op new: failed: cancelled", "op new: ok"), out.stream().filter(l -> l.startsWith("op new")).toList());
    }

    @Test
    void theCountBillRequiresTheCheckTypesFieldAndFollowsItsRows() {
        // With the setting's qty check type, qty is required on the row while amount stays
        // optional; material 1801 fills the unit and a hand source, the cost object fills its cost
        // material and aux property, and the cost-object F7 is limited to a fixed id list, cost
        // center 900 and product type C.
        List<String> out = Scripts.run("list aca_terminalwipmatcheck", "openbill 6100", "state qty#0 amount#0", "row entryentity 1",
                "set material 1801", "print unit source", "set costobject 2201", "print costmaterial costauxpty", "f7 costobject");
        assertTrue(out.contains("qty#0 visible=true enabled=true mustinput=true"));
        assertTrue(out.contains("amount#0 visible=true enabled=true mustinput=false"));
        assertTrue(out.contains("unit = 1950"));
        assertTrue(out.contains("source = hand"));
        assertTrue(out.contains("costauxpty = 1860"));
        assertTrue(out.contains("f7 costobject filters: [id in (2212,92100,2200,2201), costcenter = 900, producttype = C]"));
    }

    @Test
    void countsAreAllocatedQueriedOnceAllocatedAndImportedFromTheWipStock() {
        // Querying 6101 before allocation gives a tip; allocating 6101 and 6102 reports two rows;
        // the same query then shows the report for entry 6101; import, after yes, creates one
        // count bill of two rows.
        List<String> out = Scripts.run("list aca_terminalwipmatcheck", "select 6100:6101", "click assignquery",
                "select 6100:6101 6100:6102", "click bar_alloc", "show aca_terminalwipmatallco", "select 6100:6101", "click assignquery",
                "click importmftstock", "confirm yes", "show aca_terminalwipmatcheck");
        assertTrue(out.contains("tip: 存在未分配的数据。"));
        assertTrue(out.contains("message: 分配完成：2行。"));
        // the row without a cost object goes 3:1 to the cost objects whose WIP stock holds its material
        assertTrue(out.stream().anyMatch(l -> l.contains("amount=7.50") && l.contains("costobject=2200") && l.contains("qty=1.5000")));
        // Together 2 units worth 10: three quarters is 1.5 and 7.50, one quarter is 0.5 and 2.50.
        assertTrue(out.stream().anyMatch(l -> l.contains("amount=2.50") && l.contains("costobject=2210") && l.contains("qty=0.5000")));
        assertTrue(out.contains("shown aca_terminalwipmatrpt {costaccount=300, entryids=[6101], org=100}"));
        assertTrue(out.contains("message: 引入成功：盘点单1张，2行。"));
        // The imported bill's number joins period 202612 and cost center 900.
        assertTrue(out.stream().anyMatch(l -> l.startsWith("aca_terminalwipmatcheck {billno=202612-900,")));
    }

    @Test
    void wipCostCountComputesTheEndingWipAndRefusesNegatives() {
        // On row 1, with 70 on the books: -5 breaks the completion rule, 80 would leave -10 and is
        // refused, 20 leaves 50, 0 restores 70, and 20 again gives 50; a count of -1 is refused
        // and 45.5 is rounded to 46.
        List<String> out = Scripts.run("open aca_wipcostcheck", "print org costaccount periodf", "grid entryentity", "row entryentity 1",
                "set finadjustqty -5", "set finadjustqty 80", "set finadjustqty 20", "set finadjustqty 0", "print endproducting",
                "set finadjustqty 20", "print endproducting", "set checknum -1",
                "set checknum 45.5", "print checknum profitnum", "click save", "show aca_wipcostchecksave", "click refreshchecknum",
                "grid entryentity", "user 3", "click save", "user 1", "set org 101", "click refreshchecknum", "grid entryentity");
        assertTrue(out.contains("periodf = 202612"));
        // the END adjustment of 50 on one cost object, counted as it stands; the planned input of 70 on the other
        assertTrue(out.stream().anyMatch(l -> l.contains("checknum=50, costcenter=900, costobject=2200") && l.contains("endproductchange=50")
                && l.contains("profitnum=0")));
        assertTrue(out.stream().anyMatch(l -> l.contains("costobject=2212") && l.contains("currentinput=70") && l.contains("endproducting=70")));
        assertTrue(out.contains("tip: 不能将完工数量调整为小于零，请检查。"));
        assertTrue(out.contains("tip: 不能将期末在产品账存数调整为小于零,请检查。"));
        // an adjustment back to zero puts the row back
        assertTrue(out.contains("endproducting = 70"));
        assertTrue(out.contains("endproducting = 50"));
        assertTrue(out.contains("tip: 实盘数量必须大于或者等于零，请检查。"));
        assertTrue(out.contains("checknum = 46"));
        // 46 counted against the 50 left on the books.
        assertTrue(out.contains("profitnum = -4"));
        assertTrue(out.contains("success tip: 保存成功，成功修改数据 1 条。"));
        assertTrue(out.stream().anyMatch(l -> l.startsWith("aca_wipcostchecksave {checknum=46,") && l.contains("finadjustqty=20")));
        // the closed production order's count goes to 0
        assertTrue(out.stream().anyMatch(l -> l.contains("checknum=0, costcenter=900, costobject=2212")));
        // and the closed outsourced order's
        assertTrue(out.stream().anyMatch(l -> l.contains("checknum=0, costcenter=902, costobject=91010")));
        // User 3 lacks the save right of the WIP count entry form.
        assertTrue(out.contains("error tip: 无“在产品盘点录入”的“保存”权限，请联系管理员。"));
    }
}
