/*
 * Shows one data-comparison result in a form: a parameter entry ("entryentity") describing the
 * compared range, header fields copied from the result, and a log entry ("entrylog") with one row
 * per log record. Every step finds the same result through the "resultid" custom parameter of the
 * form's show parameter. Both entries are filled when new data is created and again after a
 * successful "refreshdata" operation. A successful "retry" operation submits a retry job, but only
 * for a result whose stored state is the fail state.
 */
package kd.taxc.tdm.formplugin.datacompare;

import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.taxc.tdm.business.datacompare.DataCompareBizBusiness;
import kd.taxc.tdm.business.datacompare.DataCompareDataBusiness;
import kd.taxc.tdm.business.datacompare.enums.ResultLogStateEnum;
import kd.taxc.tdm.business.datacompare.enums.ResultStateEnum;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

 public class DataCompareResultLogPlugin extends AbstractFormPlugin {
     private static String[] COLUMNS = new String[] { "org", "period", "booktype", "state", "starttime", "endtime", "source_count",
             "tar_count" };
 
     @Override
     public void afterCreateNewData(EventObject e) {
         super.afterCreateNewData(e);
         loadRangeData();
         loadLogData();
     }
 
     private void loadRangeData() {
         // Clearing first keeps a refresh from appending a second set of parameter rows under the
         // old ones.
         this.getModel().deleteEntryData("entryentity");
         //  加载结果相关信息
         Long resultid = (Long) this.getView().getFormShowParameter().getCustomParam("resultid");
         DynamicObject result = DataCompareDataBusiness.loadSingle(resultid, "tdm_dc_result");
         //  范围设置相关信息
         String dataRangeText = result.getString("datarange_tag");
         // When the range JSON is blank, no parameter rows are created, but the header fields
         // below are still set.
         if (StringUtils.isNotBlank(dataRangeText)) {
             // Ids read back from JSON are turned into Long through toString, so a value such as
             // 100 or "100" becomes 100L whatever numeric type the parser produced.
             Map<String, Object> dataRange = (Map<String, Object>) SerializationUtils.fromJsonString(dataRangeText, HashMap.class);
             List<Object> orgIds_db = (List<Object>) dataRange.get("orgIds");
             List<Object> bookTypeIds_db = (List<Object>) dataRange.get("bookTypeIds");
             List<String> rootAccountNumbers_db = (List<String>) dataRange.get("rootAccountNumbers");
             String startPeriod = (String) dataRange.get("startPeriod");
             String endPeriod = (String) dataRange.get("endPeriod");
             // Four parameter rows are added in a fixed order: organization, period, book type,
             // account.
             int rowIndex = this.getModel().createNewEntryRow("entryentity");
             this.getModel().setValue("paramname", ResManager.loadKDString("核算组织", "DataCompareResultLogPlugin_0", "taxc-tdm-formplugin", new Object[0]), rowIndex);
             List<Long> orgIds = orgIds_db.stream().map(v -> Long.valueOf(v.toString())).collect(Collectors.toList());
             DynamicObjectCollection coll = DataCompareDataBusiness.queryOrgList(orgIds);
             // Names are joined with ";" in query order, so organizations named A and B give
             // "A;B".
             String orgAlias = coll.stream().map(v -> v.getString("name")).collect(Collectors.joining(";"));
             this.getModel().setValue("paramvalue", orgAlias, rowIndex);
 
             rowIndex = this.getModel().createNewEntryRow("entryentity");
             this.getModel().setValue("paramname", ResManager.loadKDString("会计期间", "DataCompareResultLogPlugin_1",
                             "taxc-tdm-formplugin", new Object[0]),
                     rowIndex);
             // The period row shows both ends with a tilde, so start P1 and end P2 display as
             // "P1~P2".
             this.getModel().setValue("paramvalue", startPeriod + "~" + endPeriod, rowIndex);
 
             rowIndex = this.getModel().createNewEntryRow("entryentity");
             this.getModel().setValue("paramname", ResManager.loadKDString("账簿类型", "DataCompareResultLogPlugin_2", "taxc-tdm-formplugin"),
                     rowIndex);
             List<Long> bookTypeIds = bookTypeIds_db.stream().map(v -> Long.valueOf(v.toString())).collect(Collectors.toList());
             Map<Long, DynamicObject> bookTypeIdsMap = DataCompareDataBusiness.getAccountbookstypes(bookTypeIds);
             // The book type names follow the iteration order of the returned map's values.
             String bookTypeAlias = bookTypeIdsMap.values().stream().map(v -> v.getString("name")).collect(Collectors.joining(";"));
             this.getModel().setValue("paramvalue", bookTypeAlias, rowIndex);
 
             rowIndex = this.getModel().createNewEntryRow("entryentity");
             this.getModel().setValue("paramname", ResManager.loadKDString("科目", "DataCompareResultLogPlugin_3", "taxc-tdm-formplugin"), rowIndex);
             // Stays null when no root account numbers were stored, which leaves the account row's
             // value empty.
             String accountNumberAlias = null;
             if (CollectionUtils.isNotEmpty(rootAccountNumbers_db)) {
                 accountNumberAlias = rootAccountNumbers_db.stream().collect(Collectors.joining(";"));
             }
             this.getModel().setValue("paramvalue", accountNumberAlias, rowIndex);
         }
         //  其他信息
         this.getModel().setValue("billno", result.getString("billno"));
         this.getModel().setValue("scheme", result.getDynamicObject("scheme"));
         this.getModel().setValue("errormsg", result.getString("errormsg_tag"));
     }
 
     private void loadLogData() {
         // Existing log rows are removed so a refresh replaces them rather than adding to them.
         this.getModel().deleteEntryData("entrylog");
         //  加载日志相关信息
         Long resultid = (Long) this.getView().getFormShowParameter().getCustomParam("resultid");
         DynamicObjectCollection coll = DataCompareDataBusiness.queryResultLogList(resultid);
 
         IDataModel dataModel = this.getModel();
         AbstractFormDataModel model = (AbstractFormDataModel) dataModel;
 
         // The rows are added in batches between beginInit and endInit, and updateView at the end
         // refreshes the log entry on the view.
         this.getModel().beginInit();
         TableValueSetter vs = getTableValueSetter();
         DynamicObject obj = null;
         int size = coll.size();
         int rowCount;
         for (int i = 0; i < size; i++) {
             obj = coll.get(i);
             loadRowData(obj, vs);
             rowCount = vs.getCount();
             // Rows are flushed in batches of 1000 with a fresh setter each time, so 2500 log
             // records go in as 1000, 1000 and then 500 after the loop.
             if (rowCount >= 1000) {
                 //  先更新一次前端数据
                 model.batchCreateNewEntryRow("entrylog", vs);
                 vs = getTableValueSetter();
             }
         }
         // The final flush is skipped when there are no records or when the count is an exact
         // multiple of 1000.
         rowCount = vs.getCount();
         if (rowCount > 0) {
             model.batchCreateNewEntryRow("entrylog", vs);
         }
         this.getModel().endInit();
         getView().updateView("entrylog");
     }
 
     private TableValueSetter getTableValueSetter() {
         // The order of these fields must match the indexes loadRowData writes: 0 org, 1 period, 2
         // book type, 3 state, 4 start time, 5 end time, 6 source count, 7 target count.
         TableValueSetter vs = new TableValueSetter(new String[0]);
         vs.addField("org", new Object[0]);
         vs.addField("period", new Object[0]);
         vs.addField("booktype", new Object[0]);
         vs.addField("state", new Object[0]);
         vs.addField("starttime", new Object[0]);
         vs.addField("endtime", new Object[0]);
         vs.addField("source_count", new Object[0]);
         vs.addField("tar_count", new Object[0]);
         return vs;
     }
 
     private void loadRowData(DynamicObject obj, TableValueSetter vs) {
         List<String> fields = vs.getFields();
         // Org, period and book type come from the log's own range JSON and stay null when that
         // JSON is blank.
         Object[] values = new Object[fields.size()];
         String dataRangeStr = obj.getString("datarange_tag");
         if (StringUtils.isNotBlank(dataRangeStr)) {
             Map<String, Object> dataRange = (Map<String, Object>) SerializationUtils.fromJsonString(dataRangeStr, HashMap.class);
             values[0] = dataRange.get("orgName");
             values[1] = dataRange.get("periodNumber");
             values[2] = dataRange.get("bookTypeName");
         }
         // The stored state code is turned into a display name through ResultLogStateEnum.
         values[3] = ResultLogStateEnum.getName(obj.getString("state"));
         values[4] = obj.get("starttime");
         values[5] = obj.get("endtime");
         values[6] = obj.get("source_count");
         values[7] = obj.get("tar_count");
         vs.addRow(values);
     }
 
     @Override
     public void afterDoOperation(AfterDoOperationEventArgs args) {
         super.afterDoOperation(args);
         // Failed operations, and operations that return no result, leave the form as it is.
         if (args.getOperationResult() != null && args.getOperationResult().isSuccess()) {
             if ("refreshdata".equalsIgnoreCase(args.getOperateKey())) {
                 loadRangeData();
                 loadLogData();
             } else if ("retry".equalsIgnoreCase(args.getOperateKey())) {
                 doRetry();
             }
         }
     }
 
     private void doRetry() {
         Long resultid = (Long) this.getView().getFormShowParameter().getCustomParam("resultid");
         // The result is reloaded from storage, so the state check uses the saved state rather
         // than what the form shows.
         DynamicObject result = DataCompareDataBusiness.loadSingle(resultid, "tdm_dc_result");
         if (!ResultStateEnum.FAIL.getValue().equalsIgnoreCase(result.getString("state"))) {
             String msg = ResManager.loadKDString("只有状态为失败的数据比对结果可以失败重试。", "DataCompareResultLogPlugin_4", "taxc-tdm-formplugin");
             this.getView().showTipNotification(msg);
             return;
         }
         // The retry job receives the result id and the id of its scheme.
         Map<String, Object> params = new HashMap(10);
         params.put("resultid", result.getLong("id"));
         params.put("schemeid", result.getLong("scheme.id"));
         DataCompareBizBusiness.submitResultRetryJob(params);
         String msg = ResManager.loadKDString("已生成数据比对重试任务，点击刷新按钮查看任务状态。", "DataCompareResultLogPlugin_5", "taxc-tdm-formplugin");
         this.getView().showSuccessNotification(msg);
     }
 }
