/*
 * Runs a fixed-asset tax card form: it pre-fills a new card, narrows each lookup field by the
 * value chosen in the field before it, clears downstream fields when an upstream one changes, and
 * after the "policy" or "cancelpolicy" operation succeeds writes book-versus-tax difference
 * results to the stored card. The lookup chain runs from accounting org to tax org and asset data,
 * from tax org to taxation system, and from taxation system plus tax org to tax area.
 * propertyChanged walks the same chain, clearing what depends on a changed field. Both
 * post-operation handlers reload the card by the form's id, save it, and mark the form as
 * unchanged.
 */
package kd.taxc.tdm.formplugin.depreciationAmortization;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.helper.bos.orgrelation.OrgRelationDataServiceHelper;
import kd.taxc.bdtaxr.common.helper.tctb.taxcmain.TaxcMainDataServiceHelper;
import kd.taxc.bdtaxr.common.util.date.DateUtils;

/**
 * 固定资产卡片
 */
public class AssetCardPlugin extends AbstractFormPlugin implements BeforeF7SelectListener {

    /**
     * Form field keys shared by listener registration, model reads and writes, and the
     * property-name checks in the event handlers, so each must match the key defined on the form.
     */
    private String ACCOUNTORG = "accountorg";
    private String TAXORG = "taxorg";
    private String ASSETDATA = "assetdata";
    private String ASSETSVALUE = "assetsvalue";
    private String TAXBASE = "taxbase";
    private String TAXATIONSYS = "taxationsys";
    private String TAXAREA = "taxarea";
    private String TAXASSETCLASS = "taxassetclass";
    private String QUICKTAXASSETCLASS = "quicktaxassetclass";
    private String ACCDEPRECIATIONMETHOD = "accdepreciationmethod";
    private String TAXDEPRECIATION = "taxdepreciation";
    private String ACCAMORTIZATIONPERIODS = "accamortizationperiods";
    private String TAXAMORTIZATIONPERIODS = "taxamortizationperiods";

    /**
     * Item and control keys for the two policy actions; they are registered as listeners, while
     * afterDoOperation reacts to the operation keys "policy" and "cancelpolicy" instead.
     */
    private String POLICYCONFIRMATION = "policyconfirmation";
    private String CANCELPOLICYCONFIRMATION = "cancelpolicyconfirmation";


    /**
     * Hooks this plugin into the pre-selection event of seven lookup fields so beforeF7Select can
     * filter or block them, and into item and click events for the policy keys.
     */
    @Override
    public void registerListener(EventObject e) {
        BasedataEdit accountorgEdit = (BasedataEdit) this.getView().getControl(ACCOUNTORG);
        BasedataEdit assetdataEdit = (BasedataEdit) this.getView().getControl(ASSETDATA);
        BasedataEdit taxorgEdit = (BasedataEdit) this.getView().getControl(TAXORG);
        BasedataEdit taxationsysEdit = (BasedataEdit) this.getView().getControl(TAXATIONSYS);
        BasedataEdit taxareaEdit = (BasedataEdit) this.getView().getControl(TAXAREA);
        BasedataEdit taxassetclassEdit = (BasedataEdit) this.getView().getControl(TAXASSETCLASS);
        BasedataEdit quicktaxassetclassEdit = (BasedataEdit) this.getView().getControl(QUICKTAXASSETCLASS);
        taxassetclassEdit.addBeforeF7SelectListener(this);
        quicktaxassetclassEdit.addBeforeF7SelectListener(this);
        accountorgEdit.addBeforeF7SelectListener(this);
        assetdataEdit.addBeforeF7SelectListener(this);
        taxorgEdit.addBeforeF7SelectListener(this);
        taxationsysEdit.addBeforeF7SelectListener(this);
        taxareaEdit.addBeforeF7SelectListener(this);
        // The same four keys are registered for both item clicks and plain clicks, so they are
        // handled whether they appear as toolbar items or as controls.
        this.addItemClickListeners("policyconfirmationbtn", "cancelpolicyconfirmation", POLICYCONFIRMATION, CANCELPOLICYCONFIRMATION);
        this.addClickListeners("policyconfirmationbtn", "cancelpolicyconfirmation", POLICYCONFIRMATION, CANCELPOLICYCONFIRMATION);
    }


