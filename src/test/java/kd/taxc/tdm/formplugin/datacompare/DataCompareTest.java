/*
 * Drives the data-compare dialog, its result list, log view and reports through console commands
 * over a loaded fixture, then checks the stored result, log, summary and voucher rows. The result
 * store starts with one running task, and each compare made here adds a row that last picks up.
 * compare opens the dialog from a source list and submits it. compareVouchers also answers the
 * confirm that its overlapping range raises. rows and entry turn stored rows or form entry rows
 * into space-joined strings, so whole tables can be compared as lists.
 */
package kd.taxc.tdm.formplugin.datacompare;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.host.ConsoleTest;
import kd.bos.host.Host;
import kd.bos.host.Screen;
import kd.bos.host.Store;
import kd.taxc.tdm.common.util.DateUtils;

/**
 * Data comparison on 华东公司 (1) and 华南公司 (2), 2024-03 and 2024-04, book types 主账簿 (11) and 副账簿
 * (12); 华南公司 has no 副账簿 book; result SJBD-RUN (vouchers, 华东公司, 主账簿, 2024-04) still runs.
 */
class DataCompareTest extends ConsoleTest {

    /**
     * Source list that the voucher compares start from; its id is also the formid the dialog
     * receives, as the opened-form line in the first test shows.
     */
    private static final String VOUCHERS = "tdm_recording_voucher_new";
    /**
     * Expected summary report line for account 1002 of 华东公司 in 202403. The source opens with a
     * debit of 500 against 450 on the target, each side has one row, and the state is 2, which the
     * report filter later names 不一致.
     */
    private static final String ROW_1002 = "  | orgname=华东公司 | periodnumber=202403 | accountbookstype=主账簿 | accountnumber=1002 | accountname=银行存款"
            + " | debitbegin_src=500 | debitbegin_dest=450 | creditbegin_src=0 | creditbegin_dest=0 | source_count=1 | tar_count=1 | state=2";

    /**
     * Reloads the fixture before each test, so every test starts from the same data.
     */
    @BeforeEach
    void loadData() {
        run("load src/test/resources/datacompare/datacompare.json");
    }

    /** Opens the dialog from the source form's list and submits a compare of the range. */
    private static List<String> compare(String sourceForm, String orgs, String start, String end, String... more) {
        // The first op docompare on the list opens the dialog, and the second submits it after the
        // range and any extra settings in more are applied. Only the lines shown by the submit are
        // returned.
        run("list " + sourceForm, "op docompare", "set org " + orgs, "set startperiod " + start, "set endperiod " + end);
        run(more);
        return run("op docompare");
    }

    /** The voucher compare of both orgs, 2024-03..04, 主账簿, confirmed over SJBD-RUN; its result. */
    private static DynamicObject compareVouchers() {
        // Both orgs, March to April and book type 11 overlap the running task, so the submit stops
        // at a confirm, and the yes is what creates the result.
        compare(VOUCHERS, "1,2", "2024-03-01", "2024-04-30", "set booktype 11");
        run("confirm yes");
        return last("tdm_dc_result");
    }

    /**
     * Takes the final row of loadAll as the newest; on an empty store get(-1) throws.
     */
    private static DynamicObject last(String entityId) {
        List<DynamicObject> rows = Store.loadAll(entityId);
        return rows.get(rows.size() - 1);
    }

    /**
     * Keeps the rows whose resultid equals the given id and joins the chosen fields, each rendered
     * by Screen.text, with single spaces. An empty field still adds its separator, so a missing
     * last field leaves a trailing space, as in "HD 202403 1001 1 ".
     */
    private static List<String> rows(String entityId, Object resultId, String... fields) {
        return Store.loadAll(entityId).stream().filter(row -> resultId.equals(row.get("resultid")))
                .map(row -> Arrays.stream(fields).map(f -> Screen.text(row.get(f))).collect(Collectors.joining(" ")))
                .collect(Collectors.toList());
    }

    /**
     * Reads the named entry collection from the model of the topmost form, so the form to read
     * must be the one opened last.
     */
    private static List<String> entry(String entry, String... fields) {
        DynamicObjectCollection rows = Host.top().getModel().getDataEntity().getDynamicObjectCollection(entry);
        return rows.stream().map(row -> Arrays.stream(fields).map(f -> Screen.text(row.get(f))).collect(Collectors.joining(" ")))
                .collect(Collectors.toList());
    }

