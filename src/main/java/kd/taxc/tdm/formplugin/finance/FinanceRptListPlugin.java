/*
 * Drives the list of financial report records (tdm_finance_main): it opens modal forms for add,
 * import and sync, exports one selected report, and opens a report in a new tab when its hyperlink
 * is clicked. Toolbar actions are dispatched by operation key in afterDoOperation. Each modal
 * form's close callback carries that key, so closedCallBack can refresh the list and react to the
 * right form. Deleting is split across two events: beforeDoOperation checks edit locks and caches
 * the selected ids grouped by template type in the page cache. After a successful delete,
 * afterDoOperation reads that cache and removes the report data rows tied to each id. The sync
 * data-source parameter is also passed through the page cache, from afterCreateNewData to the sync
 * action.
 */
package kd.taxc.tdm.formplugin.finance;

import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.Delete;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mutex.impl.DataMutexImpl;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.helper.bos.user.UserDataServiceHelper;
import kd.taxc.bdtaxr.common.tctb.common.util.PermissionUtils;
import kd.taxc.bdtaxr.common.util.string.StringUtil;
import kd.taxc.tdm.common.util.JsonUtil;
import kd.taxc.tdm.formplugin.constant.FinanceReportMappingEnum;
import kd.taxc.tdm.formplugin.constant.SyncRptTypeEnum;
import kd.taxc.tdm.formplugin.utils.FinanceTemplateUtils;
import kd.taxc.tdm.formplugin.utils.SystemParamUtils;

/**
 * 财务报表档案
 */
public class FinanceRptListPlugin extends AbstractListPlugin {
    private static final Log logger = LogFactory.getLog(FinanceRptListPlugin.class);
    // 应用ID
    private static final String TDM = "tdm";
    private static final String ADD_NEW = "addnew";
    private static final String REFRESH = "refresh";
    private static final String EDIT = "edit";
    private static final String SBBID = "sbbid";
    // 是否同步报告
    private static final String SYNCRPT = "syncrpt";
    // 数据同步来源系统参数
    private static final String DATASRC = "datasrc";
    /**
     * Prefix that marks filter fields on the template type base data; both filter hooks below use
     * it to add the same restriction.
     */
    private static final String TYPE_PRE = "templatetype.";
    private static final String IMPORT_DATA = "importdata";
    private static final String EXPORT_DATA = "exportdata";
    // 删除操作的数据
    private static final String CACHE_DELETE_KEY = "cache_delete_key";
    private static final String TDM_FINANCE_MAIN = "tdm_finance_main";
    private static final String TDM_FINANCE_IMPORT = "tdm_finance_import";
    private static final String TDM_FINANCE_RPT_ADD = "tdm_finance_rpt_add";
    private static final String TDM_FINANCE_DETAIL = "tdm_finance_detail";
    private static final String TDM_FINANCE_ATTACHMENT = "tdm_finance_attachment";


