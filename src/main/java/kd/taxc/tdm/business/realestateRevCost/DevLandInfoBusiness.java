package kd.taxc.tdm.business.realestateRevCost;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.helper.tctb.taxcmain.TaxcMainDataServiceHelper;
import kd.taxc.tdm.common.util.DateUtils;
import kd.taxc.tdm.common.util.PermissionUtils;
import kd.taxc.tdm.formplugin.utils.TreeUtils;

/**
 * 房地产项目基本情况: the tax projects, stages and rooms of a tax org, and the VAT periods its
 * change registrations fall in.
 */
public class DevLandInfoBusiness {

    /** The group of the real estate development projects among the tax projects. */
    private static final String REAL_ESTATE_GROUP = "001";
    private static final String VAT = "zzs";
    private static final String SEASON = "season";

    /** The saleable area (ksmj) of the stage's rooms together. */
    public static BigDecimal queryRoomsByStage(Long stageId) {
        BigDecimal area = BigDecimal.ZERO;
        for (DynamicObject room : QueryServiceHelper.query("bastax_room", "ksmj", new QFilter[]{new QFilter("stage", "=", stageId)})) {
            area = area.add(room.getBigDecimal("ksmj"));
        }
        return area;
    }

    /** The org's first audited real estate tax project by number, or null. */
    public static Long queryFirstProjectByOrg(Long orgId) {
        QFilter filter = new QFilter("taxorg", "=", orgId).and("status", "=", "C").and("group.number", "=", REAL_ESTATE_GROUP);
        List<DynamicObject> projects = QueryServiceHelper.query("bastax_taxproject", "id", new QFilter[]{filter}, "number", 1);
        return projects.isEmpty() ? null : projects.get(0).getLong("id");
    }

    /** False when the org pays VAT by quarter (its tax main's VAT card) and the date is not in a quarter's first month. */
    public static boolean validPeriod(Long orgId, Date date) {
        DynamicObject taxMain = TaxcMainDataServiceHelper.queryTaxcMainByOrgId(orgId).getData();
        if (taxMain == null || date == null) {
            return true;
        }
        for (DynamicObject card : taxMain.getDynamicObjectCollection("categoryentryentity")) {
            if (VAT.equals(card.getString("taxtype")) && card.getBoolean("enable") && SEASON.equals(card.getString("deadline"))) {
                return DateUtils.getMonthOfDate(date) % 3 == 1;
            }
        }
        return true;
    }

    /** Whether the org's VAT return of the period holding the date is declared (with includeDraft, also a draft one). */
    public static boolean isDeclared(Date period, Long orgId, boolean includeDraft) {
        if (period == null || orgId == null) {
            return false;
        }
        QFilter filter = new QFilter("org", "=", orgId).and("skssqq", "<=", period).and("skssqz", ">=", period);
        if (!includeDraft) {
            filter.and("declarestatus", "=", "declared");
        }
        return QueryServiceHelper.exists("tcvat_declare", new QFilter[]{filter});
    }

    /** The tax orgs the current user may use on the view. */
    public static List<Long> getPermOrgs(IFormView view) {
        return TreeUtils.queryOrgListHasPermission(PermissionUtils.getAllPermOrgs(view), true).stream()
                .map(org -> org.getLong("id")).collect(Collectors.toList());
    }
}
