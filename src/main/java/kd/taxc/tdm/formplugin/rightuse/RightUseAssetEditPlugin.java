/*
 * Fills in and restricts the organisation, tax system and tax area fields of a right-of-use asset
 * bill form. A new bill gets the first day of last month as its period. It then runs a chain:
 * accounting org, then its first delegated tax org, then that org's single taxpayer tax system,
 * then the enabled tax area of that system's country. Changing a field reruns the same chain from
 * that field and clears the later fields when a lookup finds nothing or more than one match. The
 * selection hooks narrow each lookup list to the choices that fit the field above it, and they
 * refuse to open while that field is empty.
 */
package kd.taxc.tdm.formplugin.rightuse;

import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.helper.bos.orgrelation.OrgRelationDataServiceHelper;
import kd.taxc.bdtaxr.common.util.date.DateUtils;

/**
 * @Description 使用权资产新增编辑界面
 */
public class RightUseAssetEditPlugin extends AbstractBillPlugIn implements BeforeF7SelectListener {

    /**
     * Attaches this plugin as the before-selection listener of the four lookup fields, so that
     * beforeF7Select receives their selection events.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        BasedataEdit taxationsys = (BasedataEdit) this.getControl("taxationsys");
        BasedataEdit taxarea = (BasedataEdit) this.getControl("taxarea");
        BasedataEdit taxorg = (BasedataEdit) this.getControl("taxorg");
        BasedataEdit accountorg = (BasedataEdit) this.getControl("accountorg");
        taxationsys.addBeforeF7SelectListener(this);
        taxarea.addBeforeF7SelectListener(this);
        taxorg.addBeforeF7SelectListener(this);
        accountorg.addBeforeF7SelectListener(this);
    }


    /**
     * The chain stops at the first missing value, and the fields after that point keep their
     * defaults.
     */
    public void afterCreateNewData(EventObject e) {
        // 期间取上个月
        getModel().setValue("period", DateUtils.addMonth(DateUtils.getFirstDateOfMonth(new Date()), -1));
        // 核算组织
        Long accountorgId = Optional.ofNullable((DynamicObject) getModel().getValue("accountorg")).map(s -> s.getLong("id")).orElseGet(() -> 0L);
        // With no preset accounting org, accountorgId is 0.
        TaxResult<List<Long>> taxcOrgIdsRs = OrgRelationDataServiceHelper.getTaxcOrgIdByAccountingOrgId(accountorgId);
        List<Long> datas = taxcOrgIdsRs.getData();
        // An empty result ends the chain. Otherwise the first delegated tax org is taken, even
        // when the accounting org delegates to several.
        if (CollectionUtils.isEmpty(datas)) {
            return;
        }
        getModel().setValue("taxorg", taxcOrgIdsRs.getData().get(0));
        // 税务组织
        DynamicObject taxorg = (DynamicObject) getModel().getValue("taxorg");
        // taxorg was set by id above, so the model's object is read back before its id is used.
        if (taxorg == null) {
            return;
        }
        DynamicObjectCollection bastaxTaxorg = getBastaxTaxorg(taxorg.getLong("id"));
        // Only exactly one taxpayer entry gives an unambiguous tax system; zero or several rows
        // leave taxationsys and taxarea unset.
        if (bastaxTaxorg == null || bastaxTaxorg.size() != 1) {
            return;
        }
        // The flat query row is read by its dotted entry field name.
        getModel().setValue("taxationsys", bastaxTaxorg.get(0).get("entryentity.entry_taxationsys"));
        // 税收辖区
        Object value = getModel().getValue("taxationsys");
        if (value == null) {
            return;
        }
        // The tax area comes from the country name of the tax system, resolved through
        // getCountryByName.
        DynamicObject country = ((DynamicObject) value).getDynamicObject("countryid");
        getModel().setValue("taxarea", getCountryByName(country.getString("name")));
    }

