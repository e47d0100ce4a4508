/*
 * Calls AcaUtil's static helpers directly after a short script has set the host's org or opened a
 * list, and checks their results against the seed data. One test first saves extra element,
 * sub-element and detail rows to show which element getDefaulSupCalInfo picks when a sub-element
 * sits in more than one element's set. The last test feeds a hand-built selection and hand-built
 * list columns to check the sync-cost-type view and the fixed and hidden columns.
 */
package kd.macc.aca.formplugin.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.field.ComboItem;
import kd.bos.list.IListColumn;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.standin.Host;
import kd.macc.aca.formplugin.Scripts;

/** AcaUtil's helpers, called as a plug-in would, on the example's seed data. */
class AcaUtilTest {

    /**
     * Keeps only each combo item's value, in order, so the assertions compare plain id strings.
     */
    private static List<String> values(List<ComboItem> items) {
        return items.stream().map(ComboItem::getValue).collect(Collectors.toList());
    }

    @Test
    void elementHelpersReadTheStore() {
        // The script runs only to set org 100 on the host; its output is not checked.
        Scripts.run("org 100");
        // Only 1411 of the three ids comes back, so the helper filters its input rather than
        // echoing it.
        assertEquals(Set.of(1411L), AcaUtil.getSubElemnetSupCal(new Long[]{1401L, 1411L, 1412L}));
        // default sub-elements of type-001 elements and every main-material sub-element, to their element
        assertEquals(Map.of(1411L, 1510L), AcaUtil.getDefaulSupCalInfo());
        // compareTo, not equals, so the rate matches 0.25 whatever scale the stored decimal has.
        assertEquals(0, new BigDecimal("0.25").compareTo(AcaUtil.getRateInfo(1760L).get(1401L)));
        assertEquals(List.of("100", "101", "104"), values(AcaUtil.getAccountOrg()));
        assertEquals(List.of("900"), values(AcaUtil.getCostCenterByAccoutOrg("100", true)));
        // For org 104 without the flag the helper gives null, not an empty list.
        assertNull(AcaUtil.getCostCenterByAccoutOrg("104", false));
    }

    /**
     * Builds one object of the given entity from alternating field-name and value arguments and
     * saves it; the arguments must come in name-then-value pairs.
     */
    private static void store(String entity, Object... fieldsAndValues) {
        DynamicObject obj = BusinessDataServiceHelper.newDynamicObject(entity);
        for (int i = 0; i < fieldsAndValues.length; i += 2) {
            obj.set((String) fieldsAndValues[i], fieldsAndValues[i + 1]);
        }
        SaveServiceHelper.save(new DynamicObject[]{obj});
    }

    @Test
    void aSubElementInAnotherCollectedElementsSetKeepsItsOwnElement() {
        Scripts.run("org 100");
        store("cad_element", "id", 1520L, "name", "Zinc plating", "type", "2", "elementtype", 1600L, "enable", true, "status", "C");
        store("cad_subelement", "id", 1413L, "name", "Packing", "type", "001", "defaultvalue", true, "status", "C");
        store("cad_subelement", "id", 1421L, "name", "Plating material", "type", "2", "supmaterielcount", true, "status", "C");
        // Packing (1413) goes into both Material's (1510) and Zinc plating's (1520) sets, while
        // Plating material (1421) is only in 1520's.
        store("cad_elementdetail", "element", 1510L, "subelement", 1413L, "elementtype", 1600L);
        store("cad_elementdetail", "element", 1520L, "subelement", 1421L, "elementtype", 1600L);
        store("cad_elementdetail", "element", 1520L, "subelement", 1413L, "elementtype", 1600L);
        // Packing is a default of Material's set; it is in Zinc plating's set too, which sorts after it
        assertEquals(Map.of(1411L, 1510L, 1413L, 1510L, 1421L, 1520L), AcaUtil.getDefaulSupCalInfo());
    }

    @Test
    void syncCostTypeNeedsSelectedRowsAndListColumnsAreFixedAndHidden() {
        // Opening a list gives Host.current() a view for the helper to work on.
        Scripts.run("list aca_subelementandmat");
        ListSelectedRowCollection rows = new ListSelectedRowCollection();
        // Called first with an empty selection, which only gives a tip, then with row 5, which
        // shows the sync form; Host.drain returns both outputs in that order.
        AcaUtil.openSyncCostTypeView(Host.current(), "cad_costtype", rows);
        rows.add(new ListSelectedRow(5L));
        AcaUtil.openSyncCostTypeView(Host.current(), "cad_costtype", rows);
        List<String> out = Host.drain();
        assertEquals("tip: 请选择要同步成本类型的数据。", out.get(0));
        assertEquals("shown cad_synccosttype {costtype=[5], entityname=cad_costtype}", out.get(1));

        List<String> changes = new ArrayList<>();
        List<IListColumn> columns = new ArrayList<>();
        for (String key : List.of("billno", "remark", "amount")) {
            // Each column records its setter calls, so the assertion sees exactly which columns
            // were touched and with what value.
            columns.add(new IListColumn() {
                public String getListFieldKey() {
                    return key;
                }

                public void setVisible(int visible) {
                    changes.add(key + " visible=" + visible);
                }

                public void setFixed(boolean fixed) {
                    changes.add(key + " fixed=" + fixed);
                }
            });
        }
        AcaUtil.setDefaultFixedAndVisibleColumes(columns, List.of("billno"), List.of("remark"));
        // amount is in neither list and gets no call; hiding is passed as visible 0.
        assertEquals(List.of("billno fixed=true", "remark visible=0"), changes);
    }
}
