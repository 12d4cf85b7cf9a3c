package kd.taxc.tdm.business.realestateRevCost;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * Cost report templates (tdm_costtpl): the cost items a report lists, in order, with their level,
 * parent and leaf flag.
 */
public class CostReportTplBussiness {

    /** The templates with those ids, whole records with their entries. */
    public static DynamicObject[] queryCostReportTplDataCollection(List<Long> ids) {
        return BusinessDataServiceHelper.load("tdm_costtpl", "", new QFilter[]{new QFilter("id", "in", ids)});
    }
}
