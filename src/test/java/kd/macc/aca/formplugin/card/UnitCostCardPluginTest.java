/*
 * Opens the unit cost card as a child of the cost dashboard and checks its histogram of unit costs
 * per material, split by cost element. The material range and the period change the chart or hide
 * it. The card's pickers depend on the org set on the parent.
 */
package kd.macc.aca.formplugin.card;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.macc.aca.formplugin.Scripts;

class UnitCostCardPluginTest {

    /**
     * These dashboard commands set org 100, book 300 and cost center 900 before the child card
     * opens.
     */
    private static final String[] PARENT = {"open aca_costdashboard", "set org 100", "set costaccount 300", "set costcenter 900",
            "child aca_unitcostcard"};

    /**
     * Prepends PARENT to the given lines and runs them as one script. Each call builds a new list,
     * so the shared PARENT array is never changed.
     */
    private static List<String> run(String... lines) {
        List<String> script = new java.util.ArrayList<>(List.of(PARENT));
        script.addAll(List.of(lines));
        return Scripts.run(script.toArray(new String[0]));
    }

    @Test
    void chartShowsUnitCostsPerMaterialOfThePreviousPeriod() {
        // The period defaults to 202611. Only three element series are drawn, as the count at the
        // end of this test shows.
        List<String> out = run("print periodunitcost", "chart histogramchartap");
        assertTrue(out.contains("periodunitcost = 202611"));
        assertTrue(out.contains("x axis 物料名称 (category) [Steel, Bolt]"));
        // 500/10 and 80/4 for the material element; the manufacturing fee over the result's quantity 10
        assertTrue(out.contains("series 物料 [50.0, 20.0]"));
        assertTrue(out.contains("series 制造费用 [20.0, null]"));
        // each material's own other elements: 40/3 and 20/4
        assertTrue(out.contains("series 其他 [13.33, 5.0]"));
        assertEquals(3, out.stream().filter(l -> l.startsWith("series")).count());
    }

    @Test
    void materialRangeLimitsTheBarsAndNoDataHidesTheChart() {
        // Range 1802 keeps only Bolt. Period 202612 has no data, so the second chart step hides
        // the chart.
        List<String> out = run("set materialrange 1802", "chart histogramchartap", "set periodunitcost 202612", "chart histogramchartap");
        assertTrue(out.contains("x axis 物料名称 (category) [Bolt]"));
        assertEquals(List.of("histogramchartap visible=true enabled=true", "histogramchartap visible=false enabled=true"),
                out.stream().filter(l -> l.startsWith("histogramchartap")).collect(Collectors.toList()));
    }

    @Test
    void pickersNeedTheParentsOrgAndAreLimited() {
        // After the first two pickers, a new dashboard with no org opens the card. The period
        // picker then gives a tip and is cancelled, and the last printed line shows the chart
        // hidden.
        List<String> out = run("f7 periodunitcost", "f7 materialrange", "open aca_costdashboard", "child aca_unitcostcard",
                "f7 periodunitcost", "chart histogramchartap");
        assertTrue(out.contains("f7 periodunitcost rows: 202611,202612"));
        assertTrue(out.contains("f7 materialrange rows: 1800,1802"));
        assertTrue(out.contains("tip: 请先选择核算组织。"));
        assertTrue(out.contains("f7 periodunitcost cancelled"));
        assertEquals("histogramchartap visible=false enabled=true", out.get(out.size() - 1));
    }
}