    @Test
    void dialogOpensWithThePermittedOrgAndLastMonthAndChecksItsInput() {
        List<String> shown = run("list " + VOUCHERS, "op docompare");
        assertShown(shown, "[form] opened tdm_dc_opform {\"formid\":\"tdm_recording_voucher_new\"}");
        assertShown(shown, "[view] booktype comboitems=[11:主账簿, 12:副账簿]");
        // The org defaults to the single permitted org, shown by its number. Both periods default
        // to the month before today, computed here the same way so the check does not depend on
        // the run date.
        assertEquals("[HD]", Screen.text(value("org")));
        String lastMonth = DateUtils.format(DateUtils.addMonth(new Date(), -1), "yyyyMM");
        assertEquals(lastMonth, DateUtils.format((Date) value("startperiod"), "yyyyMM"));
        assertEquals(lastMonth, DateUtils.format((Date) value("endperiod"), "yyyyMM"));
        // An end period before the start period is refused with a tip before any task is made.
        assertShown(run("set startperiod 2024-04-01", "set endperiod 2024-03-01", "op docompare"), "[tip] 会计期间起不能大于会计期间止");
        // Opening the dialog directly, without a source formid, leaves no compare scheme to find,
        // so the submit fails.
        assertShown(run("close", "open tdm_dc_opform", "op docompare"), "[tip] 数据比对失败，数据比对方案获取失败");
    }

    @Test
    void compareAsksFirstWhileAnOverlappingCompareRunsThenRuns() {
        List<String> shown = compare(VOUCHERS, "1,2", "2024-03-01", "2024-04-30", "set booktype 11");
        assertShown(shown, "[confirm] 已存在相同数据范围的执行中任务，确认继续执行当前数据比对任务？");
        // While the confirm is unanswered only the fixture's running result exists, so asking
        // creates no result.
        assertEquals(1, Store.loadAll("tdm_dc_result").size());
        assertShown(run("confirm yes"), "[success] 已生成数据比对任务，点击数据比对结果按钮查看任务状态。");
        DynamicObject result = last("tdm_dc_result");
        assertEquals("2", result.getString("state"));
        // Each log row reads state, source count and target count, and the new result has four of
        // them.
        assertEquals(Arrays.asList("2 4 4", "2 2 0", "2 2 2", "2 0 2"), rows("tdm_dc_result_log", result.getPkValue(), "state", "source_count", "tar_count"));
    }

    @Test
    void resultsShowTheirLogAndOnlyAFailedOneIsRetried() {
        // The first result completes. The second, for book type 12 in April, fails because 华南公司
        // has no such book.
        Object done = compareVouchers().getPkValue();
        compare(VOUCHERS, "1,2", "2024-04-01", "2024-04-01", "set booktype 12");
        Object failed = last("tdm_dc_result").getPkValue();
        // Three results: the fixture's running task plus the two created here.
        assertShown(run("op viewcompareresult"), "[list] tdm_dc_result 3 rows");
        assertShown(run("select " + done + " " + failed, "op viewlog"), "[tip] 不支持批量查看日志，请选择一条数据。");
        run("select " + failed, "op viewlog");
        assertEquals("核算组织华南公司没有账簿类型为副账簿的总账账簿。", value("errormsg"));
        // The parameter entry joins the orgs with semicolons and shows the period range as
        // yyyyMM~yyyyMM. The account value is empty, which leaves a trailing space after 科目.
        assertEquals(Arrays.asList("核算组织 华东公司;华南公司", "会计期间 202404~202404", "账簿类型 副账簿", "科目 "), entry("entryentity", "paramname", "paramvalue"));
        assertEquals(Arrays.asList("华东公司 202404 副账簿 成功", "华南公司 202404 副账簿 失败"), entry("entrylog", "org", "period", "booktype", "state"));
        // Retry is only allowed on a failed result, so the completed one is refused.
        assertShown(run("close", "select " + done, "op viewlog", "op retry"), "[tip] 只有状态为失败的数据比对结果可以失败重试。");
        // The extra book fixture supplies the book that was lacking before the failed result is
        // retried.
        run("close", "load src/test/resources/datacompare/datacompare-book.json", "select " + failed, "op viewlog");
        assertShown(run("op retry"), "[success] 已生成数据比对重试任务，点击刷新按钮查看任务状态。");
        // Refreshing reloads the log, so the cleared error and both successful rows show.
        run("op refreshdata");
        assertEquals("", Screen.text(value("errormsg")));
        assertEquals(Arrays.asList("华东公司 202404 副账簿 成功", "华南公司 202404 副账簿 成功"), entry("entrylog", "org", "period", "booktype", "state"));
        // The retry writes two voucher summary rows under the failed result's id.
        assertEquals(2, rows("tdm_dc_vouchersum", failed, "id").size());
    }

