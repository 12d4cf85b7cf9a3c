/*
 * Handles the solid-waste ledger list: deleting a row and opening a row's detail form. On the
 * "deleterow" operation it reads the selected record, then deletes it together with every detail
 * row of the same organization and month in one transaction, and refreshes the list. Clicking a
 * month link opens an entry form in a new tab, and the close callback registered there refreshes
 * the list once that form is closed.
 */
package kd.taxc.tdm.formplugin.pollution;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;

import org.apache.commons.lang.StringUtils;

/**
 * @Description 固体废物管理台账列表插件
 **/
public class SolidWasteTpListPlugin extends AbstractListPlugin {
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        if ("deleterow".equals(args.getOperateKey())) {
            String operateKey = args.getOperateKey();
            if (StringUtils.equals("deleterow", operateKey)) {
                BillList list = (BillList) this.getControl("billlistap");
                ListSelectedRow listSelectedRow = list.getCurrentSelectedRowInfo();
                Long pkid = (Long) listSelectedRow.getPrimaryKeyValue();
                // Loaded before the delete because its org and month are needed afterwards to
                // filter the detail rows.
                DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(pkid, "tdm_solidwaste_tp");
                // Both deletes share this transaction, so detail rows are never removed without
                // their ledger row, or the reverse.
                TXHandle handle = TX.required();
                try {
                    // 删除tp表
                    DeleteServiceHelper.delete("tdm_solidwaste_tp",
                            new QFilter[]{new QFilter("id", "=", pkid)});
                    // 删除同组织同月份的明细tp表
                    DeleteServiceHelper.delete("tdm_solidwaste_info_tp",
                            new QFilter[]{new QFilter("org", "=", ((DynamicObject) dynamicObject.get("org")).getLong("id")),
                                    new QFilter("month", "=", dynamicObject.get("month"))});
                } catch (Exception e1) {
                    // Any failure in either delete rolls back both, then surfaces as an unchecked
                    // exception, so the refresh below is skipped.
                    handle.markRollback();
                    throw new RuntimeException(e1);
                } finally {
                    if (handle != null) {
                        handle.close();
                    }
                }
                // The refresh runs only after the transaction commits, so the list shows the rows
                // as they are after deletion.
                list.refresh();
            }
        }
    }

    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        // 取消执行
        args.setCancel(true);
        String fieldName = args.getFieldName();
        if ("month".equals(fieldName)) {
            BillList list = (BillList) args.getHyperLinkClickEvent().getSource();
            ListSelectedRow currentSelectedRowInfo = list.getCurrentSelectedRowInfo();
            // 当前点中项的主键值
            Long pkid = (Long) currentSelectedRowInfo.getPrimaryKeyValue();
            DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle("tdm_solidwaste_tp",
                    "org,month", new QFilter[]{new QFilter("id", "=", pkid)});
            DynamicObject org = dynamicObject.getDynamicObject("org");
            Map<String, Object> customParams = new HashMap<>(32);
            FormShowParameter param = new FormShowParameter();
            param.setFormId("tcret_solid_waste_add");
            customParams.put("status", "temporarystorage");
            customParams.put("orgid", org.getLong("id"));
            customParams.put("month", dynamicObject.get("month"));
            // The "status" value, together with org, month and the ledger key, is passed so the
            // opened form can locate the same record.
            customParams.put("pkid", pkid);
            param.setCustomParams(customParams);
            param.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            // 设置回调
            CloseCallBack closeCallBack = new CloseCallBack(this, "SOLIDWASTE_ADD_TP_CLOSE");
            param.setCloseCallBack(closeCallBack);
            getView().showForm(param);

        }
    }

    public void closedCallBack(ClosedCallBackEvent event) {
        if ("SOLIDWASTE_ADD_TP_CLOSE".equals(event.getActionId())) {
            BillList billList = (BillList) this.getView().getControl("billlistap");
            billList.refresh();
        }
    }
}
