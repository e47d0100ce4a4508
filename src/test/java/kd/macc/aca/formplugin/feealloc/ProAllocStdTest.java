/*
 * Tests the product allocation standard bill. The book picker leaves out books already in use, and
 * changing the book asks before clearing. Save and import both refuse a book held by another bill.
 * The test also covers fields that need the org, the rules each driver sets on related fields,
 * clearing product rows for a fixed value, the status column of the list, and force delete.
 */
package kd.macc.aca.formplugin.feealloc;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.macc.aca.formplugin.Scripts;

class ProAllocStdTest {

    @Test
    void costAccountF7LeavesOutUsedAccountsAndSaveRefusesADuplicate() {
        // In bill 4700 the picker offers only 300, and choosing 303 then answering no keeps 300. A
        // new bill finds no free book. Saving it with 300 names PAS-1 as the bill that holds it.
        List<String> out = Scripts.run("list aca_proallocstd", "openbill 4700", "f7 costaccount", "set costaccount 303", "confirm no",
                "print costaccount", "close", "openbill", "f7 costaccount", "set costaccount 300", "op save");
        assertTrue(out.contains("f7 costaccount filters: [id in (300)]"));
        assertTrue(out.contains("confirm (YesNo): 切换成本账簿，会清空当前未保存的分配标准，请确认是否继续？"));
        assertTrue(out.contains("costaccount = 300"));
        assertTrue(out.contains("f7 costaccount filters: [id in ()]"));
        assertTrue(out.contains("tip: 保存失败：该成本账簿已经被单据“PAS-1”使用，无法新增。"));
    }

    @Test
    void withoutAnOrgTheCostCenterPickerAndTheComponentListStandardAskForIt() {
        // With the org cleared, the cost center picker is cancelled with the tip. Setting
        // costdriverdetail gives the same tip, so the tip appears twice and the field stays null.
        List<String> out = Scripts.run("list aca_proallocstd", "openbill", "set org", "addrow allocentry", "f7 costcenter", "set costdriver 6",
                "addrow productsubentry", "selectrows productsubentry 0", "set subelement 1411", "set costdriverdetail 3", "print costdriverdetail");
        assertTrue(out.contains("f7 costcenter cancelled"));
        assertTrue(out.stream().filter(l -> l.equals("tip: 请选择“核算组织”。")).count() == 2);
        assertTrue(out.contains("costdriverdetail = null"));
    }

    @Test
    void driverRulesEnableTheFieldsAndRefuseWhatTheyRefuse() {
        // Setting the detail before row 0 of allocentry has a driver is refused. Driver 6 enables
        // costagent and prints calmethod 0. The next three costdriverdetail settings, under cost
        // center 901, sub-element 1401 and sub-element 1411, give the two error tips and then
        // costtype 4500. Cost center 900 with detail 3 leaves subelement disabled.
        List<String> out = Scripts.run("list aca_proallocstd", "openbill", "addrow allocentry", "addrow productsubentry",
                "selectrows productsubentry 0", "set subelement 1411", "set costdriverdetail 3", "row allocentry 0", "set costdriver 6",
                "state costagent#0 calmethod#0", "print calmethod", "set costcenter 901", "set costdriverdetail 3",
                "set subelement 1401", "set costdriverdetail 4", "set subelement 1411", "set costdriverdetail 5", "print costtype costdriverdetail",
                "set costcenter 900", "set costdriverdetail 3", "state subelement#0 costcenter#0");
        assertTrue(out.contains("error tip: 请先选择分配标准第1行综合分配标准。"));
        assertTrue(out.contains("costagent#0 visible=true enabled=true mustinput=false"));
        assertTrue(out.contains("calmethod = 0"));
        assertTrue(out.contains("error tip: 成本中心“Office”下的成本核算对象没有组件清单。"));
        assertTrue(out.contains("error tip: 成本子要素明细第1行成本子要素属性不为物料，不能选择在产品成本按材料盘点计算。"));
        assertTrue(out.contains("costtype = 4500"));
        assertTrue(out.contains("subelement#0 visible=true enabled=false mustinput=false"));
    }

    @Test
    void fixedValueClearsProductRowsImportOfAUsedAccountIsCancelledAndTheList() {
        // calmethod 1, confirmed with yes, clears the product rows and disables the advanced bar
        // item. The import for book 300 is cancelled because PAS-1 holds it, while 301 is imported
        // as 1000000. Force delete of 4700 ends with no rows printed.
        List<String> out = Scripts.run("list aca_proallocstd", "columns", "openbill", "addrow allocentry", "set costdriver 6",
                "addrow productsubentry", "set calmethod 1", "confirm yes", "grid productsubentry", "state advconbaritemap2", "close",
                "importbill aca_proallocstd org=100 costaccount=300", "importbill aca_proallocstd org=100 costaccount=301",
                "select 4700", "click forcedel", "confirm yes");
        assertTrue(out.contains("column effectstatus items=[1 生效, 0 失效] value=[1]"));
        assertTrue(out.contains("productsubentry row 0"));
        assertTrue(out.stream().noneMatch(l -> l.startsWith("productsubentry {")));
        assertTrue(out.contains("advconbaritemap2 visible=true enabled=false"));
        assertTrue(out.contains("import cancelled: 保存失败：该成本账簿已经被单据“PAS-1”使用，无法新增。"));
        assertTrue(out.contains("imported 1000000"));
        assertTrue(out.contains("rows: []"));
    }
}
