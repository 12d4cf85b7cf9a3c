/*
 * Imports financial reports from uploaded .xlsx files into the main finance entity and its
 * per-type item entities, against a report template that the user picks in the embedded list.
 * Uploaded files are kept in two places: the page cache key "_file_list_", which holds a
 * Base64-serialized list of maps, and the "upload_urls" entry grid. upload, remove and the delete
 * button update these two stores. The OK button runs saveImportDatas, which passes each file to
 * handleInputStream. handleInputStream reads every sheet as one report, checks its header rows,
 * builds main and item records, and saves them. Clicking a template name in the list downloads a
 * generated Excel file built from that template.
 */
package kd.taxc.tdm.formplugin.finance;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.exception.KDBizException;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.control.Control;
import kd.bos.form.control.Image;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.upload.UploadOption;
import kd.taxc.bdtaxr.common.tctb.common.util.PermissionUtils;
import kd.taxc.tdm.common.util.AppLogUtils;
import kd.taxc.tdm.common.util.DBUtils;
import kd.taxc.tdm.common.util.DateUtils;
import kd.taxc.tdm.common.util.EmptyCheckUtils;
import kd.taxc.tdm.common.util.StringUtil;
import kd.taxc.tdm.formplugin.constant.FinanceReportMappingEnum;
import kd.taxc.tdm.formplugin.utils.FinanceTemplateUtils;

import org.apache.commons.lang3.ObjectUtils;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;

/**
 * description: 批量导入插件
 */
public class FinanceImportPlugin extends AbstractFormPlugin implements UploadListener, HyperLinkClickListener {

    private static Log logger = LogFactory.getLog(FinanceImportPlugin.class);

    /**
     * Entity number of the main report record; it is used for id generation, the duplicate query
     * and the operation log.
     */
    private static final String TDM_FINANCE_MAIN = "tdm_finance_main";
    /**
     * Maps a report type number to the item entity used to turn item numbers into item ids; each
     * pair of keys differing only by the "hb" prefix shares one item entity, and a type missing
     * from this map yields a null entity name.
     */
    private static final Map<String, String> typeToItemEntity = new HashMap<>();
    static {
        typeToItemEntity.put("lrb", "tdm_item_lrb");
        typeToItemEntity.put("hblrb", "tdm_item_lrb");
        typeToItemEntity.put("zcfzb", "tdm_item_zcfzb");
        typeToItemEntity.put("hbzcfzb", "tdm_item_zcfzb");
        typeToItemEntity.put("xjllb", "tdm_item_xjllb");
        typeToItemEntity.put("hbxjllb", "tdm_item_xjllb");
        typeToItemEntity.put("syzqybdb", "tdm_item_qybdb");
        typeToItemEntity.put("hbsyzqybdb", "tdm_item_qybdb");
    }

