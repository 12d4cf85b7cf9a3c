/*
 * Drives the dialog that creates a financial report ledger entry. It defaults the preparing
 * organization from the parent view and narrows the organization and template pickers. On the OK
 * button it validates the header and looks for an existing entry with the same organization,
 * report type, month and adjustment period. If none exists, it saves a new entry and hands its id
 * back to the parent. The template picker needs organization and report type filled first, and
 * changing the report type clears the template. For the two report types handled as notes, saving
 * also creates a linked attachment record.
 */
package kd.taxc.tdm.formplugin.finance;

import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.Button;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.tdm.common.util.AppLogUtils;
import kd.taxc.tdm.common.util.DateUtils;
import kd.taxc.tdm.common.util.EmptyCheckUtils;
import kd.taxc.tdm.common.util.PermissionUtils;

/**
 * 报表新增界面插件
 */
public class FinanceRptAddPlugin extends AbstractFormPlugin implements BeforeF7SelectListener {

    private static final String ORG = "org";
    private static final String TYPE = "type";

    private static final String BTNOK = "btnok";
    private static final String PERIOD = "period";
    private static final String TEMPLATE = "template";

    private static final String TDM_FINANCE_MAIN = "tdm_finance_main";
    private static final String TDM_FINANCE_ATTACHMENT = "tdm_finance_attachment";

    /**
     * Columns read back by the duplicate query; the caller only tests whether a row came back.
     */
    private static final String SELECT_FIELD = "id,org,type,peirod,skssqq,skssqz";
    /**
     * Field keys for the adjustment flag and the adjustment period on the form.
     */
    private static final String ISAJUST = "isadjust";
    private static final String ADJPERI = "adjperi";

    @Override
    public void afterCreateNewData(EventObject e) {
        // 弹出窗默认组织为当前操作界面的组织
        getModel().setValue(ORG, PermissionUtils.getAccountingDefaultOrgId(getView().getParentView()));
    }

    @Override
    public void registerListener(EventObject e) {
        // Both pickers share this plugin as their listener, and beforeF7Select tells them apart by
        // field key.
        this.addClickListeners(BTNOK);
        BasedataEdit template = (BasedataEdit) this.getView().getControl(TEMPLATE);
        template.addBeforeF7SelectListener(this);

        BasedataEdit org = (BasedataEdit) this.getView().getControl(ORG);
        org.addBeforeF7SelectListener(this);
    }

    @Override
    public void click(EventObject evt) {
        Object source = evt.getSource();
        if (source instanceof Button) {
            Button button = (Button) source;
            if (BTNOK.equals(button.getKey())) {
                // 获取单据头的编制主体和税款所属期和申报类型
                DynamicObject org = (DynamicObject) getModel().getValue(ORG);
                Date period = (Date) getModel().getValue(PERIOD);
                DynamicObject type = (DynamicObject) getModel().getValue(TYPE);
                Boolean isAdjust = (Boolean) getModel().getValue(ISAJUST);
                String adjPeri = (String) getModel().getValue(ADJPERI);
                // The template is not checked here, because whether it is required depends on the
                // report type and is decided after the duplicate test.
                if (EmptyCheckUtils.isEmpty(org) || EmptyCheckUtils.isEmpty(type) || EmptyCheckUtils.isEmpty(period)) {
                    this.getView().showTipNotification(ResManager.loadKDString("请填写必填项。", "FinanceRptAddPlugin_6", "taxc-tdm-formplugin"));
                    return;
                }
                // A non-adjusted report always stores an empty adjustment period, so non-adjusted
                // reports are matched on that same empty value whatever was typed in the field.
                if (!isAdjust) {
                    adjPeri = "";
                }
                // 根据相同业务主体和相同税款所属期和申报类型查询财务报表台账列表
                DynamicObject object = queryFinanceData(org, type, period, isAdjust, adjPeri);
                if (object != null) {
                    // 如果查询台账存在则提示已存在同一调整期的报表
                    StringBuilder msg = new StringBuilder();
                    // The message shows the organization's number and name, the month in Chinese
                    // year-month form and the report type name.
                    msg.append(String.format(ResManager.loadKDString("%1$s %2$s%3$s已存在同一调整期的%4$s", "FinanceRptAddPlugin_0", "taxc-tdm-formplugin"), org.getString("number"), org.getString("name"), DateUtils.format(period, DateUtils.YYYYMM_CHINESE), type.getString("name")));
                    this.getView().showErrorNotification(msg.toString());
                    return;
                } else {
                    // 如果查询台账不存在则将结果存入台账表并返回最新的id、报表类型，并关闭当前界面
                    // 保存前校验模板不能改空
                    Map<String, String> resultMap = new HashMap<>();
                    String typeId = type.getString("id");
                    DynamicObject template = (DynamicObject) getModel().getValue(TEMPLATE);
                    // Report types with ids bbfz and hbbbfz may be saved without a template; every
                    // other type needs one.
                    if (!"bbfz".equals(typeId) && !"hbbbfz".equals(typeId) && template == null) {
                        this.getView().showTipNotification(ResManager.loadKDString("该报表类型下“模板”不能为空。", "FinanceRptAddPlugin_1", "taxc-tdm-formplugin"));
                        return;
                    }
                    // Saving happens before the map is built, so the parent receives the id of the
                    // stored entry; the adjustment flag is passed as the text true or false.
                    resultMap.put("id", saveFinanceRptData(org, period, typeId, template, isAdjust, adjPeri));
                    resultMap.put("typeId", typeId);
                    resultMap.put("typeName", type.getString("name"));
                    resultMap.put("isadjust", isAdjust.toString());
                    resultMap.put("adjperi", adjPeri);
                    // The data is handed to the parent first, and then the dialog is closed.
                    this.getView().returnDataToParent(resultMap);
                    this.getView().close();
                }
            }
        }
    }

