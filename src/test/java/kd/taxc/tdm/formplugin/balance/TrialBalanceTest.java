/*
 * Loads the balance fixture and opens the trial balance report. It checks the query filters and
 * rows with and without accounting dimensions, and delete by org and period or by chosen accounts.
 * It also checks that import saves only rows whose account exists in the org.
 */
package kd.taxc.tdm.formplugin.balance;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.ConsoleTest;
import kd.bos.host.Store;

class TrialBalanceTest extends ConsoleTest {

    /**
     * Expected March line of account 1001, fields in the report's column order.
     */
    private static final String ROW_1001 = "  | orgname=华东公司 | accounttype= | billno=1001 | balancename=库存现金 | openinglocalcurrency1=1000.00 | openinglocalcurrency2=0.0"
            + " | debitlocalcurrency=200.01 | creditlocalcurrency=50.00 | sumdebitlocalcurrency=600.00 | sumcreditlocalcurrency=150.00"
            + " | closinglocalcurrency1=1150.00 | closinglocalcurrency2=0.0 | datasource=同步 | sourcesys=总账";

    @BeforeEach
    void openReport() {
        run("load src/test/resources/balance/balance.json", "open tdm_trial_balance_report");
    }

    private static List<Long> storedIds() {
        return Store.loadAll("tdm_balance_new").stream().map(o -> o.getLong("id")).sorted().collect(Collectors.toList());
    }

    @Test
    void queryShowsOneRowPerAccountThenItsDimensions() {
        // The balance F7 offers only accounts of the chosen org; org 2 has just 1001, id 21.
        assertShown(run("set org 2", "f7 balance"), "[f7] balance offers 1: 21 1001");
        run("set org 1");
        // A period is required before searching.
        assertShown(run("search"), "[tip] 请选择会计期间");
        List<String> shown = run("set period 2024-03-15", "search");
        assertShown(shown, "[filter] 核算组织: 华东公司;  会计期间: 2024-03;  显示核算维度: 否");
        assertShown(shown, "[report] tdm_trial_balance_report 2 rows");
        assertShown(shown, ROW_1001);
        assertShown(shown, "  | orgname=华东公司 | accounttype= | billno=1122 | balancename=应收账款 | openinglocalcurrency1=0.0 | openinglocalcurrency2=120.46"
                + " | debitlocalcurrency=0.00 | creditlocalcurrency=30.00 | sumdebitlocalcurrency=0.00 | sumcreditlocalcurrency=30.00"
                + " | closinglocalcurrency1=0.0 | closinglocalcurrency2=150.46 | datasource=同步 | sourcesys=总账");
        // With dimensions on and account 12 chosen, the account line is followed by one line per
        // dimension value, three rows in all.
        shown = run("set showaccountdimension true", "set balance 12", "search");
        assertShown(shown, "[filter] 核算组织: 华东公司;  会计期间: 2024-03;  科目: 应收账款;  显示核算维度: 是");
        assertShown(shown, "[report] tdm_trial_balance_report 3 rows");
        // Dimension rows leave org and account columns empty and carry their own amounts.
        assertShown(shown, "  | orgname= | accounttype= | billno= | balancename= | accountdimension=客户：乙公司 | openinglocalcurrency1=0.0"
                + " | openinglocalcurrency2=20.46 | debitlocalcurrency=0.00 | creditlocalcurrency=10.00 | sumdebitlocalcurrency=0.00"
                + " | sumcreditlocalcurrency=10.00 | closinglocalcurrency1=0.0 | closinglocalcurrency2=30.46 | datasource=同步 | sourcesys=总账");
        assertShown(run("set org null", "search"), "[tip] 请选择核算组织");
    }

    @Test
    void deleteAsksThenRemovesTheOrgAndPeriodOnly() {
        List<String> shown = run("set period 2024-03-15", "search", "op donothingdelete");
        assertShown(shown, "[confirm] 删除核算组织“华东公司”会计期间“2024-03”报表数据后将无法恢复确认刪除该报表数据吗？");
        shown = run("confirm yes");
        assertShown(shown, "[success] 删除成功！");
        assertShown(shown, "[report] tdm_trial_balance_report 0 rows");
        // Only org 1's March rows go; rows 33 and 34 stay.
        assertEquals(List.of(33L, 34L), storedIds());
        shown = run("set period 2024-05-01", "search", "op donothingdelete", "confirm yes");
        // A period with no rows is refused instead of deleting nothing.
        assertShown(shown, "[error] 核算组织“华东公司”在会计期间“2024-05”中报表内容为空，无法删除");
    }

    @Test
    void deleteOfChosenAccountsNamesThemAndKeepsTheOthers() {
        assertShown(run("set period 2024-03-15", "set balance 12", "search", "op donothingdelete"),
                "[confirm] 删除核算组织“华东公司”会计期间“2024-03”科目“应收账款”报表数据后将无法恢复确认刪除该报表数据吗？");
        // Answering no keeps all four rows.
        run("confirm no");
        assertEquals(List.of(31L, 32L, 33L, 34L), storedIds());
        run("op donothingdelete", "confirm yes");
        // Only row 32, that of the chosen account, goes.
        assertEquals(List.of(31L, 33L, 34L), storedIds());
    }

    @Test
    void importOpensTheWizardAndSavesTheRowsOfKnownAccounts() {
        assertShown(run("op donothingimport"), "[form] opened bos_importstart {\"BillFormId\":\"tdm_balance_new\",\"ListName\":\"科目余额表\","
                + "\"plugins\":[{\"ClassName\":\"kd.taxc.tdm.formplugin.BalanceImportPlugin\",\"Enabled\":true}]}");
        List<String> shown = run("close", "import tdm_balance_new src/test/resources/balance/balance-import.json");
        // The 9999 row is rejected as unknown in the org while the other row is saved.
        assertShown(shown, "[import] row 2: 科目“9999”在核算组织中不存在。");
        assertShown(shown, "[import] tdm_balance_new: 1 saved, 1 not saved");
        DynamicObject saved = Store.loadAll("tdm_balance_new").stream().filter(o -> "04".equals(o.getString("accountperiod"))).findFirst().get();
        // The saved row is linked to account 11 and period 04, and the report shows it for April.
        assertEquals(11L, saved.getLong("balance.id"));
        assertShown(run("set period 2024-04-01", "search"), "[report] tdm_trial_balance_report 1 rows");
    }
}
