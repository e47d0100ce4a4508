/*
 * Checks the org and cost-account filter panel of the aca_equivalent and aca_mfgplanfeerate lists
 * by running scripts on the seeded data. It covers the items and default value of each panel
 * column, the filters each F7 picker applies, the fallback when a hyperlink opens the list without
 * an org or cost account, and what a new bill takes over from the panel. Each test runs one script
 * and searches its printed lines.
 */
package kd.macc.aca.formplugin.base;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.macc.aca.formplugin.Scripts;

class BaseOrgAndCostAccountListPluginTest {

    @Test
    void filterPanelDefaultsAndF7sFollowTheOrg() {
        // The org filter switches to 101 before columns are printed again, so the later
        // costaccount and period lines belong to org 101.
        List<String> out = Scripts.run("list aca_equivalent", "columns", "f7filter costaccount.id", "f7filter period.id",
                "f7filter manuorg.id", "filter org.id 101", "columns");
        assertTrue(out.contains("column org.id items=[100 Head office, 101 Branch] value=[100]"));
        assertTrue(out.contains("column costaccount.id items=[300 Main book] value=[300]"));
        // from the start period to the current one, latest first; the adjustment period left out
        assertTrue(out.contains("column period.id items=[202612 2026-12, 202611 2026-11] value=[202612]"));
        // production orgs of org 100 the user may view; 103 belongs to org 101
        assertTrue(out.contains("column manuorg.id items=[102 Factory, 105 Second factory] value=[]"));
        // The cost-account picker is limited to the ids the panel offers, here only 300.
        assertTrue(out.contains("f7 costaccount.id filters: [id in (300)]"));
        // Periods are limited to non-adjustment ones of period type 700, from the start period id
        // onward.
        assertTrue(out.contains("f7 period.id filters: [isadjustperiod = false, (id >= 202611) AND (periodtype = 700)]"));
        assertTrue(out.contains("f7 manuorg.id rows: 102,105"));
        // Org 101 has its own book 303 and a shorter period list.
        assertTrue(out.contains("column costaccount.id items=[303 Branch book] value=[303]"));
        assertTrue(out.contains("column period.id items=[202612 2026-12] value=[202612]"));
    }

    @Test
    void aLinkWithoutOrgOrCostAccountFallsBackToTheDefaults() {
        // The second open passes org=100 explicitly; neither open may print an error line, and
        // both end on the same defaults.
        List<String> out = Scripts.run("list aca_equivalent source=HyperLink", "columns", "list aca_equivalent source=HyperLink org=100", "columns");
        assertTrue(out.stream().noneMatch(l -> l.startsWith("error")));
        assertTrue(out.contains("column org.id items=[100 Head office, 101 Branch] value=[100]"));
        assertTrue(out.contains("column costaccount.id items=[300 Main book] value=[300]"));
    }

    @Test
    void withoutAnOrgEveryF7ShowsNothing() {
        // User 2 may see no org, so every picker gets the always-false filter 1 = 0.
        List<String> out = Scripts.run("user 2", "list aca_equivalent", "columns",
                "f7filter org.id", "f7filter costaccount.id", "f7filter period.id", "f7filter manuorg.id");
        assertTrue(out.contains("column org.id items=[] value=[]"));
        assertTrue(out.contains("f7 org.id filters: [1 = 0, id in ()]"));
        assertTrue(out.contains("f7 costaccount.id filters: [1 = 0]"));
        assertTrue(out.contains("f7 period.id filters: [1 = 0]"));
        assertTrue(out.contains("f7 manuorg.id filters: [1 = 0]"));
        // All four picker row lines must be empty after the colon.
        assertTrue(out.stream().filter(l -> l.matches("f7 \\S+ rows: ")).count() == 4);
    }

    @Test
    void newBillFromTheListCarriesThePanelChoice() {
        // The panel's cost center 900 must reach the new bill's parameters and its fields.
        List<String> out = Scripts.run("list aca_mfgplanfeerate", "filter costcenter.id 900", "click tblnew", "print org costaccount costcenter");
        // The org arrives both as a list and as orgId; manuorg stays null because none was picked.
        assertTrue(out.contains("shown aca_mfgplanfeerate {costaccount=300, costcenter=900, manuorg=null, org=[\"100\"], orgId=100}"));
        assertTrue(out.contains("org = 100"));
        assertTrue(out.contains("costaccount = 300"));
        assertTrue(out.contains("costcenter = 900"));
    }
}
