/*
 * Fills a dialog with the details of one element, looked up by the "number" parameter. The fields
 * shown are its name, the formatted value passed in, the offset text, the period dates, the group
 * name, a data type label, and a grid of data rules. afterCreateNewData sets the header fields and
 * then calls showBottom. showBottom gets the rules from ElementUtil.findNewRule and resolves each
 * rule to a data source name and field name through tctb_custom_datasource, with separate lookups
 * for V3 entities.
 */
package kd.taxc.tdm.formplugin.element;

import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.constant.EntityV3Constant;
import kd.taxc.tdm.common.util.DateUtils;
import kd.taxc.tdm.common.util.DecimalUtils;
import kd.taxc.tdm.common.util.EmptyCheckUtils;
import kd.taxc.tdm.common.util.StringUtil;
import kd.taxc.tdm.formplugin.element.util.ElementUtil;

/**
 * 底层元素展示弹窗插件
 *
 */
public class ElementBottomInfoDialogPlugin extends AbstractFormPlugin {

    public ElementBottomInfoDialogPlugin() {
        super();
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // Label text for the bottom and non-bottom pairs; showBottom shows the bottom pair and
        // hides the other.
        this.getModel().setValue("bottom", ResManager.loadKDString("底层元素", "ElementInfoDialogPlugin_7", "taxc-tdm-formplugin", new Object[0]));
        this.getModel().setValue("fbottom", ResManager.loadKDString("非底层元素", "ElementInfoDialogPlugin_8", "taxc-tdm-formplugin", new Object[0]));
        Map<String, Object> customMap = this.getView().getFormShowParameter().getCustomParams();
        // Without a "number" parameter the form stays empty.
        if (!EmptyCheckUtils.isEmpty(customMap) && !EmptyCheckUtils.isEmpty(customMap.get("number"))) {
            String eleCode = String.valueOf(customMap.get("number"));
            QFilter qFilter = new QFilter("number", "=", eleCode);
            String selectFields = "name,number, status, enable,group, bottom, preset, json, json_tag, describe, timedeviationcount,timedeviationtype,timedeviationdirection,risktimedeviationtype, timedeviation, typevalue, autorefresh, isvariable, formulaname,  formula, gathercount, datatype";
            DynamicObject element = BusinessDataServiceHelper.loadSingle("tdm_element_group", selectFields, new QFilter[]{qFilter});
            if (EmptyCheckUtils.isEmpty(element)) {
                throw new KDBizException(ResManager.loadKDString("元素不存在", "ElementBottomInfoDialogPlugin_0", "taxc-tdm-formplugin", new Object[0]));
            }
            // The offset description comes from the "caltype" parameter, not from the element's
            // own timedeviationtype.
            String timedeviationtypeDesc = TimeDeviatedEnum.getMsgByDeviatedType(String.valueOf(customMap.get("caltype")));
            StringBuilder sb = new StringBuilder();
            // Zero offset shows the no-offset text; otherwise e.g. a count of 2 gives "-2个"
            // followed by the description.
            String deviation = element.getInt("timedeviationcount") == 0 ? ResManager.loadKDString("无偏移", "ElementBottomInfoDialogPlugin_1", "taxc-tdm-formplugin", new Object[0]) : sb.append('-')
                    .append(element.getInt("timedeviationcount")).append('个').append(timedeviationtypeDesc).toString();
            this.getModel().setValue("elename", element.get("name"));

            // 元素值 无数据或 null 时统一显示为无数据文本，否则按千分位格式化
            String val = String.valueOf(customMap.get("eleval"));
            // The no-data text is turned back into "null" so that the next line handles it the
            // same way as a missing value, which String.valueOf renders as "null".
            if (StringUtil.equals(val,getFormatNoValueString())) {
                val = "null";
            }
            // A trailing "%" is stripped before formatting with DecimalUtils.formatMicrometer and
            // appended again; e.g. "1234.5%" formats "1234.5" and then adds "%".
            val = "null".equalsIgnoreCase(val) ? getFormatNoValueString() : (val.endsWith("%") ? DecimalUtils.formatMicrometer(val.substring(0, val.length() - 1)) + "%" : DecimalUtils.formatMicrometer(val));
            this.getModel().setValue("eleval", val);
            this.getModel().setValue("caltime", customMap.get("runtime"));

            this.getModel().setValue("deviation", deviation);
            this.getModel().setValue("sssjq", customMap.get("sssjq"));
            this.getModel().setValue("sssjz", customMap.get("sssjz"));
            this.getModel().setValue("eletype", null != element.getDynamicObject("group") ? element.getDynamicObject("group").getString("name") : null);
            this.getModel().setValue("timedeviationtype", timedeviationtypeDesc);

            // Maps the four datatype codes END, START, CUMULATIVE and SUM to their labels,
            // ignoring case; any other code leaves the field empty.
            String datatype = element.getString("datatype");
            String datatypeStr = "";
            if (datatype.equalsIgnoreCase("END")) {
                datatypeStr = ResManager.loadKDString("周期内最后一月", "ElementBottomInfoDialogPlugin_2", "taxc-tdm-formplugin", new Object[0]);
            } else if (datatype.equalsIgnoreCase("START")) {
                datatypeStr = ResManager.loadKDString("周期内第一月", "ElementBottomInfoDialogPlugin_3", "taxc-tdm-formplugin", new Object[0]);
            } else if (datatype.equalsIgnoreCase("CUMULATIVE")) {
                datatypeStr = ResManager.loadKDString("截止当前周期本年累计", "ElementBottomInfoDialogPlugin_4", "taxc-tdm-formplugin", new Object[0]);
            } else if (datatype.equalsIgnoreCase("SUM")) {
                datatypeStr = ResManager.loadKDString("本周期合计", "ElementBottomInfoDialogPlugin_5", "taxc-tdm-formplugin", new Object[0]);
            }
            this.getModel().setValue("datatype", datatypeStr);
            this.getModel().setValue("timedeviationcount", element.get("timedeviationcount"));
            this.getModel().setValue("risktimedeviationtype", element.get("risktimedeviationtype"));
            // The period strings in sssjq and sssjz are parsed into dates that bound the rule
            // search.
            showBottom(customMap, element,
                    DateUtils.stringToDateInAnyFormat(String.valueOf(customMap.get("sssjq"))),
                    DateUtils.stringToDateInAnyFormat(String.valueOf(customMap.get("sssjz"))));

        }
    }

