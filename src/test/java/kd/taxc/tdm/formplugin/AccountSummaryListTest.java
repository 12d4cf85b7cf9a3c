/*
 * Runs summarize over the account fixture and checks one summary row per account, with longnumber
 * joining numbers down the tree, and that a node in the summary list shows its subtree.
 */
package kd.taxc.tdm.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.host.ConsoleTest;
import kd.bos.host.Store;

class AccountSummaryListTest extends ConsoleTest {

    @Test
    void summarizeBuildsTheRowsAndANodeShowsItsSubtree() {
        run("load src/test/resources/accounts/accounts.json", "list tdm_account");
        assertShown(run("op summarize"), "[success] 汇总成功。");
        assertEquals(6, Store.loadAll("tdm_account_summary").size());
        // 100201 sits under 1002, hence 1002.100201.
        assertEquals("1002.100201", Store.load("tdm_account_summary", 32L).getString("longnumber"));

        assertShown(run("op viewsummary"), "[form] opened list tdm_account_summary");
        List<String> shown = run("node 21");
        // Node 21 covers itself and sub accounts 22 and 23.
        assertShown(shown, "[list] tdm_account_summary 3 rows");
        assertShown(shown, "  23 | number=100202 | name=建设银行 | org.name=华东公司");
    }
}
