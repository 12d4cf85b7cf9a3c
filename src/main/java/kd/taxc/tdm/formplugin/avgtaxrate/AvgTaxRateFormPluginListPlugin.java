/*
 * Changes one date field on the selected reference tax-rate records in a single batch. The
 * editbatch operation opens a modal dialog, whose close callback receives a field name and a date.
 * closedCallBack checks that the new date keeps each selected record's activation date before its
 * expiry date. It then rebuilds every record's validity period in memory and rejects the change if
 * a selected record would overlap another record with the same tax system, area group, industry
 * code and tax category. Only after all checks pass are the full records loaded, updated and
 * saved, and the list refreshed.
 */
package kd.taxc.tdm.formplugin.avgtaxrate;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.utils.metadata.MetadataUtil;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

public class AvgTaxRateFormPluginListPlugin extends AbstractListPlugin {
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        if ("editbatch".equals(e.getOperateKey())) {
            FormShowParameter param = new FormShowParameter();
            param.setFormId("tdm_reftaxrate_dialog");
            param.getOpenStyle().setShowType(ShowType.Modal);
            // The action id editbatch is what closedCallBack matches to pick up this dialog's
            // result.
            CloseCallBack closeCallBack = new CloseCallBack(this, "editbatch");
            param.setCloseCallBack(closeCallBack);
            this.getView().showForm(param);
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        super.closedCallBack(event);

        // The selection is read when the dialog closes, so the batch applies to whatever rows are
        // selected at that moment.
        BillList billList = (BillList) this.getView().getControl("billlistap");
        ListSelectedRowCollection selectedRows = billList.getSelectedRows();

        // 返回值接收
        if ("editbatch".equals(event.getActionId())) {
            if (event.getReturnData() != null) {
                Map<String, Object> data = (Map<String, Object>) event.getReturnData();
                String type = (String) data.get("type");
                Date date = (Date) data.get("date");
                // A missing field name or date ends the callback without changing anything.
                if (StringUtils.isEmpty(type) || date == null) {
                    return;
                }

                if (CollectionUtils.isEmpty(selectedRows)) {
                    return;
                }

                // The primary keys of the selected rows drive every later step: the date check,
                // the overlap check and the final update.
                List<Object> ids = selectedRows.stream().map(ListSelectedRow::getPrimaryKeyValue).collect(Collectors.toList());
                DynamicObjectCollection refTaxRateList = QueryServiceHelper.query("tdm_ref_taxrate", "id,number,taxationsys,taxareagroup,industrycode,taxcategory,activedate,expdate", new QFilter[]{new QFilter("id", "in", ids)});
                // 日期校验
                if ("activedate".equalsIgnoreCase(type)) {
                    for (DynamicObject dyo : refTaxRateList) {
                        // Setting the activation date: a record whose expiry date is on or before
                        // the new date fails, so the new date must fall strictly before every
                        // selected expiry date. The first failure aborts the whole batch.
                        if (dyo.getDate("expdate").compareTo(date) <= 0) {
                            this.getView().showErrorNotification(ResManager.loadKDString("失效日期要大于生效日期", "AvgTaxRateFormPluginListPlugin_0", "taxc-tdm-formplugin", new Object[0]));
                            return;
                        }
                    }
                } else if ("expdate".equalsIgnoreCase(type)) {
                    for (DynamicObject dyo : refTaxRateList) {
                        // Setting the expiry date: the new date must fall strictly after every
                        // selected activation date. A date equal to an activation date is
                        // rejected.
                        if (dyo.getDate("activedate").compareTo(date) >= 0) {
                            this.getView().showErrorNotification(ResManager.loadKDString("失效日期要大于生效日期", "AvgTaxRateFormPluginListPlugin_0", "taxc-tdm-formplugin", new Object[0]));
                            return;
                        }
                    }
                }

                // Loads every reference tax-rate record whose id is not 0, so that overlaps are
                // checked against the whole table and not only the selection.
                QFilter allFilter = new QFilter("id", QCP.not_equals, 0L);
                DynamicObjectCollection allDatas = QueryServiceHelper.query("tdm_ref_taxrate", "id,number,activedate,expdate,taxationsys,taxareagroup,industrycode,taxcategory", allFilter.toArray());
                // Applies the new date to the selected records in this in-memory copy, so the
                // groups built next see the pending values. This loop writes nothing back itself.
                for (DynamicObject dyo : allDatas) {
                    if (ids.contains(dyo.getLong("id"))) {
                        dyo.set(type, date);
                    }
                }

                // Records share a group only when all four of taxationsys, taxareagroup,
                // industrycode and taxcategory match. For example, values a, b, c and d give the
                // key "a#b#c#d#".
                Map<String, List<DynamicObject>> listMap = allDatas.stream().collect(Collectors.groupingBy((dyo1) -> {
                    return dyo1.getString("taxationsys").concat("#").concat(dyo1.getString("taxareagroup")).concat("#").concat(dyo1.getString("industrycode")).concat("#").concat(dyo1.getString("taxcategory")).concat("#");
                }));

                for (DynamicObject dyo : refTaxRateList) {
                    long id = dyo.getLong("id");
                    dyo.set(type, date);
                    String key = dyo.getString("taxationsys").concat("#").concat(dyo.getString("taxareagroup")).concat("#").concat(dyo.getString("industrycode")).concat("#").concat(dyo.getString("taxcategory")).concat("#");
                    // A record with no matching group is compared against an empty list, so it
                    // passes.
                    List<DynamicObject> refTaxrates = listMap.getOrDefault(key, new ArrayList());
                    // Drops the record itself from its group, so it is not compared with its own
                    // in-memory copy.
                    refTaxrates = (List) refTaxrates.stream().filter((m) -> {
                        return m.getLong("id") != id;
                    }).collect(Collectors.toList());
                    // Each selected record's period, now carrying the new date, must not overlap
                    // any other record in its group. The first conflict stops the batch before
                    // anything is saved.
                    boolean checkDate = this.checkDate(refTaxrates, dyo.getDate("activedate"), dyo.getDate("expdate"));
                    if (!checkDate) {
                        String msg = ResManager.loadKDString("同一个有效期内，不能设置两个参考税负率。", "AvgTaxRateFormPluginListPlugin_2", "taxc-tdm-formplugin", new Object[0]);
                        this.getView().showErrorNotification(msg);
                        return;
                    }
                }

                // The query results above hold only the listed fields. The full records are loaded
                // here with all subfields, and these are the objects that are written back.
                DynamicObject[] detailInfos = BusinessDataServiceHelper.load("tdm_ref_taxrate", MetadataUtil.getAllSubFieldString("tdm_ref_taxrate"), new QFilter[]{new QFilter("id", "in", ids)});
                for(DynamicObject detailInfo : detailInfos){
                    detailInfo.set(type, date);
                }
                SaveServiceHelper.update(detailInfos);
                // Refreshes the list so it shows the saved dates.
                billList.refresh();
            }
        }
    }

    // 有效期与列表中任一条重叠时返回false
    private boolean checkDate(List<DynamicObject> tdmRefTaxrateList, Date activedate, Date expdate) {
        if (CollectionUtils.isEmpty(tdmRefTaxrateList)) {
            return true;
        } else {
            Iterator iterator = tdmRefTaxrateList.iterator();

            DynamicObject rate;
            Date activedateDb;
            Date expdateDb;
            do {
                if (!iterator.hasNext()) {
                    return true;
                }

                rate = (DynamicObject) iterator.next();
                activedateDb = rate.getDate("activedate");
                expdateDb = rate.getDate("expdate");
            } while (activedateDb.compareTo(expdate) > 0 || expdateDb.compareTo(activedate) < 0);

            return false;
        }
    }
}
