/*
 * Backs the list of temporarily stored air and water pollution collections (tdm_airwater_tp). The
 * deleterow operation removes the chosen record together with the tdm_pollute_airwater_tp rows of
 * the same organization and month in one transaction, then refreshes the list. Clicking a month
 * reopens the add page in temporarystorage status with that record's organization, month, key and
 * type, and closing that page refreshes the list through the AIRWATER_ADD_TP_CLOSE callback.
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
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;

import org.apache.commons.lang.StringUtils;

public class AirWaterPollutionTpListPlugin extends AbstractListPlugin {

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        if ("deleterow".equals(args.getOperateKey())) {
            String operateKey = args.getOperateKey();
            if (StringUtils.equals("deleterow", operateKey)) {
                BillList billList = (BillList) this.getControl("billlistap");
                ListSelectedRow listSelectedRow = billList.getCurrentSelectedRowInfo();
                // The list's primary key is cast to Long, so it must hold a Long value.
                Long pkId = (Long) listSelectedRow.getPrimaryKeyValue();
                // Loaded before anything is deleted, because its org and month select the detail
                // rows for the second delete.
                DynamicObject optionCollectionTemporary = BusinessDataServiceHelper.loadSingle(pkId, "tdm_airwater_tp");

                // Both deletes run in one transaction; on any exception it is marked for rollback,
                // so neither delete is kept, and the error is rethrown unchecked.
                try (TXHandle handle = TX.required()) {
                    try {
                        DeleteServiceHelper.delete("tdm_airwater_tp", new QFilter[]{new QFilter("id", "=", pkId)});
                        // Removes every detail row whose org id and month equal those of the
                        // deleted record.
                        DeleteServiceHelper.delete("tdm_pollute_airwater_tp", new QFilter[]{new QFilter("org", "=",
                                ((DynamicObject) optionCollectionTemporary.get("org")).getLong("id")), new QFilter("month", "=", optionCollectionTemporary.get("month"))});
                    } catch (Exception e) {
                        handle.markRollback();
                        throw new RuntimeException(e);
                    }
                }
                // Reloads the list after the transaction block has finished.
                billList.refresh();
            }
        }
    }

    /**
     * 点击月份，打开暂存数据的采集新增页面
     * <p>
     * 参数 列表对象
     */
    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        // Default link handling is cancelled for all fields, so only month clicks open a page.
        args.setCancel(true);
        String fieldName = args.getFieldName();
        if ("month".equals(fieldName)) {    //月份
            BillList billList = (BillList) args.getHyperLinkClickEvent().getSource();
            ListSelectedRow listSelectedRow = billList.getCurrentSelectedRowInfo();
            Long pkId = (Long) listSelectedRow.getPrimaryKeyValue();
            DynamicObject optionCollectionTemporary = QueryServiceHelper.queryOne("tdm_airwater_tp", "org,month,type",
                    new QFilter[]{new QFilter("id", "=", pkId)});
            Map<String, Object> customParams = new HashMap<>(32);
            // If the record no longer exists, nothing opens.
            if (optionCollectionTemporary == null) {
                return;
            }
            FormShowParameter param = new FormShowParameter();
            param.setFormId("tcret_airwater_add");
            customParams.put("status", "temporarystorage");
            // getLong on the queried org field gives the organization id passed to the add page.
            customParams.put("orgid", optionCollectionTemporary.getLong("org"));
            customParams.put("month", optionCollectionTemporary.get("month"));
            customParams.put("pkid", pkId);
            customParams.put("type", optionCollectionTemporary.getString("type"));
            param.setCustomParams(customParams);
            param.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            CloseCallBack closeCallBack = new CloseCallBack(this, "AIRWATER_ADD_TP_CLOSE");
            param.setCloseCallBack(closeCallBack);
            this.getView().showForm(param);
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        // Only the add page opened from a month link uses this id, so its closing reloads the
        // list.
        if ("AIRWATER_ADD_TP_CLOSE".equals(event.getActionId())) {
            BillList billList = (BillList) this.getView().getControl("billlistap");
            billList.refresh();
        }
    }

}
