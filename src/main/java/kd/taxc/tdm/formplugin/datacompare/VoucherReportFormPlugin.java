/*
 * Drives the filter panel and list of a voucher-summary comparison report opened for one
 * comparison result, whose id arrives as the form's "resultid" custom parameter. On new data it
 * resets the query filter and uses that result's data range to fill the book-type choices and
 * bound both period pickers; the same range narrows the org and account F7 pickers. Before each
 * query the result id is copied into the query's custom parameters, a start period later than the
 * end period blocks the query, and the chosen filters are rendered as a semicolon-joined summary.
 * Clicking a "state" cell opens a detail report in a new tab, passing on the result id and the
 * clicked row's id.
 */
package kd.taxc.tdm.formplugin.datacompare;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.IReportListModel;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.ShowType;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.DateEdit;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.form.field.MulComboEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.report.ReportList;
import kd.bos.report.ReportShowParameter;
import kd.bos.report.events.FormatShowFilterEvent;
import kd.bos.report.filter.ReportFilter;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.taxc.tdm.business.datacompare.DataCompareDataBusiness;
import kd.taxc.tdm.business.datacompare.enums.DataCompareStateEnum;
import kd.taxc.tdm.common.util.DateUtils;

import org.apache.commons.collections.CollectionUtils;

public class VoucherReportFormPlugin extends AbstractReportFormPlugin implements BeforeF7SelectListener, HyperLinkClickListener {