    /**
     * Returns flat rows for the tax-organisation record of orgId, one per entry whose
     * entry_istaxpayer flag is true. Callers either require exactly one row or use every row as
     * the allowed tax system set.
     */
    public static DynamicObjectCollection getBastaxTaxorg(Long orgId) {
        DynamicObjectCollection object = QueryServiceHelper.query("bastax_taxorg",
                "org,taxpayer,istaxpayer,isvirtual,unifiedsocialcode,entryentity.entry_taxationsys,entryentity.entry_taxarea",
                new QFilter[]{new QFilter("org", "=", orgId), new QFilter("entryentity.entry_istaxpayer", "=", true)});
        return object;
    }


    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String name = e.getProperty().getName();
        // 期间处理
        if ("period".equals(name)) {
            // Moves any chosen date to the first day of its month, so the 17th becomes the 1st. An
            // already normalised date maps to itself.
            Object newValue = e.getChangeSet()[0].getNewValue();
            if (newValue != null) {
                getModel().setValue("period", DateUtils.getFirstDateOfMonth((Date) newValue));
            }
        }
        // 填充税组织下税收制度
        if ("taxorg".equals(name)) {
            DynamicObject taxorg = (DynamicObject) e.getChangeSet()[0].getNewValue();
            if (taxorg != null) {
                DynamicObjectCollection bastaxTaxorg = getBastaxTaxorg(taxorg.getLong("id"));
                // Same single-row rule as afterCreateNewData: anything but one taxpayer entry
                // clears both later fields.
                if (bastaxTaxorg == null || bastaxTaxorg.size() != 1) {
                    getModel().setValue("taxationsys", null);
                    getModel().setValue("taxarea", null);
                } else {
                    getModel().setValue("taxationsys", bastaxTaxorg.get(0).get("entryentity.entry_taxationsys"));
                    // 税收辖区初始化
                    Object value = getModel().getValue("taxationsys");
                    // If the tax system value did not resolve, the tax area keeps its current
                    // value.
                    if (value == null) {
                        return;
                    }
                    DynamicObject country = ((DynamicObject) value).getDynamicObject("countryid");
                    getModel().setValue("taxarea", getCountryByName(country.getString("name")));
                }
            } else {
                getModel().setValue("taxationsys", null);
                getModel().setValue("taxarea", null);
            }
        }
        // 初始化税收辖区
        if ("taxationsys".equals(name)) {
            // Clearing the tax system clears the tax area; a new tax system sets the tax area from
            // its country.
            Object newValue = e.getChangeSet()[0].getNewValue();
            if (newValue == null) {
                getModel().setValue("taxarea", null);
            } else {
                DynamicObject country = ((DynamicObject) newValue).getDynamicObject("countryid");
                getModel().setValue("taxarea", getCountryByName(country.getString("name")));
            }
        }
    }


    /**
     * Queries enabled tax-area records for the country name and returns the id of their group,
     * which is what the taxarea field holds. Zero or several matches return null, which clears the
     * field. For example, two enabled areas for one country give null.
     */
    private Long getCountryByName(String name) {
        DynamicObjectCollection query = QueryServiceHelper.query("bastax_taxarea", "id,group.id",
                new QFilter[]{new QFilter("country.name", "=", name), new QFilter("enable", "=", "1")});
        return !CollectionUtils.isEmpty(query) && query.size() == 1 ? query.get(0).getLong("group.id") : null;
    }

    /**
     * Each branch checks the field before it in the chain. If that field is empty, it shows a
     * notification and cancels the lookup; otherwise it limits the list.
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        // 税务组织过滤，只显示核算组织委托的税务组织
        if ("taxorg".equals(evt.getProperty().getName())) {
            Object accountorg = getModel().getValue("accountorg");
            if (Objects.isNull(accountorg)) {
                getView().showErrorNotification(ResManager.loadKDString("请先录入核算组织。", "RightUseAssetEditPlugin_2", "taxc-tdm-formplugin", new Object[0]));
                evt.setCancel(true);
                return;
            }
            long accountOrgId = ((DynamicObject) accountorg).getLong("id");
            TaxResult<List<Long>> taxcOrgIdByAccountingOrgIds = OrgRelationDataServiceHelper.getTaxcOrgIdByAccountingOrgId(accountOrgId);
            List<Long> ids = taxcOrgIdByAccountingOrgIds.getData();
            // The lookup is refused both when the relation service reports failure and when it
            // returns no ids.
            if (!taxcOrgIdByAccountingOrgIds.isSuccess() || CollectionUtils.isEmpty(ids)) {
                getView().showErrorNotification(ResManager.loadKDString("不存在委托的税务组织。", "RightUseAssetEditPlugin_3", "taxc-tdm-formplugin", new Object[0]));
                evt.setCancel(true);
                return;
            }
            // Only enabled tax orgs among the delegated ids are listed.
            QFilter enableFilter = new QFilter("enable", "=", "1");
            QFilter accountOrgFilter = new QFilter("id", "in", ids);
            evt.setCustomQFilters(Arrays.asList(enableFilter, accountOrgFilter));
        }
        if ("taxarea".equals(evt.getProperty().getName())) {
            // 税收辖区下拉框过滤，并把切换后的税收辖区传递过去
            DynamicObject taxationsys = (DynamicObject) getModel().getValue("taxationsys");
            if (taxationsys == null) {
                getView().showErrorNotification(ResManager.loadKDString("请先选择税收制度。", "RightUseAssetEditPlugin_0", "taxc-tdm-formplugin", new Object[0]));
                evt.setCancel(true);
                return;
            }
            DynamicObject country = taxationsys.getDynamicObject("countryid");
            ListShowParameter formShowParameter = (ListShowParameter) evt.getFormShowParameter();
            // Unlike getCountryByName, this allows the group of every matching area, so a country
            // with several enabled areas still offers all of them. With no match, the list stays
            // unfiltered.
            DynamicObjectCollection query = QueryServiceHelper.query("bastax_taxarea", "id,group.id",
                    new QFilter[]{new QFilter("country.name", "=", country.getString("name")), new QFilter("enable", "=", "1")});
            if (!CollectionUtils.isEmpty(query)) {
                QFilter filter = new QFilter("id", "in", query.stream().map(s -> s.getLong("group.id")).toArray());
                formShowParameter.getListFilterParameter().setFilter(filter);
            }
        }

        if ("taxationsys".equals(evt.getProperty().getName())) {
            // 税收制度下拉框过滤，并把切换后的税收制度传递过去
            DynamicObject taxorg = (DynamicObject) getModel().getValue("taxorg");
            if (taxorg == null) {
                getView().showErrorNotification(ResManager.loadKDString("请先选择税务组织。", "RightUseAssetEditPlugin_1", "taxc-tdm-formplugin", new Object[0]));
                evt.setCancel(true);
                return;
            }
            Long orgid = taxorg.getLong("id");
            ListShowParameter formShowParameter = (ListShowParameter) evt.getFormShowParameter();
            DynamicObjectCollection bastaxTaxorg = getBastaxTaxorg(orgid);
            // Every taxpayer entry of the tax org becomes an allowed tax system; with none, the
            // list stays unfiltered.
            if (!CollectionUtils.isEmpty(bastaxTaxorg)) {
                QFilter filter = new QFilter("id", "in", bastaxTaxorg.stream().map(s -> s.getLong("entryentity.entry_taxationsys")).toArray());
                formShowParameter.getListFilterParameter().setFilter(filter);
            }
        }
    }
}