    /**
     * 往财务报表台账保存一条数据
     *
     * @param org    编制组织
     * @param period 所属期间
     * @param typeId 报表类型ID
     */
    private String saveFinanceRptData(DynamicObject org, Date period, String typeId, DynamicObject template, Boolean isadjust, String adjperi) {
        // The id is generated up front so the same value can be set on the main record, written to
        // the attachment's sbbid link for notes types, and returned to the caller.
        long id = DB.genLongId(TDM_FINANCE_MAIN);
        DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject(TDM_FINANCE_MAIN);
        dynamicObject.set("id", String.valueOf(id));
        dynamicObject.set("type", typeId);
        dynamicObject.set("templatetype", typeId);
        if (template != null) {
            dynamicObject.set("template", template.getString("id"));
        }
        dynamicObject.set("org", org.getString("id"));
        dynamicObject.set("bzorg", org.getString("name"));
        // peirod holds the month as formatted text, while skssqq and skssqz hold the first and
        // last day of that month. For example, any date in March gives March 1 and March 31. The
        // duplicate query filters on these two dates.
        dynamicObject.set("peirod", DateUtils.format(period, DateUtils.YYYYMM_CHINESE));
        dynamicObject.set("skssqq", DateUtils.getFirstDateOfMonth(period));
        dynamicObject.set("skssqz", DateUtils.getLastDateOfMonth(period));
        // Fixed source codes are written for every entry created through this dialog.
        dynamicObject.set("datasource", "sgxz");
        dynamicObject.set("sourcesystem", "ierp");
        dynamicObject.set("isadjust", isadjust);
        dynamicObject.set("adjperi", adjperi);
        SaveServiceHelper.save(new DynamicObject[]{dynamicObject});
        String opName = ResManager.loadKDString("保存", "FinanceRptAddPlugin_4", "taxc-tdm-formplugin");
        String opDesc = ResManager.loadKDString("保存成功", "FinanceRptAddPlugin_7", "taxc-tdm-formplugin");
        AppLogUtils.addLog(TDM_FINANCE_MAIN, opName, opDesc);

        // Only the two notes report types get an attachment record, linked by sbbid to the new
        // main id; the attachment form later finds it by that link.
        if ("bbfz".equals(typeId) || "hbbbfz".equals(typeId)) {
            DynamicObject attachmentObject = BusinessDataServiceHelper.newDynamicObject(TDM_FINANCE_ATTACHMENT);
            attachmentObject.set("sbbid", String.valueOf(id));
            // Unlike the main record, the attachment's peirod receives the raw date, not the
            // formatted text.
            attachmentObject.set("peirod", period);
            attachmentObject.set("org", org.getString("id"));
            attachmentObject.set("templatetype", typeId);
            SaveServiceHelper.save(new DynamicObject[]{attachmentObject});
            AppLogUtils.addLog(TDM_FINANCE_ATTACHMENT, opName, opDesc);
        }
        return String.valueOf(id);
    }

