/*
 * Runs the summary report of one account balance comparison run, identified by the resultid custom
 * parameter its opener passes. When the form is created, the run's data range for that resultid
 * bounds the period pickers and limits the book type choices. The F7 pickers for account and
 * organisation are filtered to the same range. Before each query the resultid goes into the query
 * parameter, so the query plugin limits rows to that run. The filter summary line is rebuilt from
 * the chosen values, and clicking a state cell opens the detail report for that row, keyed by the
 * row id.
 */
package kd.taxc.tdm.formplugin.datacompare;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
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
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QCP;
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

/**
 * <p>科目余额表汇总比对结果报表</p>
 * @packageName kd.taxc.tdm.formplugin.datacompare
 */
public class BalanceReportFormPlugin extends AbstractReportFormPlugin implements BeforeF7SelectListener, HyperLinkClickListener {

    @Override
    public void registerListener(java.util.EventObject e) {
        // Registers for toolbar clicks, hyperlink clicks on the report list, and F7 opening on the
        // account and org fields. hyperLinkClick and beforeF7Select are only called because of
        // these registrations.
        this.addItemClickListeners("toolbarap");
        ReportList report = this.getControl("reportlistap");
        report.addHyperClickListener(this);
        MulBasedataEdit account = (MulBasedataEdit) this.getView().getControl("account");
        account.addBeforeF7SelectListener(this);
        MulBasedataEdit org = (MulBasedataEdit) this.getView().getControl("org");
        org.addBeforeF7SelectListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // initFilter uses the resultid on the show parameter to look up the data range that bounds
        // the filter controls.
        initFilter();
    }

    /**
     * 初始化默认参数，执行查询
     *
     * @param reportQueryParam
     */
    @Override
    public void initDefaultQueryParam(ReportQueryParam reportQueryParam) {
        super.initDefaultQueryParam(reportQueryParam);

        // Searching here loads the report as soon as the form opens, using the defaults just set.
        ReportFilter reportfilterap = this.getView().getControl("reportfilterap");
        // 执行查询
        reportfilterap.search();
    }

    /**
     * 设置过滤栏数据
     *
     * @param evt
     */
    @Override
    public void formatDisplayFilterField(FormatShowFilterEvent evt) {

        // Each part that has a value is appended with a trailing semicolon, and the last one is
        // cut off at the end.
        StringBuilder formatDisplay = new StringBuilder();

        List<DynamicObject> orgs = (List<DynamicObject>) this.getModel().getValue("org");
        if (CollectionUtils.isNotEmpty(orgs)) {
            // Names come from each multi-select entry's fbasedataid reference and are joined with
            // semicolons, so two orgs A and B give the part A;B.
            String orgAlias = String.join(";", orgs.stream().map(org -> org.getDynamicObject("fbasedataid").getString("name")).collect(Collectors.toList()));
            String orgFormat = ResManager.loadKDString("核算组织：%s", "BalanceReportFormPlugin_1", "taxc-tdm-formplugin", orgAlias);
            formatDisplay.append(orgFormat).append(";");
        }

        String booktypes = (String) this.getModel().getValue("booktype");
        if (StringUtils.isNotBlank(booktypes)) {
            // booktype is a comma-separated string. Blank pieces, such as those left by leading or
            // trailing commas, are dropped before joining.
            String booktypeAlias = Stream.of(booktypes.split(",")).filter(type -> StringUtils.isNotBlank(type)).collect(Collectors.joining(";"));
            String booktypeFormat = ResManager.loadKDString("账簿类型:%s", "BalanceReportFormPlugin_2", "taxc-tdm-formplugin", booktypeAlias);
            formatDisplay.append(booktypeFormat).append(";");
        }

        Date startperiod = (Date) this.getModel().getValue("startperiod");
        Date endperiod = (Date) this.getModel().getValue("endperiod");
        if (startperiod != null && endperiod != null) {
            // The period part is shown only when both ends are set, each formatted as yyyy-MM.
            String periodFormat = String.format(ResManager.loadKDString("会计期间:%1$s ~ %2$s", "BalanceReportFormPlugin_3", "taxc-tdm-formplugin"),
                    DateUtils.format(startperiod, "yyyy-MM"), DateUtils.format(endperiod, "yyyy-MM"));
            formatDisplay.append(periodFormat).append(";");
        }

        List<DynamicObject> accounts = (List<DynamicObject>) this.getModel().getValue("account");
        if (CollectionUtils.isNotEmpty(accounts)) {
            String accountAlias = String.join(";", accounts.stream().map(account -> account.getDynamicObject("fbasedataid").getString("name")).collect(Collectors.toList()));
            String accountFormat = ResManager.loadKDString("科目:%s", "BalanceReportFormPlugin_4", "taxc-tdm-formplugin", accountAlias);
            formatDisplay.append(accountFormat).append(";");
        }

        String states = (String) this.getModel().getValue("statelist");
        if (StringUtils.isNotBlank(states)) {
            // State codes are turned into display names through DataCompareStateEnum before
            // joining.
            String stateAlias = Stream.of(states.split(",")).filter(state -> StringUtils.isNotBlank(state)).map(state -> DataCompareStateEnum.getName(state)).collect(Collectors.joining(";"));
            String stateFormat = ResManager.loadKDString("比对结果:%s", "BalanceReportFormPlugin_5", "taxc-tdm-formplugin", stateAlias);
            formatDisplay.append(stateFormat).append(";");
        }

        if (formatDisplay.length() > 0) {
            // Drops the final semicolon, so "...:A;B;" becomes "...:A;B". When no field has a
            // value, the filter string is left unset.
            evt.setFormatedFilterString(formatDisplay.substring(0, formatDisplay.length() - 1));
        }

    }

