/*
 * Covers the financial report flows through console commands. These are: templates and their
 * types, the item tree, creating, filling, exporting, importing and deleting reports, notes
 * attachments, and syncing from a reporting model through a service flow. Every test loads the
 * finance fixture first. The private helpers open the add and import dialogs with fixed steps,
 * build a one-sheet workbook in the import layout, and read entry columns, shown URL lines and
 * downloaded sheets. Saved data is checked through Store, and switching to user 2 shows that a
 * report held by user 1 is locked against others.
 */
package kd.taxc.tdm.formplugin.finance;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.host.ConsoleTest;
import kd.bos.host.Host;
import kd.bos.host.Store;

class FinanceReportTest extends ConsoleTest {

    private static final String DIR = "src/test/resources/finance/";
    /**
     * The tip user 2 gets when opening or deleting a report that user 1 holds.
     */
    private static final String LOCKED = "[tip] 管理员正在编辑该记录，请稍后再试或联系管理员。";

    @BeforeEach
    void loadData() {
        run("load " + DIR + "finance.json");
    }

    @Test
    void templateTypeSetsColumnsAndRowsAndOneEnabledTemplatePerOrgAndType() {
        // Setting the type to lrb renames amount1's header and shows amount2 but not amount3, and
        // the row added afterwards takes the tdm_item_lrb item type.
        List<String> shown = run("open tdm_finance_template", "addrow entryentity", "set templatetype lrb", "addrow entryentity");
        assertShown(shown, "[view] entryentity amount1.header=本期金额");
        assertShown(shown, "[view] amount2 visible=true");
        assertFalse(shown.contains("[view] amount3 visible=true"));
        assertEquals(Arrays.asList("tdm_item_lrb"), column("itemtype"));
        assertShown(run("f7 item 0"), "[f7] item offers 3: 201 L001, 202 L002, 203 L003");
        // Template 302 is refused because the org already has an enabled profit-statement
        // template, so its enable flag stays 0.
        assertShown(run("close", "list tdm_finance_template", "select 302", "op enable"), "[tip] 当前组织已存在一个可用的【利润表】模板。");
        assertEquals("0", Store.load("tdm_finance_template", 302L).getString("enable"));
    }

    @Test
    void itemTreeListsANodesItemsAndActsOnTheSelection() {
        // Node 2 lists its two items; node 3 lists none, so enabling with nothing selected only
        // gives a tip.
        run("open tdm_finance_item", "node 2");
        assertEquals(Arrays.asList("Z001", "Z002"), column("number"));
        assertShown(run("node 3", "op enable"), "[tip] 请选择要执行的数据。");
        // A search narrows the rows by number, and an empty search restores them, so row 0 is item
        // 201, which is then disabled.
        run("node 1", "search number L002");
        assertEquals(Arrays.asList("L002"), column("number"));
        run("search", "row entryentity 0", "op disable");
        assertEquals("0", Store.load("tdm_item_lrb", 201L).getString("enable"));
        assertShown(run("op tblnew"), "[form] opened tdm_item_lrb");
        assertShown(run("close", "link number 1"), "[form] opened tdm_item_lrb pk=202");
        // Deleting asks for confirmation first, and the row goes only after yes, leaving L001 and
        // L002.
        assertShown(run("close", "row entryentity 2", "op delete"), "[confirm] 删除选中的1条记录后将无法恢复，\r\n确定要删除该记录吗？");
        run("confirm yes");
        assertEquals(Arrays.asList("L001", "L002"), column("number"));
        // The export's URL is read back as a sheet, and its second row holds L002 and its name.
        Sheet sheet = sheet(run("row entryentity 1", "op exportdata"), "[url] ");
        assertEquals("L002 营业成本", text(sheet.getRow(1), 0) + " " + text(sheet.getRow(1), 1));
    }

