// Stand-in for the business platform (kd.bos), not the real one.
package kd.bos.host;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Plain stand-ins of the servers outside this application, answering from rows loaded into the
 * store: the BI service (models bi_model, templates bi_template) and the integration cloud's
 * service flows (IscServiceFlows). Any other call fails as a missing service.
 */
public final class OutsideServices {

    private OutsideServices() {
    }

    public static Object invoke(String cloudId, String appId, String serviceName, String methodName, Object[] params) {
        if (IscServiceFlows.serves(cloudId, serviceName)) {
            return IscServiceFlows.invoke(methodName, params);
        }
        String service = cloudId + "." + appId + "." + serviceName + "." + methodName;
        switch (service) {
            case "bi.bi.BIReportService.getModels":
                return models();
            case "bi.bi.BIReportService.getTemplates":
                return templates((List<?>) params[0]);
            default:
                break;
        }
        throw new KDException("service not found: " + service);
    }

    /** Model number -> {name, reporttype}. */
    private static Map<String, Object> models() {
        Map<String, Object> models = new LinkedHashMap<>();
        for (DynamicObject model : QueryServiceHelper.query("bi_model", "number, name, reporttype", null)) {
            Map<String, String> value = new LinkedHashMap<>();
            value.put("name", model.getString("name"));
            value.put("reporttype", model.getString("reporttype"));
            models.put(model.getString("number"), value);
        }
        return models;
    }

    /** Model number -> {template number -> template name}, for the models asked for. */
    private static Map<String, Object> templates(List<?> modelNumbers) {
        Map<String, Object> templates = new LinkedHashMap<>();
        for (DynamicObject template : QueryServiceHelper.query("bi_template", "number, name, model.number model", new QFilter[]{new QFilter("model.number", "in", modelNumbers)})) {
            @SuppressWarnings("unchecked")
            Map<String, String> ofModel = (Map<String, String>) templates.computeIfAbsent(template.getString("model"), k -> new LinkedHashMap<String, String>());
            ofModel.put(template.getString("number"), template.getString("name"));
        }
        return templates;
    }
}
