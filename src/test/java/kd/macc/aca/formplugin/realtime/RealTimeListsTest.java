/*
 * Drives the real-time parameter list, the planned fee-rate list and bill, and the real-time
 * recalculation log through Scripts.run command scripts, then checks the lines each script
 * printed. Assertions match whole lines, prefixes or exact counts, so the host's wording for rows,
 * field states and tips is part of what these tests check.
 */
package kd.macc.aca.formplugin.realtime;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.macc.aca.formplugin.Scripts;

class RealTimeListsTest {

    @Test
    void paramListShowsOwnAuditedParamOrAlsoTheNearestSuperiorOne() {
        // The four "rows:" lines come in script order: the unfiltered list, the org 101 filter,
        // the org 104 filter, then the list reopened as user 2, who sees no parameter at all.
        List<String> out = Scripts.run("list aca_realtimeparam", "filter org.id 101", "filter org.id 104", "user 2", "list aca_realtimeparam");
        // org 100's own parameter is audited; 101's is not, so 100's joins it; 104 has none and takes 101's
        assertEquals(List.of("rows: [800]", "rows: [800, 801]", "rows: [801]", "rows: []"),
                out.stream().filter(l -> l.startsWith("rows:")).collect(java.util.stream.Collectors.toList()));
    }

    @Test
    void feeRateBillShowsFieldsByCalcTypeAndFillsElementsFromExpenseItem() {
        // The first state is read before calctype is changed, the second after it, so the two
        // pairs of resource and material lines below belong to the old and the new calculation
        // type.
        List<String> out = Scripts.run("list aca_mfgplanfeerate", "click tblnew", "state resource material",
                "set calctype R", "state resource material", "addrow entryentity", "set expenseitem 1300", "print subelement element currency effectdate",
                "f7 expenseitem", "f7 material", "f7 subelement",
                "addrow attentryentity", "set attelement 1500", "addrow attentryentity", "set attelement 1500", "f7 attsubelement");
        assertTrue(out.contains("resource visible=false enabled=true mustinput=false"));
        assertTrue(out.contains("material visible=true enabled=true mustinput=true"));
        // After calctype R the visible and required flags swap from material to resource.
        assertTrue(out.contains("resource visible=true enabled=true mustinput=true"));
        assertTrue(out.contains("material visible=false enabled=true mustinput=false"));
        // These values are printed right after expense item 1300 is set on the new row, so the
        // sub-element and element come from that item.
        assertTrue(out.contains("subelement = 1401"));
        assertTrue(out.contains("element = 1500"));
        assertTrue(out.contains("currency = 1"));
        assertTrue(out.contains("effectdate = 1900-01-01"));
        // F7 rows are compared as exact comma-joined id lists, so any further seed row that the F7
        // lets through breaks these lines.
        assertTrue(out.contains("f7 expenseitem rows: 1300"));
        assertTrue(out.contains("f7 material rows: 1800,1802"));
        assertTrue(out.contains("f7 subelement rows: 1401,1402"));
        // the extra entry's sub-elements: those of the row's element, less the ones already chosen
        assertTrue(out.contains("f7 attsubelement rows: 1402"));
    }

    @Test
    void feeRateNewBillTakesTheCostCenterOfTheLastSearch() {
        // The first new bill follows a search by cost center 900; after that filter is cleared and
        // the search is by org 101 only, the next new bill gets no cost center, so only a
        // cost-center filter in the last search carries over.
        List<String> out = Scripts.run("list aca_mfgplanfeerate", "filter costcenter.id 900", "click tblnew", "print costcenter", "close",
                "filter costcenter.id", "filter org.id 101", "click tblnew", "print costcenter");
        assertEquals(List.of("costcenter = 900", "costcenter = null"),
                out.stream().filter(l -> l.startsWith("costcenter =")).collect(java.util.stream.Collectors.toList()));
    }

    @Test
    void feeRateSavingAChangedEffectiveRecordMakesItPendingAndF7sNeedAnOrg() {
        // Order matters: saving a changed remark on effective record 1110 makes it pending (A),
        // both F7s on a bill opened without an org are cancelled, and effecting 1100 turns it to E
        // before its cost center's state is read.
        List<String> out = Scripts.run("list aca_mfgplanfeerate", "filter org.id 101", "openbill 1110", "set remark changed", "op save",
                "print effectstatus", "open aca_mfgplanfeerate", "f7 costcenter", "f7 material", "open aca_mfgplanfeerate pk=1100",
                "op effect", "print effectstatus", "state costcenter");
        assertTrue(out.contains("effectstatus = A"));
        // The count is exact, so any other plain "tip:" line printed anywhere in this script fails
        // it.
        assertEquals(2, out.stream().filter(l -> l.startsWith("tip:")).count());
        assertTrue(out.contains("f7 costcenter cancelled"));
        assertTrue(out.contains("f7 material cancelled"));
        // an effected rate locks its cost center
        assertTrue(out.contains("effectstatus = E"));
        assertTrue(out.contains("costcenter visible=true enabled=false mustinput=false"));
    }

    @Test
    void recalcByTimeRunsInTheBackgroundUnderTheCostAccountMutex() {
        // The first recalc is confirmed and accepted; the second is confirmed before "wait", finds
        // the cost account busy and is refused; after the wait the third is accepted again, so
        // there are two success tips and one error.
        List<String> out = Scripts.run("list aca_realtimecalclog", "op recalcbytime", "op confirm",
                "op recalcbytime", "op confirm", "wait", "show aca_realtimecalclog", "op recalcbytime", "op confirm", "wait");
        assertEquals(2, out.stream().filter(l -> l.equals("success tip: 后台重算中，请稍后查看重算结果。")).count());
        assertTrue(out.contains("error tip: 成本账簿正在进行“实时成本重算”，请稍后再试。"));
        // The log row records calctype 1, org 100, cost account 300 and its current period's first
        // and last day, with a success result.
        assertTrue(out.stream().anyMatch(l -> l.startsWith("aca_realtimecalclog {") && l.contains("calctype=1, costaccount=300")
                && l.contains("enddate=2026-12-31") && l.contains("org=100") && l.contains("result=success") && l.contains("startdate=2026-12-01")));
    }

    @Test
    void recalcByTimeNeedsAnOrgAndDoesNothingWhenCancelled() {
        // Cancelling the date dialog must leave neither a log row nor a success tip; as user 2 the
        // list has no accounting org, so recalcbytime stops with the org error.
        List<String> out = Scripts.run("list aca_realtimecalclog", "op recalcbytime", "op cancel", "wait",
                "show aca_realtimecalclog", "user 2", "list aca_realtimecalclog", "op recalcbytime");
        assertFalse(out.stream().anyMatch(l -> l.startsWith("aca_realtimecalclog {") || l.startsWith("success tip")));
        assertTrue(out.contains("error tip: 请选择核算组织。"));
    }
}