    @Override
    public void registerListener(EventObject e) {
        // Registers all five buttons, the upload image and the list hyperlink, so that click,
        // upload, remove and hyperLinkClick below receive their events.
        addClickListeners("btnok", "btnupload", "btndownload","btndel", "buttondownload");
        Image uploadImage = this.getControl("btnupload");
        uploadImage.addUploadListener(this);
        BillList billList = this.getControl("billlistap");
        billList.addHyperClickListener(this);
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        BillList billList = this.getControl("billlistap");
        // The caller can pass template ids under "templatetypelist" to narrow the list; when that
        // parameter is absent or empty no filter is set and every template is listed.
        Object templatetypelist = this.getView().getFormShowParameter().getCustomParams().get("templatetypelist");
        if(ObjectUtils.isNotEmpty(templatetypelist)){
            billList.setFilter(new QFilter("id","in",templatetypelist));
        }
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent hyperLinkClickEvent) {
        // Only the "name" column triggers a download; clicks on other hyperlink columns are
        // ignored.
        if("name".equals(hyperLinkClickEvent.getFieldName())) {
            BillList list = (BillList) hyperLinkClickEvent.getSource();
            ListSelectedRow currentSelectedRowInfo = list.getCurrentSelectedRowInfo();
            // The list's primary key is cast straight to Long, so the list must be keyed by long
            // ids.
            Long templateId = (Long) currentSelectedRowInfo.getPrimaryKeyValue();
            DynamicObject template = FinanceTemplateUtils.getTemplateObject(templateId);
            if(template == null){
                this.getView().showErrorNotification(ResManager.loadKDString("导出失败，模板不存在。","FinanceImportPlugin_0","taxc-tdm-formplugin"));
                return;
            }
            try {
                DynamicObjectCollection templateItems = template.getDynamicObjectCollection("entryentity");
                String name = template.getString("templatetype.name");
                String type = template.getString("templatetype.number");
                // Builds the Excel file from the template's entry rows and its type name and
                // number, and returns a URL for it; any failure while building or opening it lands
                // in the catch below.
                String url = FinanceTemplateUtils.downFinanceExcelFile(type, name, null, null, templateItems);
                //处理容器权限
                String serviceAppId = this.getView().getFormShowParameter().getServiceAppId();
                String entityNum = "tdm_finance_template";
                // The generated file URL is registered in the temporary-file permission cache,
                // together with the app id and the template entity number, before the view opens
                // it.
                PermissionUtils.putTempFilePermissionCache(url,serviceAppId,entityNum,"4730fc9f000004ae");
                this.getView().openUrl(url);
            } catch (Exception e) {
                logger.error("导出失败：", e);
                this.getView().showErrorNotification(ResManager.loadKDString("导出失败。","FinanceImportPlugin_24","taxc-tdm-formplugin"));
            }
        }
    }

    @Override
    public void click(EventObject evt) {
        BillList billList = this.getControl("billlistap");
        // The selection is read for every button, although only upload and OK use it.
        ListSelectedRowCollection selectedRows = billList.getSelectedRows();
        Control control = (Control) evt.getSource();
        if ("btnupload".equals(control.getKey())) {
            if (selectedRows.size() <= 0){
                this.getView().showErrorNotification(ResManager.loadKDString("请先选择报表模板。","FinanceImportPlugin_1","taxc-tdm-formplugin"));
                return;
            }
            UploadOption opt = new UploadOption();
            opt.setMultiple(true);
            opt.setTitle(ResManager.loadKDString("上传数据文件","FinanceImportPlugin_2","taxc-tdm-formplugin"));
            opt.setSuffix(".xlsx");
            // Each upload is limited to .xlsx files of at most 20*1024*1024 = 20,971,520 bytes,
            // and several files may be chosen at once.
            opt.setLimitSize(20*1024*1024);
            getView().showUpload(opt,"btnupload");
        }else if("btnok".equals(control.getKey())){
            if (selectedRows.size() <= 0){
                this.getView().showErrorNotification(ResManager.loadKDString("请先选择报表模板。","FinanceImportPlugin_1","taxc-tdm-formplugin"));
                return;
            }
            String file_list = this.getPageCache().get("_file_list_");
            if(StringUtils.isEmpty(file_list)){
                this.getView().showErrorNotification(ResManager.loadKDString("请选择上传文件","FinanceImportPlugin_3","taxc-tdm-formplugin"));
                return;
            }
            // The cached value is the Base64 form of the list written by upload, remove and the
            // delete button, so it deserializes back to a list of file maps.
            List<Map<String, Object>> filelist = (List<Map<String, Object>>)SerializationUtils.deSerializeFromBase64(file_list);

            // Between one and three files are accepted per import; four or more cached files block
            // the import until some are deleted.
            if (filelist.size() > 3 || filelist.size() == 0){
                this.getView().showErrorNotification(ResManager.loadKDString("请选择不多于3个文件上传","FinanceImportPlugin_4","taxc-tdm-formplugin"));
                return;
            }
            // Only the first selected row is used as the template, even when several rows are
            // selected.
            Long templateId = (Long) selectedRows.get(0).getPrimaryKeyValue();
            StringBuilder errorMsg = saveImportDatas(templateId, filelist);
            // On any error the dialog stays open and nothing is returned to the parent, so the
            // user can change files and retry; rows saved from files that succeeded earlier in the
            // same run stay saved.
            if (errorMsg.length() > 0) {
                String opName = ResManager.loadKDString("引入数据","FinanceImportPlugin_25","taxc-tdm-formplugin");
                String opDesc = errorMsg.toString();
                AppLogUtils.addLog(TDM_FINANCE_MAIN,opName,opDesc);

                this.getView().showErrorNotification(errorMsg.toString());
                return;
            }
            String opName = ResManager.loadKDString("引入数据","FinanceImportPlugin_25","taxc-tdm-formplugin");
            String opDesc = ResManager.loadKDString("导入成功","FinanceImportPlugin_5","taxc-tdm-formplugin");
            AppLogUtils.addLog(TDM_FINANCE_MAIN,opName,opDesc);

            this.getView().showSuccessNotification(ResManager.loadKDString("导入成功","FinanceImportPlugin_5","taxc-tdm-formplugin"));
            // The parent form receives "success" only when every file imported without error; the
            // dialog then closes.
            this.getView().returnDataToParent("success");
            this.getView().close();
        } else if ("btndel".equals(control.getKey())) {
            // Removes the current "upload_urls" row and the cache entry with the same url, so that
            // the grid and the page cache list stay in step.
            int index = this.getModel().getEntryCurrentRowIndex("upload_urls");
            String file_list = this.getPageCache().get("_file_list_");
            List<Map<String, Object>> filelist = StringUtils.isBlank(file_list) ? new ArrayList<>() : (List<Map<String, Object>>) SerializationUtils.deSerializeFromBase64(file_list);
            String url = (String) this.getModel().getValue("url", index);
            filelist.removeIf(file -> file.get("url").equals(url));
            this.getPageCache().put("_file_list_", SerializationUtils.serializeToBase64(filelist));
            this.getModel().deleteEntryRow("upload_urls",index);
        }
    }