    /**
     * Reads the app parameter once when the list opens; the sync action depends on what is cached
     * here.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
         // 获取全局参数系统参数 是否同步报告
        Object syncrpt = SystemParamUtils.getAppParameter(TDM, SYNCRPT);
        // 如果是同步则获取数据来源系统标识
        if (syncrpt instanceof Boolean && (Boolean) syncrpt) {
            Object datasrc = SystemParamUtils.getAppParameter(TDM, DATASRC);
			// Stored as a string so afterDoOperation can pick the sync form through
			// SyncRptTypeEnum when the syncrpt operation runs.
			getPageCache().put(DATASRC, String.valueOf(datasrc));
        } else {
            // Without syncing enabled, the control keyed syncrpt is hidden, so the sync action is
            // not offered.
            this.getView().setVisible(false, SYNCRPT);
        }
    }

    /**
     * 导出财务报表数据
     *
     * @param id 财务报表ID
     */
    private void exportFinanceRpt(Long id){
        // Only these fields are loaded; type picks the export path and the template fields feed
        // the Excel builder.
        DynamicObject mainObj = BusinessDataServiceHelper.loadSingle(TDM_FINANCE_MAIN,
                        "id,org,skssqq,type,template,templatetype.name,accountbookstype,isadjust,adjperi",
                new QFilter[]{new QFilter("id", "=", id)});
        if (mainObj == null) {
            getView().showErrorNotification(ResManager.loadKDString("导出失败，数据已不存在。", "FinanceRptListPlugin_0", "taxc-tdm-formplugin", new Object[0]));
            return;
        }
        String type = mainObj.getString("type");
        // These two report types have no template grid; they are exported as their stored
        // attachment file, looked up by the report id as sbbid.
        if("bbfz".equals(type) || "hbbbfz".equals(type)){
            // 附注
            exportAttachmentFile(String.valueOf(id));
            return;
        }
        Long templateId = mainObj.getLong("template.id");
        DynamicObject template = FinanceTemplateUtils.getTemplateObject(templateId);
        if (template == null) {
            getView().showErrorNotification(ResManager.loadKDString("导出失败，模板不存在。", "FinanceRptListPlugin_1", "taxc-tdm-formplugin", new Object[0]));
            return;
        }
        // Runs before the try block, so an exception from this query is not turned into the error
        // notification below.
        Map<String, DynamicObject> reportDatas = FinanceTemplateUtils.queryReportDatas(type, id);
        // Export failures are logged, and the user gets an error notification.
        try {
            // 导出Excel
            DynamicObjectCollection templateItems = template.getDynamicObjectCollection("entryentity");
            // The Excel file is built from the template's entry rows plus the stored report data
            // and comes back as a download URL.
            String url = FinanceTemplateUtils.downFinanceExcelFile(type, mainObj.getString("template.name"), mainObj, reportDatas, templateItems);
            String serviceAppId = this.getView().getFormShowParameter().getServiceAppId();
            String billFormId = ((IListView)this.getView()).getBillFormId();
            // The temporary file URL is registered against this list's app and bill form before
            // the download is issued.
            PermissionUtils.putTempFilePermissionCache(url, serviceAppId, billFormId, "4730fc9f000004ae");
            this.getView().download(url);
        } catch (Exception e) {
            logger.error("导出报表失败：", e);
            getView().showErrorNotification(ResManager.loadKDString("导出报表失败。", "FinanceRptListPlugin_7", "taxc-tdm-formplugin", new Object[0]));
        }
    }

    /**
     * 导出附注文件
     *
     * @param sbbid 申报表id
     */
    private void exportAttachmentFile(String sbbid) {
        DynamicObject attachmentObj = BusinessDataServiceHelper.loadSingle(TDM_FINANCE_ATTACHMENT,
                        "id,attachment",
                        new QFilter[]{new QFilter("sbbid", "=", sbbid)});
        // A missing attachment record and an empty attachment field both lead to the same tip.
        DynamicObjectCollection attachmentObjs = attachmentObj == null ? null : (DynamicObjectCollection) attachmentObj.get("attachment");
        if (attachmentObjs == null || attachmentObjs.size() <= 0) {
            getView().showTipNotification(ResManager.loadKDString("导出失败，报表附注不存在。", "FinanceRptListPlugin_2", "taxc-tdm-formplugin", new Object[0]));
            return;
        }
        // Only the first attachment is exported, even when several are stored.
        DynamicObject basedataObj = (DynamicObject) attachmentObjs.get(0).get("fbasedataid");
        String url = basedataObj.getString("url");
        // A value without "http:" or "https:" is treated as a stored file path and sent through the attachment
        // download endpoint. Full http and https links are used as they are.
        if(!url.contains("http:") && !url.contains("https:")){
            url = RequestContext.get().getClientFullContextPath() + "attachment/download.do?path=" + url;
        }
        this.getView().download(url);
    }

    /**
     * 显示form
     *
     * @param itemKey      itemKey
     * @param formId       formId
     * @param customParams customParams
     */
    private void showForm(String itemKey, String formId, Map<String, Object> customParams) {
        // Every form opened here is modal, and the item key becomes the callback action id that
        // closedCallBack branches on.
        FormShowParameter parameter = new FormShowParameter();
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setFormId(formId);
        parameter.setCloseCallBack(new CloseCallBack(this, itemKey));
        parameter.setCustomParams(customParams);
        this.getView().showForm(parameter);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        // 新增返回数据
        if (closedCallBackEvent.getActionId().equals(ADD_NEW) && closedCallBackEvent.getReturnData() != null) {
            // 刷新列表
            this.getView().invokeOperation(REFRESH);
            // The add form's return map must hold "id" (parsed as a long), "typeId" and
            // "typeName"; these pick and caption the detail page.
            @SuppressWarnings("unchecked")
            Map<String, String> result = (Map<String, String>) closedCallBackEvent.getReturnData();
            // 打开财务报表填写界面
            showRptDetail(Long.parseLong(result.get("id")), result.get("typeId"), result.get("typeName"));
        } else if (closedCallBackEvent.getActionId().equals(IMPORT_DATA)) {
            this.getView().invokeOperation(REFRESH);
            // The list is refreshed whatever the import form returns, but the success message
            // needs the exact value "success".
            if("success".equals(closedCallBackEvent.getReturnData())){
                this.getView().showSuccessNotification(ResManager.loadKDString("导入成功。", "FinanceRptListPlugin_3", "taxc-tdm-formplugin", new Object[0]));
            }
        } else if (closedCallBackEvent.getActionId().equals(SYNCRPT)) {
            this.getView().invokeOperation(REFRESH);
        }
    }

