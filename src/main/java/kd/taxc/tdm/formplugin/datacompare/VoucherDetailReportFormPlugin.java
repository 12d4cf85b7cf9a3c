/*
 * Report form plugin for voucher detail comparison results. It sets an empty filter when data is
 * created and asks the filter control to search when default query parameters are set. Before each
 * query it copies "resultid" and "totalid" from the show parameter into the query's custom
 * parameters, where the query plugin below reads them. After a scheme is applied, it copies
 * "statelist" into the model when the model has that property.
 */
package kd.taxc.tdm.formplugin.datacompare;

import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.report.ReportShowParameter;
import kd.bos.report.filter.ReportFilter;
import kd.bos.report.plugin.AbstractReportFormPlugin;

 public class VoucherDetailReportFormPlugin extends AbstractReportFormPlugin {
 
     public void registerListener(EventObject e) {
         this.addItemClickListeners(new String[] { "toolbarap" });
     }
 
     @Override
     public void afterCreateNewData(EventObject e) {
         initFilter();
     }
 
     @Override
     public void initDefaultQueryParam(ReportQueryParam queryParam) {
         super.initDefaultQueryParam(queryParam);
         ReportFilter filter = (ReportFilter) this.getView().getControl("reportfilterap");
         filter.search();
     }
 
     @Override
     public void beforeQuery(ReportQueryParam queryParam) {
         super.beforeQuery(queryParam);
         ReportShowParameter showParameter = (ReportShowParameter) this.getView().getFormShowParameter();
         // These keys must match the ones VoucherDetailReportQueryPlugin reads from the custom
         // parameters, or the result and total filters are dropped.
         Map<String, Object> customParams = new HashMap<String, Object>(10);
         customParams.put("resultid", showParameter.getCustomParam("resultid"));
         customParams.put("totalid", showParameter.getCustomParam("totalid"));
         this.getQueryParam().setCustomParam(customParams);
     }
 
     @Override
     public void afterSetModelValue(DynamicObject scheme) {
         super.afterSetModelValue(scheme);
         IDataModel model = this.getModel();
         // Only "statelist" is copied. Each name is checked with hasProperty first, so a model
         // without that field is skipped.
         List<String> list = Collections.singletonList("statelist");
         Iterator iterator = list.iterator();
         while (iterator.hasNext()) {
             String s = (String) iterator.next();
             if (this.hasProperty(s)) {
                 model.setValue(s, scheme.get(s));
             }
         }
     }
 
     private boolean hasProperty(String name) {
         // A property counts as present when the model returns a non-null property for that name.
         return this.getModel().getProperty(name) != null;
     }
 
     public boolean verifyQuery(ReportQueryParam queryParam) {
         FilterInfo filterInfo = queryParam.getFilter();
         return verifyQueryParams(filterInfo);
     }
 
     private boolean verifyQueryParams(FilterInfo filterInfo) {
         return true;
     }
 
     private void initFilter() {
         FilterInfo filter = new FilterInfo();
         this.getQueryParam().setFilter(filter);
     }
 
 }
