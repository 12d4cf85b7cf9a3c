/*
 * Backs the list of air and water pollution bills: it presets the organization and month filters
 * from the caller's parameters, opens the batch-add page, the per-template collection dialog and
 * the attachment dialog, and shows the temporary-data list. The batch-add, collection and
 * attachment forms all register the same close action id, so closing any of them makes
 * closedCallBack refresh the bill list. The list data provider is replaced so that each fetched
 * row's maindataid field shows the number of its attachments.
 */
package kd.taxc.tdm.formplugin.pollution;

import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.filter.ControlFilter;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.taxc.bdtaxr.common.taxorg.TaxNameUtil;
import kd.taxc.bdtaxr.common.util.OperatorDialogUtils;
import kd.taxc.tdm.common.util.PermissionUtils;

import org.apache.commons.lang.StringUtils;

public class AirWaterPollutionBillListPlugin extends AbstractListPlugin {

    /**
     * Shared close action id for the batch-add, collection-dialog and attachment forms;
     * closedCallBack refreshes the list only for this id.
     */
    private static final String DAQI_WURAN_TANCHUANG_ENVENT = "daqi_wuran_tanchuang_envent";                                 //弹窗关闭回调标识
    //模板来源(templatefrom)对应的采集弹窗表单
    private static final Map<String, String> DAQI_TANCHUANG = new HashMap<String, String>();
    /**
     * Entity read to find a bill's templatefrom, and also passed as the bill form id when the
     * temporary-data operation is logged.
     */
    private static final String TDM_POLLUTION_AIR_WATER = "tdm_pollution_air_water";

