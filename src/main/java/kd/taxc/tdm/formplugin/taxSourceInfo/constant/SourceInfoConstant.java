package kd.taxc.tdm.formplugin.taxSourceInfo.constant;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.taxc.tdm.formplugin.utils.TaxTimePointUtils;

/**
 * Tax time settings that the tax source imports take from a territorial apanage.
 */
public class SourceInfoConstant {

    /**
     * Puts into the import row the time point the apanage sets for its limit (apanage field
     * limitField) and the declaration months that time point needs: 3/6/9/12 before each quarter
     * end, 6/12 before each half-year end, the apanage's months before the year end.
     */
    public static void setTaxTimePoint(Map<String, Object> data, DynamicObject apanage, String limitField) {
        String limit = apanage.getString(limitField);
        String taxTimePoint = TaxTimePointUtils.getTaxTimePointValue(TaxTimePointUtils.getTaxTimePoints(limit), apanage, limit);
        data.put("taxtimepoint", taxTimePoint);
        if ("seasonbefore".equals(taxTimePoint)) {
            data.put("firstquartermonth", "3");
            data.put("secondquartermonth", "6");
            data.put("thirdquartermonth", "9");
            data.put("fourthquartermonth", "12");
        } else if ("halfyearbefore".equals(taxTimePoint)) {
            data.put("firsthalfmonth", "6");
            data.put("secondhalfmonth", "12");
        } else if ("yearbefore".equals(taxTimePoint)) {
            data.put("endmonth", TaxTimePointUtils.getEndMonth(apanage));
        }
    }
}