    /**
     * 查询前将页面参数传入查询参数
     *
     * @param queryParam
     */
    @Override
    public void beforeQuery(ReportQueryParam queryParam) {
        super.beforeQuery(queryParam);
        Map<String, Object> customParams = new HashMap<>(1);
        // Only resultid is forwarded. The query plugin uses it to limit rows to this comparison
        // run.
        customParams.put("resultid", this.getView().getFormShowParameter().getCustomParam("resultid"));
        getQueryParam().setCustomParam(customParams);
    }

    /**
     * F7弹窗过滤数据
     *
     * @param beforeF7SelectEvent
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        String propertyName = beforeF7SelectEvent.getProperty().getName();
        if ("account".equalsIgnoreCase(propertyName)) {
            // Root accounts are those whose parent id is a blank string or null, and the two
            // conditions are joined with OR.
            QFilter filter1 = new QFilter("parent.id", QCP.equals, " ");
            QFilter filter2 = new QFilter("parent.id", QCP.is_null, null);
            QFilter filters = filter1.or(filter2);

            Long resultId = (Long) this.getView().getFormShowParameter().getCustomParam("resultid");
            Map<String, Object> dataRange = DataCompareDataBusiness.getDataRange(resultId);
            // When the data range lists root account numbers, filter3 is combined with the
            // root-account filter. Without that list, no number condition is added.
            if (dataRange != null && CollectionUtils.isNotEmpty((Collection<?>) dataRange.get("rootAccountNumbers"))) {
                QFilter filter3 = new QFilter("number", QCP.in, dataRange.get("rootAccountNumbers"));
                filters.and(filter3);
            }

            ListShowParameter formShowParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            // Switches the picker to the bos_listf7 list form before the filter is applied.
            formShowParameter.setFormId("bos_listf7");
            ListFilterParameter listFilterParameter = formShowParameter.getListFilterParameter();
            listFilterParameter.setFilter(filters);
        } else if ("org".equalsIgnoreCase(propertyName)) {
            Long resultId = (Long) this.getView().getFormShowParameter().getCustomParam("resultid");
            Map<String, Object> dataRange = DataCompareDataBusiness.getDataRange(resultId);
            // Without orgIds in the data range, no filter is set on the org picker.
            if (dataRange != null && CollectionUtils.isNotEmpty((Collection<?>) dataRange.get("orgIds"))) {
                QFilter filters = new QFilter("id", QCP.in, dataRange.get("orgIds"));
                ListShowParameter formShowParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
                ListFilterParameter listFilterParameter = formShowParameter.getListFilterParameter();
                listFilterParameter.setFilter(filters);
            }
        }
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent args) {
        String fieldName = args.getFieldName();
        // Only the state column is linked. Clicks on other columns do nothing.
        if ("state".equals(fieldName)) {
            int rowIndex = args.getRowIndex();
            ReportList reportList = (ReportList) args.getSource();
            IReportListModel reportModel = reportList.getReportModel();
            // The row is read from the report model by index and carries the id selected by the
            // query plugin.
            DynamicObject rowData = reportModel.getRowData(rowIndex);
            showVoucherDetailReport(rowData);
        }
    }

    /**
     * 查看明细记录
     *
     * @param rowData
     */
    protected void showVoucherDetailReport(DynamicObject rowData) {
        ReportShowParameter showParameter = new ReportShowParameter();
        // Opens the balance detail report in a new main tab. It passes this run's resultid, and
        // the clicked summary row's id as totalid, and the detail report filters its rows on both.
        showParameter.setFormId("tdm_dc_balancedetail_rpt");
        showParameter.setCustomParam("resultid", getView().getFormShowParameter().getCustomParam("resultid"));
        showParameter.setCustomParam("totalid", rowData.getLong("id"));
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        this.getView().showForm(showParameter);
    }