    static {
        // Keys are templatefrom values "1" to "6"; any other templatefrom value makes get return
        // null, and that null becomes the dialog's form id.
        DAQI_TANCHUANG.put("1", "tcret_one_jcjsf_tc");
        DAQI_TANCHUANG.put("2", "tcret_two_cpwxsf_tc");
        DAQI_TANCHUANG.put("3", "tcret_third_wlhsf_tc");
        DAQI_TANCHUANG.put("4", "tcret_fourth_psd_tc");
        DAQI_TANCHUANG.put("5", "tcret_five_qc_tc");
        DAQI_TANCHUANG.put("6", "tcret_six_sgpfyc_tc");
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Registers the toolbar item listener so that clicks reach itemClick.
        this.addItemClickListeners("edittemporary");
    }

    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        super.filterContainerInit(args);
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        Map<String, Object> customParams = formShowParameter.getCustomParams();
        // Defaults are set only when the caller passed orgid; without it neither the organization
        // nor the month filter is preset.
        Object org = customParams.get("orgid");
        if (org != null) {
            List<FilterColumn> filterColumnList = args.getFilterContainerInitEvent().getCommonFilterColumns();

            for (FilterColumn filterColumn : filterColumnList) {
                //组织默认传参
                if (filterColumn.getFieldName().equals("org.name") && filterColumn instanceof CommonFilterColumn) {

                    // The org.name default is applied only when the column is a
                    // CommonFilterColumn.
                    filterColumn.setDefaultValue(org.toString());
                } else if (filterColumn.getFieldName().equals("month")) {
                    // Sets the month filter to a range from skssqq to skssqz, in that order.
                    filterColumn.setDefaultValues(new Object[]{customParams.get("skssqq"), customParams.get("skssqz")});
                }
            }
        }
    }


    @Override
    public void itemClick(ItemClickEvent evt) {
        // The view caption and the localized add label fill the two placeholders of the permission
        // error, e.g. a caption X gives a message naming X and the add right.
        String caption = this.getView().getFormShowParameter().getCaption();
        String editTemporary = ResManager.loadKDString("新增", "AirWaterPollutionBillListPlugin_0", "taxc-tdm-formplugin");
        if (("batchnew").equals(evt.getItemKey())) {
            if (!PermissionUtils.hasSpecificPerm(getView(), "47156aff000000ac")) {//只判断当前用户是否有‘新增’权限
                this.getView().showErrorNotification(String.format(ResManager.loadKDString("无“%1$s”的“%2$s”权限，请联系管理员。", "AirWaterPollutionBillListPlugin_2", "taxc-tdm-formplugin"), caption, editTemporary));
                return;
            }
            //组织id
            ControlFilter controlFilter = this.getControlFilters().getFilters().get("org.id");
            // Reads the values of the current org.id list filter; if that filter is absent, value
            // is null.
            List<Object> value = controlFilter != null ? this.getControlFilters().getFilters().get("org.id").getValue() : null;
            FormShowParameter param = new FormShowParameter();
            Map<String, Object> customParams = new HashMap<>();
            param.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            param.setFormId("tcret_airwater_add");
            customParams.put("status", "batchnew");
            // Only a single selected organization is passed on; with none or several, the add page
            // opens without orgid.
            if (value != null && value.size() == 1) {
                customParams.put("orgid", value.get(0));
            }

            // Writes an operation log entry using the app's tax name and the billFormId the list
            // was opened with.
            String name = TaxNameUtil.getTaxName(this.getView().getFormShowParameter().getAppId());
            String billFormId = (String) this.getView().getFormShowParameter().getCustomParams().get("billFormId");
            String newTask = ResManager.loadKDString("大气和水污染采集新增页面打开成功", "AirWaterPollutionBillListPlugin_1", "taxc-tdm-formplugin");
            OperatorDialogUtils.operateDialog(name, billFormId, editTemporary, newTask);
            // Closing the add page triggers closedCallBack, which refreshes this list.
            CloseCallBack closeCallBack = new CloseCallBack(this, DAQI_WURAN_TANCHUANG_ENVENT);
            param.setCloseCallBack(closeCallBack);
            param.setCustomParams(customParams);
            this.getView().showForm(param);
        }
    }

    /**
     * 点击单据编号，按模板来源打开对应的采集弹窗
     * <p>
     * 参数 列表对象
     */
    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        // Default hyperlink handling is cancelled for every field, so clicks on fields other than
        // billno open nothing.
        args.setCancel(true);
        String fieldName = args.getFieldName();
        if ("billno".equals(fieldName)) {    //单据编号
            BillList billList = (BillList) args.getHyperLinkClickEvent().getSource();
            ListSelectedRow listSelectedRow = billList.getCurrentSelectedRowInfo();
            Object pkId = listSelectedRow.getPrimaryKeyValue();
            //制定页面
            FormShowParameter param = new FormShowParameter();
            //添加参数
            Map<String, Object> customParams = new HashMap<>();

            // Reads only templatefrom for the clicked bill; if no row matches the key, queryOne
            // gives null and no dialog opens.
            DynamicObject daqiWuranTanchuang = QueryServiceHelper.queryOne(TDM_POLLUTION_AIR_WATER, "templatefrom",
                    new QFilter[]{new QFilter("id", "=", pkId)});
            //判断是否为空
            if (daqiWuranTanchuang != null) {
                // Picks the dialog from the template source, e.g. templatefrom "3" opens
                // tcret_third_wlhsf_tc.
                param.setFormId(DAQI_TANCHUANG.get(daqiWuranTanchuang.getString("templatefrom")));
                //传递单据主键
                customParams.put("pkmainid", pkId);
                param.setCustomParams(customParams);
                param.getOpenStyle().setShowType(ShowType.Modal);
                CloseCallBack closeCallBack = new CloseCallBack(this, DAQI_WURAN_TANCHUANG_ENVENT);
                param.setCloseCallBack(closeCallBack);
                this.getView().showForm(param);
            }
        }
    }


    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        // Ignores callbacks with other action ids; after any form registered with the shared id
        // closes, the list reloads.
        if (DAQI_WURAN_TANCHUANG_ENVENT.equals(event.getActionId())) {
            BillList billList = (BillList) this.getView().getControl("billlistap");
            billList.refresh();
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        // After the attach operation runs, opens the attachment dialog for the list's current
        // selected row.
        if ("attach".equals(args.getOperateKey())) {
            String operateKey = args.getOperateKey();
            if (StringUtils.equals("attach", operateKey)) {
                BillList billList = (BillList) this.getControl("billlistap");
                ListSelectedRow listSelectedRow = billList.getCurrentSelectedRowInfo();
                Object pkId = listSelectedRow.getPrimaryKeyValue();
                //制定页面
                FormShowParameter param = new FormShowParameter();
                //添加参数
                Map<String, Object> customParams = new HashMap<>();
                param.getOpenStyle().setShowType(ShowType.Modal);
                param.setFormId("tdm_airwater_attach");
                // The dialog receives the bill key as pkid and type airwater.
                customParams.put("pkid", pkId);
                customParams.put("type", "airwater");
                param.setCustomParams(customParams);
                CloseCallBack closeCallBack = new CloseCallBack(this, DAQI_WURAN_TANCHUANG_ENVENT);
                param.setCloseCallBack(closeCallBack);
                this.getView().showForm(param);
            }

        } else if ("edittemporary".equals(args.getOperateKey())) {

            // Shows the temporary records (tdm_airwater_tp) in a 1000 by 600 modal list; no close
            // callback is set, so closing it does not refresh this list.
            ListShowParameter showParameter = new ListShowParameter();
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            showParameter.setFormId("bos_listf7");
            showParameter.setBillFormId("tdm_airwater_tp");
            StyleCss styleCss = new StyleCss();
            styleCss.setHeight("600");
            styleCss.setWidth("1000");
            showParameter.getOpenStyle().setInlineStyleCss(styleCss);
            this.getView().showForm(showParameter);

            String caption = ResManager.loadKDString("编辑暂存信息", "AirWaterPollutionBillListPlugin_3", "taxc-tdm-formplugin");
            String content = ResManager.loadKDString("打开大气水污染采集暂存信息页面成功。", "AirWaterPollutionBillListPlugin_4", "taxc-tdm-formplugin");
            // Logs the opening of the temporary-data page against the pollution entity.
            OperatorDialogUtils.operateDialog("ccxws", TDM_POLLUTION_AIR_WATER, caption, content);
        }
    }

    @Override
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        // Wraps the standard provider so every page of rows fetched is post-processed before
        // display.
        args.setListDataProvider(new ListDataProvider() {
            @Override
            public DynamicObjectCollection getData(int start, int limit) {
                DynamicObjectCollection data = super.getData(start, limit);
                if (CollectionUtils.isNotEmpty(data)) {
                    // The two property checks are made on the first row only and then decide the
                    // rewrite for the whole page.
                    if (data.get(0).containsProperty("attachmentfield")) {
                        if (data.get(0).containsProperty("maindataid")) {
                            for (DynamicObject taxItem : data) {
                                DynamicObjectCollection attachmentFields = taxItem.getDynamicObjectCollection("attachmentfield");
                                if (attachmentFields.size() > 0) {
                                    // Replaces maindataid with the attachment count, e.g. a row
                                    // with three attachments shows 3 and a row with none shows 0.
                                    taxItem.set("maindataid", attachmentFields.size());
                                } else {
                                    taxItem.set("maindataid", 0);
                                }
                            }
                        }
                    }
                }
                return data;
            }
        });
    }
}
