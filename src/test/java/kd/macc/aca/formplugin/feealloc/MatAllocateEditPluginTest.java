/*
 * Tests the material allocation bill form. Changing the cost driver reallocates quantity and
 * amount by the driver's values, and the last row takes what rounding leaves. Manual allocation
 * asks before dropping rows whose driver value is empty or zero. The allocation status decides
 * whether the form is locked. The test also covers a direct-use bill, confirm and unconfirm, how
 * price, quantity and amount follow each other, and the filters of the cost object picker.
 */
package kd.macc.aca.formplugin.feealloc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.macc.aca.formplugin.Scripts;

class MatAllocateEditPluginTest {

    @Test
    void changingTheDriverAllocatesByItsValuesWithTheRemainderOnTheLastLargestRow() {
        // Bill 7130 is reallocated with driver 4100. Bill 7110 then tries driver 4102, which has
        // no values, so costdriver still prints 4100.
        List<String> out = Scripts.run("open aca_matalloc pk=7130", "set costdriver 4100", "confirm yes", "grid entryentity",
                "print allocstatus", "close", "open aca_matalloc pk=7110", "set costdriver 4102", "confirm yes", "print costdriver");
        // 5 kg and 50 over three equal values: 1.67 and 16.67 twice, the last row takes what rounding left
        assertTrue(out.stream().anyMatch(l -> l.contains("amount=16.67, costobejctentry=2200") && l.contains("qty=1.67")));
        // The last row gets 50 - 2 x 16.67 = 16.66 and 5 - 2 x 1.67 = 1.66.
        assertTrue(out.stream().anyMatch(l -> l.contains("amount=16.66, costobejctentry=2210") && l.contains("qty=1.66")));
        assertTrue(out.contains("allocstatus = 1"));
        // a driver without values keeps the old one and says so
        assertTrue(out.contains("error tip: 所选分配标准Empty driver没有对应的分配标准值，请维护后再进行修改分配标准。"));
        assertTrue(out.contains("costdriver = 4100"));
    }

    @Test
    void manualAllocationDropsZeroRowsAfterAConfirmAndRefusesADirectUseBill() {
        // Bill 7110 is allocated after the drop of zero-value rows is confirmed. Bill 92001
        // already has its cost object, so allocate is refused and unconfirm sets it back to
        // allocated. Bill 7120 is confirmed from its toolbar.
        List<String> out = Scripts.run("open aca_matalloc pk=7110", "op op_allocate", "confirm yes", "grid entryentity",
                "print alloctype", "state contentpanelflex bar_allocate", "close", "open aca_matalloc pk=92001",
                "state contentpanelflex bar_allocate", "op op_allocate", "op op_unconfirm", "print allocstatus", "close",
                "open aca_matalloc pk=7120", "click bar_confirm", "print allocstatus");
        assertTrue(out.contains("confirm (OKCancel): 存在分配明细行的分配标准值为空或者为0，不能进行分配。确认删除数据再进行分配？"));
        // Once the row of 2201 is dropped, all of the 100.00 and 10.00 goes to 2200.
        assertTrue(out.stream().anyMatch(l -> l.contains("amount=100.00, costobejctentry=2200") && l.contains("qty=10.00")));
        assertTrue(out.stream().noneMatch(l -> l.contains("costobejctentry=2201")));
        // the sub-element comes from the material group's mapping in effect, not the expired one naming the material
        assertTrue(out.stream().anyMatch(l -> l.contains("costobejctentry=2200") && l.contains("subelemententry=1401")));
        assertTrue(out.contains("alloctype = 3"));
        // allocated is not confirmed: the bill stays open; a confirmed one is locked
        assertTrue(out.contains("contentpanelflex visible=true enabled=true"));
        assertTrue(out.contains("bar_allocate visible=true enabled=true"));
        assertTrue(out.contains("contentpanelflex visible=true enabled=false"));
        assertTrue(out.contains("bar_allocate visible=false enabled=true"));
        assertTrue(out.contains("tip: 当前单据已找到所属成本核算对象，无需再次分配。"));
        // unconfirmed back to allocated; an allocated one confirmed through its toolbar
        assertEquals(List.of("allocstatus = 1", "allocstatus = 2"),
                out.stream().filter(l -> l.startsWith("allocstatus =")).collect(java.util.stream.Collectors.toList()));
    }

    @Test
    void aNewRowTakesTheStandardPriceAndQtyPriceAmountFollowEachOther() {
        List<String> out = Scripts.run("open aca_matalloc pk=7110", "addrow entryentity", "print price", "set qty 2", "print amount",
                "set amount 30", "print price", "f7 costobejctentry");
        // A new row takes the standard price 12.5. qty 2 gives 2 x 12.5 = 25.0 for the amount. An
        // amount of 30 then gives 30 / 2 = 15.0000 as the price, to four places.
        assertTrue(out.contains("price = 12.5"));
        assertTrue(out.contains("amount = 25.0"));
        assertTrue(out.contains("price = 15.0000"));
        // The picker leaves out the cost objects already on the bill and material 1800, and keeps
        // to cost center 900.
        assertTrue(out.contains("f7 costobejctentry filters: [id not in (2200,2201), billstatus = C, bizstatus = A, material != 1800, "
                + "costcenter = 900, producttype = C]"));
    }
}
