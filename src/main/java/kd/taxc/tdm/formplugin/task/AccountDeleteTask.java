/*
 * Runs as a scheduled background task that deletes account rows. It reads pkIds, selectedNumbers
 * and orgId from the task parameters, then loads the rows through
 * TaxcAccountBusiness.getChildrenDynamicObject. If any of those rows is referenced from
 * tdm_account or from tdm_account_summary, the task stops and nothing is deleted. Otherwise it
 * deletes the summary data and then the account data, using the ids of the loaded rows. Progress
 * goes through feedbackProgress, and the outcome goes back through feedbackCustomdata as a map
 * whose "success" is the string "true" or "false", with a "message" on failure. Reference failures
 * and success are also written to the application log under tdm_account.
 */
package kd.taxc.tdm.formplugin.task;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.executor.AbstractTask;
import kd.taxc.tdm.business.account.TaxcAccountBusiness;
import kd.taxc.tdm.common.util.AppLogUtils;
import kd.taxc.tdm.common.util.ObjectUtils;

public class AccountDeleteTask extends AbstractTask {


    private static final Log logger = LogFactory.getLog(AccountDeleteTask.class);

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        feedbackProgress(0, ResManager.loadKDString("已经进入任务执行环节，开始执行任务", "AccountDeleteTask_0", "taxc-tdm-formplugin", new Object[0]), null);
        // The casts are unchecked, so the caller must supply these keys with these types. orgId is
        // converted with ObjectUtils.toLong.
        List<Object> pkIds = (List<Object>) map.get("pkIds");
        List<String> selectedNumbers = (List<String>) map.get("selectedNumbers");
        Long orgId = ObjectUtils.toLong(map.get("orgId"));
        feedbackProgress(10, ResManager.loadKDString("查询当前节点以及子节点信息", "AccountDeleteTask_1", "taxc-tdm-formplugin", new Object[0]), null);
        feedbackProgress(10);
        DynamicObjectCollection objs = TaxcAccountBusiness.getChildrenDynamicObject(pkIds, orgId);
        // A null or empty result ends the task as failed with a "data no longer exists" message.
        // Nothing is deleted and no application log is written.
        if (objs == null || objs.size() == 0) {
            feedbackProgress(100, ResManager.loadKDString("任务执行失败", "AccountDeleteTask_2", "taxc-tdm-formplugin", new Object[0]), null);
            HashMap<String, Object> result = new HashMap<>();
            result.put("success", "false");
            result.put("message", ResManager.loadKDString("数据已不存在。", "AccountDeleteTask_3", "taxc-tdm-formplugin", new Object[0]));
            feedbackCustomdata(result);
            return;
        }

        feedbackProgress(30, ResManager.loadKDString("查询科目表数据引用关系", "AccountDeleteTask_4", "taxc-tdm-formplugin", new Object[0]), null);
        feedbackProgress(30);
        // The ids come from the loaded rows, not from pkIds. Deletion therefore covers every row
        // the business call returned.
        List<Object> ids = new ArrayList();
        objs.forEach(row -> {
            ids.add(row.get("id"));
        });
        // 判断数据是否被引用
        List<String> numbers = TaxcAccountBusiness.checkRefrenceResult("tdm_account", objs);
        // A single referenced number aborts the whole batch. Example: the numbers ["1001", "1002"]
        // joined with "、" give "1001、1002" in the message.
        if (numbers.size() > 0) {
            String numberStr = StringUtils.join(numbers.toArray(), "、");
            String message = String.format(ResManager.loadKDString("删除失败，“%s”数据已被引用。", "AccountDeleteTask_5", "taxc-tdm-formplugin", new Object[0]), numberStr);
            AppLogUtils.addLog("tdm_account", ResManager.loadKDString("删除", "AccountDeleteTask_6", "taxc-tdm-formplugin", new Object[0]), message);

            feedbackProgress(100, ResManager.loadKDString("任务执行失败", "AccountDeleteTask_2", "taxc-tdm-formplugin", new Object[0]), null);
            HashMap<String, Object> result = new HashMap<>();
            result.put("success", "false");
            result.put("message", message);
            feedbackCustomdata(result);
            return;
        }

        feedbackProgress(50, ResManager.loadKDString("查询科目汇总表数据引用关系", "AccountDeleteTask_7", "taxc-tdm-formplugin", new Object[0]), null);
        // 判断科目汇总表的数据是否被引用
        List<String> summaryNumbers = TaxcAccountBusiness.checkRefrenceResult("tdm_account_summary", objs);
        // This check runs only after the account check has passed, and it follows the same
        // all-or-nothing rule.
        if (summaryNumbers.size() > 0) {
            String summaryNumberStr = StringUtils.join(summaryNumbers.toArray(), "、");
            String message = String.format(ResManager.loadKDString("删除失败，科目汇总表存在数据已被引用：%s", "AccountDeleteTask_8", "taxc-tdm-formplugin", new Object[0]), summaryNumberStr);
            AppLogUtils.addLog("tdm_account", ResManager.loadKDString("删除", "AccountDeleteTask_6", "taxc-tdm-formplugin", new Object[0]), message);
            feedbackProgress(100, ResManager.loadKDString("任务执行失败", "AccountDeleteTask_2", "taxc-tdm-formplugin", new Object[0]), null);
            HashMap<String, Object> result = new HashMap<>();
            result.put("success", "false");
            result.put("message", message);
            feedbackCustomdata(result);
            return;
        }
        // 删除科目汇总表数据
        feedbackProgress(70, ResManager.loadKDString("删除科目汇总表数据", "AccountDeleteTask_9", "taxc-tdm-formplugin", new Object[0]), null);
        // The summary rows are removed first, and then the account rows, using the same id list.
        TaxcAccountBusiness.deleteAccountSummaryByIds(ids);
        feedbackProgress(90, ResManager.loadKDString("删除科目汇总表数据", "AccountDeleteTask_9", "taxc-tdm-formplugin", new Object[0]), null);
        // 删除科目表数据
        TaxcAccountBusiness.deleteAccountByIds(ids);
        // The success log names selectedNumbers as the caller passed them, not the numbers of
        // every deleted row. This requires selectedNumbers to be non-null.
        String msg = StringUtils.join(selectedNumbers.toArray(), "、");
        AppLogUtils.addLog("tdm_account", ResManager.loadKDString("删除", "AccountDeleteTask_6", "taxc-tdm-formplugin", new Object[0]), String.format(ResManager.loadKDString("编号%s，删除成功。", "AccountDeleteTask_10", "taxc-tdm-formplugin", new Object[0]), msg));

        feedbackProgress(100, ResManager.loadKDString("任务执行完成", "AccountDeleteTask_11", "taxc-tdm-formplugin", new Object[0]), null);
        // The success map carries only "success" and no "message".
        HashMap<String, Object> result = new HashMap<>();
        result.put("success", "true");
        feedbackCustomdata(result);
    }
}
