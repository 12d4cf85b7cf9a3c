/*
 * Drives the account list through console commands on the loaded account fixture. Searching by org
 * id or org name narrows the tree to that org and stores the org in the page cache under
 * CACHE_DEFAULT_ORG. The F7 list opened from the trial balance follows the report's org. The
 * delete and disable flows run with their confirmations and refusals. By the tree lines, account
 * 21 belongs to org 2 and account 31 to org 3.
 */
package kd.taxc.tdm.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.ConsoleTest;
import kd.bos.host.Host;
import kd.bos.host.Store;
import kd.bos.list.ListShowParameter;

class AccountListTest extends ConsoleTest {

    @BeforeEach
    void openAccounts() {
        run("load src/test/resources/accounts/accounts.json", "list tdm_account");
    }

    private static List<Long> ids(String entityId) {
        return Store.loadAll(entityId).stream().map(o -> o.getLong("id")).sorted().collect(Collectors.toList());
    }

    /**
     * Null means no search applied an org on this page.
     */
    private static String cachedOrg() {
        return Host.top().getPageCache().get("CACHE_DEFAULT_ORG");
    }

    @Test
    void searchByOrgLimitsTheTreeToThatOrg() {
        List<String> shown = run("search org.id 2");
        assertShown(shown, "[tree]   21 1002 银行存款");
        assertFalse(shown.contains("[tree]   31 1002 银行存款"), shown::toString);
        assertEquals("2", cachedOrg());

        // Reopening gives a fresh page, so the name search is not combined with the earlier id
        // search.
        run("close", "list tdm_account");
        shown = run("search org.name 华南公司");
        assertShown(shown, "[tree]   31 1002 银行存款");
        assertFalse(shown.contains("[tree]   21 1002 银行存款"), shown::toString);
        assertEquals("3", cachedOrg());
    }

    @Test
    void orgNamesOutsideTheAccountingViewChangeNothing() {
        // An unknown name and the name of an org outside the accounting view must both leave the
        // tree out and the cache unset.
        for (String name : new String[]{"不存在的公司", "华北公司"}) {
            List<String> shown = run("search org.name " + name);
            assertFalse(shown.stream().anyMatch(line -> line.startsWith("[tree]")), shown::toString);
            assertNull(cachedOrg());
        }
    }

    @Test
    void listOpenedFromTheTrialBalanceShowsTheReportOrg() {
        run("open tdm_trial_balance_report", "set org 3");
        ListShowParameter accounts = new ListShowParameter();
        accounts.setFormId("bos_listf7");
        accounts.setBillFormId("tdm_account");
        // The report is the parent page, which is how its org 3 reaches the list.
        Host.showForm(Host.top(), accounts);
        List<String> shown = run("show");
        assertShown(shown, "[list] tdm_account 2 rows");
        assertShown(shown, "  32 | number=100201 | name=工商银行 | org.name=华南公司 | enable=1");
    }

    @Test
    void deleteRemovesTheSubtreeAndItsSummaryRowsInTheBackground() {
        run("search org.id 2", "select 21");
        assertShown(run("op donothingdelete"), "[confirm] 删除选中的“1”条数据，将一并删除其下级数据，确认要删除吗？");
        List<String> shown = run("confirm yes");
        assertShown(shown, "[job] 科目删除任务 ended");
        assertShown(shown, "[success] 删除成功");
        // Account 21 went with its sub accounts 22 and 23, leaving 24, 31 and 32; only summary row
        // 24 stays.
        assertEquals(List.of(24L, 31L, 32L), ids("tdm_account"));
        assertEquals(List.of(24L), ids("tdm_account_summary"));
    }

    @Test
    void deleteIsRefusedWithoutSelectionOrWhenDataIsReferenced() {
        assertShown(run("op donothingdelete"), "[tip] 请选择要执行的数据。。");

        run("load src/test/resources/accounts/accounts-ref.json", "select 21", "op donothingdelete");
        assertShown(run("confirm yes"), "[error] 删除失败，“100201”数据已被引用。");
        List<DynamicObject> logs = Store.loadAll("bos_log_operation");
        // The refusal is also written to the operation log.
        assertEquals("删除失败，“100201”数据已被引用。", logs.get(0).getString("opdescription"));

        // With reference 91 gone, the check moves on to the summary rows, which still reference
        // 100202; neither attempt deletes anything.
        Store.delete("test_account_ref", 91L);
        run("op donothingdelete");
        assertShown(run("confirm yes"), "[error] 删除失败，科目汇总表存在数据已被引用：100202");
        assertEquals(List.of(21L, 22L, 23L, 24L, 31L, 32L), ids("tdm_account"));
        assertEquals(List.of(21L, 22L, 23L, 24L), ids("tdm_account_summary"));
    }

    @Test
    void disableWarnsAboutSubAccountsAndDisablesThem() {
        run("select 31");
        assertShown(run("op donothingdisable"), "[confirm] 科目“1002”有下级科目，此次禁用将禁用基础资料所有下级基础资料，是否继续？");
        run("confirm yes");
        // Disabling 31 also disables its sub account 32.
        assertEquals("0", Store.load("tdm_account", 31L).getString("enable"));
        assertEquals("0", Store.load("tdm_account", 32L).getString("enable"));

        List<String> shown = run("select 24", "op donothingdisable");
        // 24 has no sub accounts, so no confirmation appears, and 21 keeps enable 1.
        assertFalse(shown.stream().anyMatch(line -> line.startsWith("[confirm]")), shown::toString);
        assertEquals("0", Store.load("tdm_account", 24L).getString("enable"));
        assertEquals("1", Store.load("tdm_account", 21L).getString("enable"));
    }

    @Test
    void searchByAnotherOrgReplacesTheEarlierOrg() {
        // The second search replaces the first, so only org 3's tree and two list rows show.
        List<String> shown = run("search org.id 2", "search org.id 3");
        assertShown(shown, "[tree]   31 1002 银行存款");
        assertShown(shown, "[list] tdm_account 2 rows");
    }
}
