/*
 * Backs the form for uploading notes to a financial report entry. The report id arrives as the
 * sbbid custom parameter and is kept in the page cache. If an attachment record already linked to
 * that id exists, it is loaded; otherwise the new record is given the link. Without a specific
 * permission, the save button, account-book type field and attachment panel are disabled. Saving
 * requires at least one attachment, and before saving the chosen account-book type is copied onto
 * the main report entry.
 */
package kd.taxc.tdm.formplugin.finance;

import java.util.EventObject;
import java.util.Map;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.Save;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.mvc.bill.BillModel;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.tdm.common.util.PermissionUtils;

/**
 * 上传附注-表单界面
 *
 */
public class FinanceRptAttachmentPlugin extends AbstractBillPlugIn {
	
	private static final String SBBID = "sbbid";
    private static final String ATTACHMENT_PANEL="attachment";

	private static final String TDM_FINANCE_ATTACHMENT = "tdm_finance_attachment";

    @Override
    public void afterCreateNewData(EventObject e) {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        // A missing parameter stays null, and any other value is turned into text, so a numeric id
        // works as well as a string.
        String sbbid = customParams.get(SBBID) == null ? null : String.valueOf(customParams.get(SBBID));
        if (StringUtils.isNotBlank(sbbid)) {
        	// Cached because beforeDoOperation needs the report id later, after model.load may
        	// have replaced the form's data.
        	this.getPageCache().put(SBBID, sbbid);
            //根据申报表id查询后加载已有数据展示
            DynamicObject dynamicObject = QueryServiceHelper.queryOne(TDM_FINANCE_ATTACHMENT, "id", new QFilter[]{new QFilter(SBBID, "=", sbbid)});
            if (dynamicObject != null) {
                Long id = dynamicObject.getLong("id");
                BillModel model = (BillModel) this.getView().getService(IDataModel.class);
                // Replaces the new empty data with the stored record, so earlier uploads are
                // shown.
                model.load(id);
            } else {
                // First upload: the new record is linked to the report by sbbid.
                this.getModel().setValue(SBBID, sbbid);
            }
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        // Permission is checked against the parent view, the screen that opened this form.
        boolean hasSpecificPerm = PermissionUtils.hasSpecificPerm(this.getView().getParentView(),"4715a0df000000ac");
        if(!hasSpecificPerm){
            this.getView().setEnable(Boolean.FALSE,"save","accountbookstype",ATTACHMENT_PANEL);
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        //保存前校验
        if (args.getSource() instanceof Save) {
            DynamicObjectCollection attachments = (DynamicObjectCollection)getModel().getValue(ATTACHMENT_PANEL);
            // With no uploaded file, the save is cancelled before anything is written.
            if(attachments.size() <= 0){
                this.getView().showErrorNotification(ResManager.loadKDString("请上传附注。","FinanceRptAttachmentPlugin_0","taxc-tdm-formplugin"));
                args.setCancel(true);
                return;
            }
            String id = this.getPageCache().get(SBBID);
            String accountbookstype = (String)getModel().getValue("accountbookstype");

            //保存附注前同步所属账簿类型到申报表台账
            if (StringUtils.isNotBlank(id) && StringUtils.isNotBlank(accountbookstype)) {
                // Only id and accountbookstype are loaded; the cached id text must be numeric for
                // Long.parseLong.
                DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle("tdm_finance_main", "id,accountbookstype", new QFilter[]{new QFilter("id", "=", Long.parseLong(id))});
                if(dynamicObject != null){
                    //更新所属账簿类型
                    dynamicObject.set("accountbookstype",accountbookstype);
                    // This save is separate from the form's own save and runs before it.
                    SaveServiceHelper.save(new DynamicObject[]{dynamicObject});
                }
            }
        }
    }
}
