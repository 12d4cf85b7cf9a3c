package kd.taxc.tdm.business.datacompare.task;

import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDException;
import kd.bos.schedule.executor.AbstractTask;
import kd.taxc.tdm.business.datacompare.DataCompareExecutor;
import kd.taxc.tdm.common.util.ObjectUtils;

/**
 * The background job of a data comparison: compares the result "resultid" and feeds back its
 * final state.
 */
public class DataCompareTask extends AbstractTask {

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        Long resultId = ObjectUtils.toLong(map.get("resultid"));
        Map<String, Object> data = new HashMap<>(2);
        data.put("resultid", resultId);
        data.put("state", DataCompareExecutor.execute(resultId));
        feedbackCustomdata(data);
    }
}
