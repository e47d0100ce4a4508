/*
 * Tests the material allocation list. Importing collected usage runs under a progress form; it is
 * refused for a closed book and finds nothing on a second run. The test also covers common
 * allocation, the checks before generating a voucher, delete, allocation, the return-item flag,
 * the report and track-up lists, and the list opened from the home page or from the eca app.
 */
package kd.macc.aca.formplugin.feealloc;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.macc.aca.formplugin.Scripts;

class MatAllocateListPluginTest {

    @Test
    void importBuildsAndAllocatesTheCollectedUsageUnderAProgressFormButNotInAClosedPeriod() {
        // Returning 4201 from the import picker hits the closed book. 4200 imports two bills, and
        // importing 4200 again finds nothing left.
        List<String> out = Scripts.run("list aca_matalloc", "click importcollc", "return 4201", "click importcollc", "return 4200", "wait",
                "show aca_matalloc", "click importcollc", "return 4200", "wait");
        assertTrue(out.stream().anyMatch(l -> l.startsWith("tip: 成本账簿“Closed book”") && l.endsWith("当前期间已关账，不允许进行导入。")));
        assertTrue(out.contains("success tip: 引入并分配成功，共2张单据。"));
        // Both imported bills are allocated: the first with driver 4100, the second to cost object
        // 2201 with usetype 1.
        assertTrue(out.stream().anyMatch(l -> l.contains("billno=MUC-1-1") && l.contains("allocstatus=1") && l.contains("costdriver=4100")));
        assertTrue(out.stream().anyMatch(l -> l.contains("billno=MUC-1-2") && l.contains("costobject=2201") && l.contains("usetype=1")));
        // the mutex was released: the second import runs, with nothing left to import
        assertTrue(out.contains("message: 没有可引入的材料耗用数据。"));
    }

    @Test
    void commonAllocationAndTheVoucherChecks() {
        // Each select replaces the selection before generatevoucher. 7110 is only allocated. 92001
        // alone leaves out bills that share its source. The pair passes. 92003 passes the
        // plug-in's checks but fails later.
        List<String> out = Scripts.run("list aca_matalloc", "click commonalloc", "select 7110", "op generatevoucher", "select 92001",
                "op generatevoucher", "select 92001 92002", "op generatevoucher", "select 92003", "op generatevoucher",
                "filter org.name 101", "click commonalloc", "select 94700", "op op_confirm", "show aca_matalloc");
        assertTrue(out.contains("success tip: 分配成功。"));
        // allocated but not confirmed
        assertTrue(out.contains("tip: 单据“MA-10”的分配状态不是已确认状态，不能生成凭证。"));
        assertTrue(out.contains("tip: 单据“MA-30、MA-31”对应源单与本批次生成凭证的单据对应源单一致，应一并选上进行生成凭证。"));
        assertTrue(out.contains("op generatevoucher: ok"));
        // the plug-in's checks pass, but MA-32 is not audited
        assertTrue(out.contains("tip: 凭证生成失败，错误详情请查看凭证生成报告。"));
        assertTrue(out.contains("op generatevoucher: failed: only a saved and audited bill generates a voucher"));
        // org 101's chosen book 303, not its other initialised book 94300, with 303's period; then confirmed
        assertTrue(out.stream().anyMatch(l -> l.contains("billno=MA-20") && l.contains("allocstatus=2")));
    }

    @Test
    void deleteAllocateAllAndReturnItems() {
        // Deleting 7120 asks first and removes MA-11. Bill 7130 is allocated twice. The return
        // flag on 7110 marks an entry of cost record 5010. The flag is then refused for 7130 under
        // period 202611.
        List<String> out = Scripts.run("list aca_matalloc", "select 7120", "click tbldel", "confirm yes", "list aca_matalloc",
                "select 7130", "click bar_allocate", "click bar_allocate", "show aca_matalloc", "select 7110", "op op_isreturnitem",
                "entries cal_costrecord_subentity 5010 entry",
                "filter period.name 202611", "select 7130", "op op_isreturnitem");
        assertTrue(out.contains("confirm (OKCancel): MA-11,材料耗用记录已经分配，删除后需要重新引入数据并分配。确认删除？"));
        assertTrue(out.stream().noneMatch(l -> l.contains("billno=MA-11")));
        // allocated with its row selected (the second click, with none left selected, allocates all)
        assertTrue(out.stream().anyMatch(l -> l.contains("billno=MA-12") && l.contains("allocstatus=1")));
        assertTrue(out.contains("entry {bizbillentryid=8830, id=5011, isrework=true, seq=1}"));
        assertTrue(out.contains("tip: 核算期间需为当前期间。"));
    }

    @Test
    void reportsAndTrackUpOpenTheirLists() {
        List<String> out = Scripts.run("list aca_matalloc", "click colreport", "click allocreport", "op op_trackup", "select 7140",
                "op op_trackup");
        // The collection report list opens with no filters, and the allocation report opens
        // without a filter panel; both use org 100.
        assertTrue(out.contains("shown bos_list \"材料耗用分配引入报告\" {appnum=aca, colobj=1, org=100} bill=cad_colreport filters=[]"));
        assertTrue(out.contains("shown bos_list {accountId=300, orgId=100, taskname=8} bill=cad_allocreport filters=[] (no filter panel)"));
        assertTrue(out.contains("tip: 请选择需要上查的数据。"));
        // Track-up with no selection gives a tip. With 7140 selected, it lists cost record 5001 by
        // id.
        assertTrue(out.contains("shown bos_list {isShowTitle=true, sqlQuery=true} bill=cal_costrecord_subentity filters=[] ids=[5001]"));
    }

    @Test
    void theHomePageAndTheEcaAppOpenTheirOwnList() {
        // Opened from the home page with book 301, the book column offers only 300 but holds 301.
        // With app=eca, the list gets the collection title.
        List<String> out = Scripts.run("list aca_matalloc source=GardHomePlugin org=100 costaccount=301", "columns", "list aca_matalloc app=eca");
        assertTrue(out.contains("column costaccount.name items=[300 Main book] value=[301]"));
        assertTrue(out.contains("title: 材料耗用归集列表"));
    }
}
