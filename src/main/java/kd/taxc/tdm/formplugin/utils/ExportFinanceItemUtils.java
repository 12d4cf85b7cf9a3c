/*
 * Builds an xlsx workbook in memory for one report item tree node and hands it to
 * FinanceTemplateUtils, which writes the rows and uploads the file. Each map entry becomes one
 * row: the key as the item number in column 0, then its texts.
 */
package kd.taxc.tdm.formplugin.utils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.util.WorkbookUtil;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

import kd.bos.dataentity.resource.ResManager;
import kd.taxc.tdm.formplugin.constant.ReportItemTreeEnum;

/**
 * 财务报表项目引出。
 */
public class ExportFinanceItemUtils {

    /**
     * Writes the items of the tree node as an Excel file and returns its url: a title row, then one
     * row per item number (in number order) with its name, formula, fetch method, parent number and
     * parent name.
     */
    public static String downloadExcelFile(String nodeId, Map<String, List<String>> items) throws IOException {
        String name = ReportItemTreeEnum.getTextById(nodeId);
        // try-with-resources closes the workbook after saveAsUrl has written it, also when writing
        // or uploading throws.
        try (Workbook workbook = new XSSFWorkbook()) {
            // createSafeSheetName replaces characters Excel forbids in sheet names and cuts the
            // name to 31 characters, so any node text gives a valid sheet.
            Sheet sheet = workbook.createSheet(WorkbookUtil.createSafeSheetName(name));
            FinanceTemplateUtils.addRow(sheet, 0,
                    ResManager.loadKDString("项目编码", "ExportFinanceItemUtils_0", "taxc-tdm-formplugin", new Object[0]),
                    ResManager.loadKDString("项目名称", "ExportFinanceItemUtils_1", "taxc-tdm-formplugin", new Object[0]),
                    ResManager.loadKDString("公式", "ExportFinanceItemUtils_2", "taxc-tdm-formplugin", new Object[0]),
                    ResManager.loadKDString("取数方式", "ExportFinanceItemUtils_3", "taxc-tdm-formplugin", new Object[0]),
                    ResManager.loadKDString("上级项目编码", "ExportFinanceItemUtils_4", "taxc-tdm-formplugin", new Object[0]),
                    ResManager.loadKDString("上级项目名称", "ExportFinanceItemUtils_5", "taxc-tdm-formplugin", new Object[0]));
            int rowIndex = 1;
            // The TreeMap sorts by the number as text, so "10" comes before "2". The caller's map
            // itself is not reordered.
            for (Map.Entry<String, List<String>> item : new TreeMap<>(items).entrySet()) {
                List<String> texts = new ArrayList<>();
                texts.add(item.getKey());
                // The texts follow the number in the list's own order, so they must match the
                // title columns. A shorter list leaves the last columns empty.
                texts.addAll(item.getValue());
                FinanceTemplateUtils.addRow(sheet, rowIndex++, texts.toArray(new String[0]));
            }
            // The file takes the node text plus ".xlsx" as its name, not the sanitized sheet name.
            return FinanceTemplateUtils.saveAsUrl(workbook, name + ".xlsx");
        }
    }
}
