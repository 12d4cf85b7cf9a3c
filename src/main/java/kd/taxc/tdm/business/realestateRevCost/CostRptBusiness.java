package kd.taxc.tdm.business.realestateRevCost;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * Cost reports (tdm_costrpt): per tax org, tax project and version, the amounts of a template's
 * cost items in each cost period (entry rows by periodnum and seq).
 */
public class CostRptBusiness {

    private static final String COST_REPORT = "tdm_costrpt";

    /** The reports with those ids, whole records that can be changed and saved again. */
    public static DynamicObject[] queryCostReportDataCollection(List<Long> ids) {
        return BusinessDataServiceHelper.load(COST_REPORT, "", new QFilter[]{new QFilter("id", "in", ids)});
    }

    /** The first report that passes the filter, or null. */
    public static DynamicObject querySingleCostReport(QFilter filter) {
        DynamicObject[] reports = BusinessDataServiceHelper.load(COST_REPORT, "", new QFilter[]{filter}, "id");
        return reports.length == 0 ? null : reports[0];
    }
}