    @Test
    void summaryReportListsTheResultsRowsWithinItsRange() {
        Object resultId = compareVouchers().getPkValue();
        // Following the bill number of the first result opens the summary report with that result
        // id as its parameter.
        List<String> shown = run("op viewcompareresult", "link billno 1");
        assertShown(shown, "[form] opened tdm_dc_voucher_rpt {\"resultid\":" + resultId + "}");
        // The report limits the book type choices to the compared book and the period pickers to
        // the compared range, March to April.
        assertShown(shown, "[view] booktype comboitems=[主账簿:主账簿]");
        assertShown(shown, "[view] startperiod mindate=2024-03-01");
        assertShown(shown, "[view] endperiod maxdate=2024-04-01");
        assertShown(shown, "[report] tdm_dc_voucher_rpt 10 rows");
        assertShown(shown, ROW_1002);
        // The org picker offers only the orgs compared in this result.
        assertShown(run("f7 org"), "[f7] org filter: id in (1,2)");
        // Narrowing to 华东公司 and state 2 cuts the ten rows to three; the filter line echoes each
        // choice.
        shown = run("set org 1", "set booktype 主账簿", "set startperiod 2024-03-01", "set endperiod 2024-04-01", "set statelist 2", "search");
        assertShown(shown, "[filter] 核算组织：华东公司;账簿类型:主账簿;会计期间:2024-03 ~ 2024-04;比对结果:不一致");
        assertShown(shown, "[report] tdm_dc_voucher_rpt 3 rows");
        // The report refuses reversed periods just as the dialog does.
        assertShown(run("set startperiod 2024-04-01", "set endperiod 2024-03-01", "search"), "[tip] 期间起不能大于期间止");
    }

    @Test
    void detailReportListsTheVoucherRowsOfASummaryRow() {
        compareVouchers();
        // Following the state link of the first summary row opens the detail report for that row's
        // vouchers.
        List<String> shown = run("op viewcompareresult", "link billno 1", "link state 1");
        assertShown(shown, "[report] tdm_dc_voucherdetail_rpt 1 rows");
        assertShown(shown, "  | orgname=华东公司 | periodnumber=202403 | accountbookstype=主账簿 | vouchercode=记-002 | voucherrow=1 | accountnumber=100201"
                + " | accountname=工商银行 | debitbegin_src=500 | debitbegin_dest=450 | creditbegin_src=0 | creditbegin_dest=0 | state=2 | difftype=1");
    }

    @Test
    void voucherRowsDifferByAmountOrByAMissingSideAndStayWithinTheRootAccounts() {
        Object resultId = compareVouchers().getPkValue();
        // Rows are trimmed because an empty state or difftype leaves a trailing space. "HD 202403
        // 记-001 1 1" has no difftype, while row 1 of 记-002 has state 2 and difftype 1.
        assertEquals(Arrays.asList("HD 202403 记-001 1 1", "HD 202403 记-001 2 1", "HD 202403 记-002 1 2 1", "HD 202403 记-002 2 1",
                "HD 202404 记-003 1 2 2", "HD 202404 记-003 2 2 2", "HN 202403 记-001 1 1", "HN 202403 记-001 2 1",
                "HN 202404 记-009 1 2 3", "HN 202404 记-009 2 2 3"),
                rows("tdm_dc_voucher", resultId, "org", "periodnumber", "vouchercode", "voucherrow", "state", "difftype").stream()
                        .map(String::trim).collect(Collectors.toList()));
        run("close", "close");
        // One org, March and one account give a single summary row for the root account 1002, and
        // its only voucher row is the sub-account 100201 beneath it.
        compare(VOUCHERS, "1", "2024-03-01", "2024-03-01", "set booktype 11", "set account 32");
        Object limited = last("tdm_dc_result").getPkValue();
        assertEquals(Arrays.asList("1002 500 450 2"), rows("tdm_dc_vouchersum", limited, "accountnumber", "debitbegin_src", "debitbegin_dest", "state"));
        assertEquals(Arrays.asList("100201 记-002"), rows("tdm_dc_voucher", limited, "accountnumber", "vouchercode"));
    }

    @Test
    void balancesMatchBySingleDigitPeriodsToo() {
        // A balance compare starts from the balance list, and no confirm is answered here before
        // the result is read.
        compare("tdm_balance_new", "1,2", "2024-03-01", "2024-04-30", "set booktype 11");
        DynamicObject result = last("tdm_dc_result");
        assertEquals("2", result.getString("state"));
        // Balance rows without a difftype end in a space; account 6001 of 华南公司 differs in both
        // periods.
        assertEquals(Arrays.asList("HD 202403 1001 1 ", "HD 202403 100201 2 1", "HD 202403 1122 1 ", "HN 202403 1001 1 ",
                "HN 202403 6001 2 2", "HN 202404 6001 2 3"),
                rows("tdm_dc_balance", result.getPkValue(), "org", "periodnumber", "accountnumber", "state", "difftype"));
    }

    @Test
    void onlyAnOverlappingRunningRangeAsksAndARangeWithoutBookTypeIsRefused() {
        // April with book type 12 for one org does not overlap the running range, so no confirm
        // line appears.
        List<String> shown = compare(VOUCHERS, "1", "2024-04-01", "2024-04-01", "set booktype 12");
        assertFalse(shown.stream().anyMatch(line -> line.startsWith("[confirm]")), shown::toString);
        assertEquals("2", last("tdm_dc_result").getString("state"));
        // Without a book type the task is refused and no result row is added, which leaves two.
        shown = compare(VOUCHERS, "1", "2024-04-01", "2024-04-01");
        assertShown(shown, "[error] 生成数据比对任务失败。");
        assertEquals(2, Store.loadAll("tdm_dc_result").size());
    }
}