    /**
     * @description: 数据入库
     */
    private StringBuilder saveImportDatas(Long templateId,List<Map<String, Object>> filelist) {
        // Imports the files in list order and collects one message per failed file, so a bad file
        // does not stop the later ones; an empty builder means every file was saved.
        StringBuilder message = new StringBuilder();
        DynamicObject template = FinanceTemplateUtils.getTemplateObject(templateId);
        if(template == null){
            message.append(ResManager.loadKDString("导入失败，模板不存在。","FinanceImportPlugin_6","taxc-tdm-formplugin"));
            return message;
        }
        FileService service = FileServiceFactory.getAttachmentFileService();
        for(int i = 0; i < filelist.size();i++) {
            Map<String, Object> fileMap = filelist.get(i);
            String file_url = (String) fileMap.get("url");
            String fileName = (String) fileMap.get("name1");
            // This check throws outside the per-file try below, so a blank url ends the whole loop
            // and is not added to the collected messages.
            if (StringUtils.isBlank(file_url)) {
                throw new KDBizException(ResManager.loadKDString("请先上传导入数据","FinanceImportPlugin_7","taxc-tdm-formplugin"));
            }
            // The stream is opened before the try and closed in the finally, whether or not the
            // import of this file succeeds.
            InputStream inputStream = service.getInputStream(file_url);
            try {
                // The selected template's type name is passed along so that each sheet's declared
                // report type can be compared with it.
                handleInputStream(inputStream,templateId,template.getString("templatetype.name"));
            } catch (RuntimeException e) {
                logger.error("saveImportDatas",e);
                String error = e.getMessage();
                // Exceptions that carry no message get a generic hint to pick the matching
                // template; all others are reported with their own text.
                if(StringUtils.isBlank(error)){
                    message.append(ResManager.loadKDString("导入失败，请选择正确的报表模板数据导入。","FinanceImportPlugin_8","taxc-tdm-formplugin"));
                }else {
                    message.append(ResManager.loadKDString("导入失败！错误信息：","FinanceImportPlugin_9","taxc-tdm-formplugin")).append(error).append("\r\n");
                }
            } finally {
                closeQuietly(inputStream);
            }
        }
        return message;
    }

