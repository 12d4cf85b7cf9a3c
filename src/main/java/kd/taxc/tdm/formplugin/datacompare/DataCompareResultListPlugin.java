/*
 * Customises the list of data comparison results. filterContainerInit presets the scheme filter
 * from the formid passed by the opener and hides the status, creator, modifier and auditor filter
 * fields. A click on billno opens the comparison report of that result instead of the bill.
 * viewlog is limited to one selected row, and after the operation succeeds, that row's id opens
 * the log form.
 */
package kd.taxc.tdm.formplugin.datacompare;

import java.util.Arrays;
import java.util.List;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.filter.FilterColumn;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.report.ReportShowParameter;
import kd.taxc.tdm.business.datacompare.DataCompareDataBusiness;
import kd.taxc.tdm.business.datacompare.enums.DataCompareFormEnum;
import kd.taxc.tdm.business.datacompare.enums.DataCompareSchemeConfig;
import kd.taxc.tdm.business.datacompare.enums.DataCompareSchemeEnum;

import org.apache.commons.lang3.StringUtils;

/**
 * 数据比对结果列表插件
 */
public class DataCompareResultListPlugin extends AbstractListPlugin {

    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        super.filterContainerInit(args);
        List<FilterColumn> listFilterColumns = args.getCommonFilterColumns();
        for (FilterColumn fc : listFilterColumns) {
            String entryEntity = fc.getFieldName();
            // The filter is on the scheme name, but its default is the scheme id taken from
            // formid. With a missing or unknown formid, no default is set.
            if (entryEntity.equals("scheme.name")) {
                String formid = (String) this.getView().getFormShowParameter().getCustomParam("formid");
                DataCompareFormEnum formEnum = DataCompareFormEnum.getEnum(formid);
                if (StringUtils.isNotEmpty(formid) && formEnum != null) {
                    fc.setDefaultValue(String.valueOf(formEnum.getScheme().getId()));
                }
            }
        }

        List<String> hideList = Arrays.asList("billstatus", "creator.number",
                "creator.name",
                "createtime",
                "modifier.number",
                "modifier.name",
                "modifytime",
                "auditor.number",
                "auditor.name",
                "auditdate"
                );
        // The hidden fields are removed from both the scheme and the common filter lists, so they
        // appear in neither place.
        args.getSchemeFilterColumns().removeIf(column -> hideList.contains(column.getFieldName()));
        args.getCommonFilterColumns().removeIf(column -> hideList.contains(column.getFieldName()));

    }

    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        String fieldName = args.getFieldName();
        // Cancelling stops the default bill opening for billno. Clicks on other fields keep their
        // normal behaviour.
        if ("billno".equals(fieldName)) {
            args.setCancel(true);
            this.showReportPage();
        }
    }

    protected void showReportPage() {
        BillList list = this.getControl("billlistap");
        ListSelectedRow currentSelectedRowInfo = list.getCurrentSelectedRowInfo();
        // The clicked result is reloaded to find its scheme, whose config names the report form,
        // and the report receives this id as resultid. If the result does not load, nothing opens.
        Long pkid = (Long) currentSelectedRowInfo.getPrimaryKeyValue();

        DynamicObject dynamicObject = DataCompareDataBusiness.loadSingle(pkid, "tdm_dc_result");
        if (dynamicObject != null) {
            long schemeId = dynamicObject.getLong("scheme.id");
            DataCompareSchemeConfig config = DataCompareSchemeEnum.getEnum(schemeId).getConfig();
            ReportShowParameter showParameter = new ReportShowParameter();
            showParameter.setFormId(config.getReportFormId());
            showParameter.setCustomParam("resultid", pkid);
            showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            this.getView().showForm(showParameter);
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);

        FormOperate operate = (FormOperate) args.getSource();
        if ("viewlog".equalsIgnoreCase(operate.getOperateKey())) {
            // Cancelling viewlog when several rows are selected lets afterDoOperation treat the
            // first successful id as the only one.
            if (args.getListSelectedData().getPrimaryKeyValues().length > 1) {
                this.getView().showTipNotification(ResManager.loadKDString("不支持批量查看日志，请选择一条数据。", "DataCompareResultListPlugin_0", "taxc-tdm-formplugin", new Object[0]));
                args.setCancel(true);
                return;
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);

        if (args.getOperationResult() == null || !args.getOperationResult().isSuccess()) {
            return;
        }

        if ("viewlog".equalsIgnoreCase(args.getOperateKey())) {
            // The log form gets the result id as resultid and opens read-only in a new tab.
            Long pkid = (Long) args.getOperationResult().getSuccessPkIds().get(0);
            FormShowParameter showParameter = new FormShowParameter();
            showParameter.setFormId("tdm_dc_result_logform");
            showParameter.setCustomParam("resultid", pkid);
            showParameter.setStatus(OperationStatus.VIEW);
            showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);

            this.getView().showForm(showParameter);
        }

    }

}
