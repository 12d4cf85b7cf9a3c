package kd.taxc.tdm.common.helper;

import java.util.List;
import java.util.Map;

import kd.bos.servicehelper.DispatchServiceHelper;

/**
 * 报表系统（BI 服务）的报表模型和报表模板。
 */
public class BIReportServiceHelper {

    private static final String BI_CLOUD = "bi";
    private static final String BI_APP = "bi";
    private static final String BI_SERVICE = "BIReportService";

    /** Model number -> {"name": model name, "reporttype": report type of the model}. */
    @SuppressWarnings("unchecked")
    public static Map<String, Object> getModels() {
        return (Map<String, Object>) DispatchServiceHelper.invokeBizService(BI_CLOUD, BI_APP, BI_SERVICE, "getModels");
    }

    /** Model number -> {template code -> template name}, for the models given. */
    @SuppressWarnings("unchecked")
    public static Map<String, Object> getTemplates(List<String> models) {
        return (Map<String, Object>) DispatchServiceHelper.invokeBizService(BI_CLOUD, BI_APP, BI_SERVICE, "getTemplates", models);
    }
}
