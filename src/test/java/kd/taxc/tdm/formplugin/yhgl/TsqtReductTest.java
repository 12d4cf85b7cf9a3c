/*
 * Tests the special-group reduction bill: its defaults and period checks, the person picker, the
 * amount sums, the list export to an xlsx sheet, and the service's month rules called directly.
 * Each test reloads the yhgl data. septemberBill and pick let a test build a 2024-09 bill of a
 * given type and add picker rows to it.
 */
package kd.taxc.tdm.formplugin.yhgl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.host.ConsoleTest;
import kd.bos.host.Host;
import kd.bos.host.Store;
import kd.taxc.tdm.business.yhgl.TsqtReductService;

class TsqtReductTest extends ConsoleTest {

    @BeforeEach
    void loadData() {
        run("load src/test/resources/yhgl/yhgl.json");
    }

    /** A new type-1 bill of 2024-09 (no bill yet). */
    private static void septemberBill(String type) {
        run("open tdm_tsqt_reduct", "set tsqttype " + type, "set startdate 2024-09-01", "set enddate 2024-09-30");
    }

    /** Picks the picker's row (as the picker lists it) onto the open bill. */
    private static List<String> pick(int row) {
        // Opens the picker, selects one row and confirms, returning everything shown so tests can
        // assert on the messages.
        return run("op newentry", "row entryentity " + row, "click btok");
    }

    private static Object entry(String field, int row) {
        return Host.top().getModel().getValue(field, row);
    }

    private static String day(Object date) {
        return new SimpleDateFormat("yyyy-MM-dd").format((Date) date);
    }

    @Test
    void newBillGetsDefaultsChecksThePeriodAndSwitchesToTheExistingBill() {
        // A new bill defaults to org 1 and to the current month.
        run("open tdm_tsqt_reduct");
        assertEquals(1L, ((DynamicObject) value("org")).getLong("id"));
        // The expected month comes from the clock, and only the end date's month is compared
        // because the month's last day varies.
        String month = new SimpleDateFormat("yyyy-MM").format(new Date());
        assertEquals(month + "-01", day(value("startdate")));
        assertEquals(month, day(value("enddate")).substring(0, 7));
        // Setting a start date before the type is chosen gives an error.
        assertShown(run("set startdate 2024-06-01"), "[error] 请选择特殊群体类型。");
        assertShown(run("set tsqttype 1", "set enddate 2024-06-15"), "[error] 请选择一个完整月份");
        run("set enddate 2024-06-30");
        // Once a full June is chosen, the form switches to existing bill 501 instead of creating a
        // new one.
        assertEquals(501L, Host.top().getModel().getDataEntity().getPkValue());
        assertEquals("TSQT-202406", value("billno"));
    }

    @Test
    void pickerOffersThePeopleNotOnTheBillAndRefusesThoseWithNoMonthsLeft() {
        septemberBill("1");
        // The picker lists three people not yet on the bill. Row 2 is person 103, who has 0 months
        // left.
        run("op newentry");
        assertEquals(3, Host.top().getModel().getEntryRowCount("entryentity"));
        assertEquals(103L, entry("specialid", 2));
        assertEquals(0, entry("bndsykcjyfs", 2));
        // The error counts rows from 1, so index 2 is reported as row 3.
        assertShown(run("row entryentity 2", "click btok"), "[error] 勾选失败。第3行的本年度剩余可采集月份数为0，本年度内已无可采集额度");
        run("row entryentity 0", "click btok");
        assertEquals("张三", entry("staffname", 0));
        // The picked person is no longer offered, so person 102 moves to row 0 and two rows
        // remain.
        run("op newentry");
        assertEquals(102L, entry("specialid", 0));
        assertEquals(2, Host.top().getModel().getEntryRowCount("entryentity"));
    }

    @Test
    void amountsFollowTheQuotaAndMonthsAndAddUpPerType() {
        septemberBill("1");
        pick(0);
        // The second pick of row 0 adds a different person, because the first is no longer
        // offered, which gives a head count of 2.
        pick(0);
        assertEquals(new BigDecimal("4000.00"), entry("bnkjmed", 0));
        // compareTo is used because this value's scale may differ from 1000's.
        assertEquals(0, new BigDecimal("1000").compareTo((BigDecimal) entry("ycjjmed", 0)));
        assertEquals(new BigDecimal("1500.00"), entry("bqkcjjmed", 0));
        assertEquals(new BigDecimal("1500.00"), entry("sykcjjmed", 0));
        assertEquals(2, entry("cjrs", 0));
        assertEquals(new BigDecimal("6000.00"), entry("bqcjjmed", 0));
        assertEquals(new BigDecimal("9000.00"), entry("sywcjjmed", 0));
        assertEquals(new BigDecimal("6000.00"), value("zzjytysb"));
        // The months picker offers only the ids in the shown filter.
        assertShown(run("f7 sjgzyfs 0"), "[f7] sjgzyfs filter: id in (3,4,5,6,7,8)");
        // Setting worked months to 4 on row 0 lowers its collectible amount from 1500 to 1000, and
        // the type total falls by the same 500, from 6000 to 5500.
        run("set sjgzyfs 4 0");
        assertEquals(new BigDecimal("1000.00"), entry("bqkcjjmed", 0));
        assertEquals(new BigDecimal("5500.00"), value("zzjytysb"));
    }

