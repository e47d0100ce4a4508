/*
 * Checks search-up and voucher generation on aca_finishcosttranfer bills. Bill 7001 has a source
 * cost record and both steps succeed. Bill 7002 has no source record and fails voucher generation,
 * and user 2 lacks the view permission for search-up.
 */
package kd.macc.aca.formplugin.calc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.macc.aca.formplugin.Scripts;

class FinishCostTranFerEditPluginTest {

    @Test
    void searchUpOpensSourceCostRecord() {
        List<String> out = Scripts.run("open aca_finishcosttranfer pk=7001", "click searchup", "op generatevoucher");
        assertTrue(out.contains("shown cal_costrecord_subentity pk=5001"));
        assertTrue(out.contains("op generatevoucher: ok"));
        assertTrue(out.stream().noneMatch(l -> l.startsWith("tip:")));
    }

    @Test
    void searchUpWithoutSourceOrPermissionAndFailedVoucherShowTips() {
        List<String> out = Scripts.run("open aca_finishcosttranfer pk=7002", "click searchup", "op generatevoucher",
                "user 2", "click searchup");
        // Three tips, one for each failing step.
        assertEquals(3, out.stream().filter(l -> l.startsWith("tip:")).count());
        assertTrue(out.contains("tip: 未找到改完工成本结转单的核算成本记录，请检查。"));
        assertTrue(out.contains("tip: 凭证生成失败，错误详情请查看凭证生成报告。"));
        assertTrue(out.contains("tip: 您没有“核算成本记录”的“查看”操作的功能权限。"));
        assertTrue(out.stream().noneMatch(l -> l.startsWith("shown")));
    }
}
