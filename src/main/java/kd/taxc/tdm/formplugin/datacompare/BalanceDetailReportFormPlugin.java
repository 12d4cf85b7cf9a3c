/*
 * Drives the detail comparison report for one summary row of the account balance comparison. The
 * opener passes resultid and totalid as custom parameters, and beforeQuery copies both into the
 * query parameter that the query plugin filters on. When new data is created an empty filter is
 * installed, and the default query parameter step runs a search at once, so rows appear without
 * any user action. Values from a saved scheme restore only the statelist field.
 */
package kd.taxc.tdm.formplugin.datacompare;

import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.report.ReportShowParameter;
import kd.bos.report.filter.ReportFilter;
import kd.bos.report.plugin.AbstractReportFormPlugin;

/**
 * <p>科目余额表明细比对明细报表</p>
 * @packageName kd.taxc.tdm.formplugin.datacompare
 */
public class BalanceDetailReportFormPlugin extends AbstractReportFormPlugin {

    @Override
    public void registerListener(java.util.EventObject e) {
        this.addItemClickListeners("toolbarap");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // Gives the query parameter a fresh, empty FilterInfo before the first search runs.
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

        ReportFilter reportfilterap = this.getView().getControl("reportfilterap");
        // 执行查询
        reportfilterap.search();
    }

    /**
     * 查询前将页面参数传入查询参数
     *
     * @param queryParam
     */
    @Override
    public void beforeQuery(ReportQueryParam queryParam) {
        super.beforeQuery(queryParam);
        ReportShowParameter showParameter = (ReportShowParameter) this.getView().getFormShowParameter();
        Map<String, Object> customParams = new HashMap<>(10);
        // Both ids come from the summary report's hyperlink. The query plugin adds an equality
        // filter for each one only when ObjectUtils treats the converted value as non-empty.
        customParams.put("resultid", showParameter.getCustomParam("resultid"));
        customParams.put("totalid", showParameter.getCustomParam("totalid"));
        getQueryParam().setCustomParam(customParams);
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
        List<String> list = Collections.singletonList("statelist");
        for (String propertyName : list) {
            // Skips names the form model does not define, so statelist from a scheme is only
            // written where the field exists.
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
        // The query runs only when this returns true, and this form's check accepts every filter.
        FilterInfo filterInfo = queryParam.getFilter();
        return verifyQueryParams(filterInfo);
    }

    private boolean verifyQueryParams(FilterInfo filterInfo) {
        return true;
    }

    private void initFilter() {
        FilterInfo filter = new FilterInfo();
        getQueryParam().setFilter(filter);
    }
}
