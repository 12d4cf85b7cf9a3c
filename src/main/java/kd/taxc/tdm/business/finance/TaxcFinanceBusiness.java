package kd.taxc.tdm.business.finance;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 财务报表模板业务：一个组织、一种报表类型只能有一个可用模板。
 */
public class TaxcFinanceBusiness {

    private static final String TDM_FINANCE_TEMPLATE = "tdm_finance_template";

    /** The template with the pk (its createorg and templatetype reachable), null when there is none. */
    public static DynamicObject getSelectedDyn(Object pk) {
        return BusinessDataServiceHelper.loadSingle(pk, TDM_FINANCE_TEMPLATE);
    }

    /** Whether another enabled template has the same create org and template type as the selected one. */
    public static boolean isDuplicate(ListSelectedRow row) {
        DynamicObject template = getSelectedDyn(row.getPrimaryKeyValue());
        if (template == null) {
            return false;
        }
        QFilter filter = new QFilter("createorg.id", "=", template.getLong("createorg.id"))
                .and("templatetype.id", "=", template.getString("templatetype.id"))
                .and("enable", "=", "1")
                .and("id", "!=", template.getPkValue());
        return QueryServiceHelper.exists(TDM_FINANCE_TEMPLATE, filter.toArray());
    }
}
