/*
 * Exercises the environmental-tax pollution pages: staged records, the air-and-water and
 * solid-waste ledgers with their bills and imports, the pollution outlet base data and the water
 * ledger. Each test starts from the same pollution data set, sends console commands through run
 * and checks the reported lines, the top page's values or the records in Store. The helpers at the
 * end pick a reported line by prefix, read a base-data number, select the records an import added,
 * and compare space-separated field amounts numerically.
 */
package kd.taxc.tdm.formplugin.pollution;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.ConsoleTest;
import kd.bos.host.Host;
import kd.bos.host.Store;

class PollutionTest extends ConsoleTest {

    /**
     * Directory holding the data set and the import files the tests read.
     */
    private static final String DIR = "src/test/resources/pollution/";

    @BeforeEach
    void loadData() {
        run("load " + DIR + "pollution.json");
    }

    @Test
    void stagedRecordGoesWithItsMonthsDetailsAndReopensTheAddPage() {
        // Deleting staged record 611 is expected to remove it together with the detail rows of its
        // month, leaving only detail 614.
        run("list tdm_solidwaste_tp", "select 611", "op deleterow");
        assertTrue(Store.loadAll("tdm_solidwaste_tp").isEmpty());
        assertEquals(List.of(614L), Store.ids("tdm_solidwaste_info_tp"));
        // The month link opens the add page with the staged record's id and the temporary-storage
        // status; closing it returns to the list with its single row.
        String opened = line(run("list tdm_airwater_tp", "link month 0"), "[form] opened tcret_airwater_add ");
        assertTrue(opened.contains("\"pkid\":621") && opened.contains("\"status\":\"temporarystorage\""), opened);
        assertShown(run("close"), "[list] tdm_airwater_tp 1 rows");
    }

    @Test
    void airWaterLedgerListChecksTheAddPermissionAndOpensItsPages() {
        assertTrue(line(run("list tdm_pollution_air_water"), "  631 ").contains("maindataid=3"));
        // User 2 lacks the add permission, so batchnew reports the error; user 1 with org 1
        // searched gets the add page carrying that org id.
        run("user 2");
        assertShown(run("click batchnew"), "[error] 无“大气和水污染信息采集表”的“新增”权限，请联系管理员。");
        run("user 1", "search org.id 1");
        assertShown(run("click batchnew"), "[form] opened tcret_airwater_add {\"orgid\":1,\"status\":\"batchnew\"}");
        assertShown(run("close", "link billno 0"), "[form] opened tcret_one_jcjsf_tc {\"pkmainid\":631}");
        assertShown(run("close", "select 631", "op attach"), "[form] opened tdm_airwater_attach {\"pkid\":631,\"type\":\"airwater\"}");
    }

    @Test
    void solidWasteLedgerListFiltersByTheCallersOrgAndCancelsAnUnpermittedAdd() {
        // The org passed as a page parameter limits the list to a single row.
        run("param orgid 1");
        List<String> shown = run("list tdm_solid_waste_info");
        assertShown(shown, "[list] tdm_solid_waste_info 1 rows");
        assertTrue(line(shown, "  601 ").contains("maindataid=2"));
        run("user 2");
        assertShown(run("click batchnew"), "[error] 无“固体废物信息采集表”的“新增”权限，请联系管理员。");
        run("user 1");
        // Here the org id reaches the add page as the string "1", while the air-water page
        // received the number 1.
        assertShown(run("click batchnew"), "[form] opened tcret_solid_waste_add {\"orgid\":\"1\",\"status\":\"batchnew\"}");
        assertShown(run("close", "link billno 0"), "[form] opened tdm_solid_waste_info pk=601 {\"sbbbillstatus\":\"B\"}");
    }

    @Test
    void solidWasteBillRecalculatesOnEachEditAndLocksDeclaredAmounts() {
        // Emissions are 100 generated − 30 stored − 20 disposed = 50, tax is 50 × 25 = 1250,
        // relief is 10 used × 25 = 250, and the amount still due is 1250 − 250 − 100 prepaid =
        // 900. With a test report the relief code is filled in.
        run("open tdm_solid_waste_info", "set dwse 25", "set bydtfwcsl 100", "set bygtfwccl 30", "set bygtfwczl 20",
                "set testreport true", "set bygtfwzhlyl 10", "set bqyjse 100");
        assertAmounts(null, "wrwpfl=50 ynse=1250 jmse=250 bqybtse=900");
        assertEquals("16064004", number("taxdeduction"));
        // Without a test report the relief code is cleared and no relief applies, so the amount
        // due becomes 1250 − 100 = 1150.
        run("set testreport false");
        assertNull(value("taxdeduction"));
        assertAmounts(null, "jmse=0 bqybtse=1150");
        assertShown(run("f7 taxorg"), "[f7] taxorg filter: id in (1)");
        // With declaration status B passed in, opening saved record 601 locks the generated-amount
        // field.
        run("close", "param sbbbillstatus B");
        assertShown(run("open tdm_solid_waste_info 601"), "[view] bydtfwcsl enable=false");
    }

