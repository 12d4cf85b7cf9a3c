/*
 * Opens the tdm_withholding list with opener parameters for period, signing date and orgs, and
 * checks which bills show.
 */
package kd.taxc.tdm.formplugin;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.host.ConsoleTest;

class WithholdingListTest extends ConsoleTest {

    @BeforeEach
    void loadRows() {
        run("load src/test/resources/balance/balance.json");
    }

    @Test
    void openerRangeOfThreeMonthsListsAllThree() {
        // A three-month range with org 1 lists one bill per month, each with its period on the
        // first of the month.
        List<String> shown = run("param period \"[\\\"2024-01-01\\\",\\\"2024-03-31\\\"]\"", "param orgs \"[1]\"", "list tdm_withholding");
        assertShown(shown, "[list] tdm_withholding 3 rows");
        assertShown(shown, "  63 | billno=DK-03 | org.name=华东公司 | period=2024-03-01 | signdate=2024-03-10");
    }

    @Test
    void rangeWithinOneMonthListsThatMonthOfTheDefaultOrg() {
        // A range inside February still picks the February period; with no orgs passed, the
        // default org is used.
        List<String> shown = run("param period \"[\\\"2024-02-05\\\",\\\"2024-02-20\\\"]\"", "list tdm_withholding");
        assertShown(shown, "[list] tdm_withholding 1 rows");
        assertShown(shown, "  62 | billno=DK-02 | org.name=华东公司 | period=2024-02-01 | signdate=2024-02-10");
    }

    @Test
    void withoutOrgFilterOnlyPermittedOrgsShow() {
        // With current org 3 and only a signdate range, the February bills of the permitted orgs
        // show.
        List<String> shown = run("org 3", "param signdate \"[\\\"2024-02-01\\\",\\\"2024-02-28\\\"]\"", "list tdm_withholding");
        assertShown(shown, "[list] tdm_withholding 2 rows");
        assertShown(shown, "  65 | billno=DK-05 | org.name=华南公司 | period=2024-02-01 | signdate=2024-02-10");
    }
}
