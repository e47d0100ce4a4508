package kd.macc.aca.formplugin.init;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.macc.aca.formplugin.Scripts;

/**
 * Each test feeds a command script to Scripts.run and checks the text lines it returns, so every
 * expected string must match the printed form exactly, including spacing and field order.
 */
class WipCostInitTest {

    @Test
    void aNewBillGetsTheDefaultCostRowsAndTheCostObjectsProductDetails() {
        // The first "f7 costobject" runs before any cost center is set, which gives the tip
        // checked below; the second runs after "set costcenter 902" and gives the filter line.
        List<String> out = Scripts.run("org 101", "list aca_wipcostinit", "filter org.name 101", "openbill", "print currency",
                "grid entryentity", "f7 costobject", "set costcenter 902", "f7 costobject", "set costobject 2202",
                "print baseunit assignedproduct", "row entryentity 1", "op deleteentry", "op newentry", "set element 1500",
                "set amount 7", "print initamt", "grid entryentity");
        assertTrue(out.contains("currency = 1"));
        // A new bill's default row pairs sub-element 1411 with element 1510, the same pair
        // AcaUtilTest expects from getDefaulSupCalInfo.
        assertTrue(out.contains("entryentity {element=1510, seq=1, subelement=1411}"));
        assertTrue(out.contains("tip: 请先录入成本中心。"));
        // The filter is compared as one string, so the order of its terms and of the excluded ids
        // matters.
        assertTrue(out.contains("f7 costobject filters: [costcenter = 902, producttype = C, id not in (94902,2202)]"));
        assertTrue(out.contains("assignedproduct = 1801"));
        // The header's initamt reflects the 7 just entered on the new row.
        assertTrue(out.contains("initamt = 7"));
        // The new row takes seq 2 and sub-element 1401 from element 1500; startsWith leaves the
        // row's other fields unchecked.
        assertTrue(out.stream().anyMatch(l -> l.startsWith("entryentity {amount=7, element=1500, seq=2, subelement=1401")));
    }

    @Test
    void subMaterialRowsFollowTheirSubElementAndMaterial() {
        // "op newsubentry" on row 1 comes first and is refused with the tip below; row 0 then
        // accepts a sub-material row.
        List<String> out = Scripts.run("org 101", "list aca_wipcostinit", "filter org.name 101", "openbill", "row entryentity 1", "op newsubentry",
                "row entryentity 0", "op newsubentry", "set submateriel 1800", "state submatversion#0 subauxpty#0", "print subbaseunit",
                "f7 submatversion");
        assertTrue(out.contains("error tip: 当前成本信息·成本子要素不是物料或者物料费用属性，不能编辑子物料信息。"));
        // After sub-material 1800 is set, its version can be edited but its auxiliary property
        // stays locked.
        assertTrue(out.contains("submatversion#0 visible=true enabled=true mustinput=false"));
        assertTrue(out.contains("subauxpty#0 visible=true enabled=false mustinput=false"));
        assertTrue(out.contains("subbaseunit = 1950"));
        // The version F7 is narrowed to a fixed id list rather than left open.
        assertTrue(out.contains("f7 submatversion filters: [id in (1960)]"));
    }

    @Test
    void subItemsShareTheAmountByRatioSubmitDropsZeroRowsAndAnInitialisedAccountRefuses() {
        List<String> out = Scripts.run("open aca_wipcostinit pk=5210", "state subitementryadvconap", "set subamount 10.01",
                "grid subitemdetail", "op subitemnewentry", "op subitemnewentry", "f7 ssubelement", "row entryentity 1", "set element",
                "op save", "op submit", "entries aca_wipcostinit 5210 entryentity", "close", "open aca_wipcostinit pk=5200", "op save");
        assertTrue(out.contains("subitementryadvconap visible=true enabled=true"));
        // 4:3:3 of 10.01; the rounding remainder goes to the largest share
        assertTrue(out.stream().anyMatch(l -> l.startsWith("subitemdetail {samount=4.01,")));
        // 4.01 + 3.00 + 3.00 gives back the full 10.01.
        assertTrue(out.stream().filter(l -> l.startsWith("subitemdetail {samount=3.00,")).count() == 2);
        // the two new rows have no sub-element yet
        assertTrue(out.contains("f7 ssubelement filters: [id not in (1411,1412)]"));
        // save fills the cleared element from the sub-element and keeps the sub-element
        assertTrue(out.contains("entryentity {amount=12, element=1500, id=5213, seq=2, subelement=1401}"));
        // Row 5214 is no longer stored after the submit.
        assertTrue(out.stream().noneMatch(l -> l.contains("id=5214")));
        // The save on bill 5200 is refused because its cost account has finished initialisation.
        assertTrue(out.contains("error tip: 当前成本账簿已经结束初始化，不允许当前操作。"));
    }