    /**
     * 根据相同业务主体和相同税款所属期和申报类型查询财务报表台账列表
     * 需要带出“id,org,type,peirod,skssqq,skssqz”字段，
     */
    private DynamicObject queryFinanceData(DynamicObject org, DynamicObject type, Date period, Boolean isadjust, String adjperi) {
        // All filters are combined with AND. A row matches only when its organization, template
        // type, adjustment flag and adjustment period are equal and its start and end dates fall
        // inside the chosen month.
        List<QFilter> filters = new ArrayList<>();
        filters.add(new QFilter("org.id", "=", org.getLong("id")));
        filters.add(new QFilter("templatetype.id", "=", type.getString("id")));
        filters.add(new QFilter("skssqq", ">=", DateUtils.getFirstDateOfMonth(period)));
        filters.add(new QFilter("skssqz", "<=", DateUtils.getLastDateOfMonth(period)));
        // The OR pair admits only entries whose account-book type is null or empty. Entries that
        // have been given one, as the attachment form does on save, are never counted as
        // duplicates.
        filters.add(new QFilter("accountbookstype", "is null", null).or(new QFilter("accountbookstype", "=", "")));
        filters.add(new QFilter("isadjust", "=", isadjust));
        filters.add(new QFilter("adjperi", "=", adjperi));
        // queryOne yields a single row or null, and the caller only tests for null.
        return QueryServiceHelper.queryOne(TDM_FINANCE_MAIN, SELECT_FIELD, filters.toArray(new QFilter[filters.size()]));
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        if (TYPE.equals(e.getProperty().getName())) {
            //报表类型选择值更改，模板值为空
            getModel().setValue(TEMPLATE, null);
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent event) {
        BasedataEdit source = (BasedataEdit) event.getSource();
        // Template picker: it requires organization and report type, then limits templates to the
        // chosen report type.
        if (TEMPLATE.equals(source.getFieldKey())) {
            DynamicObject org = (DynamicObject) getModel().getValue(ORG);
            //编制组织为空，且字段编制组织必填，提示用户先填写编制组织。
            if (org == null) {
                getView().showErrorNotification(ResManager.loadKDString("请选填写编制组织。", "FinanceRptAddPlugin_2", "taxc-tdm-formplugin"));
                event.setCancel(true);
                return;
            }
            DynamicObject type = (DynamicObject) getModel().getValue(TYPE);
            //报表类型未填写,且字段报表类型必填，提示用户先填写报表类型
            if (type == null) {
                getView().showErrorNotification(ResManager.loadKDString("请先填写报表类型。", "FinanceRptAddPlugin_3", "taxc-tdm-formplugin"));
                event.setCancel(true);
                return;
            }
            // This filter is added to the list's existing filters, whereas the organization branch
            // below replaces them with setFilter.
            ListShowParameter formShowParameter = (ListShowParameter) event.getFormShowParameter();
            // 过滤报表类型=“模板”字段，模板值基础资料“所属模板”，取表单界面的“模板对应报表类型”字段
            QFilter qFilter = new QFilter("templatetype", "=", type.get("id"));
            formShowParameter.getListFilterParameter().getQFilters().add(qFilter);
        }
        // This is not an else branch. A field key starting with org gets its list limited to the
        // accounting organizations returned for the parent view.
        if (event.getProperty().getName().startsWith(ORG)) {
            List<Long> orgs = PermissionUtils.getAccountingOrgIds(this.getView().getParentView());
            QFilter filters = new QFilter("id", "in", orgs);
            ListShowParameter formShowParameter = (ListShowParameter) event.getFormShowParameter();
            formShowParameter.getListFilterParameter().setFilter(filters);
        }
    }
}
