/*
 * Gathers the people rows of every bill the operation ran on, pairs each row with its bill's
 * period text, and writes them under one header row on a single sheet. Column 0 holds the period
 * and the next columns follow FIELDS. The workbook bytes go to the attachment file service, and
 * the returned url is put into the interaction context. When there are no people, the code only
 * sets a message and uploads nothing.
 */
package kd.taxc.tdm.formplugin.yhgl;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.property.ComboProp;
import kd.bos.exception.KDBizException;
import kd.bos.fileservice.FileServiceFactory;
import kd.taxc.bdtaxr.common.util.date.DateUtils;

/**
 * 特殊群体减免引出人员明细（exportsheet）：the people rows of the bills are written to an .xlsx
 * (one line per person, led by the bill's period), saved through the file service; its url goes
 * to the page as the custom show parameter "url".
 */
public class TsqtReductExportSheetOp extends AbstractOperationServicePlugIn {

    /**
     * Day pattern for both the period text and date cells, so the two read alike.
     */
    private static final String DAY = "yyyy-MM-dd";
    /**
     * FIELDS[i] lands in column i + 1; each name is read as a property of the entry type for the
     * header and as the value key on each person.
     */
    private static final String[] FIELDS = {"taxorg", "staffname", "idnumber", "type", "certcode", "ssstartmonth", "leavedate",
            "workyear", "bndkcjyfs", "sjgzyfs", "bnkjmed", "ycjjmed", "bqkcjjmed", "sykcjjmed"};

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        // periods and people grow in step, one entry per person, so index r matches in both; a
        // bill with three people adds its period three times.
        List<String> periods = new ArrayList<>();
        List<DynamicObject> people = new ArrayList<>();
        for (DynamicObject bill : e.getDataEntities()) {
            String period = DateUtils.getStartToEndDate(bill.getDate("startdate"), bill.getDate("enddate"), DAY);
            for (DynamicObject person : bill.getDynamicObjectCollection("entryentity")) {
                periods.add(period);
                people.add(person);
            }
        }
        // Also reached when no bill was passed; returning here keeps the code below from reading
        // people.get(0).
        if (people.isEmpty()) {
            this.getOperationResult().setMessage(ResManager.loadKDString("所选单据没有人员明细，无需引出。", "TsqtReductExportSheetOp_0",
                    "taxc-tdm-formplugin", new Object[0]));
            return;
        }
        String title = ResManager.loadKDString("特殊群体减免人员明细", "TsqtReductExportSheetOp_1", "taxc-tdm-formplugin", new Object[0]);
        try (XSSFWorkbook workbook = new XSSFWorkbook(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            Sheet sheet = workbook.createSheet(title);
            Row header = sheet.createRow(0);
            // Column 0 carries the period, so its header is the display name of the first bill's
            // startdate property.
            header.createCell(0).setCellValue(e.getDataEntities()[0].getDataEntityType().getProperty("startdate").getDisplayName().getLocaleValue());
            // Headers and cell handling use the first person's entry type for every row.
            DynamicObjectType rowType = people.get(0).getDataEntityType();
            for (int i = 0; i < FIELDS.length; i++) {
                header.createCell(i + 1).setCellValue(rowType.getProperty(FIELDS[i]).getDisplayName().getLocaleValue());
            }
            for (int r = 0; r < people.size(); r++) {
                // Row 0 is the header, so person r goes to sheet row r + 1.
                Row row = sheet.createRow(r + 1);
                row.createCell(0).setCellValue(periods.get(r));
                for (int i = 0; i < FIELDS.length; i++) {
                    setCell(row, i + 1, rowType.getProperty(FIELDS[i]), people.get(r).get(FIELDS[i]));
                }
            }
            workbook.write(out);
            String url = FileServiceFactory.getAttachmentFileService().upload(title + ".xlsx", out.toByteArray());
            this.getOperationResult().getInteractionContext().getCustShowParameter().put("url", url);
        } catch (IOException ex) {
            throw new KDBizException(ex.getMessage());
        }
    }

    /** Numbers as numbers, dates as days, basedata by name, combo values by caption. */
    private static void setCell(Row row, int column, IDataEntityProperty property, Object value) {
        // Checks run in this order, so a combo caption is looked up only for a non-null value that
        // is not a number, date or data object, and null ends as an empty cell.
        if (value instanceof Number) {
            row.createCell(column).setCellValue(((Number) value).doubleValue());
        } else if (value instanceof Date) {
            row.createCell(column).setCellValue(DateUtils.format((Date) value, DAY));
        } else if (value instanceof DynamicObject) {
            row.createCell(column).setCellValue(((DynamicObject) value).getString("name"));
        } else if (property instanceof ComboProp && value != null) {
            row.createCell(column).setCellValue(((ComboProp) property).getItemByName(value.toString()));
        } else {
            row.createCell(column).setCellValue(value == null ? "" : value.toString());
        }
    }
}
