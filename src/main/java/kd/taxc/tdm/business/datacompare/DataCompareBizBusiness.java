/*
 * Starts the compares of the data comparison. Each entry point puts a result row into the running
 * state, saves it, and dispatches a real-time DataCompareTask job whose id and only parameter are
 * the result's id. A new compare first checks the scheme and the range, then stores the whole
 * parameter map on the result as JSON. A retry instead removes the detail, summary and log rows
 * the result already has.
 */
package kd.taxc.tdm.business.datacompare;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.api.JobClient;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.JobType;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.tdm.business.datacompare.enums.DataCompareSchemeConfig;
import kd.taxc.tdm.business.datacompare.enums.DataCompareSchemeEnum;
import kd.taxc.tdm.business.datacompare.enums.ResultStateEnum;
import kd.taxc.tdm.business.datacompare.task.DataCompareTask;
import kd.taxc.tdm.common.util.ObjectUtils;

/**
 * Data comparison tasks: a new result for a data range, or a failed result again, compared by a
 * background job (DataCompareTask).
 */
public class DataCompareBizBusiness {

    private static final String MODULE = "taxc-tdm-business";

    /**
     * Creates the result of the scheme (params "schemeid") for the data range (the other params)
     * and starts its compare. A range needs orgs, periods and book types.
     */
    public static void submitDataCompareJob(Map<String, Object> params) {
        Long schemeId = ObjectUtils.toLong(params.get("schemeid"));
        // An id that no DataCompareSchemeEnum entry knows is refused the same way as a missing
        // one.
        if (schemeId == null || DataCompareSchemeEnum.getEnum(schemeId) == null) {
            throw new KDBizException(ResManager.loadKDString("数据比对方案不存在。", "DataCompareBizBusiness_0", MODULE, new Object[0]));
        }
        // If any of the three range lists is empty or absent, the submit stops before a result is
        // created.
        for (String key : new String[]{"orgIds", "periodIds", "bookTypeIds"}) {
            if (ObjectUtils.isEmpty(params.get(key))) {
                throw new KDBizException(ResManager.loadKDString("数据比对范围的核算组织、会计期间和账簿类型不能为空。", "DataCompareBizBusiness_1", MODULE, new Object[0]));
            }
        }
        DynamicObject result = BusinessDataServiceHelper.newDynamicObject(DataCompareDataBusiness.RESULT);
        // The id is generated before saving so the bill number can carry it; e.g. id 123 gives
        // SJBD123.
        long resultId = DB.genLongId(DataCompareDataBusiness.RESULT);
        result.set("id", resultId);
        result.set("billno", "SJBD" + resultId);
        result.set("scheme", schemeId);
        // The whole params map, scheme id included, is kept as the range; getDataRange reads it
        // back and turns the three id lists into Long lists.
        result.set("datarange_tag", SerializationUtils.toJsonString(params));
        start(result);
        dispatch(resultId, ResManager.loadKDString("涉税数据比对", "DataCompareBizBusiness_2", MODULE, new Object[0]));
    }

    /** Compares a result (params "resultid", "schemeid") again, after dropping what it wrote before. */
    public static void submitResultRetryJob(Map<String, Object> params) {
        Long resultId = ObjectUtils.toLong(params.get("resultid"));
        DynamicObject result = DataCompareDataBusiness.loadSingle(resultId, DataCompareDataBusiness.RESULT);
        if (result == null) {
            throw new KDBizException(ResManager.loadKDString("数据比对结果不存在。", "DataCompareBizBusiness_3", MODULE, new Object[0]));
        }
        DataCompareSchemeConfig config = DataCompareSchemeEnum.getEnum(ObjectUtils.toLong(params.get("schemeid"))).getConfig();
        // Without these deletes, the rerun would add a second set of detail, summary and log rows
        // to the same result.
        QFilter[] ofResult = {new QFilter("resultid", "=", resultId)};
        for (String entityId : new String[]{config.getDetailEntityId(), config.getSummaryEntityId(), DataCompareDataBusiness.RESULT_LOG}) {
            DeleteServiceHelper.delete(entityId, ofResult);
        }
        // The old error message and end time are cleared so the result does not show the failed
        // run's outcome while it runs again.
        result.set("errormsg_tag", null);
        result.set("endtime", null);
        start(result);
        dispatch(resultId, ResManager.loadKDString("涉税数据比对失败重试", "DataCompareBizBusiness_4", MODULE, new Object[0]));
    }

    private static void start(DynamicObject result) {
        // RUNNING is the state getOnTheWayResult looks for; the executor later replaces it with
        // success or failure.
        result.set("state", ResultStateEnum.RUNNING.getValue());
        result.set("starttime", new Date());
        SaveServiceHelper.save(new DynamicObject[]{result});
    }

    private static void dispatch(long resultId, String name) {
        JobInfo jobInfo = new JobInfo();
        jobInfo.setAppId("tdm");
        jobInfo.setJobType(JobType.REALTIME);
        jobInfo.setName(name);
        // The result id doubles as the job id, so each run of a result's compare is dispatched
        // under that id.
        jobInfo.setId(String.valueOf(resultId));
        jobInfo.setRunByUserId(RequestContext.get().getCurrUserId());
        jobInfo.setTaskClassname(DataCompareTask.class.getName());
        Map<String, Object> jobParams = new HashMap<>(1);
        jobParams.put("resultid", resultId);
        jobInfo.setParams(jobParams);
        JobClient.dispatch(jobInfo);
    }
}
