/*
 * Exercises the sub-element-and-material mapping list and bill through Scripts.run scripts: the
 * enable filter on the list, the bill's defaults and row locks, the switch of material group
 * standard with its confirm, force delete with its log, and the rights and org needed to add a
 * bill. Each test checks the lines its script printed.
 */
package kd.macc.aca.formplugin.subeleandmat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.macc.aca.formplugin.Scripts;

class SubEleAndMatTest {

    @Test
    void listEnableFilterBecomesEffectAndExpiryDates() {
        // The enable filter is turned into effect and expiry date conditions, so whether a row
        // counts as enabled depends on those dates, not on a stored flag.
        List<String> out = Scripts.run("list aca_subelementandmat", "filter enable 1", "filter enable 0",
                "filter org.id 101", "filter enable 1");
        assertTrue(out.contains("rows: [2400, 2401]"));
        assertTrue(out.contains("rows: [2400]"));
        assertTrue(out.contains("rows: [2401]"));
        // org 101's mapping 93001 takes effect only in 2099
        assertTrue(out.contains("rows: [2402]"));
    }

    @Test
    void billDefaultsGroupStandardFillsElementAndLocksMaterialAgainstGroup() {
        // A material on row 0 locks that row's group, and a group on row 1 locks its material; the
        // group F7 leaves out groups already chosen and keeps to the bill's standard and to useorg
        // 100 or 0. Changing the standard asks first: No puts 1870 back, Yes clears the groups.
        List<String> out = Scripts.run("list aca_subelementandmat", "click tblnew", "print groupstandard", "set subelement 1401",
                "print element", "addrow entryentity", "set material 1800", "state materialgroup#0", "addrow entryentity",
                "set materialgroup 1881", "state material#1 material#0", "f7 materialgroup", "set groupstandard 1871", "confirm no",
                "print groupstandard materialgroup", "set groupstandard 1871", "confirm yes", "print materialgroup");
        // No puts the old standard back and keeps the groups
        assertEquals(2, out.stream().filter(l -> l.equals("groupstandard = 1870")).count());
        assertTrue(out.contains("materialgroup = 1881"));
        assertTrue(out.contains("element = 1500"));
        assertTrue(out.contains("materialgroup#0 visible=true enabled=false mustinput=false"));
        assertTrue(out.contains("material#1 visible=true enabled=false mustinput=false"));
        // row 0 holds a material and no group: its material stays open
        assertTrue(out.contains("material#0 visible=true enabled=true mustinput=false"));
        assertTrue(out.contains("f7 materialgroup filters: [id not in (1881), useorg in (100,0), standard = 1870]"));
        assertTrue(out.contains("confirm (YesNo): 切换物料分类标准将清空明细信息物料分类，是否确认切换？"));
        assertTrue(out.contains("materialgroup = null"));
    }

    @Test
    void forceDeleteAsksLogsAndDeletes() {
        // The first click has no selection and only gets a tip; cancel on the confirm deletes
        // nothing; yes deletes both rows, empties the list and writes one log entry naming both
        // bill numbers.
        List<String> out = Scripts.run("list aca_subelementandmat", "click forcedelete", "select 2400 2401", "click forcedelete",
                "confirm cancel", "click forcedelete", "confirm yes", "show bos_log");
        assertTrue(out.contains("tip: 请选中一行进行操作。"));
        assertTrue(out.contains("rows: []"));
        assertTrue(out.stream().anyMatch(l -> l.startsWith("bos_log {") && l.contains("opdescription=成功删除成本子要素“SM-001，SM-002，”与物料对应表数据。")
                && l.contains("opname=强制删除操作")));
    }

    @Test
    void newNeedsAnOrgAndTheNewPermission() {
        // User 3 lacks the new right and is stopped by the permission tip; user 2 passes that
        // check but has no org and gets the org error; no form is shown for either.
        List<String> out = Scripts.run("user 3", "list aca_subelementandmat", "click tblnew", "user 2", "list aca_subelementandmat", "click tblnew");
        assertTrue(out.contains("tip: 您没有“成本子要素与物料对应表”的“新增”操作的功能权限。"));
        assertTrue(out.contains("error tip: 核算组织为空不能执行新增操作。"));
        assertTrue(out.stream().noneMatch(l -> l.startsWith("shown")));
    }
}