    @Test
    void solidWasteImportIsRefusedByTheLicenceWithEachRowsOtherMessages() {
        // Every row fails; row 1 shows the licence error and the row's other message on separate
        // lines, so the licence check does not hide later checks.
        List<String> shown = run("import tdm_solid_waste_info " + DIR + "solidwaste-import.json");
        assertTrue(line(shown, "[import] row 1: ").contains("ORG01组织未激活税务云许可\n所属税期必须为月初1号。"));
        assertTrue(line(shown, "[import] row 2: ").contains("引入数据的组织属期已存在暂存数据"));
        assertTrue(line(shown, "[import] row 3: ").contains("当前排污口数据不存在"));
        assertTrue(line(shown, "[import] row 4: ").contains("2024-02已存在当前税源数据，请勿重复引入。"));
        String row5 = line(shown, "[import] row 5: ");
        assertTrue(row5.contains("固体废物不适用该减免性质代码，请修改。") && row5.contains("污染物排放量=产生量-贮存量-处置量，不可为负数。"), row5);
        assertShown(shown, "[import] tdm_solid_waste_info: 0 saved, 5 not saved");
    }

    @Test
    void solidWasteRowOfAnOrgWithoutTaxMainIsSavedOnceWithItsAmounts() {
        // Row 2 repeats row 1 and is refused as a duplicate, so only the first row is saved.
        List<String> shown = run("import tdm_solid_waste_info " + DIR + "solidwaste-import-org3.json");
        assertTrue(line(shown, "[import] row 2: ").contains("模板数据重复，请重新检查。"));
        DynamicObject saved = imported("tdm_solid_waste_info").get(0);
        assertEquals("3号固废贮存场", saved.getString("pfkname"));
        // 50 emissions × unit tax 5 gives the 250 tax.
        assertAmounts(saved, "dwse=5 wrwpfl=50 ynse=250 jmse=50 bqybtse=100");
    }

    @Test
    void airWaterImportChecksTheRowsAndComputesTheTax() {
        // Rows 1 to 3 lack a template, lack an org or name an unknown org; the other two rows are
        // saved.
        List<String> shown = run("import tdm_pollution_air_water " + DIR + "airwater-import.json");
        assertShown(shown, "[import] row 1: 请填写适用模板");
        assertShown(shown, "[import] row 2: 请填写税务组织");
        assertShown(shown, "[import] row 3: 税务组织不存在");
        assertShown(shown, "[import] tdm_pollution_air_water: 2 saved, 3 not saved");
        List<DynamicObject> saved = imported("tdm_pollution_air_water");
        // Equivalents are 200 emissions ÷ 0.95 = 210.526316, and the tax of 252.63 is 1.2 times
        // that. Relief at 0.25 is 63.16, rounded from 63.1575, which leaves 252.63 − 63.16 =
        // 189.47 due.
        assertAmounts(saved.get(0), "wrwpfl=200 wrwdlz=0.95 wrwdls=210.526316 ynse=252.63 jmbl=0.25 jmse=63.16 bqybtse=189.47");
        assertEquals("16064006", saved.get(0).getDynamicObject("jmxzdmhxmmc").getString("number"));
        // the colour row: emissions × exceedance multiple
        assertAmounts(saved.get(1), "wrwpfl=30 wrwdls=6 ynse=8.4");
    }

    @Test
    void airWaterReliefWithoutATestReportIsNotSubtractedAndADerivedCodeKeepsItsRatio() {
        // The first row has a relief code but no test report, so its ratio and relief drop to zero
        // and the full tax stays due; the second keeps 0.25 under its derived code.
        assertShown(run("import tdm_pollution_air_water " + DIR + "airwater-relief.json"), "[import] tdm_pollution_air_water: 2 saved, 0 not saved");
        List<DynamicObject> saved = imported("tdm_pollution_air_water");
        assertAmounts(saved.get(0), "ynse=252.63 jmbl=0 jmse=0 bqybtse=252.63");
        assertAmounts(saved.get(1), "jmbl=0.25 jmse=63.16 bqybtse=189.47");
        assertEquals("16064006", saved.get(1).getDynamicObject("jmxzdmhxmmc").getString("number"));
    }

    @Test
    void outletOpensWithoutTheUnlicensedOrgAndAsksBeforeSwitchingTheWaterKind() {
        // Opening outlet 501 clears the unlicensed org, yet the pollutant picker still filters by
        // pollutant numbers and leaf nodes.
        assertShown(run("open tcret_pollution_basedata 501"), "[error] 示例环保公司组织未激活税务云许可");
        assertNull(value("org"));
        assertShown(run("f7 wrwmc"), "[f7] wrwmc filter: number in (102001,407) and isleaf = 1");
        // the pollutant category is checked against the org's tax card; the water kind needs no org
        assertShown(run("close", "open tcret_pollution_basedata 504", "set swrwzl 1215009637242625028"), "[confirm] 当前切换水污染物种类会清空已录入数据，请问是否切换？");
        // Refusing keeps the water kind at 303; accepting clears the pollutant name and sets the
        // calculation method to 205.
        run("confirm no");
        assertEquals("303", number("swrwzl"));
        run("set swrwzl 1215009637242625028", "confirm yes");
        assertNull(value("wrwmc"));
        assertEquals("205", number("wrwpfljsff"));
    }