    /**
     * 查看报表内容详情
     *
     * @param args args
     */
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        // Cancelling the default hyperlink behaviour makes the click open the custom report page
        // instead.
        args.setCancel(true);
        HyperLinkClickEvent hyperEvt = args.getHyperLinkClickEvent();
        BillList list = (BillList) hyperEvt.getSource();
        // 进入报表
        ListSelectedRow currentSelectedRowInfo = list.getCurrentSelectedRowInfo();
        // The full main record is loaded by the clicked row's primary key to read its template
        // type id and name.
        DynamicObject object = BusinessDataServiceHelper.loadSingle(currentSelectedRowInfo.getPrimaryKeyValue(), TDM_FINANCE_MAIN);
        // 新页签打开财务报表填写界面
        showRptDetail(object.getLong("id"), object.getString("templatetype.id"), object.getString("templatetype.name"));
    }

    /**
     * 新页签打开财务报表填写界面
     *
     * @param id          申报表ID
     * @param type        报表类型
     * @param captionName 页面标题
     */
    private void showRptDetail(Long id, String type, String captionName) {
        // Attachment-type reports open the attachment bill in edit mode. All other types open the
        // detail form, whose EDIT callback has no branch in closedCallBack.
        if ("bbfz".equals(type) || "hbbbfz".equals(type)) {
            BillShowParameter billShowParameter = new BillShowParameter();
            billShowParameter.setFormId(TDM_FINANCE_ATTACHMENT);
            billShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            billShowParameter.setCaption(captionName);
            billShowParameter.setStatus(OperationStatus.EDIT);
            billShowParameter.setCustomParam(SBBID, id);
            this.getView().showForm(billShowParameter);
            return;
        }
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(TDM_FINANCE_DETAIL);
        parameter.setCaption(captionName);
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        parameter.setCloseCallBack(new CloseCallBack(this, EDIT));
        parameter.setCustomParam(SBBID, id);
        this.getView().showForm(parameter);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        // 删除前确保申报表未被他人锁定
        if (args.getSource() instanceof Delete) {
            ListSelectedRowCollection selectedRows = args.getListSelectedData();
            // One row locked by another user cancels the whole delete; checkLock has already shown
            // who holds the lock.
            for (ListSelectedRow row : selectedRows) {
                if(checkLock(String.valueOf(row.getPrimaryKeyValue()))){
                    args.setCancel(true);
                    return;
                }
            }
            if (selectedRows.size() > 0) {
                // Primary keys are parsed to longs through their string form for the "in" query.
                List<Long> ids = selectedRows.stream().map(r -> Long.parseLong(r.getPrimaryKeyValue().toString())).collect(Collectors.toList());
                // 查询出需要删除的数据
                DynamicObjectCollection colls = QueryServiceHelper.query(TDM_FINANCE_MAIN, "id,templatetype",
                        new QFilter[]{new QFilter("id", "in", ids)});
                if (colls.size() > 0) {
                    // Groups ids by template type so each type's data entity can be cleared in one
                    // call. Rows 1 and 2 of type A plus row 3 of type B give {A:[1,2], B:[3]},
                    // with ids kept as strings.
                    Map<String, List<String>> deleteMap = colls.stream().collect(Collectors.groupingBy(s -> s.getString("templatetype"),
                            Collectors.mapping(s -> s.getString("id"), Collectors.toList())));
                    // The page cache carries the grouping from this event to afterDoOperation,
                    // where it is only used if the delete succeeds.
                    getPageCache().put(CACHE_DELETE_KEY, SerializationUtils.toJsonString(deleteMap));
                } else {
                    getPageCache().put(CACHE_DELETE_KEY, null);
                }
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        // Report data is removed only after the main records were deleted successfully, so a
        // failed delete leaves that data in place.
        if (args.getSource() instanceof Delete && args.getOperationResult().isSuccess()) {
            ListSelectedRowCollection selectedRows = ((Delete) args.getSource()).getListSelectedData();
            String delStr = getPageCache().get(CACHE_DELETE_KEY);
            if (selectedRows.size() > 0 && StringUtils.isNotBlank(delStr)) {
                // key=报表类型，value=申报表ID
                @SuppressWarnings("unchecked") Map<String, List<String>> deleteMap = (Map<String, List<String>>) JsonUtil.fromJson(delStr, Map.class);
                deleteRptDatas(deleteMap);
            }
        }
        // The operation key decides which action follows; add and import each open a modal form
        // with empty custom parameters.
        String itemKey = args.getOperateKey();
        if (ADD_NEW.equals(itemKey)) {
            showForm(itemKey, TDM_FINANCE_RPT_ADD, new HashMap<>());
        }

        // 导入数据
        if (IMPORT_DATA.equals(itemKey)) {
            // 显示模态
            showForm(itemKey, TDM_FINANCE_IMPORT, new HashMap<>());
        }

        // 导出数据
        if (EXPORT_DATA.equals(itemKey)) {
            // 获取选中行
            BillList billList = this.getControl("billlistap");
            ListSelectedRowCollection rows = billList.getSelectedRows();
            // Export needs exactly one selected row: none and more than one each stop with a tip.
            if (rows.size() == 0) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择需要导出的数据。", "FinanceRptListPlugin_4", "taxc-tdm-formplugin", new Object[0]));
                return;
            }
            if (rows.size() > 1) {
                this.getView().showTipNotification(ResManager.loadKDString("暂不支持导出多份财务报表，请选择一条数据再操作引出。", "FinanceRptListPlugin_5", "taxc-tdm-formplugin", new Object[0]));
                return;
            }
            // 处理导出数据
            exportFinanceRpt(Long.valueOf(rows.get(0).getPrimaryKeyValue().toString()));
        }
        // 同步数据
        if (SYNCRPT.equals(itemKey)) {
            // Set in afterCreateNewData only when syncing is enabled; it selects which sync form
            // SyncRptTypeEnum returns.
            String datasrc = getPageCache().get(DATASRC);
            // 显示模态
            showForm(itemKey, SyncRptTypeEnum.getFormId(datasrc), new HashMap<>());
        }
    }

    /**
     * 删除申报表及其下属的报表
     *
     * @param datas key=报表类型，value=申报表数据
     */
    private void deleteRptDatas(Map<String, List<String>> datas) {
        // For each template type, the enum gives the data entity to clear, and every row whose
        // sbbid is among that type's deleted ids is removed.
        datas.forEach((type, v) -> {
            QFilter filter = new QFilter("sbbid", "in", v);
            // 删除报表下的数据
            DeleteServiceHelper.delete(FinanceReportMappingEnum.getEntityNameByType(type), new QFilter[]{filter});
        });
    }

    @Override
    public void filterColumnSetFilter(SetFilterEvent args) {
        // Limits template type choices in the column filter to those whose maintable is
        // tdm_finance_main; the F7 hook below adds the same filter.
        if (args.getFieldName().startsWith(TYPE_PRE)) {
            args.getQFilters().add(getFilter());
        }
    }

    @Override
    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
        super.filterContainerBeforeF7Select(args);
        if (args.getFieldName().startsWith(TYPE_PRE)) {
            args.getQfilters().add(getFilter());
        }
    }

    /**
     * 财务报表类型基础资料过滤
     *
     * @return QFilter
     */
    private QFilter getFilter() {
        return new QFilter("maintable", "=", TDM_FINANCE_MAIN);
    }

    /**
     * 锁定校验
     *
     * @param sbbId 申报表ID
     */
    protected boolean checkLock(String sbbId) {
        // An empty id counts as unlocked, so it never blocks a delete.
        if (StringUtil.isEmpty(sbbId)) {
            return false;
        }
        DataMutexImpl dataMutex = new DataMutexImpl();
        // Reads the lock held on this id for the detail form entity in the default_netctrl group,
        // which marks a report as being edited.
        Map<String, String> lockInfo = dataMutex.getLockInfo(sbbId, "default_netctrl", TDM_FINANCE_DETAIL);
        // 已经被其他人锁定,则不允许操作
        if (lockInfo != null && !lockInfo.get("userid").equals(String.valueOf(RequestContext.get().getCurrUserId()))) {
            String username = "";
            // If the user name lookup fails, the message is still shown, with an empty name.
            TaxResult<String> result = UserDataServiceHelper.queryUserNameByIds(Long.valueOf(lockInfo.get("userid")));
            if (!Objects.isNull(result) && result.isSuccess()) {
                username = result.getData();
            }
            this.getView().showTipNotification(String.format(ResManager.loadKDString("%s正在编辑该记录，请稍后再试或联系管理员。", "FinanceRptListPlugin_6", "taxc-tdm-formplugin", new Object[0]), username));
            return true;
        }
        return false;
    }
}
