/*
 * Supplies the rows of the voucher-summary comparison report by turning the filter panel values
 * and the resultid custom parameter into QFilters and querying tdm_dc_vouchersum. Each row carries
 * org, period, book type, account, the source and destination opening debit and credit figures,
 * state and the two counts, sorted by org number, period, book type and account number. Each
 * filter is added only when its value is non-empty, so an empty panel with no resultid puts no
 * condition on the query.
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
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.tdm.common.util.LowTimer;
import kd.taxc.tdm.common.util.ObjectUtils;

import org.apache.commons.collections.CollectionUtils;

public class VoucherReportQueryPlugin extends AbstractReportListDataPlugin{
    private static final Log logger= LogFactory.getLog(VoucherReportQueryPlugin.class);

    /**
     * The orgnumber alias defined here is one of the sort keys below.
     */
    private static final String SELECT_FIELDS = "id,org.number orgnumber,org.name orgname,periodnumber,accountbookstype," +
            "accountnumber,accountname,debitbegin_src,creditbegin_src,debitbegin_dest,creditbegin_dest,state,source_count,tar_count";

    @Override
    public DataSet query(ReportQueryParam reportQueryParam, Object o) throws Throwable {
        logger.info("【涉税数据比对】凭证汇总比对详情报表查询开始");
        LowTimer lowTimer=new LowTimer();
        List<QFilter> qFilters = getFilters(reportQueryParam);
        DataSet dataSet = QueryServiceHelper.queryDataSet(
                VoucherReportQueryPlugin.class.getName(),
                "tdm_dc_vouchersum",
                SELECT_FIELDS,
                qFilters.toArray(new QFilter[qFilters.size()]), null);

        // Orders by org, then period, book type and account, so rows of one org and period stay
        // together.
        dataSet= dataSet.orderBy(new String[]{"orgnumber","periodnumber","accountbookstype","accountnumber"});
        // Measured from the LowTimer created at the start, so it covers building the filters and
        // setting up the query and sort.
        logger.info("【涉税数据比对】凭证汇总比对详情报表查询耗费时间："+lowTimer.msValue());
        return dataSet;
    }

    private List<QFilter> getFilters(ReportQueryParam reportQueryParam) {
        FilterInfo filterInfo = reportQueryParam.getFilter();
        List<DynamicObject> orgs = (List<DynamicObject>) filterInfo.getFilterItem("org").getValue();
        List<QFilter> qFilters = new ArrayList<>();
        if (CollectionUtils.isNotEmpty(orgs)) {
            List<Long> orgIds = orgs.stream().map(o -> o.getLong("id")).collect(Collectors.toList());
            qFilters.add(new QFilter("org", "in", orgIds));
        }

        List<DynamicObject> accounts = (List<DynamicObject>) filterInfo.getFilterItem("account").getValue();
        if (CollectionUtils.isNotEmpty(accounts)) {
            // Accounts are matched by number, not id, against the summary rows' accountnumber.
            List<String> billNos = accounts.stream().map(o -> o.getString("number")).collect(Collectors.toList());
            qFilters.add(new QFilter("accountnumber", "in", billNos));
        }


        String booktypes  = (String) filterInfo.getFilterItem("booktype").getValue();
        if(StringUtils.isNotBlank(booktypes)){
            // Splits the comma-joined combo value, e.g. "A,B" gives [A, B], for an in-match on
            // accountbookstype.
            qFilters.add(new QFilter("accountbookstype", "in", booktypes.split(",")));
        }
        Date startperiod = (Date) filterInfo.getFilterItem( "startperiod").getValue();
        if (startperiod != null){
            // The date is formatted with the YYYYMM pattern and compared as a number against
            // periodnumber; both ends are inclusive.
            qFilters.add(new QFilter("periodnumber", ">=", Integer.valueOf(DateUtils.format(startperiod, DateUtils.YYYYMM))));
        }
        Date endperiod = (Date) filterInfo.getFilterItem( "endperiod").getValue();
        if (endperiod != null){
            qFilters.add(new QFilter("periodnumber", "<=", Integer.valueOf(DateUtils.format(endperiod, DateUtils.YYYYMM))));
        }

        String states  = (String) filterInfo.getFilterItem( "statelist").getValue();
        if(StringUtils.isNotBlank(states)){
            // State codes from the multi-select are split on commas and matched with in, the same
            // way as book types.
            qFilters.add(new QFilter("state", "in", states.split(",")));
        }

        Map<String, Object> customParam = reportQueryParam.getCustomParam();
        if (customParam != null) {
            // resultid is put here by the form plugin's beforeQuery; an empty value leaves rows of
            // every result in the query.
            Long resultid =ObjectUtils.toLong(customParam.get("resultid"));
            if (ObjectUtils.isNotEmpty(resultid)) {
                qFilters.add(new QFilter("resultid", "=", resultid));
            }
        }
        return qFilters;
    }


}