    @Test
    void outletOffersNoPermitWithoutAnOrgAndRefusesWrongPeriods() {
        run("open tcret_pollution_basedata 501");
        // With no org, the permit picker filters on id 0 and so offers nothing.
        assertShown(run("f7 pwxkznum"), "[f7] pwxkznum filter: id = 0");
        // Period start must be the first of a month, period end the last day of a month, and end
        // must follow start; 2024-03-31 is a month end but falls before the 2024-04-01 start.
        assertShown(run("set startdate 2024-03-02"), "[error] 税款所属期起必须是月初1号。");
        assertShown(run("set startdate 2024-04-01", "set enddate 2024-03-30"), "[error] 税款所属期止必须是月末最后1天。");
        assertShown(run("set enddate 2024-03-31"), "[error] 税源有效期止的时间应晚于税源有效期起的时间。");
    }

    @Test
    void anOrgEnteredAgainIsRefusedAndNotSaved() {
        // Entering the unlicensed org on a saved ledger clears the field, so save fails for a
        // missing org and the stored record keeps org 1.
        run("open tdm_water_register 971");
        assertShown(run("set org 1"), "[error] 示例环保公司组织未激活税务云许可");
        assertNull(value("org"));
        assertShown(run("op save"), "[op] save failed: 请填写“税务组织”。");
        assertEquals(1L, Store.load("tdm_water_register", 971).getDynamicObject("org").getLong("id"));
    }

    @Test
    void waterLedgerTakesItsTaxOfficeBeforeTheLicenceClearsTheOrg() {
        // The tax authority and the monthly payment term are expected to be filled on a new ledger
        // even though the licence check then empties the org.
        assertShown(run("open tdm_water_register"), "[error] 示例环保公司组织未激活税务云许可");
        assertNull(value("org"));
        assertEquals("14403000000", number("taxauthority"));
        assertEquals("month", value("jnqx"));
    }

    @Test
    void waterLedgerChainsMeterReadingsAndClearsWithoutAPermit() {
        // The 180 entered as cjhbbs2 on the added second row is expected to come back as cjhbbs1,
        // chaining one reading into the next.
        run("open tdm_water_register 971", "addrow entryentity", "set cjhbbs2 180 1");
        assertAmounts(null, "cjhbbs1=180");
        // Setting qsxkzt to 0 empties the entry rows and the permit number.
        run("set qsxkzt 0");
        assertEquals(0, Host.top().getModel().getEntryRowCount("entryentity"));
        assertEquals("", value("qsxkbh"));
    }

    @Test
    void waterLedgerImportIsRefusedByTheLicence() {
        // Row 1 fails the licence check, and row 2 names an org that is not audited or not usable.
        List<String> shown = run("import tdm_water_register " + DIR + "water-import.json");
        assertShown(shown, "[import] row 1: ORG01组织未激活税务云许可");
        assertShown(shown, "[import] row 2: 税务组织未审核或不可用，无法引入数据：编码ORG02");
        assertShown(shown, "[import] tdm_water_register: 0 saved, 2 not saved");
    }

    /**
     * Returns the first reported line that starts with the prefix; when none does, it fails with
     * the prefix and every reported line.
     */
    private static String line(List<String> shown, String start) {
        return shown.stream().filter(l -> l.startsWith(start)).findFirst().orElseThrow(() -> new AssertionError(start + " not in " + shown));
    }

    /**
     * Reads the number of the base-data object held in the given field of the top page.
     */
    private static String number(String field) {
        return ((DynamicObject) value(field)).getString("number");
    }

    /** The records an import added (the data file's ones have ids below 1000). */
    private static List<DynamicObject> imported(String entityId) {
        return Store.loadAll(entityId).stream().filter(r -> r.getLong("id") > 1000L).collect(Collectors.toList());
    }

    /** Checks "field=amount ..." on the record, or on the top page when there is none. */
    private static void assertAmounts(DynamicObject record, String expected) {
        // Each "field=amount" pair is compared with compareTo, which ignores scale, so "1250"
        // matches 1250.00; the field value must be a BigDecimal.
        for (String pair : expected.split(" ")) {
            String[] parts = pair.split("=");
            Object actual = record == null ? value(parts[0]) : record.get(parts[0]);
            assertEquals(0, new BigDecimal(parts[1]).compareTo((BigDecimal) actual), parts[0] + " = " + actual);
        }
    }
}
