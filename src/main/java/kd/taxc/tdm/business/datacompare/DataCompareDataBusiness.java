package kd.taxc.tdm.business.datacompare;

import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.tdm.business.datacompare.enums.ResultStateEnum;
import kd.taxc.tdm.common.util.DateUtils;
import kd.taxc.tdm.common.util.ObjectUtils;

/**
 * Reads of the data comparison: results and their data ranges and logs, and the orgs, periods and
 * book types a range names.
 */
public class DataCompareDataBusiness {

    static final String RESULT = "tdm_dc_result";
    static final String RESULT_LOG = "tdm_dc_result_log";
    private static final String[] RANGE_IDS = {"orgIds", "periodIds", "bookTypeIds"};

    /**
     * The data range of a result (orgIds, periodIds and bookTypeIds as Long lists,
     * rootAccountNumbers, startPeriod and endPeriod as yyyyMM); null without result or range.
     */
    @SuppressWarnings("unchecked")
    public static Map<String, Object> getDataRange(Long resultId) {
        DynamicObject result = loadSingle(resultId, RESULT);
        if (result == null || StringUtils.isBlank(result.getString("datarange_tag"))) {
            return null;
        }
        Map<String, Object> range = SerializationUtils.fromJsonString(result.getString("datarange_tag"), HashMap.class);
        for (String key : RANGE_IDS) {
            if (range.get(key) != null) {
                range.put(key, ObjectUtils.toLongList((List<?>) range.get(key)));
            }
        }
        return range;
    }

    /** The book types with these ids (null: all), by id in number order. */
    public static Map<Long, DynamicObject> getAccountbookstypes(List<Long> ids) {
        QFilter[] filters = ids == null ? new QFilter[0] : new QFilter[]{new QFilter("id", "in", ids)};
        Map<Long, DynamicObject> bookTypes = new LinkedHashMap<>();
        for (DynamicObject bookType : QueryServiceHelper.query("bd_accountbookstype", "id,number,name", filters, "number")) {
            bookTypes.put(bookType.getLong("id"), bookType);
        }
        return bookTypes;
    }

    /** The scheme's results whose compare is still running, with their data ranges. */
    public static DynamicObjectCollection getOnTheWayResult(Long schemeId) {
        return QueryServiceHelper.query(RESULT, "id,datarange_tag", new QFilter[]{new QFilter("scheme", "=", schemeId),
                new QFilter("state", "=", ResultStateEnum.RUNNING.getValue())});
    }

    /** The accounting periods lying within the months from start to end (yyyyMM), in order. */
    public static DynamicObjectCollection getPeriods(String startPeriod, String endPeriod) {
        if (StringUtils.isBlank(startPeriod) || StringUtils.isBlank(endPeriod)) {
            return new DynamicObjectCollection();
        }
        Date begin = DateUtils.stringToDate(startPeriod, DateUtils.YYYYMM);
        Date end = DateUtils.getLastDateOfMonth(DateUtils.stringToDate(endPeriod, DateUtils.YYYYMM));
        return QueryServiceHelper.query("bd_period", "id,number,begindate",
                new QFilter[]{new QFilter("begindate", ">=", begin), new QFilter("enddate", "<=", end)}, "begindate");
    }

    /** The record, or null when there is none with that pk. */
    public static DynamicObject loadSingle(Long pk, String entityId) {
        return pk != null && QueryServiceHelper.exists(entityId, pk) ? BusinessDataServiceHelper.loadSingle(pk, entityId) : null;
    }

    /** The orgs (id, number, name) in number order. */
    public static DynamicObjectCollection queryOrgList(List<Long> orgIds) {
        return QueryServiceHelper.query("bos_org", "id,number,name", new QFilter[]{new QFilter("id", "in", orgIds)}, "number");
    }

    /** The log rows of a result, one per org, period and book type, in the order they ran. */
    public static DynamicObjectCollection queryResultLogList(Long resultId) {
        return QueryServiceHelper.query(RESULT_LOG, "id,datarange_tag,state,starttime,endtime,source_count,tar_count",
                new QFilter[]{new QFilter("resultid", "=", resultId)}, "id");
    }
}
