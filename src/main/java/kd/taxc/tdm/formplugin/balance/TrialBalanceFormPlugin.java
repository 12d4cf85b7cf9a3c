/*
 * Drives a trial balance report form. It limits the organisation picker to accounting
 * organisations the user may access, and fills in default filters when the form is created. It
 * checks that an organisation and a period are chosen before a query runs, hides the
 * assist-dimension column unless that flag is on, and builds a readable summary of the filters.
 * Deleting takes two passes: the first pass asks for confirmation and cancels itself, and the
 * confirm callback runs the operation again with an "afterconfirm" option so the rows in
 * tdm_balance_new are deleted after it succeeds. Importing opens the platform import form with
 * BalanceImportPlugin attached.
 */
package kd.taxc.tdm.formplugin.balance;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.RefObject;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.BindingContext;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.report.events.CreateColumnEvent;
import kd.bos.report.events.FormatShowFilterEvent;
import kd.bos.report.filter.ReportFilter;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.taxc.tdm.common.util.DateUtils;
import kd.taxc.tdm.common.util.JsonUtil;
import kd.taxc.tdm.common.util.PermissionUtils;
import kd.taxc.tdm.formplugin.BalanceImportPlugin;

import org.apache.commons.lang.StringUtils;

/**
 *
 * 试算平衡表插件
 *
 */
public class TrialBalanceFormPlugin extends AbstractReportFormPlugin implements BeforeF7SelectListener {

    /**
     * Registers toolbar item clicks and this plugin as the F7 listener of the org control;
     * beforeF7Select only runs for controls registered here.
     */
    @Override
    public void registerListener(EventObject e) {
        this.addItemClickListeners("toolbarap");
        BasedataEdit org = this.getView().getControl("org");
        org.addBeforeF7SelectListener(this);
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        // Any property whose name starts with "org" gets the filter, but only the org control is
        // registered above.
        if (beforeF7SelectEvent.getProperty().getName().startsWith("org")) {
            // 核算组织
            List<Long> orgs = PermissionUtils.getAccountingOrgIds(getView());
            // Limits the picker list to the ids PermissionUtils returns for the current view, so
            // only those organisations can be chosen.
            QFilter filters = new QFilter("id", "in", orgs);
            ListShowParameter formShowParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            formShowParameter.getListFilterParameter().setFilter(filters);
        }
    }
    /**
     * A new report gets its default filters here; see initFilter for the values.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        initFilter();
    }
    @Override
    public void afterCreateColumn(CreateColumnEvent event) {
        super.afterCreateColumn(event);
        ReportQueryParam reportQueryParam = event.getQueryParam();

        // initFilter sets this flag to false, so the column is removed on first load until the
        // user turns the flag on.
        Boolean isShowAssistDimension = reportQueryParam.getFilter().getFilterItem("showaccountdimension").getBoolean();
        if (!isShowAssistDimension) {
            Iterator<AbstractReportColumn> abstractReportColumnIterator = event.getColumns().iterator();
            while (abstractReportColumnIterator.hasNext()) {
                AbstractReportColumn abstractReportColumn = abstractReportColumnIterator.next();
                if (abstractReportColumn instanceof ReportColumn) {
                    ReportColumn reportColumn = (ReportColumn) abstractReportColumn;
                    // Only the first column whose field key is accountdimension is removed; the
                    // loop stops after removing it through the iterator, which avoids a concurrent
                    // modification error.
                    if (reportColumn.getFieldKey().equals("accountdimension")) {
                        abstractReportColumnIterator.remove();
                        break;
                    }
                }
            }

        }
    }

    /**
     * Copies the five filter fields from a saved scheme into the model, skipping any field the
     * model does not define so setValue is never called on a missing property.
     */
    @Override
    public void afterSetModelValue(DynamicObject scheme) {
        super.afterSetModelValue(scheme);
        IDataModel model = this.getModel();
        List<String> list = Arrays.asList("org", "accountbookstype", "period", "balance", "showaccountdimension");
        for (String s : list) {
            if (hasProperty(s)) {
                model.setValue(s, scheme.get(s));
            }
        }
    }

    private boolean hasProperty(String name) {
        return this.getModel().getProperty(name) != null;
    }

    @Override
    public boolean verifyQuery(ReportQueryParam queryParam) {
        FilterInfo filterInfo = queryParam.getFilter();
        return verifyQueryParams(filterInfo);
    }

