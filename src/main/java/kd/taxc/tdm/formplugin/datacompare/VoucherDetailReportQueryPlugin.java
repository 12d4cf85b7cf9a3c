/*
 * Supplies the voucher detail comparison report from "tdm_dc_voucher". The filters it uses come
 * from the report's "statelist" filter item and from the "resultid" and "totalid" custom
 * parameters, when present. The rows are sorted by organization, period, book type, account and
 * voucher position. The start of each query is logged, and so is the elapsed time reported by
 * LowTimer.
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
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.tdm.common.util.LowTimer;
import kd.taxc.tdm.common.util.ObjectUtils;
import kd.taxc.tdm.common.util.StringUtil;

 public class VoucherDetailReportQueryPlugin extends AbstractReportListDataPlugin {
 
     private static final Log logger = LogFactory.getLog(VoucherDetailReportQueryPlugin.class);
     /**
      * The aliases orgnumber and orgname set here are the names that orderBy sorts on below.
      */
     private static final String SELECT_FIELDS = "org.number orgnumber,org.name orgname,periodnumber,"
             + "accountbookstype,accountnumber,accountname,vouchercode,voucherrow,"
             + "debitbegin_src,creditbegin_src,debitbegin_dest,creditbegin_dest,"
             + "state,difftype";
 
     @Override
     public DataSet query(ReportQueryParam reportQueryParam, Object o) throws Throwable {
         logger.info("【涉税数据比对】凭证明细比对详情报表查询开始");
 
         LowTimer lowTimer = new LowTimer();
 
         List<QFilter> qFilters = getFilters(reportQueryParam);
 
         DataSet dataSet = QueryServiceHelper.queryDataSet(
                 VoucherDetailReportQueryPlugin.class.getName(),
                 "tdm_dc_voucher",
                 SELECT_FIELDS,
                 qFilters.toArray(new QFilter[qFilters.size()]), null);
         // Sorting runs on the returned DataSet, so rows group by organization number, then
         // period, book type, account, voucher code and voucher row.
         dataSet = dataSet.orderBy(
                 new String[]{"orgnumber", "periodnumber", "accountbookstype","accountnumber",
                         "vouchercode","voucherrow"});
 
         logger.info("【涉税数据比对】凭证明细比对详情报表查询耗费时间："+ lowTimer.msValue());
         return dataSet;
     }
 
     private List<QFilter> getFilters(ReportQueryParam reportQueryParam) {
         FilterInfo filterInfo = reportQueryParam.getFilter();
         List<QFilter> qFilters = new ArrayList<>(10);
         // The state list is a comma-separated string, so "A,B" becomes the condition state in [A,
         // B]. An empty value adds no state condition.
         String states = (String) filterInfo.getFilterItem("statelist").getValue();
         if (StringUtil.isNotEmpty(states)) {
             qFilters.add(new QFilter("state", "in", states.split(",")));
         }
         Map<String,Object> customParam = reportQueryParam.getCustomParam();
         if(customParam!=null){
             // Each id condition is added only when ObjectUtils.isNotEmpty accepts the converted
             // id, so a missing id leaves that condition out.
             Long resultid = ObjectUtils.toLong(customParam.get("resultid"));
             if(ObjectUtils.isNotEmpty(resultid)){
                 qFilters.add(new QFilter("resultid", "=", resultid));
             }
             Long totalid = ObjectUtils.toLong(customParam.get("totalid"));
             if(ObjectUtils.isNotEmpty(totalid)){
                 qFilters.add(new QFilter("totalid", "=", totalid));
             }
         }
         return qFilters;
     }
 }