    @Test
    void editingTheTypeThreeTotalUpdatesItsSummaryRowAndAnEmptyPickerConfirmsNothing() {
        septemberBill("3");
        pick(0);
        assertEquals(new BigDecimal("1500.00"), value("djsybnysry"));
        // Editing the type-3 total from 1500 to 1200 writes 1200 into its summary row.
        run("set djsybnysry 1200");
        assertEquals(0, new BigDecimal("1200").compareTo((BigDecimal) entry("bqcjjmed", 0)));
        // Confirming the picker with nothing selected gives a tip.
        assertShown(run("op newentry", "click btok"), "[tip] 请至少选择一行数据");
    }

    @Test
    void listShowsThePeriodAndExportsThePeopleSheet() throws Exception {
        List<String> shown = run("list tdm_tsqt_reduct");
        assertTrue(shown.stream().anyMatch(l -> l.contains("startdate=2024-06-01 ~ 2024-06-30")), shown::toString);
        shown = run("select 501", "op exportsheet");
        // The file address follows the six-character "[url] " prefix, and orElseThrow fails the
        // test if no file was produced.
        String url = shown.stream().filter(l -> l.startsWith("[url] ")).findFirst().orElseThrow().substring(6);
        try (InputStream in = FileServiceFactory.getAttachmentFileService().getInputStream(url);
             XSSFWorkbook workbook = new XSSFWorkbook(in)) {
            Sheet sheet = workbook.getSheetAt(0);
            // getLastRowNum counts from zero, so rows 0 to 2 exist, and the test reads row 1 as
            // the first person.
            assertEquals(2, sheet.getLastRowNum());
            Row first = sheet.getRow(1);
            assertEquals("2024-06-01 ~ 2024-06-30", first.getCell(0).getStringCellValue());
            assertEquals("张三", first.getCell(2).getStringCellValue());
            assertEquals("自主就业退役士兵", first.getCell(4).getStringCellValue());
            assertEquals(1000d, first.getCell(13).getNumericCellValue());
        }
    }

    @Test
    void exportWithoutPeopleOrSelectionOpensNoFile() {
        septemberBill("2");
        run("op save", "close", "list tdm_tsqt_reduct");
        // The bill just saved is found as the one with the largest stored id.
        long emptyBill = Store.loadAll("tdm_tsqt_reduct").stream().mapToLong(b -> b.getLong("id")).max().getAsLong();
        List<String> shown = run("select " + emptyBill, "op exportsheet");
        assertShown(shown, "[tip] 所选单据没有人员明细，无需引出。");
        assertFalse(shown.stream().anyMatch(l -> l.startsWith("[url]")), shown::toString);
        run("list tdm_tsqt_reduct");
        // With no selection, the operation fails instead of showing a tip.
        assertShown(run("op exportsheet"), "[op] exportsheet failed: 请选择要执行的数据。");
    }

    @Test
    void checksRestOnTheStandardTheTaxOrgsAndLaterBills() {
        run("open tdm_tsqt_reduct", "set tsqttype 1");
        // A 2018 start date finds no deduction standard for the org.
        assertShown(run("set startdate 2018-06-01"), "[error] 未找到该组织本期适用的定额扣除标准，请先维护特殊群体定额扣除标准。");
        // The org picker is limited to id 1.
        assertShown(run("f7 org"), "[f7] org filter: id in (1)");
        // 张三 is on the June bill with 2 months: in a May bill his months are fixed
        run("set startdate 2024-05-01", "set enddate 2024-05-31");
        // In the May bill the picked person's worked months are locked, and they are set to id 1.
        assertShown(pick(0), "[view] sjgzyfs[0] enable=false");
        assertEquals(1L, ((DynamicObject) entry("sjgzyfs", 0)).getLong("id"));
    }

    @Test
    void eligibleMonthsFollowTheStartTheLeaveAndTheThreeYearLimit() throws Exception {
        TsqtReductService service = new TsqtReductService();
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd");
        // A start of 2024-05-01 leaves May to December, 8 months, in 2024.
        assertEquals(8, service.getBndkcjyfs(2024, f.parse("2024-05-01"), null));
        // A start of 2022-03-01 reaches the three-year limit at the end of February 2025, leaving
        // January and February: 2 months.
        assertEquals(2, service.getBndkcjyfs(2025, f.parse("2022-03-01"), null));
        // A year before the start has 0 months.
        assertEquals(0, service.getBndkcjyfs(2023, f.parse("2024-05-01"), null));
        // Worked from 2024-01-01 and left on 2024-03-20: January to March, 3 months.
        assertEquals(3, service.getSjgzyfs(f.parse("2024-09-01"), f.parse("2024-01-01"), f.parse("2024-03-20")));
        // A whole February, including the leap day, is valid, but a range spanning two months is
        // not.
        assertTrue(service.validDate(f.parse("2024-02-01"), f.parse("2024-02-29")));
        assertFalse(service.validDate(f.parse("2024-02-01"), f.parse("2024-03-31")));
    }
}
