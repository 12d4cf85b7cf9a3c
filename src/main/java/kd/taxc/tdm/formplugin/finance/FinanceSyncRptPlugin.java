/*
 * Drives a form that sends a financial-report sync request. On creation it sets the org field to
 * the parent view's default accounting org. It then fills the model combo from the BI report
 * service and caches each model's report type in the page cache. Choosing a model reloads the
 * template combo. Clicking the OK button gathers the orgs, the first day of the chosen period's
 * month, the model, the template and the cached report type into one parameter map and invokes an
 * ISC service. Success disables the button, and any later change to org, model, period, year or
 * template enables it again, so the same request is not re-sent without an edit.
 */
package kd.taxc.tdm.formplugin.finance;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.Button;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.taxc.tdm.common.helper.BIReportServiceHelper;
import kd.taxc.tdm.common.helper.InvokeBizServiceHelper;
import kd.taxc.tdm.common.util.AppLogUtils;
import kd.taxc.tdm.common.util.DateUtils;
import kd.taxc.tdm.common.util.PermissionUtils;

/**
 * @Description 财务报表对接表单插件
 */
public class FinanceSyncRptPlugin extends AbstractFormPlugin implements BeforeF7SelectListener {
    private static Log logger = LogFactory.getLog(FinanceSyncRptPlugin.class);

    private static final String BTNOK = "btnok";
    private static final String ORG = "org";
    private static final String MODEL = "models";
    private static final String PERIOD = "period";
    private static final String YEAR = "year";
    private static final String TMPL = "tmpls";

    private static final String BASEDATA_ID = "fbasedataid";

    /**
     * Strips commas at either end of the template value, e.g. ",T1,T2," becomes "T1,T2"; commas
     * between selections stay.
     */
    private static final String STRING_REGEX = "^,*|,*$";

    /**
     * Page-cache key for the JSON map of model number to report type. setModelSelect writes it and
     * click reads it back, so the model combo must have been built before the button is clicked.
     */
    private static final String MODEL_REPORTTYPE = "model_reporttype";

    // 加载"注册监听事件"
    @Override
    public void registerListener(EventObject e) {
        this.addClickListeners(new String[] { BTNOK });

        // F7弹窗显示已有权限组织
        MulBasedataEdit orgMulBaseEdit = (MulBasedataEdit) this.getView().getControl(ORG);
        orgMulBaseEdit.addBeforeF7SelectListener(this);

    }