    /**
     * Treats every sheet as one report. Row 0 holds the org number in column B. Row 1 holds the
     * type name in B and the period in D. Row 2 holds the adjust flag in B and the adjust period
     * in D. Row 3 holds the account books type in B. Row 4 is skipped, and rows from 5 onward are
     * items. Records are saved only after all sheets pass, so one failing sheet saves nothing from
     * this file.
     */
    private void handleInputStream(InputStream inputStream,Long templateId,String templateName) {
        StringBuilder errorMsg = new StringBuilder();
        Workbook workbook = null;
        try {
            // Any failure to parse the stream as a workbook is reported as a request to upload an
            // Excel file.
            workbook = WorkbookFactory.create(inputStream);
        } catch (Exception e) {
            throw new KDBizException(ResManager.loadKDString("请上传Excel格式文件","FinanceImportPlugin_10","taxc-tdm-formplugin"));
        }
        try {
        Iterator<Sheet> it = workbook.sheetIterator();
        List<DynamicObject> saveMainList = new ArrayList<>();
        List<DynamicObject> saveSubList = new ArrayList<>();
        List<String> itemNumberList = new ArrayList<>();
        String type = "";
        String typeName = "";
        String entityName = "";
        while (it.hasNext()) {
            Sheet sheet = it.next();
            // A fresh main id for each sheet; it becomes the main record's id and each item's
            // "sbbid" link, which ties the items to their report.
            Long sbbid = DBUtils.getLongId(TDM_FINANCE_MAIN);
            String orgNumber = "";
            String period = "";
            String isAdjust = "";
            String adjPeri = "";
            // The row checks rely on order: row 3 uses the org number and type name read from rows
            // 0 and 1, and item rows use the type and entity name set at row 3.
            for (Row row : sheet) {
                int rowNum = row.getRowNum();
                if(rowNum == 0){
                    orgNumber =  row.getCell(1).getStringCellValue();
                }
                if (rowNum == 1) {
                    typeName =  row.getCell(1).getStringCellValue();
                    period = row.getCell(3).getStringCellValue();
                    if(StringUtils.isBlank(orgNumber)){
                        errorMsg.append(ResManager.loadKDString("编制组织编码、","FinanceImportPlugin_11","taxc-tdm-formplugin"));
                    }
                    if(StringUtils.isBlank(typeName)){
                        errorMsg.append(ResManager.loadKDString("报表类型、","FinanceImportPlugin_12","taxc-tdm-formplugin"));
                    }
                    if(StringUtils.isBlank(period)){
                        errorMsg.append(ResManager.loadKDString("报表期间、","FinanceImportPlugin_13","taxc-tdm-formplugin"));
                    }
                    if(errorMsg.length() > 0){
                        // Cuts the trailing separator; for example, if the org number and period
                        // are both blank, the text "编制组织编码、报表期间、" is cut at its last "、" and
                        // becomes "编制组织编码、报表期间".
                        String msg = errorMsg.toString().substring(0, errorMsg.lastIndexOf("、"));
                        throw new KDBizException(String.format(ResManager.loadKDString("请填写%s。","FinanceImportPlugin_14","taxc-tdm-formplugin"),msg));
                    }
                    // The sheet must declare exactly the selected template's type name; otherwise
                    // the file is rejected as being for another template.
                    if(!templateName.equals(typeName)){
                        throw new KDBizException(ResManager.loadKDString("请选择正确的模板引入","FinanceImportPlugin_15","taxc-tdm-formplugin"));
                    }
                }
                if(rowNum == 2){
                    try {
                        // Reading a numeric cell as a string throws IllegalStateException, which
                        // is reported here as an invalid adjust value.
                        isAdjust = row.getCell(1).getStringCellValue();
                    } catch (IllegalStateException ise) {
                        throw new KDBizException(ResManager.loadKDString("调整期值不正确。","FinanceImportPlugin_16","taxc-tdm-formplugin"));
                    }
                    if(EmptyCheckUtils.isEmpty(isAdjust)){
                        throw new KDBizException(ResManager.loadKDString("调整期不能为空。","FinanceImportPlugin_17","taxc-tdm-formplugin"));
                    }
                    // Converts the adjust text shown in the sheet into its stored value; an empty
                    // result means the text was not recognised.
                    isAdjust = FinanceTemplateUtils.convertForImport(isAdjust);
                    if(EmptyCheckUtils.isEmpty(isAdjust)){
                        throw new KDBizException(ResManager.loadKDString("调整期值不正确。","FinanceImportPlugin_16","taxc-tdm-formplugin"));
                    }
                    adjPeri = row.getCell(3).getStringCellValue();
                    if(adjPeri.length() > 50){
                        throw new KDBizException(ResManager.loadKDString("调整期间超过长度限制。","FinanceImportPlugin_18","taxc-tdm-formplugin"));
                    }
                    // For a non-adjusting report the adjust period is cleared, so the stored
                    // record and the duplicate query both use an empty adjust period.
                    if(StringUtil.equals(isAdjust,"0")){
                        adjPeri = "";
                    }
                }
                if(rowNum == 3){
                    String accountbookstype =  row.getCell(1).getStringCellValue();
                    // A blank org number returns null without a query, so a missing org and an
                    // unknown org give the same error.
                    DynamicObject org1 = queryOrgByNumber(orgNumber);
                    if(org1 == null){
                        throw new KDBizException(String.format(ResManager.loadKDString("编码为：%s的核算组织不存在","FinanceImportPlugin_19","taxc-tdm-formplugin"),orgNumber));
                    }
                    DynamicObject typeObject = FinanceTemplateUtils.getTemplateTypeByName(typeName);
                    if(typeObject == null){
                        throw new KDBizException(ResManager.loadKDString("报表类型不存在。","FinanceImportPlugin_20","taxc-tdm-formplugin"));
                    }
                    // The type number chosen here selects the item entity name and, for each item
                    // row, the list of amount fields.
                    type = typeObject.getString("number");
                    entityName = FinanceReportMappingEnum.getEntityNameByType(type);

                    // Rejects the sheet when the org is not an accounting org, when the period is
                    // not yyyy-MM, or when an identical report already exists.
                    StringBuilder message = checkMainTableDatas(orgNumber, org1, period, type,typeName,accountbookstype,isAdjust,adjPeri);
                    if(message.length()> 0){
                        throw new KDBizException(message.toString());
                    }
                    saveMainList.add(buildMainTableData(sbbid,org1,period,type,accountbookstype,templateId,isAdjust,adjPeri));
                }
                if(rowNum >= 5){
                    // The amount fields are looked up again for every item row, based on the type
                    // set at row 3.
                    List<String> amountFields = FinanceReportMappingEnum.getAmountFieldByType(type);
                    DynamicObject itemObj = BusinessDataServiceHelper.newDynamicObject(entityName);
                    Long subid = DBUtils.getLongId(entityName);
                    itemObj.set("id", subid);
                    itemObj.set("sbbid", sbbid);
                    // Both fields hold the raw item number from column A for now; it is replaced
                    // by the item id below when the number is found.
                    itemObj.set("ewblxh", row.getCell(0).getStringCellValue());
                    itemObj.set("reportitem", row.getCell(0).getStringCellValue());
                    itemNumberList.add(row.getCell(0).getStringCellValue());
                    setAmountValue(amountFields,itemObj,row);
                    saveSubList.add(itemObj);
                }
            }
        }
        // Nothing is saved when no sheet reached row 3; the item lookup uses the type left by the
        // last sheet processed and the item numbers collected from every sheet.
        if(saveMainList.size()>0) {
            //计算项目指标赋值
            String itemEntity = typeToItemEntity.get(type);
            DynamicObjectCollection colls = QueryServiceHelper.query(itemEntity, "id,number",
                    new QFilter[]{new QFilter("number", "in", itemNumberList.toArray(new String[0]))});
            Map<String,Long> itemIdMap = new HashMap<>(colls.size());
            for(DynamicObject collItem : colls){
                itemIdMap.put(collItem.getString("number"),collItem.getLong("id"));
            }
            saveSubList.forEach(subItem -> {
                // Item rows whose number has no match in the item entity keep the raw number text
                // in both fields.
                if(itemIdMap.containsKey(subItem.get("reportitem"))){
                    subItem.set("ewblxh",itemIdMap.get(subItem.get("reportitem")));
                    subItem.set("reportitem",itemIdMap.get(subItem.get("reportitem")));
                }
            });
            // Main records are saved before their items, which point to them through "sbbid".
            SaveServiceHelper.save(saveMainList.toArray(new DynamicObject[0]));
            SaveServiceHelper.save(saveSubList.toArray(new DynamicObject[0]));
        }
        } finally {
            // The workbook is closed on success and on every exception thrown above.
            closeQuietly(workbook);
        }
    }

