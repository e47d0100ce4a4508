/*
 * Feeds voucher events to bills and checks what is written back. Create marks the bill, its linked
 * bills and their cost records with the voucher. Delete clears the voucher only within the book's
 * current period, and Submit only numbers the bill. A bill with no cost record fails after its own
 * update. A stored parameter keeps allocation bills from passing the voucher to their cost
 * records.
 */
package kd.macc.aca.formplugin.dap;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.standin.Store;
import kd.macc.aca.formplugin.Scripts;

class AcaBillWriteBackVoucherTest {

    @Test
    void createWritesTheVoucherToBillsSiblingsAndCostRecords() {
        // Each voucher command gives the event, the bill type, and then the bill id, voucher
        // number and a third value joined by colons. The events run in order before the show
        // commands print the stored rows.
        List<String> out = Scripts.run("voucher Create aca_finishcosttranfer 7001:V-1:9500", "voucher Create aca_matalloc 7100:V-3:9500",
                "show aca_finishcosttranfer", "show aca_matalloc", "show cal_costrecord_subentity");
        assertTrue(out.stream().anyMatch(l -> l.contains("creatvoucher=true, id=7001") && l.contains("vouchernum=V-1")));
        // Creating the voucher for 7100 also writes it to 7101, while the bill numbered MA-3 gets
        // no voucher number.
        assertTrue(out.stream().anyMatch(l -> l.contains("creatvoucher=true, id=7101") && l.contains("vouchernum=V-3")));
        assertTrue(out.stream().anyMatch(l -> l.startsWith("aca_matalloc {billno=MA-3") && !l.contains("vouchernum")));
        // The cost records behind both bills are marked and numbered as well.
        assertTrue(out.stream().anyMatch(l -> l.contains("id=5001, isvoucher=true") && l.contains("vouchernum=V-1")));
        assertTrue(out.stream().anyMatch(l -> l.contains("id=5003, isvoucher=true") && l.contains("vouchernum=V-3")));
    }

    @Test
    void deleteOutOfPeriodIsRefusedAndInPeriodClearsTheVoucher() {
        // Delete with 9501 is refused. Delete with 9500 then clears the voucher made by the first
        // Create. Submit runs on bill 7003.
        List<String> out = Scripts.run("voucher Create aca_finishcosttranfer 7001:V-1:9500", "voucher Delete aca_finishcosttranfer 7001:V-1:9501",
                "voucher Delete aca_finishcosttranfer 7001:V-1:9500", "voucher Submit aca_finishcosttranfer 7003:V-7:9500",
                "show aca_finishcosttranfer", "show cal_costrecord_subentity");
        assertTrue(out.contains("voucher Delete refused: {7001=凭证不在成本账簿的当前期间，不能删除。}"));
        assertTrue(out.stream().anyMatch(l -> l.contains("creatvoucher=false, id=7001") && l.contains("vouchernum= ")));
        assertTrue(out.stream().anyMatch(l -> l.contains("id=5001, isvoucher=false")));
        // submit only numbers the bill
        assertTrue(out.stream().anyMatch(l -> l.contains("id=7003") && l.contains("vouchernum=V-7") && !l.contains("creatvoucher")));
    }

    @Test
    void aBillWithoutCostRecordFailsAfterItsOwnUpdateAndUnboundAllocationsStayAlone() {
        List<String> out = Scripts.run("voucher Create aca_finishcosttranfer 7002:V-9:9500", "show aca_finishcosttranfer");
        // The error comes only after the bill was marked, as the next assertion shows for 7002.
        assertTrue(out.contains("error: 单据[FCT-002]没有核算成本记录，凭证不能反写。"));
        assertTrue(out.stream().anyMatch(l -> l.contains("creatvoucher=true, id=7002") && l.contains("vouchernum=V-9")));

        // Storing matAllocVhSyncCal as 0 changes the next Create for 7100. Only that bill is
        // numbered; MA-2 and cost record CR-003 stay without a voucher number.
        DynamicObject param = BusinessDataServiceHelper.newDynamicObject("cad_bgparam");
        param.set("key", "matAllocVhSyncCal");
        param.set("value", "0");
        Store.get().put(param);
        out = Scripts.more("voucher Create aca_matalloc 7100:V-3:9500", "show aca_matalloc", "show cal_costrecord_subentity");
        assertTrue(out.stream().anyMatch(l -> l.contains("id=7100") && l.contains("vouchernum=V-3")));
        assertTrue(out.stream().anyMatch(l -> l.startsWith("aca_matalloc {billno=MA-2") && !l.contains("vouchernum")));
        assertTrue(out.stream().anyMatch(l -> l.startsWith("cal_costrecord_subentity {billno=CR-003") && !l.contains("vouchernum")));
    }
}
