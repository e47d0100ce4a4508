/*
 * Opens the two real-time form plug-ins directly and checks their printed fields. The parameter
 * bill takes its org from an orgId open parameter and limits its org F7 to the user's permitted
 * accounting orgs; the date dialog fills a cost account's current period and returns the two dates
 * only on confirm.
 */
package kd.macc.aca.formplugin.realtime;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.macc.aca.formplugin.Scripts;

class RealTimePluginsTest {

    @Test
    void paramBillTakesOrgFromParamAndLimitsF7ToPermittedAccountingOrgs() {
        // The second open passes no orgId, which is why org prints null there.
        List<String> out = Scripts.run("open aca_realtimeparam orgId=100", "print org", "f7 org",
                "open aca_realtimeparam", "print org");
        assertTrue(out.contains("org = 100"));
        // user 1 may view orgs 100, 101, 102 and 104; 102 is not an accounting org
        assertTrue(out.contains("f7 org filters: [id in (100,101,104)]"));
        assertTrue(out.contains("org = null"));
    }

    @Test
    void paramBillF7IsEmptyForUserWithoutPermission() {
        List<String> out = Scripts.run("user 2", "open aca_realtimeparam", "f7 org");
        // With no permitted org the filter is an empty id list, and the F7 shows no rows.
        assertTrue(out.contains("f7 org filters: [id in ()]"));
        assertTrue(out.contains("f7 org rows: "));
    }

    @Test
    void dateDialogDefaultsToCurrentPeriodAndReturnsItOnConfirm() {
        List<String> out = Scripts.run("open aca_realtimecalcdate costaccount=300", "print startdate enddate", "op confirm");
        assertTrue(out.contains("startdate = 2026-12-01"));
        assertTrue(out.contains("enddate = 2026-12-31"));
        assertTrue(out.contains("returned {endDate=2026-12-31, startDate=2026-12-01}"));
        assertTrue(out.contains("closed aca_realtimecalcdate"));
    }

    @Test
    void dateDialogStaysEmptyWithoutParamOrEnabledCostAccountAndCancelReturnsNothing() {
        // Neither a missing costaccount parameter nor account 301 yields a period, so both dates
        // stay null; cancel still closes the dialog but returns nothing.
        List<String> out = Scripts.run("open aca_realtimecalcdate", "print startdate",
                "open aca_realtimecalcdate costaccount=301", "print enddate", "op cancel");
        assertTrue(out.contains("startdate = null"));
        assertTrue(out.contains("enddate = null"));
        assertTrue(out.contains("closed aca_realtimecalcdate"));
        assertFalse(out.stream().anyMatch(l -> l.startsWith("returned")));
    }
}