    /**
     * Ignores null and logs close failures instead of throwing them, so a close error neither
     * hides the import error being raised nor stops the loop over files.
     */
    private static void closeQuietly(AutoCloseable closeable) {
        if (closeable == null) {
            return;
        }
        try {
            closeable.close();
        } catch (Exception e) {
            logger.error("closeQuietly", e);
        }
    }

    /**
     * Amount field i is read from column i+2, because columns A and B come first; with three
     * fields, columns C, D and E (indexes 2, 3 and 4) are read. A text cell makes
     * getNumericCellValue throw, and saveImportDatas reports that error for the file.
     */
    private void setAmountValue(List<String> amountFields, DynamicObject itemObj, Row row) {
        for (int i = 0; i < amountFields.size(); i++) {
            String field = amountFields.get(i);
            //金额从下标为2的列开始
            itemObj.set(field,row.getCell(i+2).getNumericCellValue());
        }
    }

    /**
     * Returns at the first failed check, so the message holds at most one reason; an empty builder
     * means the sheet may be imported.
     */
    private StringBuilder checkMainTableDatas(String orgNumber, DynamicObject org,String period, String type,String typeName,String accountbookstype,String isAdjust,String adjPeri) {
        StringBuilder msg = new StringBuilder();
        if (!org.getBoolean("fisaccounting")) {
            return msg.append(ResManager.loadKDString("该组织不是核算组织","FinanceImportPlugin_21","taxc-tdm-formplugin"));
        }
        Date periodDate = null;
        try {
            // The period text must parse as yyyy-MM; a parse failure is logged and reported
            // without running the duplicate query.
            periodDate = DateUtils.stringToDate(period,"yyyy-MM");
        } catch (Exception e) {
            logger.error("FinanceImportPlugin checkMainTableDatas",e);
            msg.append(ResManager.loadKDString("日期格式错误,正确格式为:yyyy-MM","FinanceImportPlugin_22","taxc-tdm-formplugin"));
            return msg;
        }
        List<QFilter> filters = new ArrayList<>();
        // A report counts as a duplicate only when all six values match: org, type, first day of
        // the period's month, account books type, adjust flag and adjust period.
        filters.add(new QFilter("org.id", "=", org.getLong("id")));
        filters.add(new QFilter("templatetype", "=", type));
        filters.add(new QFilter("skssqq", "=", DateUtils.getFirstDateOfMonth(periodDate)));
        filters.add(new QFilter("accountbookstype", "=", accountbookstype));
        filters.add(new QFilter("isadjust", "=", isAdjust));
        filters.add(new QFilter("adjperi", "=", adjPeri));
        DynamicObjectCollection mainColls = QueryServiceHelper.query(TDM_FINANCE_MAIN, "id",
                filters.toArray(new QFilter[filters.size()]));
        // Any existing match blocks the import; the message names the org, the period and the
        // type, and tells the user to delete the existing report first.
        if(mainColls.size() > 0){
            msg.append(String.format(ResManager.loadKDString("%1$s%2$s%3$s已存在同一调整期的%4$s，如需更新，请删除后再引入。","FinanceImportPlugin_23","taxc-tdm-formplugin"),orgNumber,org.getString("name"),DateUtils.format(periodDate,DateUtils.YYYYMM_CHINESE),typeName));
        }
        return msg;
    }