    @Test
    void newReportChecksItsFieldsAndOpensTheReport() {
        run("list tdm_finance_main", "op addnew");
        // OK with empty required fields is refused, and the template F7 needs the report type
        // first.
        assertShown(run("click btnok"), "[tip] 请填写必填项。");
        assertShown(run("f7 template"), "[error] 请先填写报表类型。");
        // The period 2024-03-15 is stored as the month text, and OK opens the detail form with the
        // new main record's id passed as sbbid.
        List<String> shown = run("set type lrb", "set period 2024-03-15", "set template 301", "click btnok");
        DynamicObject main = Store.loadAll("tdm_finance_main").get(0);
        assertShown(shown, "[form] opened tdm_finance_detail {\"sbbid\":" + main.getPkValue() + "}");
        assertEquals("2024年03月 lrb 301", main.getString("peirod") + " " + main.getString("templatetype.id") + " " + main.getString("template.id"));
        // A second lrb report in the same month is refused even on a different day, as a duplicate
        // for the same adjustment period.
        assertShown(addReport("lrb", "2024-03-31", "301"), "[error] ORG01 示例公司2024年03月已存在同一调整期的利润表");
    }

    @Test
    void fillingSavesTheTemplateRowsAmountsUnderALock() {
        addReport("lrb", "2024-03-15", "301");
        // The detail rows follow the template's items 201 and 202.
        assertEquals(Arrays.asList("201", "202"), column("item.id"));
        // 12345678901234.5 has 14 integer digits, over the 13-digit limit, so the save fails and
        // no lrb row is stored.
        assertShown(run("set amount1 12345678901234.5 0", "op save"), "[error] 保存失败: 金额整数位长度不能超过13位。");
        assertTrue(Store.loadAll("tdm_finance_lrb").isEmpty());
        assertShown(run("set amount1 1234.56 0", "set amount2 99 1", "op save"), "[success] 保存成功。");
        // Rows are keyed by reportitem: amount1 lands in bqje and amount2 in sqje.
        Map<String, DynamicObject> rows = Store.loadAll("tdm_finance_lrb").stream().collect(Collectors.toMap(r -> r.getString("reportitem"), r -> r));
        assertEquals("1234.56 99", rows.get("201").getString("bqje") + " " + rows.get("202").getString("sqje"));
        // User 1 still has the report open, so user 2 opening it from the list gets the lock tip.
        assertShown(run("user 2", "list tdm_finance_main", "link billno 0"), LOCKED);
    }

    @Test
    void notesNeedAFileAndPassTheBookTypeToTheLedger() {
        addReport("bbfz", "2024-03-01", null);
        assertShown(run("op save"), "[error] 请上传附注。");
        // Once a file is uploaded the save passes, the book type is stored on the main record, and
        // the upload becomes one attachment.
        run("upload attachment " + DIR + "good.xlsx", "set accountbookstype 主账簿", "op save");
        assertEquals("主账簿", Store.loadAll("tdm_finance_main").get(0).getString("accountbookstype"));
        assertEquals(1, Store.loadAll("tdm_finance_attachment").get(0).getDynamicObjectCollection("attachment").size());
    }

