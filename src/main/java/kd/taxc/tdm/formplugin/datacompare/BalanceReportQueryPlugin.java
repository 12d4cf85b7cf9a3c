/*
 * Builds the row set for the balance comparison summary report from tdm_dc_balancesum. getFilters
 * turns each filled filter field (organisations, accounts, book types, period range and states)
 * and the resultid custom parameter into a QFilter. A field left empty adds no condition. The rows
 * are then sorted, and the time taken is logged in milliseconds.
 */
package kd.taxc.tdm.formplugin.datacompare;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.tdm.common.util.LowTimer;
import kd.taxc.tdm.common.util.ObjectUtils;

import org.apache.commons.collections.CollectionUtils;

/**
 * <p>科目余额表汇总比对详情报表查询类</p>
 * @packageName kd.taxc.tdm.formplugin.datacompare
 */
public class BalanceReportQueryPlugin extends AbstractReportListDataPlugin {

    private static final Log logger = LogFactory.getLog(BalanceReportQueryPlugin.class);

    /**
     * 数据集指定字段
     */
    private static final String SELECT_FIELDS = "id,org.number orgnumber,org.name orgname,periodnumber,accountbookstype,accountnumber,accountname," +
            "debitbegin_src,creditbegin_src,debitbegin_dest,creditbegin_dest,state";


    @Override
    public DataSet query(ReportQueryParam reportQueryParam, Object o) throws Throwable {
        logger.info("【涉税数据比对】科目余额表汇总比对详情报表查询开始");
        LowTimer lowTimer = new LowTimer();

        List<QFilter> qFilters = getFilters(reportQueryParam);

        DataSet dataSet = QueryServiceHelper.queryDataSet(VoucherReportQueryPlugin.class.getName(), "tdm_dc_balancesum",
                SELECT_FIELDS, qFilters.toArray(new QFilter[qFilters.size()]), null);
        // Rows are ordered by organisation number, then period, book type and account number.
        dataSet = dataSet.orderBy(new String[]{"orgnumber", "periodnumber", "accountbookstype", "accountnumber"});

        logger.info("【涉税数据比对】科目余额表汇总比对详情报表查询耗费时间：" + lowTimer.msValue());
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
        List<DynamicObject> orgs = (List<DynamicObject>) filterInfo.getFilterItem("org").getValue();
        List<QFilter> qFilters = new ArrayList<>();
        if (CollectionUtils.isNotEmpty(orgs)) {
            // Selected organisations are matched on their ids against the org field.
            List<Long> orgIds = orgs.stream().map(org -> org.getLong("id")).collect(Collectors.toList());
            qFilters.add(new QFilter("org", QCP.in, orgIds));
        }

        List<DynamicObject> accounts = (List<DynamicObject>) filterInfo.getFilterItem("account").getValue();
        if (CollectionUtils.isNotEmpty(accounts)) {
            // Selected accounts are matched on their number against accountnumber.
            List<String> billNos = accounts.stream().map(account -> account.getString("number")).collect(Collectors.toList());
            qFilters.add(new QFilter("accountnumber", QCP.in, billNos));
        }

        String booktypes = (String) filterInfo.getFilterItem("booktype").getValue();
        if (StringUtils.isNotBlank(booktypes)) {
            // Book types arrive as comma-separated names from the multi-select combo and become an
            // IN condition.
            qFilters.add(new QFilter("accountbookstype", QCP.in, booktypes.split(",")));
        }

        Date startperiod = (Date) filterInfo.getFilterItem("startperiod").getValue();
        if (startperiod != null) {
            // periodnumber is compared as an integer built from the yyyyMM digits of the chosen
            // date, so any day in the start month includes that whole month. Numeric order follows
            // year, then month.
            qFilters.add(new QFilter("periodnumber", QCP.large_equals, Integer.valueOf(DateUtils.format(startperiod, DateUtils.YYYYMM))));
        }
        Date endperiod = (Date) filterInfo.getFilterItem("endperiod").getValue();
        if (endperiod != null) {
            // This is an inclusive upper bound, built the same way as the start, so the end month
            // is included.
            qFilters.add(new QFilter("periodnumber", QCP.less_equals, Integer.valueOf(DateUtils.format(endperiod, DateUtils.YYYYMM))));
        }

        String states = (String) filterInfo.getFilterItem("statelist").getValue();
        if (StringUtils.isNotBlank(states)) {
            // statelist is one comma-separated string of state codes, so "A,B" becomes an IN
            // filter on A and B.
            qFilters.add(new QFilter("state", QCP.in, states.split(",")));
        }

        Map<String, Object> customParam = reportQueryParam.getCustomParam();
        if (customParam != null) {
            // Limits rows to one comparison run when ObjectUtils treats the converted id as
            // non-empty.
            Long resultid = ObjectUtils.toLong(customParam.get("resultid"));
            if (ObjectUtils.isNotEmpty(resultid)) {
                qFilters.add(new QFilter("resultid", QCP.equals, resultid));
            }
        }
        return qFilters;
    }


}