    private DynamicObject queryOrgByNumber(String orgNumber) {
        if(StringUtils.isBlank(orgNumber)){
            return null;
        }
        // Also fetches "fisaccounting", which checkMainTableDatas reads to reject orgs that are
        // not accounting orgs.
        return QueryServiceHelper.queryOne("bos_org", "id,number,name,fisaccounting",
                new QFilter("number","=", orgNumber).toArray());
    }


    /**
     * The period is parsed again here; by this point checkMainTableDatas has already accepted its
     * yyyy-MM format.
     */
    private DynamicObject buildMainTableData(Long id,DynamicObject org,String period, String typeId,String accountbookstype,Long templateId,String isAdjust,String adjPeri){
        Date periodDate = DateUtils.stringToDate(period,"yyyy-MM");
        DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject(TDM_FINANCE_MAIN);
        dynamicObject.set("id", id);
        dynamicObject.set("org",org.getString("id"));
        dynamicObject.set("bzorg",org.getString("name"));
        // The type number is stored both as the type and as the template type, and the duplicate
        // query filters on the template type.
        dynamicObject.set("type",typeId);
        dynamicObject.set("templatetype",typeId);
        dynamicObject.set("template",templateId);
        dynamicObject.set("peirod",DateUtils.format(periodDate,DateUtils.YYYYMM_CHINESE));
        // The report covers the whole month of the period, from its first day to its last.
        dynamicObject.set("skssqq",DateUtils.getFirstDateOfMonth(periodDate));
        dynamicObject.set("skssqz",DateUtils.getLastDateOfMonth(periodDate));
        dynamicObject.set("isadjust",isAdjust);
        dynamicObject.set("adjperi",adjPeri);
        // Fixed source markers record that this main record came from a template import.
        dynamicObject.set("datasource","mbyr");
        dynamicObject.set("sourcesystem","ierp");
        dynamicObject.set("accountbookstype",accountbookstype);
        return dynamicObject;
    }