    /**
     * Shared by verifyQuery and the delete confirmation. It stops at the first missing value,
     * shows a tip for it and returns false, so the organisation is checked before the period.
     */
    private boolean verifyQueryParams(FilterInfo filterInfo) {
        if (this.getFilterOrg(filterInfo).size() == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择核算组织",
                    "TrialBalanceFormPlugin_0", "taxc-tdm-formplugin", new Object[0]));
            return false;
        }
        if (filterInfo.getDate("period") == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择会计期间",
                    "TrialBalanceFormPlugin_1", "taxc-tdm-formplugin", new Object[0]));
            return false;
        }
        return true;
    }

    /**
     * Returns a list of zero or one id; an id of 0 counts as no organisation selected.
     */
    private List<Long> getFilterOrg(FilterInfo filterInfo) {
        List<Long> result = new ArrayList<>();
        long orgId = filterInfo.getLong("org");
        if (orgId != 0L) result.add(orgId);
        return result;
    }

    /**
     * Replaces the filter summary only when the report filter control lists fields to show; a
     * blank list keeps what the superclass produced.
     */
    @Override
    public void formatDisplayFilterField(FormatShowFilterEvent evt) {
        super.formatDisplayFilterField(evt);
        IDataModel iDataModel = this.getView().getModel();
        ReportFilter reportFilter = this.getView().getControl("reportfilterap");
        String showFields = reportFilter.getShowFilterFields();
        if (StringUtils.isNotBlank(showFields)) {
            // The shown-field setting is JSON text holding a list of field keys.
            List<String> showFieldList = JsonUtil.fromJson(showFields, List.class);
            String msg = formatShowFilter(showFieldList, iDataModel);
            evt.setFormatedFilterString(msg);
        }

    }

    /**
     * 格式化过滤条件
     */
    private String formatShowFilter(List<String> fields, IDataModel model) {
        StringBuilder msg = new StringBuilder();
        BindingContext bindingContext = new BindingContext(model.getDataEntity());
        // Keeps the order of the field list in the output.
        for (String field : fields) {
            FieldEdit fieldEdit = ((FieldEdit) this.getView().getControl(field));
            // If any listed field has no FieldEdit control, the method returns null and discards
            // the whole summary, even parts already built.
            if (fieldEdit == null) {
                return null;
            }
            Object value = fieldEdit.getBindingValue(bindingContext);
            Object valDesc = getValueDesc(value, fieldEdit.getProperty());
            // Fields whose description is empty add neither text nor a separator. For example, org
            // and period give "OrgName: A;  PeriodName: B" while an empty balance field is left
            // out.
            if (valDesc != null && StringUtils.isNotEmpty(valDesc.toString())) {
                if (msg.length() > 0) {
                    msg.append(";  ");
                }
                msg.append(fieldEdit.getProperty().getDisplayName()).append(':').append(' ').append(
                        valDesc);
            }
        }
        return msg.toString();
    }

    /**
     * Turns a bound value into display text according to its property type; null gives an empty
     * string.
     */
    private Object getValueDesc(Object value, IDataEntityProperty prop) {
        Object valDesc = "";
        if (value == null) {
            return valDesc;
        }
        // Base data values arrive as Object[] with the display text at index 1. Multi-select
        // values arrive as an ArrayList of such arrays, whose non-empty texts are joined with ";".
        if (prop instanceof BasedataProp || prop instanceof MulBasedataProp) {
            if (value instanceof ArrayList) {
                List<String> valueDescList = new ArrayList<>();
                for (Object valueArray : (List<Object>) value) {
                    Object[] object = (Object[]) valueArray;
                    String newValueDesc = null;
                    // Arrays shorter than two elements add nothing to the list.
                    if (object.length >= 2){
                        newValueDesc = object[1]==null ? "" : object[1].toString();
                    }
                    if (StringUtils.isNotEmpty(newValueDesc)){
                        valueDescList.add(newValueDesc);
                    }
                }
                valDesc = String.join(";", valueDescList);
            }else {
                Object[] object = (Object[]) value;
                // Single values with fewer than two elements keep the empty default.
                if (object.length >= 2){
                    valDesc = object[1]==null ? "" : object[1].toString();
                }
            }

        } else if (prop instanceof ComboProp) {
            // Combo values are looked up by the stored item key.
            valDesc = ((ComboProp) prop).getItemByName(value.toString());
        } else if (prop instanceof DateProp || prop instanceof DateTimeProp) {
            // Date values are expected as strings here; they are parsed and shown at month
            // precision as yyyy-MM.
            valDesc = DateUtils.format(DateUtils.stringToDate(((String) value)), "yyyy-MM");
        } else if (prop instanceof BooleanProp) {
            // Booleans are shown as the localised yes or no text.
            valDesc = Boolean.parseBoolean(value.toString()) ? ResManager.loadKDString("是",
                    "TrialBalanceFormPlugin_2", "taxc-tdm-formplugin", new Object[0]) : ResManager.loadKDString("否",
                    "TrialBalanceFormPlugin_3", "taxc-tdm-formplugin", new Object[0]);
        } else {
            valDesc = value;
        }
        return valDesc;
    }
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate operate = (FormOperate) args.getSource();
        String operationKey = operate.getOperateKey();
        // The delete operation runs twice. The first run has no afterconfirm variable: it
        // validates, asks for confirmation and cancels itself. The second run, started from
        // confirmCallBack, passes through so that afterDoOperation deletes.
        if ("donothingdelete".equals(operationKey)) {
            // tryGetVariableValue reports whether the option carries the variable; only
            // confirmCallBack sets it.
            boolean isAfterConfirm = operate.getOption().tryGetVariableValue("afterconfirm", new RefObject<>());
            if (!isAfterConfirm) {
                ReportQueryParam reportQueryParam = getView().getQueryParam();
                DynamicObject dynamicObject = (DynamicObject) reportQueryParam.getFilter().getFilterItem("org").getValue();
                Date periodDate = (Date) reportQueryParam.getFilter().getFilterItem("period").getValue();
                // Stops the operation before any dialog when the organisation or period is
                // missing.
                Boolean verifyResult = verifyQueryParams(reportQueryParam.getFilter());
                if (!verifyResult) {
                    args.setCancel(true);
                    return;
                }
                ConfirmCallBackListener confirmCallBackListener = new ConfirmCallBackListener("delete", this);
                // The dialog and the cancel happen only when the organisation filter holds an
                // object.
                if (dynamicObject != null) {
                    String orgName = dynamicObject.getString("name");
                    String period = DateUtils.format(periodDate, "yyyy-MM");
                    List<DynamicObject> balance = (List<DynamicObject>) reportQueryParam.getFilter().getFilterItem("balance").getValue();
                    // With no balance selection the message names the organisation and period
                    // only; otherwise it also names the selected balances, joined by commas.
                    if (CollectionUtils.isEmpty(balance)) {
                        getView().showConfirm(String.format(ResManager.loadKDString("删除核算组织“%1$s”会计期间“%2$s”报表数据后将无法恢复确认刪除该报表数据吗？", "TrialBalanceFormPlugin_4", "taxc-tdm-formplugin", new Object[0]), orgName, period), MessageBoxOptions.YesNo, confirmCallBackListener);
                    }else {
                        List<String> billName = balance.stream().map(o->o.getString("name")).collect(Collectors.toList());
                        getView().showConfirm(String.format(ResManager.loadKDString("删除核算组织“%1$s”会计期间“%2$s”科目“%3$s”报表数据后将无法恢复确认刪除该报表数据吗？", "TrialBalanceFormPlugin_5", "taxc-tdm-formplugin", new Object[0]), orgName, period, String.join(",", billName)), MessageBoxOptions.YesNo, confirmCallBackListener);
                    }

                    // Cancelling stops this first run from reaching afterDoOperation, so nothing
                    // is deleted until the user answers Yes.
                    args.setCancel(true);
                }

            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        // Import and delete run only when the operation returned a successful result.
        if (args.getOperationResult() != null && args.getOperationResult().isSuccess()) {
            if ("donothingimport".equals(args.getOperateKey())) {
                importData();
            } else if ("donothingdelete".equals(args.getOperateKey())) {
                deleteData();
                // Refreshes the view so the report no longer shows the deleted rows.
                getView().refresh();

            }
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
    }

    /**
     * On Yes to the "delete" dialog, runs the delete operation again with afterconfirm set.
     * beforeDoOperation then lets it pass, and afterDoOperation performs the deletion.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        if (StringUtils.equals("delete", messageBoxClosedEvent.getCallBackId())
                && MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
            OperateOption operateOption = OperateOption.create();
            operateOption.setVariableValue("afterconfirm", "true");
            getView().invokeOperation("donothingdelete", operateOption);
        }
    }

    /**
     * Opens the platform import start form as a modal dialog for tdm_balance_new. It passes a list
     * name, a plugin list containing BalanceImportPlugin and a close callback id "closeimport".
     */
    private void importData() {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("bos_importstart");
        showParameter.setCustomParam("BillFormId", "tdm_balance_new");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        List<Map<String, Object>> plugins = new ArrayList<>();
        HashMap<String, Object> map = new HashMap<>();
        map.put("Enabled", Boolean.TRUE);
        map.put("ClassName", BalanceImportPlugin.class);
        plugins.add(map);
        showParameter.setCustomParam("ListName", ResManager.loadKDString("科目余额表", "TrialBalanceFormPlugin_6", "taxc-tdm-formplugin", new Object[0]));
        showParameter.setCustomParam("plugins", plugins);
        showParameter.setCloseCallBack(new CloseCallBack(this, "closeimport"));
        getView().showForm(showParameter);
    }

    /**
     * Builds one QFilter for each filter value that is set and deletes the tdm_balance_new rows
     * that match all of them.
     */
    private void deleteData() {
        ReportQueryParam reportQueryParam = getView().getQueryParam();
        DynamicObject dynamicObject = (DynamicObject) reportQueryParam.getFilter().getFilterItem("org").getValue();
        List<QFilter> qFilters = new ArrayList<>();
        String orgName = null;
        if (dynamicObject != null) {
            qFilters.add(new QFilter("org", "=", dynamicObject.getLong("id")));
            orgName=dynamicObject.getString("name");
        }

        Date periodDate = (Date) reportQueryParam.getFilter().getFilterItem("period").getValue();
        if (periodDate != null) {
            // The period is split into year and month strings; the month is zero-padded to two
            // digits, so March gives "03" to compare with accountperiod.
            String yearOfDate = String.valueOf(DateUtils.getYearOfDate(periodDate));
            String monthOfDate = String.format("%02d", DateUtils.getMonthOfDate(periodDate));
            qFilters.add(new QFilter("accountyear", "=", yearOfDate));
            qFilters.add(new QFilter("accountperiod", "=", monthOfDate));
        }
        List<DynamicObject> balance = (List<DynamicObject>) reportQueryParam.getFilter().getFilterItem("balance").getValue();
        List<String> billNos=null;
        if (!CollectionUtils.isEmpty(balance)) {
            billNos =balance.stream().map(o->o.getString("number")).collect(Collectors.toList());
            // Selected balances are matched by their number against billno, while the confirm
            // message showed their names.
            qFilters.add(new QFilter("billno", "in", billNos));
        }

        String isAdjust = (String) reportQueryParam.getFilter().getFilterItem("isadjust").getValue();
        String adjPeri = (String) reportQueryParam.getFilter().getFilterItem("adjperi").getValue();
        // The adjustment filters are applied only when they hold non-empty text.
        if (StringUtils.isNotEmpty(isAdjust)) {
            qFilters.add(new QFilter("isadjust", "=", isAdjust));
        }
        if (StringUtils.isNotEmpty(adjPeri)) {
            qFilters.add(new QFilter("adjperi", "=", adjPeri));
        }

        // Returns without deleting when no condition was collected.
        if (CollectionUtils.isEmpty(qFilters)) {
            return;
        }
        QFilter[] qFilterArray = new QFilter[qFilters.size()];
        qFilters.toArray(qFilterArray);
        // num is the count of deleted rows. Zero gives an error naming the organisation and
        // period, plus the bill numbers when some were selected; any other count gives a success
        // message.
        int num = DeleteServiceHelper.delete("tdm_balance_new", qFilterArray);
        if (num==0){
            String period = DateUtils.format(periodDate, "yyyy-MM");
            if (CollectionUtils.isEmpty(billNos)){
                this.getView().showErrorNotification(String.format( ResManager.loadKDString("核算组织“%1$s”在会计期间“%2$s”中报表内容为空，无法删除","TrialBalanceFormPlugin_7","taxc-tdm-formplugin",new Object[0]), orgName,period));
            }else {
                this.getView().showErrorNotification(String.format( ResManager.loadKDString("核算组织“%1$s”在会计期间“%2$s”与科目“%3$s”中报表内容为空，无法删除","TrialBalanceFormPlugin_8","taxc-tdm-formplugin",new Object[0]), orgName,period, String.join(",", billNos)));
            }
        }else {
            this.getView().showSuccessNotification(ResManager.loadKDString("删除成功！", "TrialBalanceFormPlugin_9", "taxc-tdm-formplugin", new Object[0]));
        }


    }

    /**
     * Defaults are the user's default accounting organisation, the current date as the period, and
     * the assist dimension hidden.
     */
    private void initFilter() {
        //设置默认核算组织
        FilterInfo filter = new FilterInfo();
        Long orgId = PermissionUtils.getAccountingDefaultOrgId(this.getView());
        filter.addFilterItem("org", orgId);
        filter.addFilterItem("period", new Date());
        filter.addFilterItem("showaccountdimension", Boolean.FALSE);
        // The organisation is also written to the model so the filter panel shows the same value
        // as the query parameter.
        this.getView().getModel().setValue("org", orgId);
        this.getQueryParam().setFilter(filter);
    }
}