    // 组织F7按有权限的核算组织过滤
    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        // Uses startsWith rather than equals, so any property whose name begins with "org" gets
        // the same filter.
        if (beforeF7SelectEvent.getProperty().getName().startsWith(ORG)) {
            // Permitted org ids come from the parent view, not this form; the list filter keeps
            // only those ids.
            List<Long> orgs = PermissionUtils.getAccountingOrgIds(this.getView().getParentView());
            QFilter filters = new QFilter("id", "in", orgs);
            ListShowParameter formShowParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            formShowParameter.getListFilterParameter().setFilter(filters);
        }
    }

    // 加载"创建数据"
    @Override
    public void afterCreateNewData(EventObject e) {
        Long orgId = PermissionUtils.getAccountingDefaultOrgId(this.getView().getParentView());
        // The org field holds multiple basedata values, so the single default id is wrapped in a
        // one-element array.
        this.getModel().setValue(ORG, Collections.singleton(orgId).toArray());
        setModelSelect();
    }

    // 表单"模型"选择赋值
    private void setModelSelect() {
        Map<String, Object> models = BIReportServiceHelper.getModels();
        // 模型combo处理
        if (models != null && models.size() > 0) {
            List<ComboItem> combos = new ArrayList<>(models.size());
            Map<String, String> reportTypeMap = new HashMap<>(models.size());
            for (Map.Entry<String, Object> entry : models.entrySet()) {
                String number = entry.getKey();
                // Each value is cast to a string map. Its "name" becomes the caption and its
                // "reporttype" goes into the cached map, while the map key serves as both item id
                // and value.
                Map<String, String> value = (Map<String, String>) entry.getValue();
                ComboItem item = new ComboItem();
                item.setId(number);
                item.setValue(number);
                item.setCaption(new LocaleString(value.get("name")));
                combos.add(item);
                reportTypeMap.put(number, value.get("reporttype"));
            }
            ComboEdit comboEdit = this.getView().getControl(MODEL);
            comboEdit.setComboItems(combos);

            // Serialized to a string for the page cache; click deserializes it with the same
            // utility.
            this.getPageCache().put(MODEL_REPORTTYPE, SerializationUtils.toJsonString(reportTypeMap));
        }
    }

    // 点击"同步"按钮，联系BI同步
    @Override
    public void click(EventObject evt) {
        Object source = evt.getSource();
        if (source instanceof Button && BTNOK.equals(((Button) source).getKey())) {
            // 获取模板、组织等参数
            DynamicObjectCollection orgs = (DynamicObjectCollection) this.getModel().getValue(ORG);
            Date period = (Date) this.getModel().getValue(PERIOD);
            // Any day in the chosen period is reduced to the first day of its month, in yyyy-MM-dd
            // form.
            String periodStr = DateUtils.getFirstDateOfMonthStr(period, "yyyy-MM-dd");
            String model = (String) this.getModel().getValue(MODEL);
            String tmplstr = (String) this.getModel().getValue(TMPL);
            // A null template becomes an empty string, so the request always carries a tmpl entry.
            String tmpl = tmplstr == null ? "" : tmplstr.replaceAll(STRING_REGEX, "");
            String reportTypeStr = this.getPageCache().get(MODEL_REPORTTYPE);
            Map<String, String> reportTypeMap = (Map<String, String>) SerializationUtils.fromJsonString(reportTypeStr, Map.class);
            // The report type is looked up by the selected model number; a model missing from the
            // cached map puts null into the request.
            String reportType = reportTypeMap.get(model);

            // Each selected org row wraps the basedata object under fbasedataid; only its id and
            // number are sent, both as strings.
            List<Map<String, String>> orgList = new ArrayList<>(orgs.size());
            for (DynamicObject object : orgs) {
                Map<String, String> orgMap = new HashMap<>();
                DynamicObject org = object.getDynamicObject(BASEDATA_ID);
                String number = org.getString("number");
                String id = org.getString("id");
                orgMap.put("id", id);
                orgMap.put("number", number);
                orgList.add(orgMap);
            }
            List<Object> params = new ArrayList<>();
            Map<String, Object> map = new HashMap<>();
            map.put("orgList", orgList);
            map.put("model", model);
            map.put("period", periodStr);
            map.put("tmpl", tmpl);
            map.put("reportType", reportType);
            // The service receives a one-element list holding the single parameter map.
            params.add(map);

            try {
                Object resultobj = InvokeBizServiceHelper.invokeIscService("execute", "KDflow_BcmRptDataSync(IERP-IERP)", params);
                if (resultobj != null) {
                    // Round-trips the result through JSON text to get a plain HashMap whatever its
                    // runtime type, then reads output.resultmsg.
                    Map<String, Object> resultmap = JSONObject.parseObject(JSONObject.toJSONString(resultobj), HashMap.class);
                    String resultmsg = (String) ((Map<String, Object>)resultmap.get("output")).get("resultmsg");
                    // Only a non-blank message other than "success" counts as failure. That
                    // message is shown as a tip, and the method returns without logging or
                    // disabling the button. A null result or a blank message falls through to the
                    // success path.
                    if (StringUtils.isNotBlank(resultmsg)) {
                        if (!"success".equals(resultmsg)) {
                            getView().showTipNotification(resultmsg);
                            return;
                        }
                    }
                }
            } catch (Exception ex) {
                // Any exception is logged, recorded in the app log as a failed sync, and shown as
                // an error carrying the exception message; the button stays enabled for another
                // try.
                logger.error("FinanceSyncRptPlugin click", ex);
                String opName = ResManager.loadKDString("同步报表", "FinanceSyncRptPlugin_2", "taxc-tdm-formplugin");
                String opDesc = ResManager.loadKDString("同步失败", "FinanceSyncRptPlugin_3", "taxc-tdm-formplugin");
                AppLogUtils.addLog("tdm_finance_main", opName, opDesc);
                this.getView().showErrorNotification(
                        String.format(ResManager.loadKDString("同步失败：%s。", "FinanceSyncRptPlugin_0", "taxc-tdm-formplugin"), ex.getMessage()));
                return;
            }

            // 记录访问日志
            String opName = ResManager.loadKDString("同步报表", "FinanceSyncRptPlugin_2", "taxc-tdm-formplugin");
            String opDesc = ResManager.loadKDString("同步成功", "FinanceSyncRptPlugin_1", "taxc-tdm-formplugin");
            AppLogUtils.addLog("tdm_finance_main", opName, opDesc);
            // Disabling the button after success blocks a resend until propertyChanged enables it
            // again.
            this.getView().setEnable(false, BTNOK);
            this.getView().showSuccessNotification(
                    ResManager.loadKDString("同步成功", "FinanceSyncRptPlugin_1", "taxc-tdm-formplugin"));
        }
    }

    // 表单插件值改变触发
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String itemKey = e.getProperty().getName();
        // 组织、模型、期间、年度、模板变化时重新启用同步按钮
        if (ORG.equals(itemKey) || MODEL.equals(itemKey) || PERIOD.equals(itemKey) || YEAR.equals(itemKey) || TMPL.equals(itemKey)) {
            // Only a model change reloads the template list; the other watched fields just
            // re-enable the button.
            if (MODEL.equals(itemKey)) {
                // Reads the first change-set entry as the new model number.
                ChangeData changeData = e.getChangeSet()[0];
                String model = (String) changeData.getNewValue();
                setTemplateSelect(model);
            }
            this.getView().setEnable(true, BTNOK);
        }
    }

    // 获取模板
    private void setTemplateSelect(String model) {
        // 清空"模板"下拉值
        this.getModel().setValue(TMPL, null);

        // 获取模板请求
        List<String> modelList = new ArrayList<>();
        // The template request takes a list, here holding just the one model.
        modelList.add(model);
        Map<String, Object> tmpls = BIReportServiceHelper.getTemplates(modelList);
        List<ComboItem> combos = new ArrayList<>();
        // 解析
        if (tmpls != null && tmpls.size() > 0) {
            // The result is nested: each outer value is cast to a map of template number to name.
            // Every pair across all outer entries becomes one combo item, captioned "number_name".
            for (Map.Entry<String, Object> entry : tmpls.entrySet()) {
                // 模板编码 -> 模板名称
                Map<String, String> value = (Map<String, String>) entry.getValue();
                for (Map.Entry<String, String> subentry : value.entrySet()) {
                    String subNumber = subentry.getKey();
                    String subName = subentry.getValue();

                    ComboItem subitem = new ComboItem();
                    subitem.setId(subNumber);
                    subitem.setValue(subNumber);
                    subitem.setCaption(new LocaleString(subNumber + "_" + subName));
                    combos.add(subitem);
                }
            }
        }

        // 下拉多选类型
        ComboEdit comboEdit = this.getView().getControl(TMPL);
        // The items are replaced even when nothing came back, so an empty result leaves an empty
        // template list rather than the previous model's templates.
        comboEdit.setComboItems(combos);
    }
}