    @Override
    public void upload(UploadEvent evt) {
        // Merges each new upload into the existing cached list, so uploads made in several rounds
        // add up.
        String cacheUrls = this.getPageCache().get("_file_list_");
        List<Map<String, Object>> filelist = StringUtils.isBlank(cacheUrls) ? new ArrayList<>() : (List<Map<String, Object>>) SerializationUtils.deSerializeFromBase64(cacheUrls);
        Object[] urls = evt.getUrls();
        // Rows are added between beginInit and endInit, and the grid is refreshed once through
        // updateView afterwards.
        this.getModel().beginInit();
        for (int i = 0; i < urls.length; i++) {
            if (urls[i] != null) {
                String urlStr = ((Map<String, String>) urls[i]).get("url");
                String urlName = ((Map<String, String>) urls[i]).get("name");
                if (StringUtils.isNotBlank(urlStr)) {
                    // The whole upload map is cached, keeping its "url" for the OK and delete
                    // buttons and its "uid" for remove.
                    filelist.add((Map<String, Object>) urls[i]);
                    int index = this.getModel().createNewEntryRow("upload_urls");
                    this.getModel().setValue("name1", urlName, index);
                    this.getModel().setValue("url", urlStr, index);
                }
            }
        }
        this.getModel().endInit();
        this.getView().updateView("upload_urls");
        this.getPageCache().put("_file_list_", SerializationUtils.serializeToBase64(filelist));
    }

    @Override
    public void remove(UploadEvent evt) {
        // Drops every cached file whose "uid" matches a file removed in the upload control.
        String cacheUrls = this.getPageCache().get("_file_list_");
        List<Map<String, Object>> filelist = StringUtils.isBlank(cacheUrls) ? new ArrayList<>() : (List<Map<String, Object>>) SerializationUtils.deSerializeFromBase64(cacheUrls);
        for (Object url : evt.getUrls()) {
            filelist.removeIf(file -> file.get("uid").equals(((Map<String, String>) url).get("uid")));
        }
        this.getPageCache().put("_file_list_", SerializationUtils.serializeToBase64(filelist));
    }
}
