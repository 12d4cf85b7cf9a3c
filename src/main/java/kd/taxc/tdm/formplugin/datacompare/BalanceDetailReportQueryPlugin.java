/*
 * Builds the row set for the balance comparison detail report. getFilters turns the chosen
 * comparison states and the resultid and totalid custom parameters, supplied by the form plugin,
 * into QFilters. The query then reads the fixed field list from tdm_dc_balance and sorts the rows.
 * The time spent is logged in milliseconds.
 */
package kd.taxc.tdm.formplugin.datacompare;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.tdm.common.util.LowTimer;
import kd.taxc.tdm.common.util.ObjectUtils;
import kd.taxc.tdm.common.util.StringUtil;

/**
 * <p>科目余额表明细比对明细报表查询类</p>
 * @packageName kd.taxc.tdm.formplugin.datacompare
 */
public class BalanceDetailReportQueryPlugin extends AbstractReportListDataPlugin {

    private static final Log logger = LogFactory.getLog(BalanceDetailReportQueryPlugin.class);

    /**
     * 数据集指定字段
     */
    private static final String SELECT_FIELDS = "org.number orgnumber,org.name orgname,periodnumber,accountbookstype,accountnumber,accountname," +
            "debitbegin_src,creditbegin_src,debitbegin_dest,creditbegin_dest,state,difftype";

    @Override
    public DataSet query(ReportQueryParam reportQueryParam, Object o) throws Throwable {
        logger.info("【涉税数据比对】科目余额表明细比对详情报表查询开始");
        LowTimer lowTimer = new LowTimer();

        List<QFilter> qFilters = getFilters(reportQueryParam);

        DataSet dataSet = QueryServiceHelper.queryDataSet(VoucherDetailReportQueryPlugin.class.getName(), "tdm_dc_balance",
                SELECT_FIELDS, qFilters.toArray(new QFilter[qFilters.size()]), null);
        // Rows are ordered by organisation, then period, book type and account number.
        dataSet = dataSet.orderBy(new String[]{"orgnumber", "periodnumber", "accountbookstype", "accountnumber"});

        logger.info("【涉税数据比对】科目余额表明细比对详情报表查询耗费时间：" + lowTimer.msValue());
        return dataSet;
    }


    /**
     * 查询条件
     *
     * @param reportQueryParam
     * @return
     */
    private List<QFilter> getFilters(ReportQueryParam reportQueryParam) {
        FilterInfo filterInfo = reportQueryParam.getFilter();
        List<QFilter> qFilters = new ArrayList<>(10);
        // statelist holds the selected states as one comma-separated string, so "A,B" becomes an
        // IN filter on the values A and B.
        String states = (String) filterInfo.getFilterItem("statelist").getValue();
        if (StringUtil.isNotEmpty(states)) {
            qFilters.add(new QFilter("state", QCP.in, states.split(",")));
        }

        Map<String, Object> customParam = reportQueryParam.getCustomParam();
        if (customParam != null) {
            // resultid limits rows to one comparison run and totalid limits them to one summary
            // row. Each filter is added only when ObjectUtils treats the converted value as
            // non-empty.
            Long resultid = ObjectUtils.toLong(customParam.get("resultid"));
            if (ObjectUtils.isNotEmpty(resultid)) {
                qFilters.add(new QFilter("resultid", QCP.equals, resultid));
            }
            Long totalid = ObjectUtils.toLong(customParam.get("totalid"));
            if (ObjectUtils.isNotEmpty(totalid)) {
                qFilters.add(new QFilter("totalid", QCP.equals, totalid));
            }
        }
        return qFilters;
    }


}
