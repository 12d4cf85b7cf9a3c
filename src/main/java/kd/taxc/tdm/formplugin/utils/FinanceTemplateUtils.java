package kd.taxc.tdm.formplugin.utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.util.WorkbookUtil;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.tdm.common.util.DateUtils;
import kd.taxc.tdm.formplugin.constant.FinanceReportMappingEnum;

/**
 * 财务报表模板工具：模板、报表类型、报表数据，以及报表的 Excel（引出与引入用同一版式）。
 * Sheet layout: row 0 org number (col 1) and name (col 3); row 1 report type name (col 1) and
 * period yyyy-MM (col 3); row 2 adjust flag 是/否 (col 1) and adjust period (col 3); row 3 account
 * book type (col 1); row 4 column titles; from row 5 one item a row: number, name, the amounts.
 */
public class FinanceTemplateUtils {

    private static final String TDM_FINANCE_TEMPLATE = "tdm_finance_template";
    private static final String TDM_REPORT_TYPE = "tdm_report_type";
    private static final String TDM_FINANCE_MAIN = "tdm_finance_main";
    private static final String PERIOD_PATTERN = "yyyy-MM";
    private static final int FIRST_ITEM_ROW = 5;

    /** The display names of the type's amount fields, by field, as its data entity names them. */
    public static Map<String, LocaleString> queryEntityFieldName(String type) {
        Map<String, LocaleString> names = new LinkedHashMap<>();
        String entityName = FinanceReportMappingEnum.getEntityNameByType(type);
        if (entityName == null) {
            return names;
        }
        for (String field : FinanceReportMappingEnum.getAmountFieldByType(type)) {
            IDataEntityProperty property = EntityMetadataCache.getDataEntityType(entityName).getProperty(field);
            if (property != null) {
                names.put(field, property.getDisplayName());
            }
        }
        return names;
    }

    /** The whole template (its rows included), null when there is none. */
    public static DynamicObject getTemplateObject(Long templateId) {
        if (templateId == null || !QueryServiceHelper.exists(TDM_FINANCE_TEMPLATE, templateId)) {
            return null;
        }
        return BusinessDataServiceHelper.loadSingle(templateId, TDM_FINANCE_TEMPLATE);
    }

    /** The data rows of the report (sbbid), by report item id as text. */
    public static Map<String, DynamicObject> queryReportDatas(String type, Long sbbid) {
        Map<String, DynamicObject> datas = new HashMap<>();
        String entityName = FinanceReportMappingEnum.getEntityNameByType(type);
        if (entityName == null || sbbid == null) {
            return datas;
        }
        String fields = "id,sbbid,ewblxh,reportitem," + String.join(",", FinanceReportMappingEnum.getAmountFieldByType(type));
        for (DynamicObject data : BusinessDataServiceHelper.load(entityName, fields, new QFilter("sbbid", "=", String.valueOf(sbbid)).toArray())) {
            datas.put(data.getString("reportitem"), data);
        }
        return datas;
    }

    /**
     * Writes the report of the type as an Excel file named after name and returns its url: one row
     * per template row, amounts from datas (by item id). Without main and datas it is the empty
     * template to fill in.
     */
    public static String downFinanceExcelFile(String type, String name, DynamicObject main, Map<String, DynamicObject> datas,
            DynamicObjectCollection templateItems) throws IOException {
        List<String> amountFields = FinanceReportMappingEnum.getAmountFieldByType(type);
        Map<String, LocaleString> fieldNames = queryEntityFieldName(type);
        DynamicObject reportType = QueryServiceHelper.queryOne(TDM_REPORT_TYPE, "name", new QFilter("id", "=", type).toArray());
        try (Workbook workbook = new XSSFWorkbook()) {
            Sheet sheet = workbook.createSheet(WorkbookUtil.createSafeSheetName(name));
            boolean filled = main != null;
            String adjust = !filled ? "" : main.getBoolean("isadjust") ? label("是", 0) : label("否", 1);
            addRow(sheet, 0, label("编制组织编码", 2), filled ? main.getString("org.number") : "", label("编制组织名称", 3), filled ? main.getString("org.name") : "");
            addRow(sheet, 1, label("报表类型", 4), reportType == null ? "" : reportType.getString("name"), label("报表期间", 5),
                    filled ? DateUtils.format(main.getDate("skssqq"), PERIOD_PATTERN) : "");
            addRow(sheet, 2, label("是否调整期", 6), adjust, label("调整期间", 7), filled ? main.getString("adjperi") : "");
            addRow(sheet, 3, label("账簿类型", 8), filled ? main.getString("accountbookstype") : "");
            Row titles = addRow(sheet, 4, label("项目编码", 9), label("项目名称", 10));
            for (int i = 0; i < amountFields.size(); i++) {
                LocaleString fieldName = fieldNames.get(amountFields.get(i));
                titles.createCell(i + 2).setCellValue(fieldName == null ? amountFields.get(i) : fieldName.getLocaleValue());
            }
            int rowIndex = FIRST_ITEM_ROW;
            for (DynamicObject templateItem : templateItems) {
                DynamicObject item = templateItem.getDynamicObject("item");
                Row row = addRow(sheet, rowIndex++, item == null ? "" : item.getString("number"), item == null ? "" : item.getString("name"));
                DynamicObject data = datas == null || item == null ? null : datas.get(item.getString("id"));
                for (int i = 0; i < amountFields.size(); i++) {
                    BigDecimal amount = data == null ? null : data.getBigDecimal(amountFields.get(i));
                    if (amount == null) {
                        row.createCell(i + 2);
                    } else {
                        row.createCell(i + 2).setCellValue(amount.doubleValue());
                    }
                }
            }
            return saveAsUrl(workbook, name + ".xlsx");
        }
    }

    /** The adjust flag of an imported sheet: 是 "1", 否 "0", anything else "". */
    public static String convertForImport(String adjustText) {
        String text = adjustText == null ? "" : adjustText.trim();
        if (label("是", 0).equals(text)) {
            return "1";
        }
        return label("否", 1).equals(text) ? "0" : "";
    }

    /** The financial report type of that name, null when there is none. */
    public static DynamicObject getTemplateTypeByName(String name) {
        QFilter filter = new QFilter("name", "=", name).and("maintable", "=", TDM_FINANCE_MAIN);
        return QueryServiceHelper.queryOne(TDM_REPORT_TYPE, "id,number,name", filter.toArray());
    }

    /** Keeps the workbook as a temporary file of the file service and returns its url. */
    static String saveAsUrl(Workbook workbook, String fileName) throws IOException {
        try (ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            workbook.write(out);
            return FileServiceFactory.getFileService().upload(fileName, out.toByteArray());
        }
    }

    /** A new row with text cells. */
    static Row addRow(Sheet sheet, int rowIndex, String... texts) {
        Row row = sheet.createRow(rowIndex);
        for (int i = 0; i < texts.length; i++) {
            row.createCell(i).setCellValue(texts[i] == null ? "" : texts[i]);
        }
        return row;
    }

    private static String label(String text, int index) {
        return ResManager.loadKDString(text, "FinanceTemplateUtils_" + index, "taxc-tdm-formplugin", new Object[0]);
    }
}
