package kd.taxc.tdm.common.util;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.helper.tctb.taxcmain.TaxcMainDataServiceHelper;
import kd.taxc.tdm.common.constant.PollutionBaseDataConstant;

/**
 * Reads what the pollution base data rests on: the environmental protection tax card of an org's
 * tax main (tctb_tax_main) and the environmental tax business definitions (tpo_hbs_bizdef).
 */
public class PollutionBaseDataUtils {

    private static final String BIZ_DEF = "tpo_hbs_bizdef";

    /** The tax-type card (taxtype = cardKey) of the org's tax main; null when it has none. */
    public static DynamicObject getTaxTypeCard(long orgId, String cardKey) {
        DynamicObject taxMain = getTaxMain(orgId);
        if (taxMain != null) {
            for (DynamicObject card : taxMain.getDynamicObjectCollection("categoryentryentity")) {
                if (cardKey.equals(card.getString("taxtype"))) {
                    return card;
                }
            }
        }
        return null;
    }

    /** The environmental protection tax entries (hjbhsentity) of the org's tax main; null when it has none. */
    public static DynamicObjectCollection getHbsEntity(long orgId) {
        DynamicObject taxMain = getTaxMain(orgId);
        return taxMain == null ? null : taxMain.getDynamicObjectCollection("hjbhsentity");
    }

    /** Whether any environmental protection tax entry of the org passes the test. */
    public static Boolean validHbsEntityBaseData(long orgId, Predicate<DynamicObject> predicate) {
        DynamicObjectCollection entries = getHbsEntity(orgId);
        return entries != null && entries.stream().anyMatch(predicate);
    }

    /** The detail rows (entry_detail.id, entry_detail.subnumber) of the definition with those sub-numbers. */
    public static DynamicObjectCollection getHbsEntryLists(String parentNumber, List<String> numbers) {
        QFilter filter = new QFilter("number", "=", parentNumber).and(new QFilter("entry_detail.subnumber", "in", numbers));
        return QueryServiceHelper.query(BIZ_DEF, "entry_detail.id, entry_detail.subnumber", new QFilter[]{filter});
    }

    /**
     * The numbers of the pollutant names of the category, of the water kind for water; empty when the
     * category (or kind) has no name definition, which leaves the names unrestricted.
     */
    public static List<String> getNumber(String wrwlbNumber, String swrwzlNumber) {
        String key = PollutionBaseDataConstant.WRWLB_WATER.equals(wrwlbNumber) ? swrwzlNumber : wrwlbNumber;
        String definition = key == null ? null : PollutionBaseDataConstant.NAME_DEFINITIONS.get(key);
        List<String> numbers = new ArrayList<>();
        if (definition != null) {
            for (DynamicObject row : QueryServiceHelper.query(BIZ_DEF, "entry_detail.subnumber subnumber", new QFilter[]{new QFilter("number", "=", definition)})) {
                if (StringUtil.isNotBlank(row.getString("subnumber"))) {
                    numbers.add(row.getString("subnumber"));
                }
            }
        }
        return numbers;
    }

    private static DynamicObject getTaxMain(long orgId) {
        return TaxcMainDataServiceHelper.queryTaxcMainByOrgId(orgId).getData();
    }
}
