// Replacement of the shared tax base module (kd.taxc.bdtaxr), not the real one.
package kd.taxc.bdtaxr.common.helper.tctb.taxcmain;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.dto.TaxResult;

/**
 * The tax main bodies (tctb_tax_main, 纳税主体): one per tax organisation, usable once audited
 * (status "C") and enabled. Each carries tax-type cards (categoryentryentity, keyed by taxtype);
 * the environmental protection tax card ("hjbhs") has its details in hjbhsentity.
 */
public class TaxcMainDataServiceHelper {

    private static final String TAX_MAIN = "tctb_tax_main";
    private static final String TAX_ORG = "bastax_taxorg";
    private static final String CARDS = "categoryentryentity";
    /** 环境保护税 */
    private static final String CARD_HJBHS = "hjbhs";
    /** 水资源税 */
    private static final String CARD_SZYS = "szys";
    private static final String MODULE = "taxc-bdtaxr-common";

    /** Succeeds when the org's tax main is audited and enabled. */
    public static TaxResult<Boolean> isTaxcMainByOrgId(Long orgId) {
        return usable(loadByOrgId(orgId));
    }

    /** The same, for the org with that number. */
    public static TaxResult<Boolean> isTaxcMainByOrgNum(String orgNumber) {
        return usable(loadByOrgNum(orgNumber));
    }

    /** Data true when the org has a usable tax main and is a taxpayer (bastax_taxorg.istaxpayer). */
    public static TaxResult<Boolean> isTaxcMainByOrgIdAndIsTaxpayer(Long orgId) {
        boolean taxpayer = isUsable(loadByOrgId(orgId))
                && QueryServiceHelper.exists(TAX_ORG, new QFilter[]{new QFilter("org", "=", orgId), new QFilter("istaxpayer", "=", Boolean.TRUE)});
        return TaxResult.success(taxpayer);
    }

    /** The org's tax main record, whatever its status; fails with no data when there is none. */
    public static TaxResult<DynamicObject> queryTaxcMainByOrgId(Long orgId) {
        return found(loadByOrgId(orgId), String.valueOf(orgId));
    }

    /** The tax main record of the org with that number, whatever its status. */
    public static TaxResult<DynamicObject> queryTaxcMainByOrgNum(String orgNumber) {
        return found(loadByOrgNum(orgNumber), orgNumber);
    }

    /** The ids of the orgs (bos_org) whose tax main is usable. */
    public static TaxResult<List<Long>> queryTaxcMainOrgIds() {
        List<Long> orgIds = QueryServiceHelper.query(TAX_MAIN, "orgid", usableFilters(null)).stream()
                .map(row -> row.getLong("orgid")).distinct().collect(Collectors.toList());
        return TaxResult.success(orgIds);
    }

    /** Data true when the org's usable tax main has its environmental protection tax card enabled. */
    public static TaxResult<Boolean> isTaxcMainHjbhsEnableByOrgId(Long orgId) {
        DynamicObject taxMain = loadByOrgId(orgId);
        return TaxResult.success(isUsable(taxMain) && !enabledCards(taxMain, CARD_HJBHS).isEmpty());
    }

    /** The usable tax mains of the orgs with an enabled environmental protection tax card (details in hjbhsentity). */
    public static TaxResult<List<DynamicObject>> queryTaxcMainHjbhsByOrgId(List<Long> orgIds) {
        return TaxResult.success(withCard(orgIds, CARD_HJBHS));
    }

    /** The usable tax mains of the orgs with an enabled water resource tax card, their cards cut down to that card. */
    public static TaxResult<List<DynamicObject>> queryTaxcMainSzysByOrgId(List<Long> orgIds) {
        return TaxResult.success(withCard(orgIds, CARD_SZYS));
    }

    /** The tax mains that hold an enabled card of the type; each handed out with only those card rows. */
    private static List<DynamicObject> withCard(List<Long> orgIds, String cardType) {
        List<DynamicObject> taxMains = new ArrayList<>();
        if (orgIds == null || orgIds.isEmpty()) {
            return taxMains;
        }
        for (DynamicObject taxMain : BusinessDataServiceHelper.load(TAX_MAIN, "", usableFilters(new QFilter("orgid", "in", orgIds)))) {
            List<DynamicObject> cards = enabledCards(taxMain, cardType);
            if (!cards.isEmpty()) {
                // A loaded copy: cutting its cards down changes nothing stored.
                DynamicObjectCollection rows = taxMain.getDynamicObjectCollection(CARDS);
                rows.clear();
                rows.addAll(cards);
                taxMains.add(taxMain);
            }
        }
        return taxMains;
    }

    private static List<DynamicObject> enabledCards(DynamicObject taxMain, String cardType) {
        List<DynamicObject> cards = new ArrayList<>();
        if (taxMain != null) {
            for (DynamicObject card : taxMain.getDynamicObjectCollection(CARDS)) {
                if (cardType.equals(card.getString("taxtype")) && card.getBoolean("enable")) {
                    cards.add(card);
                }
            }
        }
        return cards;
    }

    private static DynamicObject loadByOrgId(Long orgId) {
        return orgId == null || orgId == 0L ? null : load(new QFilter("orgid", "=", orgId));
    }

    private static DynamicObject loadByOrgNum(String orgNumber) {
        return StringUtils.isBlank(orgNumber) ? null : load(new QFilter("orgid.number", "=", orgNumber));
    }

    /** The org's tax main: its usable one if it has several, else the first. */
    private static DynamicObject load(QFilter orgFilter) {
        DynamicObject[] taxMains = BusinessDataServiceHelper.load(TAX_MAIN, "", new QFilter[]{orgFilter});
        for (DynamicObject taxMain : taxMains) {
            if (isUsable(taxMain)) {
                return taxMain;
            }
        }
        return taxMains.length == 0 ? null : taxMains[0];
    }

    private static QFilter[] usableFilters(QFilter orgFilter) {
        QFilter filter = new QFilter("status", "=", "C").and("enable", "=", "1");
        return orgFilter == null ? new QFilter[]{filter} : new QFilter[]{orgFilter, filter};
    }

    private static boolean isUsable(DynamicObject taxMain) {
        return taxMain != null && "C".equals(taxMain.getString("status")) && taxMain.getBoolean("enable");
    }

    private static TaxResult<Boolean> usable(DynamicObject taxMain) {
        if (isUsable(taxMain)) {
            return TaxResult.success(Boolean.TRUE);
        }
        return TaxResult.fail(ResManager.loadKDString("税务组织未审核或不可用。", "TaxcMainDataServiceHelper_0", MODULE, new Object[0]), Boolean.FALSE);
    }

    private static TaxResult<DynamicObject> found(DynamicObject taxMain, String org) {
        if (taxMain == null) {
            return TaxResult.fail(String.format(ResManager.loadKDString("组织%s没有纳税主体信息。", "TaxcMainDataServiceHelper_1", MODULE, new Object[0]), org), null);
        }
        return TaxResult.success(taxMain);
    }
}