    /**
     * 将模态窗口中字段值赋值到界面上
     *
     * @param scheme
     */
    @Override
    public void afterSetModelValue(DynamicObject scheme) {
        super.afterSetModelValue(scheme);
        IDataModel model = this.getModel();
        // Restores each filter field from the saved scheme, skipping names the form model does not
        // define.
        List<String> list = Arrays.asList("org", "booktype", "startperiod", "endperiod","account", "statelist");
        for (String propertyName : list) {
            if (!hasProperty(propertyName)) {
                continue;
            }
            model.setValue(propertyName, scheme.get(propertyName));
        }
    }

    /**
     * <p>判断实体元数据是否存在此字段</p>
     *
     * @param name 实体属性字段名称
     * @return 是否有此字段
     */
    private boolean hasProperty(String name) {
        return this.getModel().getProperty(name) != null;
    }

    @Override
    public boolean verifyQuery(ReportQueryParam queryParam) {
        FilterInfo filterInfo = queryParam.getFilter();
        return verifyQueryParams(filterInfo);
    }

    private boolean verifyQueryParams(FilterInfo filterInfo) {
        // The check applies only when both ends are set. A start in a later month than the end
        // shows the tip and returns false, which stops the query. A missing end passes.
        if (filterInfo.getDate("startperiod") != null && filterInfo.getDate("endperiod") != null) {
            if (filterInfo.getDate("startperiod").after(filterInfo.getDate("endperiod"))) {
                getView().showTipNotification(ResManager.loadKDString("期间起不能大于期间止", "BalanceReportFormPlugin_0", "taxc-tdm-formplugin"));
                return false;
            }
        }
        return true;
    }

    private void initFilter() {
        FilterInfo filter = new FilterInfo();
        // A fresh, empty FilterInfo is set before the controls are initialised.
        getQueryParam().setFilter(filter);
        Long resultId = (Long) this.getView().getFormShowParameter().getCustomParam("resultid");
        // The same data range feeds both the book type list and the period bounds.
        Map<String, Object> dataRange = DataCompareDataBusiness.getDataRange(resultId);
        initBookTypeControl(dataRange);
        initDateControl(dataRange);
    }


    /**
     * 按数据范围设置期间控件的可选区间
     *
     * @param dataRange
     */
    private void initDateControl(Map<String, Object> dataRange) {
        // Without a data range, this method sets no bounds on the pickers.
        if (dataRange != null) {
            // startPeriod and endPeriod are parsed with the pattern yyyyMM. Both pickers get the
            // same minimum and maximum, so either end can be chosen anywhere in the range.
            String startPeriod = (String) dataRange.get("startPeriod");
            String endPeriod = (String) dataRange.get("endPeriod");

            DateEdit startperiodControl = (DateEdit) this.getView().getControl("startperiod");
            startperiodControl.setMinDate(DateUtils.stringToDate(startPeriod, "yyyyMM"));
            startperiodControl.setMaxDate(DateUtils.stringToDate(endPeriod, "yyyyMM"));

            DateEdit endperiodControl = (DateEdit) this.getView().getControl("endperiod");
            endperiodControl.setMinDate(DateUtils.stringToDate(startPeriod, "yyyyMM"));
            endperiodControl.setMaxDate(DateUtils.stringToDate(endPeriod, "yyyyMM"));
        }
    }


    private void initBookTypeControl(Map<String, Object> dataRange) {
        //账簿类型
        MulComboEdit mulComboEdit = this.getControl("booktype");
        List<ComboItem> data = new ArrayList<ComboItem>(10);
        // All book types are loaded, keyed by id. A non-empty bookTypeIds list in the data range
        // keeps only the ids it contains; otherwise every type is offered.
        Map<Long, DynamicObject> booktypeMap = DataCompareDataBusiness.getAccountbookstypes(null);
        for (Map.Entry<Long, DynamicObject> entry : booktypeMap.entrySet()) {
            if (dataRange != null && CollectionUtils.isNotEmpty((Collection<?>) dataRange.get("bookTypeIds"))) {
                List<Long> bookTypeIds = (List<Long>) dataRange.get("bookTypeIds");
                if (!bookTypeIds.contains(entry.getKey())) {
                    continue;
                }
            }
            // Caption and value are both the book type name, so the booktype filter value is a
            // comma-separated list of names. The query plugin matches these against
            // accountbookstype.
            data.add(new ComboItem(new LocaleString(entry.getValue().getString("name")), String.valueOf(entry.getValue().getString("name"))));
        }
        // Replaces the combo's items with the list built above.
        mulComboEdit.setComboItems(data);
    }


}