    /**
     * Fills defaults on a new card: the accounting org passed by the caller, if any, and an
     * accounting period derived from today.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        Object accountorg = this.getView().getFormShowParameter().getCustomParam("SELECT_ORG_ID");
        if (Objects.nonNull(accountorg)) {
            // The parameter goes through String.valueOf before parsing, so a numeric or string id
            // both work; a non-numeric value throws NumberFormatException.
            this.getModel().setValue(ACCOUNTORG, Long.parseLong(String.valueOf(accountorg)));
        }
        // The period is the first date of the current month moved back one month, so a card
        // created on 15 March defaults to 1 February.
        Date date = DateUtils.addMonth(DateUtils.getFirstDateOfMonth(new Date()), -1);
        this.getModel().setValue("accountingperiod", date);
    }

    /**
     * Each branch matches the lookup's property name; when a prerequisite field is empty it shows
     * an error and cancels the lookup, otherwise it supplies custom filters, all but the
     * asset-class branches also requiring enable = "1".
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        String name = evt.getProperty().getName();
        if (TAXORG.equals(name)) {
            // 取会计核算组织
            Object accountOrg = this.getModel().getValue(ACCOUNTORG);
            if (Objects.isNull(accountOrg)) {
                this.getView().showErrorNotification(ResManager.loadKDString("请先录入核算组织。", "AssetCardPlugin_0", "taxc-tdm-formplugin", new Object[0]));
                evt.setCancel(true);
                return;
            }
            // Lookup values in the model are DynamicObjects, so the id is read from the object
            // rather than the value itself.
            long accountOrgId = ((DynamicObject) accountOrg).getLong("id");
            //查出纳税主体
            TaxResult<List<Long>> taxcOrgIdByAccountingOrgIds = OrgRelationDataServiceHelper.getTaxcOrgIdByAccountingOrgId(accountOrgId);
            List<Long> ids = taxcOrgIdByAccountingOrgIds.getData();
            // A failed call and an empty result are treated alike, so the tax org list never opens
            // without at least one related org.
            if (!taxcOrgIdByAccountingOrgIds.isSuccess() || CollectionUtils.isEmpty(ids)) {
                this.getView().showErrorNotification(ResManager.loadKDString("不存在委托的税务组织。", "AssetCardPlugin_3", "taxc-tdm-formplugin", new Object[0]));
                evt.setCancel(true);
                return;
            }
            QFilter enableFilter = new QFilter("enable", "=", "1");
            QFilter accountOrgFilter = new QFilter("id", "in", ids);
            evt.setCustomQFilters(Arrays.asList(enableFilter, accountOrgFilter));
        }
        // Asset data is limited to records whose taxorg field equals the accounting org id.
        if (ASSETDATA.equals(name)) {
            Object accountOrg = this.getModel().getValue(ACCOUNTORG);
            if (Objects.isNull(accountOrg)) {
                this.getView().showErrorNotification(ResManager.loadKDString("请先录入核算组织。", "AssetCardPlugin_0", "taxc-tdm-formplugin", new Object[0]));
                evt.setCancel(true);
                return;
            }
            long accountOrgId = ((DynamicObject) accountOrg).getLong("id");
            QFilter enableFilter = new QFilter("enable", "=", "1");
            QFilter accountOrgFilter = new QFilter("taxorg", "=", accountOrgId);
            evt.setCustomQFilters(Arrays.asList(enableFilter, accountOrgFilter));
        }
        if (TAXATIONSYS.equals(name)) {
            Object taxOrg = this.getModel().getValue(TAXORG);
            if (Objects.isNull(taxOrg)) {
                this.getView().showErrorNotification(ResManager.loadKDString("请先选择税务组织。", "AssetCardPlugin_1", "taxc-tdm-formplugin", new Object[0]));
                evt.setCancel(true);
                return;
            }
            long taxOrgId = ((DynamicObject) taxOrg).getLong("id");
            getTaxationsysIdsByOrgId(taxOrgId);
            QFilter enableFilter = new QFilter("enable", "=", "1");
            // Only taxation systems registered on the chosen tax org's entries can be selected.
            QFilter accountOrgFilter = new QFilter("id", "in", getTaxationsysIdsByOrgId(taxOrgId));
            evt.setCustomQFilters(Arrays.asList(enableFilter, accountOrgFilter));
        }
        // Tax area needs both a taxation system and a tax org; the taxation system is checked
        // first, so that message appears when both are empty.
        if (TAXAREA.equals(name)) {
            Object taxationsys = this.getModel().getValue(TAXATIONSYS);
            if (Objects.isNull(taxationsys)) {
                this.getView().showErrorNotification(ResManager.loadKDString("请先选择税收制度。", "AssetCardPlugin_2", "taxc-tdm-formplugin", new Object[0]));
                evt.setCancel(true);
                return;
            }
            Object taxOrg = this.getModel().getValue(TAXORG);
            if (Objects.isNull(taxOrg)) {
                this.getView().showErrorNotification(ResManager.loadKDString("请先选择税务组织。", "AssetCardPlugin_1", "taxc-tdm-formplugin", new Object[0]));
                evt.setCancel(true);
                return;
            }
            long taxOrgId = ((DynamicObject) taxOrg).getLong("id");
            long taxationsysId = ((DynamicObject) taxationsys).getLong("id");
            QFilter enableFilter = new QFilter("enable", "=", "1");
            QFilter accountOrgFilter = new QFilter("id", "in", getTaxareIdsByTaxationsysIdAndOrgId(taxOrgId, taxationsysId));
            evt.setCustomQFilters(Arrays.asList(enableFilter, accountOrgFilter));
        }
        // The regular and quick asset-class lookups read the same depreciationclass field and
        // differ only in the code each accepts; neither depends on other fields.
        if (TAXASSETCLASS.equals(name)) {
            QFilter depreciationclassFilter = new QFilter("depreciationclass", "=", "ybzj");
            evt.setCustomQFilters(Collections.singletonList(depreciationclassFilter));
        }
        if (QUICKTAXASSETCLASS.equals(name)) {
            QFilter depreciationclassFilter = new QFilter("depreciationclass", "=", "jszj");
            evt.setCustomQFilters(Collections.singletonList(depreciationclassFilter));
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String name = e.getProperty().getName();
        // Only the first entry of the change set is read.
        ChangeData changeData = e.getChangeSet()[0];
        Object newValue = changeData.getNewValue();
        // A new accounting org invalidates the tax org and asset data chosen under the old one.
        if (ACCOUNTORG.equals(name)) {
            //核算组织为空时清空税务组织，否则取默认委托关系的税务组织（须为纳税主体）
            if (newValue == null) {
                this.getModel().setValue(TAXORG, null);
            } else {
                long accountOrgId = ((DynamicObject) newValue).getLong("id");
                Map<String, Object> orgRelationAccountToTax = OrgRelationDataServiceHelper.getOrgRelationAccountToTax(accountOrgId, true);
                // The relation list comes from the "data" key of the returned map; each element
                // carries "orgId" and "isDefault".
                List<HashMap<String, Object>> orglist = (List<HashMap<String, Object>>) orgRelationAccountToTax.get("data");
                Long taxOrgId = null;
                if (!CollectionUtils.isEmpty(orglist)) {
                    // The default relation wins, else the first in the list, else the accounting
                    // org itself; e.g. [{orgId 10, isDefault false}, {orgId 20, isDefault true}]
                    // gives 20, with no default it gives 10, and with no relations it gives the
                    // accounting org id.
                    Optional<HashMap<String, Object>> first = orglist.stream().filter(o -> (Boolean) o.get("isDefault")).findFirst();
                    if (first.isPresent()) {
                        HashMap<String, Object> orgObj = first.get();
                        taxOrgId = (Long) orgObj.get("orgId");
                    } else {
                        taxOrgId = (Long) orglist.get(0).get("orgId");
                    }
                } else {
                    taxOrgId = accountOrgId;
                }
                TaxResult<Boolean> taxcMainByOrgIdAndIsTaxpayer = TaxcMainDataServiceHelper.isTaxcMainByOrgIdAndIsTaxpayer(taxOrgId);
                // The candidate is applied only when the service succeeds and confirms it is a
                // taxpayer; otherwise the tax org field keeps its previous value.
                if (taxcMainByOrgIdAndIsTaxpayer.isSuccess() && taxcMainByOrgIdAndIsTaxpayer.getData()) {
                    this.getModel().setValue(TAXORG, taxOrgId);
                }
            }
            // Asset data is cleared on every accounting org change, including to null, because its
            // lookup is filtered by that org.
            this.getModel().setValue(ASSETDATA, null);
        }
        // Taxation system and tax area lookups are both filtered by tax org, so both are cleared
        // when it changes.
        if (TAXORG.equals(name)) {
            //清空税收管辖地和税收制度
            this.getModel().setValue(TAXATIONSYS, null);
            this.getModel().setValue(TAXAREA, null);
        }
        if (TAXATIONSYS.equals(name)) {
            //税收制度发生变化时清空税收管辖地
            this.getModel().setValue(TAXAREA, null);
        }
    }

    /**
     * Loads the tax org record that has an entry for the given taxation system and returns the ids
     * held in that entry's multi-value entry_taxarea field, or an empty list when no entry
     * matches.
     */
    private List<Long> getTaxareIdsByTaxationsysIdAndOrgId(long taxOrgId, long taxationsysId) {
        //先根据两者查询出来所在的对应关系 取出其中的税收管辖地
        DynamicObject object = BusinessDataServiceHelper.loadSingle("bastax_taxorg", new QFilter[]{new QFilter("org", "=", taxOrgId), new QFilter("entryentity.entry_taxationsys", "=", taxationsysId)});
        DynamicObjectCollection entryentity = object.getDynamicObjectCollection("entryentity");
        // The loaded record holds all of its entries, so they are filtered again in memory to the
        // one whose taxation system id matches; only the first match is used.
        Optional<DynamicObject> taxationsys = entryentity.stream().filter(e -> e.getDynamicObject("entry_taxationsys").getLong("id") == taxationsysId).findFirst();
        List<Long> taxationsysIdList = taxationsys.map(dynamicObject -> dynamicObject.getDynamicObjectCollection("entry_taxarea")
            .stream()
            .map(e -> e.getLong("fbasedataid_id"))
            .collect(Collectors.toList())).orElseGet(ArrayList::new);
        return taxationsysIdList;
    }