    @Test
    void importChecksTemplateAndFilesAndSavesTheSheet() {
        // the dialog lists the templates it is given, and only those can be chosen
        assertShown(run("param templatetypelist [302]", "open tdm_finance_import"), "[list] billlistap tdm_finance_template 1 rows");
        assertShown(run("select 301"), "[exception] java.lang.IllegalArgumentException: 301 is not a row of the list billlistap");
        // Opened from the ledger, the dialog's OK needs a template first and then a file.
        run("close", "list tdm_finance_main", "op importdata");
        assertShown(run("click btnok"), "[error] 请先选择报表模板。");
        assertShown(run("select 301", "click btnok"), "[error] 请选择上传文件");
        // the template's name exports the selected template
        assertTrue(line(run("link name 0"), "[url] ").endsWith("/利润表.xlsx"));
        String good = DIR + "good.xlsx";
        // Four uploaded files exceed the limit of three.
        assertShown(run("upload btnupload " + good + " " + good + " " + good + " " + good, "click btnok"), "[error] 请选择不多于3个文件上传");
        // bad.xlsx lacks the org code and period, while good.xlsx imports as May 2024 with data
        // source mbyr, book type 主账簿 and item 201 at 1000.
        assertShown(importFile(DIR + "bad.xlsx"), "[error] 导入失败！错误信息：请填写编制组织编码、报表期间。\r\n");
        assertShown(importFile(good), "[success] 导入成功。");
        DynamicObject main = Store.loadAll("tdm_finance_main").get(0);
        assertEquals("2024年05月 mbyr 主账簿", main.getString("peirod") + " " + main.getString("datasource") + " " + main.getString("accountbookstype"));
        assertEquals("201 1000.0", Store.loadAll("tdm_finance_lrb").get(0).getString("reportitem") + " " + Store.loadAll("tdm_finance_lrb").get(0).getString("bqje"));
        // Importing the same file again is refused as a duplicate for that org, month and
        // adjustment period.
        assertShown(importFile(good), "[error] 导入失败！错误信息：ORG01示例公司2024年05月已存在同一调整期的利润表，如需更新，请删除后再引入。\r\n");
    }

    @Test
    void ledgerExportsOneReportAndDeletesItsDataUnlessLocked() {
        // Two reports now exist: an lrb with 5 in row 0, and a notes report with no template.
        addReport("lrb", "2024-03-15", "301");
        run("set amount1 5 0", "op save");
        addReport("bbfz", "2024-03-01", null);
        List<Object> ids = Store.loadAll("tdm_finance_main").stream().map(DynamicObject::getPkValue).collect(Collectors.toList());
        List<String> shown = run("list tdm_finance_main", "op exportdata");
        // The sync button is hidden without the sync fixture, and exporting with no row or two
        // rows selected is refused.
        assertShown(shown, "[view] syncrpt visible=false");
        assertShown(shown, "[tip] 请选择需要导出的数据。");
        assertShown(run("select " + ids.get(0) + " " + ids.get(1), "op exportdata"), "[tip] 暂不支持导出多份财务报表，请选择一条数据再操作引出。");
        // The downloaded sheet puts the org code, the type name, the period, the adjustment flag
        // and, from row 5 on, item numbers with the amount in column 2. This is the same layout
        // the workbook helper writes for import.
        Sheet sheet = sheet(run("select " + ids.get(0), "op exportdata"), "[download] ");
        assertEquals("ORG01 利润表 2024-03 否 L001", text(sheet.getRow(0), 1) + " " + text(sheet.getRow(1), 1) + " "
                + text(sheet.getRow(1), 3) + " " + text(sheet.getRow(2), 1) + " " + text(sheet.getRow(5), 0));
        assertEquals(5.0, sheet.getRow(5).getCell(2).getNumericCellValue());
        // A delete by user 2 gets the lock tip, while user 1's delete removes the lrb report's
        // main record and its rows, leaving the notes report.
        assertShown(run("user 2", "select " + ids.get(0), "op delete"), LOCKED);
        run("user 1", "select " + ids.get(0), "op delete");
        assertEquals(1, Store.loadAll("tdm_finance_main").size());
        assertTrue(Store.loadAll("tdm_finance_lrb").isEmpty());
    }

    @Test
    void syncTakesModelsAndTemplatesFromBiAndRunsTheFlow() {
        run("load " + DIR + "finance-sync.json");
        assertFalse(run("list tdm_finance_main").contains("[view] syncrpt visible=false"));
        List<String> shown = run("op syncrpt", "set models M01");
        assertShown(shown, "[view] models comboitems=[M01:合并报表模型]");
        assertShown(shown, "[view] tmpls comboitems=[BS01:BS01_资产负债表, PL01:PL01_利润表]");
        // The comma-wrapped combo value is sent as BS01,PL01, and 2024-03-20 goes out as
        // 2024-03-01, together with org ORG01 and report type HB.
        shown = run("set tmpls ,BS01,PL01,", "set period 2024-03-20", "click btnok");
        assertShown(shown, "[isc] execute KDflow_BcmRptDataSync(IERP-IERP) [{\"model\":\"M01\",\"orgList\":[{\"id\":\"1\",\"number\":\"ORG01\"}],"
                + "\"period\":\"2024-03-01\",\"reportType\":\"HB\",\"tmpl\":\"BS01,PL01\"}]");
        assertShown(shown, "[success] 同步成功");
        // Once service flow 431 is deleted, the next sync fails and names the missing flow.
        Store.delete("isc_service_flow", 431L);
        assertShown(run("set period 2024-04-20", "click btnok"), "[error] 同步失败：服务流“KDflow_BcmRptDataSync(IERP-IERP)”不存在。");
    }