    @Test
    void aSubItemEditStaysOnTheShownSubMaterialRow() {
        // row 1 gets its own sub-item; then row 0 is shown while row 1 stays the current row
        List<String> out = Scripts.run("open aca_wipcostinit pk=5210", "op newsubentry", "set submateriel 1800", "rowclick subentryentity 1",
                "op subitemnewentry", "set ssubelement 1411", "set samount 5", "rowclick subentryentity 0", "row subentryentity 1",
                "row subitemdetail 1", "set ssubelement 1411", "grid subitemdetail");
        // The edit goes to the shown row 0's sub-items: its seq 1 row takes 1411 and keeps 3.00.
        assertTrue(out.stream().anyMatch(l -> l.startsWith("subitemdetail {samount=3.00, selement=1510, seq=1, ssubelement=1411,")));
        // Row 1's 5 is not printed, because the grid shows row 0's sub-items.
        assertTrue(out.stream().noneMatch(l -> l.startsWith("subitemdetail {samount=5.00,")));
    }

    @Test
    void importBuildsBillsFromOpenProductionOrdersAndTheirComponentLists() {
        // The import is clicked three times; the three tips are checked by content only, not by
        // which click produced them.
        List<String> out = Scripts.run("list aca_wipcostinit", "click importmftstock", "filter org.name 101", "click importmftstock",
                "list aca_wipcostinit", "filter org.name 101", "click importmftstock", "close", "wait ticking", "show aca_wipcostinit",
                "entries aca_wipcostinit 1000006 entryentity", "open aca_wipcostinit pk=1000006", "grid subentryentity", "close",
                "select 5210", "op submit", "entries aca_wipcostinit 5210 entryentity", "show aca_wipcostinit");
        assertTrue(out.contains("error tip: 当前成本账簿已经结束初始化，不允许当前操作"));
        assertTrue(out.contains("error tip: 当前单据正在生成更新申请单，请稍后执行。"));
        assertTrue(out.contains("success tip: 引入组件清单成功"));
        // while it runs, the bar shows the share the import recorded (0 of 100 at its start)
        assertTrue(out.contains("progress progressbarap: 0%"));
        // only the order entries open at the start of the cost account: 100 - 60 - 5 - 3 in process, on a cost object made
        // for a cost center of org 101's production orgs; and the outsourced order's 40 - 10, numbered next
        assertTrue(out.stream().anyMatch(l -> l.contains("billno=WCI-0001") && l.contains("initqty=32") && l.contains("org=101")));
        assertTrue(out.stream().anyMatch(l -> l.contains("billno=WCI-0002") && l.contains("costobject=91010") && l.contains("initqty=30")));
        // Only two bills are created, so no WCI-0003 number is used.
        assertTrue(out.stream().noneMatch(l -> l.contains("billno=WCI-0003")));
        // 20 bolts at 30/10 + 20/10 and 3 kg steel at 40/4
        assertTrue(out.stream().anyMatch(l -> l.startsWith("entryentity {amount=130.0000000000, element=1510")));
        // Bolts 1802 carry 100 and steel 1800 carries 30: 100 + 30 is the entry's 130.
        assertTrue(out.stream().anyMatch(l -> l.contains("subamount=100.0000000000") && l.contains("submateriel=1802")));
        assertTrue(out.stream().anyMatch(l -> l.contains("subamount=30.0000000000") && l.contains("submateriel=1800")));
        // the copper on the same order has no sub-element mapping and goes into no row
        assertTrue(out.stream().noneMatch(l -> l.contains("submateriel=1801")));
        // the order of the audited WC-102 adds no component (2.5 kg steel) to another bill
        assertTrue(out.stream().anyMatch(l -> l.startsWith("entryentity {amount=130") && l.contains("subentryentity=[1000003, 1000004]}")));
        // the sub-items share the bolts' 100: 20 x 30/10 and 20 x 20/10
        assertTrue(out.stream().anyMatch(l -> l.contains("\"samount\":60.0000000000") && l.contains("\"samount\":40.0000000000")));
        // one seq each for the other elements' default rows
        assertTrue(out.stream().anyMatch(l -> l.startsWith("entryentity {element=1500, ") && l.contains("seq=2")));
        // submit from the list drops the all-zero cost rows
        assertTrue(out.contains("entryentity {amount=12, element=1500, id=5213, seq=2, subelement=1401}"));
        assertTrue(out.stream().noneMatch(l -> l.contains("id=5214")));
        // After the list submit, WC-101's billstatus is B.
        assertTrue(out.stream().anyMatch(l -> l.contains("billno=WC-101") && l.contains("billstatus=B")));
    }
}
