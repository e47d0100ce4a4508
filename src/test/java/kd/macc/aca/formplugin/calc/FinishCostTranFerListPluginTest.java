/*
 * Drives the finish cost transfer list through command scripts and checks the printed lines.
 * Searching up goes from the selected bills to their cost records. The manual import asks before
 * overwriting, rebuilds the bills of a period, writes a log, and refuses when the book or period
 * is empty.
 */
package kd.macc.aca.formplugin.calc;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.macc.aca.formplugin.Scripts;

class FinishCostTranFerListPluginTest {

    @Test
    void searchUpOpensTheCostRecordOrTheirList() {
        // The script covers four cases in order: no selection, one bill, two bills, then user 2.
        // Each click searchup is checked by one of the assertions below.
        List<String> out = Scripts.run("list aca_finishcosttranfer", "click searchup", "select 7001", "click searchup",
                "select 7001 7003", "click searchup", "user 2", "click searchup");
        assertTrue(out.contains("tip: 请选择需要上查的完工成本结转单。"));
        assertTrue(out.contains("shown cal_costrecord_subentity pk=5001"));
        // With two bills selected, the search opens a list of cost records filtered by both record
        // ids, instead of a single record form.
        assertTrue(out.stream().anyMatch(l -> l.startsWith("shown bos_list {calorg=100, costaccount=300,")
                && l.endsWith("bill=cal_costrecord_subentity filters=[id in (5001,5002)]")));
        assertTrue(out.contains("tip: 您没有“核算成本记录”的“查看”操作的功能权限。"));
    }

    @Test
    void importAsksToOverwriteThenBuildsBillsFromCostRecordsAndLogs() {
        // The first import is confirmed and runs in the default period. It is then filtered to
        // 202611 and run again, before the bills and the log are printed.
        List<String> out = Scripts.run("list aca_finishcosttranfer", "op importdatabyhand", "confirm yes", "filter period.id 202611",
                "op importdatabyhand", "show aca_finishcosttranfer", "show bos_log", "filter org.id 104", "op importdatabyhand");
        assertTrue(out.contains("confirm (OKCancel): 重新引入会覆盖当前期间上次引入数据，请确定是否执行引入？"));
        assertTrue(out.contains("message: 引入完成：删除2张原结转单，生成2张完工成本结转单。"));
        // the cost the period's calculation found, not the record's own amount: none in 202612, 3 x 740 / 10 in 202611
        assertTrue(out.stream().anyMatch(l -> l.contains("amount=0, billno=FCT-202612-2") && l.contains("qty=5, sourcecalid=5002")));
        assertTrue(out.stream().anyMatch(l -> l.contains("amount=222.00, billno=FCT-202611-1") && l.contains("qty=3, sourcecalid=92201")));
        assertTrue(out.stream().anyMatch(l -> l.startsWith("bos_log {") && l.contains("opname=引入数据")));
        // After filtering to org 104 the import has no book or period to use, so the last op
        // importdatabyhand ends with this tip.
        assertTrue(out.contains("tip: 成本账簿或者期间为空，请选择正确的成本账簿和期间进行引入操作。"));
    }
}