    /**
     * The query projects an entry field, so it returns one row per entry row of the tax org
     * record, and one taxation system id per row.
     */
    private List<Long> getTaxationsysIdsByOrgId(long taxOrgId) {
        DynamicObjectCollection query = QueryServiceHelper.query("bastax_taxorg", "entryentity.entry_taxationsys as taxationsys", new QFilter[]{new QFilter("org", "=", taxOrgId)});
        return query.stream().map(e -> e.getLong("taxationsys")).collect(Collectors.toList());

    }

    /**
     * Handlers run only after a successful operation, so a failed confirm or cancel leaves the
     * card unchanged.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        FormOperate source = (FormOperate) args.getSource();
        String operateKey = source.getOperateKey();
        if (args.getOperationResult().isSuccess() && "policy".equals(operateKey)) {
            this.policyConfirmationHandle();
        }
        if (args.getOperationResult().isSuccess() && "cancelpolicy".equals(operateKey)) {
            this.cancelPolicyconfirmationhandle();
        }
    }

    /**
     * Compares book and tax settings: original value against tax base, accounting depreciation
     * method against the tax method's name, and accounting against tax amortization periods;
     * booktaxdifferent becomes "0" when all three match and "1" otherwise.
     */
    private void policyConfirmationHandle() {
        //原值
        BigDecimal assetsvalue = (BigDecimal) this.getModel().getValue(ASSETSVALUE);

        //计税基础
        BigDecimal taxbase = (BigDecimal) this.getModel().getValue(TAXBASE);
        //会计折旧方法
        String accdepreciationmethod = (String) this.getModel().getValue(ACCDEPRECIATIONMETHOD);
        //税务折旧方法
        DynamicObject taxdepreciation = (DynamicObject) this.getModel().getValue(TAXDEPRECIATION);
        //税务折旧方法名称
        String taxdepreciationName = "";
        // With no tax depreciation method the name stays empty, which matches only an empty
        // accounting method.
        taxdepreciationName = taxdepreciation == null ? taxdepreciationName : taxdepreciation.getString("name");
        //会计摊销期间
        int accamortizationperiods = (int) this.getModel().getValue(ACCAMORTIZATIONPERIODS);
        //税务摊销期间
        int taxamortizationperiods = (int) this.getModel().getValue(TAXAMORTIZATIONPERIODS);

        // compareTo ignores scale, so 100.00 and 100.0 count as equal where equals would not.
        if (assetsvalue.compareTo(taxbase) == 0
            && taxdepreciationName.equals(accdepreciationmethod)
            && accamortizationperiods == taxamortizationperiods) {
            this.getModel().setValue("booktaxdifferent", "0");
        } else {
            this.getModel().setValue("booktaxdifferent", "1");
        }
        //账税差异类型
        String booktaxdifferenttype = ",";
        if (assetsvalue.compareTo(taxbase) != 0) {
            booktaxdifferenttype += "0,";
        }
        if (accamortizationperiods != taxamortizationperiods) {
            booktaxdifferenttype += "1,";
        }
        if (!taxdepreciationName.equals(accdepreciationmethod)) {
            booktaxdifferenttype += "2,";
        }
        this.getModel().setValue("booktaxdifferenttype", booktaxdifferenttype);
        Object id = this.getModel().getValue("id");
        // The stored card is reloaded and only the two computed fields are copied onto it, so
        // other unsaved edits on the form are not written by this save.
        DynamicObject object = BusinessDataServiceHelper.loadSingle(id, "tdm_asset_taxc_card");
        object.set("booktaxdifferenttype", this.getModel().getValue("booktaxdifferenttype"));
        object.set("booktaxdifferent", this.getModel().getValue("booktaxdifferent"));
        SaveServiceHelper.save(new DynamicObject[]{object});
        // Clearing the changed flag stops the values just set through the model from being treated
        // as unsaved user edits.
        this.getModel().setDataChanged(false);
    }

