// Replacement of the shared tax base module (kd.taxc.bdtaxr), not the real one.
package kd.taxc.bdtaxr.common.helper.tctb.provision;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.constant.AccrualConstant;
import kd.taxc.bdtaxr.common.dto.TaxResult;

/**
 * Provision sharing plans (tctb_provision_shareplan, 计提分摊方案): per organisation, tax category
 * and tax system, valid from startdate to enddate (open when empty); their rules
 * (ruleentity.rule, tctb_provision_rule) say whether the tax is provided per dimension
 * (isdimprovision) and by which fields (provisiondimension, field keys joined by ",").
 */
public class ProvisionSharePlanDataServiceHelper {

    private static final String PLAN = "tctb_provision_shareplan";

    /**
     * The enabled plans of the organisations for the category and tax system that are valid at some
     * time of the range, one row per rule, the latest plan first: id, org,
     * ruleentity.rule.isdimprovision, ruleentity.rule.provisiondimension.
     */
    public static TaxResult<DynamicObjectCollection> queryProvisionSharePlanByOrgIdsAndCategoryIdAndDateRange(
            List<Long> orgIds, Long categoryId, Long taxSystemId, Date start, Date end) {
        QFilter filter = new QFilter("org", "in", orgIds).and("taxcategory", "=", categoryId)
                .and("taxsystem", "=", taxSystemId).and("enable", "=", "1")
                .and(new QFilter("startdate", "<=", end).or(QFilter.isNull("startdate")))
                .and(new QFilter("enddate", ">=", start).or(QFilter.isNull("enddate")));
        return TaxResult.success(QueryServiceHelper.query(PLAN,
                "id, org, ruleentity.rule.isdimprovision, ruleentity.rule.provisiondimension",
                new QFilter[]{filter}, "startdate desc"));
    }

    /**
     * The fields by which the organisation's latest plan for the category (Chinese tax system)
     * valid on the date provides the tax; none when the plan is not per dimension or there is no
     * plan.
     */
    public static List<String> getProvisionDimensions(Long orgId, Long categoryId, Date date) {
        List<String> dimensions = new ArrayList<>();
        if (orgId == null || orgId == 0L) {
            return dimensions;
        }
        DynamicObjectCollection plans = queryProvisionSharePlanByOrgIdsAndCategoryIdAndDateRange(
                Collections.singletonList(orgId), categoryId, AccrualConstant.TAXSYSTEM_CHINA, date, date).getData();
        if (!plans.isEmpty() && plans.get(0).getBoolean("ruleentity.rule.isdimprovision")) {
            String fields = plans.get(0).getString("ruleentity.rule.provisiondimension");
            for (String field : (fields == null ? "" : fields).split(",")) {
                if (!field.trim().isEmpty()) {
                    dimensions.add(field.trim());
                }
            }
        }
        return dimensions;
    }
}