    /**
     * 展示底层元素
     *
     * @param customMap
     * @param element
     */
    private void showBottom(Map<String, Object> customMap, DynamicObject element, Date start, Date end) {
        this.getView().setVisible(Boolean.TRUE, new String[]{"dceleflex", "bottom"});
        this.getView().setVisible(Boolean.FALSE, new String[]{"fdeleflex", "fbottom"});
        String json = element.getString("json_tag");

        // Rules come from the element's json_tag formula for the given org id and period.
        List<Map<String, String>> ruleMapList = ElementUtil.findNewRule(json, String.valueOf(customMap.get("orgid")), start, end, null);
        // Existing grid rows are removed before the rules are loaded.
        this.getModel().deleteEntryData("entryentity");
        if (EmptyCheckUtils.isEmpty(ruleMapList)) {
            //没有底层数据
            this.getView().showTipNotification(ResManager.loadKDString("未找到符合条件的数据源。", "ElementBottomInfoDialogPlugin_6", "taxc-tdm-formplugin", new Object[0]));
        } else {
            // Rows are filled between beginInit and endInit, and updateView then redraws the grid.
            this.getModel().beginInit();
            // One row is created per rule, but rowIndex only advances when a data source is found.
            // So the next rule writes over the same row, and rows at the end stay unfilled.
            this.getModel().batchCreateNewEntryRow("entryentity", ruleMapList.size());
            int rowIndex = 0;
            for (Map<String, String> ruleMap : ruleMapList) {
                this.getModel().setValue("rulename", ruleMap.get("rulename"), rowIndex);
                // By default the data source is found through its entry id, which equals the
                // rule's fieldidd.
                QFilter q1 = new QFilter("entryentity.id", "=", Long.valueOf(ruleMap.get("fieldidd")));
                //新V3版本的 特殊处理
                String entityName = ruleMap.get("entityname");
                if(EntityV3Constant.ENTITY_V3.containsKey(entityName)){
                    // For V3 entities the lookup uses the main id from tableidd together with the
                    // entry whose fieldname is "column".
                    q1 = new QFilter("entryentity.fieldname", "=", "column").and("id", "=" , Long.parseLong(ruleMap.get("tableidd")));
                }
                QFilter[] filters = new QFilter[]{q1};
                DynamicObject d = QueryServiceHelper.queryOne("tctb_custom_datasource", "id,bizname,name,subname,ischild,entryentity.id,entryentity.bizsubname", filters);
                if (null != d) {
                    String bizname = d.getString("bizname");
                    String entryentity_bizsubname = d.getString("entryentity.bizsubname");
                    //新V3版本的 特殊处理
                    if(EntityV3Constant.ENTITY_V3.containsKey(entityName)){
                        // For V3 entities the field name comes from tpo_col_member by fieldidd,
                        // and is empty when no member is found.
                        DynamicObject colMemberObject = QueryServiceHelper.queryOne("tpo_col_member","name",new QFilter[]{new QFilter("id","=", Long.valueOf(ruleMap.get("fieldidd")))});
                        entryentity_bizsubname = colMemberObject == null ? "" : colMemberObject.getString("name");
                    }
                    this.getModel().setValue("datasource", bizname, rowIndex);
                    this.getModel().setValue("datasourcefield", entryentity_bizsubname, rowIndex);
                    this.getModel().setValue("ruleinfo", ruleMap.get("filtertextd"), rowIndex);
                    // 源数据取数区间
                    if (EmptyCheckUtils.isNotEmpty(ruleMap.get("isNeedChangeQueryDate")) && "1".equals(ruleMap.get("isNeedChangeQueryDate"))){
                        this.getModel().setValue("dataranage", String.format(ResManager.loadKDString("%1$s至%2$s", "ElementBottomInfoDialogPlugin_7", "taxc-tdm-formplugin", new Object[0]), ruleMap.get("querystartdate"),  ruleMap.get("queryenddate")), rowIndex);
                    }
                    else {
                        String dataranage = String.format(ResManager.loadKDString("%1$s至%2$s", "ElementBottomInfoDialogPlugin_7", "taxc-tdm-formplugin", new Object[0]), ruleMap.get("startdated"), EmptyCheckUtils.isEmpty(ruleMap.get("enddated")) ? "" : ruleMap.get("enddated"));
                        this.getModel().setValue("dataranage", dataranage, rowIndex);
                    }

                    ++rowIndex;
                }
            }
            this.getModel().endInit();
            this.getView().updateView("entryentity");
        }
    }

    /**
     * The same localized no-data text is used both to detect an empty value and to display one.
     */
    private String getFormatNoValueString() {
        return ResManager.loadKDString("无数据", "ElementBottomInfoDialogPlugin_8", "taxc-tdm-formplugin", new Object[0]);
    }

}
