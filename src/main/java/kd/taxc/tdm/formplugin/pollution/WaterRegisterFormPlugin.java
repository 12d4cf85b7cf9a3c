/*
 * Drives the water-resource ledger bill form: it keeps fields and entry buttons consistent with
 * the water-permit status, chains meter readings between permit rows, and fills in tax data from
 * the organization. A change to the permit status, a click on the add or delete button, and each
 * data bind all call setEnableBt, which sets which buttons and cells are editable. New bills take
 * their tax office and payment deadline from the organization's tax master data, and imports are
 * resolved in the same way. Lookups for industry, special-use type, rate grade and levy sub-item
 * are filtered or labelled before they open, and only when an organization is chosen.
 */
package kd.taxc.tdm.formplugin.pollution;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.BeforeImportDataEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.helper.tctb.taxcmain.TaxcMainDataServiceHelper;
import kd.taxc.bdtaxr.common.util.EmptyCheckUtils;
import kd.taxc.tdm.common.license.ExtendAbstractBillPlugin;

/**
 * 水资源台账
 *
 */
public class WaterRegisterFormPlugin extends ExtendAbstractBillPlugin implements BeforeF7SelectListener {

    private static final String ORG = "org";
    /**
     * These three basedata fields get the same leaf-only, validity-date lookup filter in
     * beforeF7Select.
     */
    private static final List<String> pops = Lists.newArrayList("qyshy", "tsyslb", "sysedc");

    @Override
    public void propertyChanged(PropertyChangedArgs e) {

        String key = e.getProperty().getName();
        // 取水许可状态 取水许可状态为 无此项请空 信息
        if ("qsxkzt".equals(key)) {
            setEnableBt();
            Object qsxkzt = this.getModel().getValue("qsxkzt");
            // Status "0" means no permit, so every permit field and all permit rows are cleared.
            if ("0".equals(qsxkzt)) {
                this.getModel().setValue("name", (Object) null);
                this.getModel().setValue("jhnqsl", (Object) null);
                this.getModel().setValue("qsxkbh", (Object) null);
                this.getModel().setValue("startdate", (Object) null);
                this.getModel().setValue("enddate", (Object) null);
                this.getModel().setValue("qslhdjg", (Object) null);
                this.getModel().deleteEntryData("entryentity");
            }
        }

        if ("cjhbbs2".equals(key)) {
            int count = this.getModel().getEntryRowCount("entryentity");
            // The copies are made inside beginInit/endInit so setting cjhbbs1 does not fire change
            // events for each row; updateView then shows the new values.
            this.getModel().beginInit();
            for (int i = 0; i < count; i++) {
                if (i != 0) {
                    // Each row's cjhbbs1 starts from the previous row's cjhbbs2; with three rows,
                    // row 1 copies row 0 and row 2 copies row 1, while row 0 keeps its own value.
                    this.getModel().setValue("cjhbbs1", this.getModel().getValue("cjhbbs2", i - 1), i);
                }
            }
            this.getModel().endInit();
            this.getView().updateView("entryentity");
        }


        EntryGrid entryGrid = this.getControl("entryentity1");
        // The focused row of the detail grid is read on every property change, but it is used only
        // when the sub-item changes.
        int row = entryGrid.getEntryState().getFocusRow();
        if ("zszm".equals(key)) {
            // Choosing a different sub-item resets that row's loss rate to zero.
            this.getModel().setValue("lossrate", BigDecimal.ZERO, row);
        }
    }


    @Override
    public void click(EventObject evt) {
        // Reached through the click listeners on the add and delete buttons, so after a row is
        // added or removed the button states and the cjhbbs1 chain are recomputed.
        setEnableBt();
        int count = this.getModel().getEntryRowCount("entryentity");

        for (int i = 0; i < count; i++) {
            if (i != 0) {
                this.getModel().setValue("cjhbbs1", this.getModel().getValue("cjhbbs2", i - 1), i);
            }
        }

    }

    private void setEnableBt() {
        Object qsxuzt = this.getModel().getValue("qsxkzt");
        int count = this.getModel().getEntryRowCount("entryentity");
        // With a permit ("1"), adding stops at five rows: at count 5, addentry is disabled and
        // deleteentry keeps its current state. Any other status disables both buttons.
        if (Objects.equals("1", qsxuzt)) {
            if (count >= 5) {
                this.getView().setEnable(false, new String[]{"addentry"});
            } else {
                this.getView().setEnable(true, new String[]{"addentry", "deleteentry"});
            }
        } else {
            this.getView().setEnable(false, new String[]{"addentry", "deleteentry"});
        }
        // Only the first row's cjhbbs1 is editable; later rows get that value from the row above.
        this.getView().setEnable(true, 0, new String[]{"cjhbbs1"});
        for (int i = 1; i < count; i++) {
            this.getView().setEnable(false, i, new String[]{"cjhbbs1"});
        }
    }


    public void afterCreateNewData(EventObject e) {
        DynamicObject org = (DynamicObject) this.getModel().getValue(ORG);
        if (org != null) {
            long orgId = org.getLong("id");
            // Only the first tax-master record, and its first category row, are used; if either is
            // empty the matching fields stay blank.
            List<DynamicObject> data = (List) TaxcMainDataServiceHelper.queryTaxcMainSzysByOrgId(Collections.singletonList(orgId)).getData();
            if (EmptyCheckUtils.isNotEmpty(data)) {
                DynamicObject taxMain = data.get(0);
                this.getModel().setValue("taxauthority", taxMain.get("taxoffice"));
                DynamicObjectCollection categoryentryentity = taxMain.getDynamicObjectCollection("categoryentryentity");
                if (EmptyCheckUtils.isNotEmpty(categoryentryentity)) {
                    this.getModel().setValue("jnqx", categoryentryentity.get(0).getString("deadline"));
                }
            }
        }

    }