    @Test
    void anExportedReportImportsBackAsItWas() throws Exception {
        addReport("lrb", "2024-03-15", "301");
        // In this round trip, 1234.5 and -7 are saved, exported, copied from the file service into
        // a temp file, and deleted before the import. The amounts are compared with compareTo, so
        // their scale does not matter.
        run("set amount1 1234.5 0", "set amount2 -7 1", "op save");
        Object id = Store.loadAll("tdm_finance_main").get(0).getPkValue();
        String url = line(run("list tdm_finance_main", "select " + id, "op exportdata"), "[download] ");
        Path file = Files.createTempFile("report", ".xlsx");
        try (InputStream in = FileServiceFactory.getFileService().getInputStream(url)) {
            Files.copy(in, file, StandardCopyOption.REPLACE_EXISTING);
        }
        // Deleting first keeps the import from being refused as a duplicate period.
        run("select " + id, "op delete");
        assertShown(importFile(file.toString()), "[success] 导入成功。");
        Map<String, DynamicObject> rows = Store.loadAll("tdm_finance_lrb").stream().collect(Collectors.toMap(r -> r.getString("reportitem"), r -> r));
        assertEquals(0, rows.get("201").getBigDecimal("bqje").compareTo(new java.math.BigDecimal("1234.5")));
        assertEquals(0, rows.get("202").getBigDecimal("sqje").compareTo(new java.math.BigDecimal("-7")));
    }

    @Test
    void importRefusesSheetsItCannotPlace() throws Exception {
        String prefix = "[error] 导入失败！错误信息：";
        // Each sheet varies one header cell: an org that is not an accounting org, a wrong type
        // name, a slash date, an unknown adjustment value, or an unknown org code. None of them
        // creates a main record.
        assertShown(importFile(workbook("ORG02", "利润表", "2024-05", "否")), prefix + "该组织不是核算组织\r\n");
        assertShown(importFile(workbook("ORG01", "资产负债表", "2024-05", "否")), prefix + "请选择正确的模板引入\r\n");
        assertShown(importFile(workbook("ORG01", "利润表", "2024/05", "否")), prefix + "日期格式错误,正确格式为:yyyy-MM\r\n");
        assertShown(importFile(workbook("ORG01", "利润表", "2024-05", "也许")), prefix + "调整期值不正确。\r\n");
        assertShown(importFile(workbook("ORG09", "利润表", "2024-05", "是")), prefix + "编码为：ORG09的核算组织不存在\r\n");
        assertTrue(Store.loadAll("tdm_finance_main").isEmpty());
    }

    @Test
    void enablingRefusesTwoSelectedTemplatesOfOneOrgAndType() {
        run("list tdm_finance_template", "select 301", "op disable");
        // Two selected templates of one org and type are refused together, so 301 stays disabled.
        assertShown(run("select 301 302", "op enable"), "[tip] 选中的数据中存在重复的数据（“组织”、“模板类型”都相同）。");
        assertEquals("0", Store.load("tdm_finance_template", 301L).getString("enable"));
    }