    @Override
    public void registerListener(EventObject e) {
        this.addItemClickListeners("toolbarap");
        //超链接点击事件
        ReportList list = this.getControl("reportlistap");
        // Routes cell hyperlink clicks of the report list to hyperLinkClick, which reacts only to
        // the state column.
        list.addHyperClickListener(this);
        MulBasedataEdit account = this.getView().getControl("account");
        // Both pickers send their pre-open event to beforeF7Select, which tells them apart by
        // property name.
        account.addBeforeF7SelectListener(this);
        MulBasedataEdit org = this.getView().getControl("org");
        org.addBeforeF7SelectListener(this);
    }


    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        //初始化过滤条件组织、账簿类型等
        initFilter();
    }
    @Override
    public void initDefaultQueryParam(ReportQueryParam queryParam) {
        super.initDefaultQueryParam(queryParam);
        ReportFilter filter = this.getView().getControl("reportfilterap");
        // Starts a search as soon as the default query parameters are set, so the report loads
        // rows without the user pressing search.
        filter.search();
    }
    @Override
    public void formatDisplayFilterField(FormatShowFilterEvent evt) {
        // Each non-empty filter adds a "label:value;" segment; the final semicolon is cut off at
        // the end.
        StringBuilder formatDisplay = new StringBuilder();
        List<DynamicObject> orgs = (List<DynamicObject>) this.getModel().getValue( "org");
        if (CollectionUtils.isNotEmpty(orgs)) {
            // Multi-basedata values are entry rows, so the referenced org is read under
            // fbasedataid before taking its name.
            String orgAlias = String.join(";", orgs.stream().map(v -> v.getDynamicObject("fbasedataid").getString("name")).collect(Collectors.toList()));
            String orgFormat = ResManager.loadKDString("核算组织：%s", "VoucherReportFormPlugin_1", "taxc-tdm-formplugin", orgAlias);
            formatDisplay.append(orgFormat).append(";");
        }
        String booktypes  = (String) this.getModel().getValue( "booktype");
        if(StringUtils.isNotBlank(booktypes)){
            // The multi-select combo value is a comma-joined string that can hold empty pieces, so
            // blanks are dropped before joining with semicolons; e.g. ",A,B," yields "A;B".
            String booktypeAlias=Stream.of(booktypes.split(",")).filter(v-> StringUtils.isNotBlank(v)).collect(Collectors.joining(";"));
            String booktypeFormat = ResManager.loadKDString("账簿类型:%s", "VoucherReportFormPlugin_2", "taxc-tdm-formplugin", booktypeAlias);
            formatDisplay.append(booktypeFormat).append(";");
        }
        Date startperiod = (Date) this.getModel().getValue( "startperiod");
        Date endperiod = (Date) this.getModel().getValue( "endperiod");
        // The period segment appears only when both ends are set; each end is shown as yyyy-MM.
        if (startperiod != null && endperiod != null){
            String periodFormat = String.format(ResManager.loadKDString("会计期间:%1$s ~ %2$s", "VoucherReportFormPlugin_3", "taxc-tdm-formplugin", new Object[0]), DateUtils.format(startperiod, "yyyy-MM"), DateUtils.format(endperiod, "yyyy-MM"));
            formatDisplay.append(periodFormat).append(";");
        }
        //科目过滤条件
        List<DynamicObject> accounts = (List<DynamicObject>) this.getModel().getValue( "account");
        if (CollectionUtils.isNotEmpty(accounts)) {
            String accountAlias = String.join(";", accounts.stream().map(v -> v.getDynamicObject("fbasedataid").getString("name")).collect(Collectors.toList()));
            String accountFormat = ResManager.loadKDString("科目:%s", "VoucherReportFormPlugin_4", "taxc-tdm-formplugin", accountAlias);
            formatDisplay.append(accountFormat).append(";");
        }
        String states  = (String) this.getModel().getValue( "statelist");
        if(StringUtils.isNotBlank(states)){
            // State codes are turned into display names through DataCompareStateEnum.getName
            // before joining.
            String stateAlias=Stream.of(states.split(",")).filter(v-> StringUtils.isNotBlank(v)).map(v->DataCompareStateEnum.getName(v)).collect(Collectors.joining(";"));
            String stateFormat = ResManager.loadKDString("比对结果:%s", "VoucherReportFormPlugin_5", "taxc-tdm-formplugin", stateAlias);
            formatDisplay.append(stateFormat).append(";");
        }
        // With no filter set, the formatted filter string on the event is left untouched.
        if (formatDisplay.length() > 0) {
            // Drops the semicolon added after the last segment, e.g. "X;Y;" becomes "X;Y".
            evt.setFormatedFilterString(formatDisplay.substring(0, formatDisplay.length() - 1));
        }
    }
    @Override
    public void beforeQuery(ReportQueryParam queryParam) {
        super.beforeQuery(queryParam);

        // 自定义过滤条件
        Map<String, Object> customParams = new HashMap(1);
        // VoucherReportQueryPlugin reads resultid from these custom parameters and adds a resultid
        // filter only when it is non-empty, so without it rows of all results are returned.
        customParams.put("resultid", this.getView().getFormShowParameter().getCustomParam("resultid"));
        this.getQueryParam().setCustomParam(customParams);
    }
    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        String propertyName = beforeF7SelectEvent.getProperty().getName();
        if ("account".equalsIgnoreCase(propertyName)) {
            // The account picker lists only top-level accounts, whose parent id is either a blank
            // string or null.
            QFilter filter1=new QFilter("parent.id", "=", " ");
            QFilter filter2=new QFilter("parent.id", "is null", null);
            QFilter filters=filter1.or(filter2);
            // The custom parameter is cast to Long, so a resultid passed as another type throws
            // ClassCastException here.
            Long resultId = (Long) this.getView().getFormShowParameter().getCustomParam("resultid");
            Map<String, Object> dataRange = DataCompareDataBusiness.getDataRange(resultId);
            if(dataRange!=null&&CollectionUtils.isNotEmpty((Collection<?>) dataRange.get("rootAccountNumbers"))) {
                QFilter filter3=new QFilter("number","in", dataRange.get("rootAccountNumbers"));
                filters.and(filter3);
            }

            ListShowParameter formShowParameter = (ListShowParameter)beforeF7SelectEvent.getFormShowParameter();
            // Switches the picker to the standard list F7 form and applies the filter built above.
            formShowParameter.setFormId("bos_listf7");
            formShowParameter.getListFilterParameter().setFilter(filters);
        }else if ("org".equalsIgnoreCase(propertyName)) {
            Long resultId = (Long) this.getView().getFormShowParameter().getCustomParam("resultid");
            Map<String, Object> dataRange = DataCompareDataBusiness.getDataRange(resultId);
            // Orgs are limited to the result's orgIds; with no data range or an empty list the
            // picker opens with no added filter.
            if(dataRange!=null&&CollectionUtils.isNotEmpty((Collection<?>) dataRange.get("orgIds"))) {
                QFilter filters=new QFilter("id", "in", dataRange.get("orgIds"));
                ListShowParameter formShowParameter = (ListShowParameter)beforeF7SelectEvent.getFormShowParameter();
                formShowParameter.getListFilterParameter().setFilter(filters);

            }
        }
    }
    @Override
    public void hyperLinkClick(HyperLinkClickEvent args) {

        String fieldName = args.getFieldName();
        // Only the state column opens a drill-down; other hyperlink columns are ignored.
        if ("state".equals(fieldName)) {
            int rowIndex = args.getRowIndex();
            ReportList reportList = (ReportList) args.getSource();
            IReportListModel reportModel = reportList.getReportModel();
            // The row is fetched from the report model by the clicked index; its id is the
            // tdm_dc_vouchersum row id selected by the query plugin.
            DynamicObject rowData = reportModel.getRowData(rowIndex);
            showVoucherDetailReport(rowData);
        }
    }

    /**
     * Opens the voucher detail report in a new main tab, passing the current resultid on as is and
     * the clicked summary row's id as totalid.
     */
    protected void showVoucherDetailReport(DynamicObject rowData) {
        ReportShowParameter showParameter = new ReportShowParameter();
        showParameter.setFormId("tdm_dc_voucherdetail_rpt");
        showParameter.setCustomParam("resultid", this.getView().getFormShowParameter().getCustomParam("resultid"));
        showParameter.setCustomParam("totalid", rowData.getLong("id"));
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        this.getView().showForm(showParameter);
    }

    @Override
    public void afterSetModelValue(DynamicObject scheme) {
        super.afterSetModelValue(scheme);
        IDataModel model = this.getModel();
        // The six filter fields copied from a loaded scheme into the model; any name the model
        // does not define is skipped by hasProperty.
        List<String> list = Arrays.asList("org", "booktype", "startperiod", "endperiod", "account", "statelist");
        Iterator<String> iterator = list.iterator();

        while(iterator.hasNext()) {
            String s = iterator.next();
            if (this.hasProperty(s)) {
                model.setValue(s, scheme.get(s));
            }
        }
    }


    private boolean hasProperty(String name) {
        // A field counts as present when the model can resolve a property of that name.
        return this.getModel().getProperty(name) != null;
    }

    @Override
    public boolean verifyQuery(ReportQueryParam queryParam) {
        FilterInfo filterInfo = queryParam.getFilter();
        return this.verifyQueryParams(filterInfo);
    }

    private boolean verifyQueryParams(FilterInfo filterInfo) {
        boolean flag = true;
        // The check needs both periods; with either missing the query passes, and since after() is
        // strict, equal periods are allowed.
        if (filterInfo.getDate("startperiod")!=null && filterInfo.getDate("endperiod")!=null &&
                filterInfo.getDate("startperiod").after(filterInfo.getDate("endperiod"))) {
            // Returning false from verifyQuery stops the query after this tip is shown.
            this.getView().showTipNotification(ResManager.loadKDString("期间起不能大于期间止", "VoucherReportFormPlugin_0", "taxc-tdm-formplugin", new Object[0]));
            flag = false;
        }

        return flag;
    }

        private void initFilter() {
            FilterInfo filter = new FilterInfo();
            // A fresh empty FilterInfo replaces the query's filter before the controls are filled.
            this.getQueryParam().setFilter(filter);
            Long resultId = (Long)this.getView().getFormShowParameter().getCustomParam("resultid");
            // The data range may be null; both init methods below handle that case.
            Map<String, Object> dataRange = DataCompareDataBusiness.getDataRange(resultId);
            initBookTypeControl(dataRange);
            initDateControl( dataRange);
        }

    /**
     * Range periods arrive as yyyyMM strings, e.g. "202301", and give both pickers the same min
     * and max so neither end can leave the result's range; with no data range the pickers keep
     * their bounds.
     */
    private void initDateControl(Map<String, Object> dataRange) {
        if(dataRange!=null) {
            String startPeriod=(String)dataRange.get("startPeriod");
            String endPeriod=(String)dataRange.get("endPeriod");
            DateEdit startperiodControl = (DateEdit) this.getView().getControl("startperiod");
            startperiodControl.setMinDate(DateUtils.stringToDate(startPeriod, "yyyyMM"));
            startperiodControl.setMaxDate(DateUtils.stringToDate(endPeriod, "yyyyMM"));

            DateEdit endperiodControl = (DateEdit) this.getView().getControl("endperiod");
            endperiodControl.setMinDate(DateUtils.stringToDate(startPeriod, "yyyyMM"));
            endperiodControl.setMaxDate(DateUtils.stringToDate(endPeriod, "yyyyMM"));
        }
    }


    private void initBookTypeControl(Map<String, Object> dataRange) {
        MulComboEdit mulComboEdit = (MulComboEdit)this.getControl("booktype");
        List<ComboItem> data = new ArrayList(10);
        // Loads account book types with a null argument and offers their names; caption and value
        // are both the name, so the booktype filter holds names that the query plugin matches
        // against accountbookstype.
        Map<Long, DynamicObject> booktypeMap = DataCompareDataBusiness.getAccountbookstypes(null);
        Iterator<Map.Entry<Long, DynamicObject>> iterator = booktypeMap.entrySet().iterator();
        while(iterator.hasNext()) {
            Map.Entry<Long, DynamicObject> entry = iterator.next();
            // 有账簿类型范围时只保留范围内的类型
            if(dataRange!=null&&CollectionUtils.isNotEmpty((Collection<?>) dataRange.get("bookTypeIds"))){
                List<Long> bookTypeIds =(List<Long>)dataRange.get("bookTypeIds");
                if(!bookTypeIds.contains(entry.getKey())){
                    continue;
                }
            }
            data.add(new ComboItem(new LocaleString(entry.getValue().getString("name")), String.valueOf(entry.getValue().getString("name"))));
        }
        mulComboEdit.setComboItems(data);
    }

}
