package kd.taxc.tdm.business.assettaxcard;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.CloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.JobType;
import kd.bos.schedule.form.JobForm;
import kd.bos.schedule.form.JobFormInfo;

/**
 * Starts the jobs of the asset tax cards with a progress form. The calculation and confirmation of
 * depreciation return to the card list (action ids "dispatchCalc" and "dispatchConfirm").
 */
public class AssetTaxCardTaskUtils {

    private static final String MODULE = "taxc-tdm-business";
    private static final String CARD_LIST_PLUGIN = "kd.taxc.tdm.formplugin.depreciationAmortization.AssetCardListPlugin";

    /** Calculates the tax depreciation of the cards' periods in the background. */
    public static void dispatchCalc(IFormView view, List<Object> pkIds) {
        dispatchCardTask(view, pkIds, "calc", ResManager.loadKDString("资产税务卡片计算折旧任务进度", "AssetTaxCardTaskUtils_0", MODULE, new Object[0]), "dispatchCalc");
    }

    /** Confirms the calculated depreciation of the cards in the background. */
    public static void dispatchConfirm(IFormView view, List<Object> pkIds) {
        dispatchCardTask(view, pkIds, "confirm", ResManager.loadKDString("资产税务卡片确认折旧任务进度", "AssetTaxCardTaskUtils_1", MODULE, new Object[0]), "dispatchConfirm");
    }

    private static void dispatchCardTask(IFormView view, List<Object> pkIds, String method, String caption, String actionId) {
        Map<String, Object> params = new HashMap<>(4);
        params.put("pkIds", pkIds);
        params.put("method", method);
        dispatch(view, AssetTaxCardTask.class.getName(), params, caption, new CloseCallBack(CARD_LIST_PLUGIN, actionId), true);
    }

    /**
     * Runs the task class as a real-time job of the current user under a progress form whose close
     * gives the callback {"taskinfo": ...}; a job that may go to the background comes back through
     * AssetTaxCardTaskClick.
     */
    public static void dispatch(IFormView view, String taskClassName, Map<String, Object> params, String caption, CloseCallBack closeCallBack, boolean canBackground) {
        JobInfo jobInfo = new JobInfo();
        jobInfo.setAppId(view.getFormShowParameter().getAppId());
        jobInfo.setRunByUserId(RequestContext.get().getCurrUserId());
        jobInfo.setJobType(JobType.REALTIME);
        jobInfo.setName(caption);
        jobInfo.setId(UUID.randomUUID().toString());
        jobInfo.setTaskClassname(taskClassName);
        jobInfo.setParams(params);
        JobFormInfo jobFormInfo = new JobFormInfo(jobInfo);
        jobFormInfo.setCaption(caption);
        jobFormInfo.setCloseCallBack(closeCallBack);
        jobFormInfo.setCanBackground(canBackground);
        jobFormInfo.setClickClassName(AssetTaxCardTaskClick.class.getName());
        JobForm.dispatch(jobFormInfo, view);
    }
}