    @Test
    void notesWithoutAnAttachmentRowKeepTheirFirstUpload() {
        // The notes report's attachment row is deleted, yet a new upload still saves, and the
        // export then downloads good.xlsx.
        addReport("bbfz", "2024-03-01", null);
        run("close");
        Store.delete("tdm_finance_attachment", Store.loadAll("tdm_finance_attachment").get(0).getPkValue());
        Object id = Store.loadAll("tdm_finance_main").get(0).getPkValue();
        run("list tdm_finance_main", "link billno 0", "upload attachment " + DIR + "good.xlsx", "op save", "close");
        assertTrue(line(run("list tdm_finance_main", "select " + id, "op exportdata"), "[download] ").endsWith("/good.xlsx"));
    }

    @Test
    void aBookTypeChangedBackIsStoredBack() {
        addReport("lrb", "2024-03-15", "301");
        run("set accountbookstype 主账簿", "op save", "close", "list tdm_finance_main", "link billno 0");
        // Switching the book type to 副账簿 and back must store 主账簿 again rather than keep the middle
        // value.
        run("set accountbookstype 副账簿", "op save", "set accountbookstype 主账簿", "op save");
        assertEquals("主账簿", Store.loadAll("tdm_finance_main").get(0).getString("accountbookstype"));
    }

    /**
     * Opens the add dialog from the ledger and confirms it; with a null template the step only
     * shows the dialog, as notes (bbfz) reports need.
     */
    private static List<String> addReport(String type, String period, String template) {
        return run("list tdm_finance_main", "op addnew", "set type " + type, "set period " + period,
                template == null ? "show" : "set template " + template, "click btnok");
    }

    /**
     * Always selects template 301 before uploading the one file and confirming.
     */
    private static List<String> importFile(String file) {
        return run("list tdm_finance_main", "op importdata", "select 301", "upload btnupload " + file, "click btnok");
    }

    /** A one-sheet workbook in the import layout with one item row. */
    private static String workbook(String org, String type, String period, String adjust) throws Exception {
        Path file = Files.createTempFile("import", ".xlsx");
        try (Workbook workbook = new XSSFWorkbook(); FileOutputStream out = new FileOutputStream(file.toFile())) {
            Sheet sheet = workbook.createSheet();
            // Column 1 of rows 0 to 2 carries the org code, type name and adjustment flag, column
            // 3 of row 1 carries the period, and row 5 starts with item L001.
            String[][] texts = {{"", org}, {"", type, "", period}, {"", adjust, "", ""}, {"", ""}, {}, {"L001"}};
            for (int r = 0; r < texts.length; r++) {
                Row row = sheet.createRow(r);
                for (int c = 0; c < texts[r].length; c++) {
                    row.createCell(c).setCellValue(texts[r][c]);
                }
            }
            // The amounts 1 and 2 are written as numeric cells in columns 2 and 3, since the loop
            // above writes only text.
            sheet.getRow(5).createCell(2).setCellValue(1);
            sheet.getRow(5).createCell(3).setCellValue(2);
            workbook.write(out);
        }
        return file.toString();
    }

    /**
     * Reads one field from every entryentity row of the top form, as strings.
     */
    private static List<Object> column(String field) {
        List<Object> values = new ArrayList<>();
        for (DynamicObject row : Host.top().getModel().getEntryEntity("entryentity")) {
            values.add(row.getString(field));
        }
        return values;
    }

    private static String line(List<String> shown, String prefix) {
        // Returns the rest of the first shown line that starts with the prefix; if there is none,
        // the test fails with all the shown lines.
        return shown.stream().filter(l -> l.startsWith(prefix)).findFirst().orElseThrow(() -> new AssertionError(shown.toString())).substring(prefix.length());
    }

    private static Sheet sheet(List<String> shown, String prefix) {
        // Opens the file named in that line through the file service and returns its first sheet,
        // turning an IOException into a test failure.
        try (InputStream in = FileServiceFactory.getFileService().getInputStream(line(shown, prefix))) {
            return WorkbookFactory.create(in).getSheetAt(0);
        } catch (java.io.IOException e) {
            throw new AssertionError(e);
        }
    }

    private static String text(Row row, int cell) {
        return row.getCell(cell).getStringCellValue();
    }
}