    /**
     * Clears the difference results and resets tax depreciation progress to blank, zero and status
     * "0", on both the stored card and the form.
     */
    private void cancelPolicyconfirmationhandle() {
        Object id = this.getModel().getValue("id");
        DynamicObject object = BusinessDataServiceHelper.loadSingle(id, "tdm_asset_taxc_card");
        object.set("booktaxdifferenttype", "");
        object.set("booktaxdifferent", "");
        object.set("depreciationstatus", "0");
        object.set("taxdepreciatedperiods", 0);
        object.set("taxsurplusdepperiods", 0);
        object.set("taxcurrentdepamount", BigDecimal.ZERO);
        object.set("taxthisyeardepamount", BigDecimal.ZERO);
        object.set("taxaccumulateddepamount", BigDecimal.ZERO);

        // The model gets the same values as the stored object so the form shows what was saved
        // without a reload.
        this.getModel().setValue("booktaxdifferenttype", "");
        this.getModel().setValue("booktaxdifferent", "");
        this.getModel().setValue("depreciationstatus", "0");
        this.getModel().setValue("taxdepreciatedperiods", 0);
        this.getModel().setValue("taxsurplusdepperiods", 0);
        this.getModel().setValue("taxcurrentdepamount", BigDecimal.ZERO);
        this.getModel().setValue("taxthisyeardepamount", BigDecimal.ZERO);
        this.getModel().setValue("taxaccumulateddepamount", BigDecimal.ZERO);
        SaveServiceHelper.save(new DynamicObject[]{object});
        this.getModel().setDataChanged(false);
    }
}
