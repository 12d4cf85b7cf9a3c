/*
 * Keeps the tax period, voucher type and voucher subtype on the stamp tax voucher form consistent
 * with each other. registerListener makes this plugin the F7 listener for both basedata fields.
 * beforeF7Select then limits the voucher type list to leaf nodes of the tree chosen by the period,
 * and the subtype list to children of the chosen type. propertyChanged clears values that no
 * longer fit: the voucher type when the period moves across the cut-off, and the subtype when the
 * type changes or is emptied. It also sets whether the subtype must be filled in, while
 * beforeBindData sets that flag from the stored type when data is bound.
 */
package kd.taxc.tdm.formplugin.stamptax;

import java.util.Date;
import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.taxc.tdm.common.util.DateUtils;

public class StampTaxVoucherPlugin extends AbstractFormPlugin implements BeforeF7SelectListener {

    @Override
    public void registerListener(EventObject e) {
        // Both controls share this one listener, and beforeF7Select tells them apart by property
        // name.
        BasedataEdit vouchertype = (BasedataEdit) this.getView().getControl("vouchertype");
        vouchertype.addBeforeF7SelectListener(this);
        BasedataEdit subvouchertype = (BasedataEdit) this.getView().getControl("subvouchertype");
        subvouchertype.addBeforeF7SelectListener(this);
    }

    @Override
    public void beforeBindData(EventObject e) {
        DynamicObject vouchertype = (DynamicObject) this.getModel().getValue("vouchertype");
        if (vouchertype != null) {
            BasedataEdit subvouchertypeEdit = (BasedataEdit) this.getControl("subvouchertype");
            // The subtype is required only for the "02001" type. When no type is stored, the flag
            // is left as configured.
            subvouchertypeEdit.setMustInput("02001".equals(vouchertype.getString("number")));
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // 税款属期字段
        String name = e.getProperty().getName();
        if (name.equals("taxmoneyperiod")) {
            // 如果税款属期为空，或修改前后跨越2022-07-01 00:00:00，则清空应纳税凭证种类
            Date endDate = DateUtils.stringToDate("2022-07-01 00:00:00");
            ChangeData[] changeSet = e.getChangeSet();
            // Only the first entry in the change set is read.
            Date newValue = (Date) changeSet[0].getNewValue();
            Date oldValue = (Date) changeSet[0].getOldValue();
            // Trace: an old value before the cut-off and a new value at or after it make the
            // second clause true, so the type is cleared. Two values on the same side of the
            // cut-off match no clause, so the type is kept. Note that endDate.compareTo(newValue)
            // <= 0 means the new value is at or after the cut-off.
            if (null == newValue || null == oldValue
                    || endDate.compareTo(newValue) <= 0 && endDate.compareTo(oldValue) > 0
                    || endDate.compareTo(oldValue) <= 0 && endDate.compareTo(newValue) > 0) {
                // After clearing, the type has to be chosen again through the F7 filter that
                // matches the new period.
                this.getModel().setValue("vouchertype", "");
                this.getView().updateView();
            }
            // 应纳税凭证种类字段
        } else if ("vouchertype".equals(name)) {
            ChangeData[] changeSet = e.getChangeSet();
            DynamicObject newValue = (DynamicObject) changeSet[0].getNewValue();
            // 如果应纳税凭证种类为空，则清空应纳税凭证子目
            if (newValue == null) {
                // With no type selected, no subtype can match a parent, so the subtype is cleared.
                this.getModel().setValue("subvouchertype", null);
            } else {
                String number = newValue.getString("number");
                // 如果应纳税凭证种类等于 产权转移 02001，则应纳税凭证子目为必填项，否则为非必填项
                BasedataEdit subvouchertypeEdit = (BasedataEdit) this.getControl("subvouchertype");
                subvouchertypeEdit.setMustInput("02001".equals(number));
                // 如果修改应纳税凭证种类时，若应纳税凭证子目和目前应纳税凭证种类不匹配时，则清空应纳税凭证子目
                DynamicObject subvouchertype = (DynamicObject) this.getModel().getValue("subvouchertype");
                if (subvouchertype != null) {
                    // Example: a subtype whose parent number is "02001" is kept only if the new
                    // type number is also "02001". Otherwise it is set to null.
                    if (!StringUtils.equals(subvouchertype.getString("parent.number"), number)) {
                        this.getModel().setValue("subvouchertype", null);
                    }
                }
            }
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent event) {
        // The cast assumes that both F7 fields open a list form.
        ListShowParameter listShowParameter = (ListShowParameter) event.getFormShowParameter();
        ListFilterParameter listFilterParameter = listShowParameter.getListFilterParameter();
        // 应纳税凭证种类字段的过滤条件为 如果税款属期小于2022-07-01 00:00:00，则过滤longnumber以2开头的叶子数据；如果税款属期大于等于2022-07-01 00:00:00，则过滤longnumber以1开头的叶子数据
        if ("vouchertype".equals(event.getProperty().getName())) {
            Date endDate = DateUtils.stringToDate("2022-07-01 00:00:00");
            Date taxmoneyperiod = (Date) this.getModel().getValue("taxmoneyperiod");
            // Without a period the tree prefix cannot be chosen, so the selection is cancelled
            // with an error.
            if (null == taxmoneyperiod) {
                this.getView().showErrorNotification(ResManager.loadKDString("请先选择税款属期", "StampTaxVoucherPlugin_0", "taxc-tdm-formplugin", new Object[0]));
                event.setCancel(true);
                return;
            }
            // A period exactly at the cut-off gives compareTo 0 and uses the "1%" tree. The isleaf
            // "1" filter keeps only leaf nodes selectable.
            if (taxmoneyperiod.compareTo(endDate) >= 0) {
                listFilterParameter.setFilter(new QFilter("longnumber", "like", "1%").and(new QFilter("isleaf", "=", "1")));
            } else {
                listFilterParameter.setFilter(new QFilter("longnumber", "like", "2%").and(new QFilter("isleaf", "=", "1")));
            }
        } else if ("subvouchertype".equals(event.getProperty().getName())) {
            DynamicObject vouchertype = (DynamicObject) this.getModel().getValue("vouchertype");
            if (vouchertype == null) {
                this.getView().showErrorNotification(ResManager.loadKDString("请先选择应税凭证种类", "StampTaxVoucherPlugin_1", "taxc-tdm-formplugin", new Object[0]));
                event.setCancel(true);
                return;
            }
            // 过滤应纳税凭证种类对应的子目
            String number = vouchertype.getString("number");
            // Only subtypes whose parent number equals the chosen type are listed, which is the
            // same rule the import check uses.
            listFilterParameter.setFilter(new QFilter("parent.number", "=", number));
        }
    }
}