    @Override
    public void afterBindData(EventObject e) {
        DynamicObject dataEntity = this.getModel().getDataEntity();
        setEnableBt();
        OperationStatus status = this.getView().getFormShowParameter().getStatus();
        // In edit mode the declaration form can no longer be changed, and with a permit the
        // planned annual intake is locked as well.
        if (status == OperationStatus.EDIT) {
            this.getView().setEnable(false, new String[]{"sysbb"});
            if ("1".equals(dataEntity.get("qsxkzt"))) {
                this.getView().setEnable(false, new String[]{"jhnqsl"});
            }
        }

    }

    @Override
    public void beforeImportData(BeforeImportDataEventArgs args) {
        Map<String, Object> sourceData = args.getSourceData();
        // Every imported row gets wblqszjs set to 1, whatever the file holds.
        sourceData.put("wblqszjs", BigDecimal.ONE);
        JSONObject org = (JSONObject) sourceData.get(ORG);
        if (org != null) {
            // The organization is matched by its number in the tax master; if no match is found
            // the row is imported without a tax office and without the status check.
            DynamicObject orgObject = QueryServiceHelper.queryOne("tctb_tax_main", "orgid,taxoffice", new QFilter[]{new QFilter("number", "=", org.get("number"))});
            if (orgObject != null) {
                JSONObject taxoffice = new JSONObject();
                taxoffice.put("importprop", "id");
                taxoffice.put("id", orgObject.get("taxoffice"));
                // The tax office is given as an object whose importprop is "id", so the importer
                // resolves it by the id read from the tax master.
                sourceData.put("taxauthority", taxoffice);
                if (!TaxcMainDataServiceHelper.isTaxcMainByOrgId(orgObject.getLong("orgid")).isSuccess()) {
                    // A row whose tax organization fails the status check is cancelled, with a
                    // message naming the organization number.
                    args.setCancel(true);
                    args.setCancelMessages(0, 0, Collections.singletonList(String.format(ResManager.loadKDString("税务组织未审核或不可用，无法引入数据：编码%s", "WaterRegisterFormPlugin_3", "taxc-tdm-formplugin", new Object[0]), org.get("number"))));
                    return;
                }
            }

        }
    }

    @Override
    public void registerListener(EventObject e) {
        //注册F7
        pops.forEach(s -> {
            BasedataEdit type = this.getControl(s);
            type.addBeforeF7SelectListener(this);
        });
        BasedataEdit zszm = this.getControl("zszm");
        zszm.addBeforeF7SelectListener(this);

        // Registering these button keys routes their clicks to click(), which keeps the row limit
        // and the cjhbbs1 chain current.
        this.addClickListeners(new String[]{"addentry", "deleteentry"});

    }


    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        String name = evt.getProperty().getName();
        DynamicObject org = (DynamicObject) this.getModel().getValue(ORG);
        if (org == null) {
            // Without an organization, none of the lookups get filters or captions.
            return;
        }
        String orgid = org.getString("id");
        if (pops.contains(name)) {
            ListShowParameter formShowParameter = (ListShowParameter) evt.getFormShowParameter();
            Date now = new Date();
            // 设置自定义参数
            formShowParameter.setCustomParam("orgid", orgid);
            //过滤非末级及不在有效期内的数据
            formShowParameter.getListFilterParameter().getQFilters().add(new QFilter("isleaf", "=", "1"));
            // Entries with no start or no expiry date are treated as valid, so only entries that
            // have not started yet or have already expired are hidden.
            formShowParameter.getListFilterParameter().getQFilters().add(new QFilter("validfrom", "<=", now).or(new QFilter("validfrom", "is null", null)));
            formShowParameter.getListFilterParameter().getQFilters().add(new QFilter("expired", ">=", now).or(new QFilter("expired", "is null", null)));
            if ("qyshy".equals(name)) {
                formShowParameter.setCaption(ResManager.loadKDString("取用水行业", "WaterRegisterFormPlugin_4", "taxc-tdm-formplugin", new Object[0]));
            } else if ("tsyslb".equals(name)) {
                formShowParameter.setCaption(ResManager.loadKDString("特殊用水类别", "WaterRegisterFormPlugin_5", "taxc-tdm-formplugin", new Object[0]));
            } else  {
                formShowParameter.setCaption(ResManager.loadKDString("适用税额等次", "WaterRegisterFormPlugin_6", "taxc-tdm-formplugin", new Object[0]));

            }

        } else if ("zszm".equals(name)) {
            ListShowParameter formShowParameter = (ListShowParameter) evt.getFormShowParameter();
            // The sub-item lookup gets no date filter; it is only given the "watersource" menu
            // parameter and its caption.
            formShowParameter.setCustomParam("menu", "watersource");
            formShowParameter.setCaption(ResManager.loadKDString("征收子目", "WaterRegisterFormPlugin_7", "taxc-tdm-formplugin", new Object[0]));
        }

    }

}
