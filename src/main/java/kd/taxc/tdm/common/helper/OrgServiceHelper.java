package kd.taxc.tdm.common.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Organisation views.
 */
public class OrgServiceHelper {

    /** The id of the default org view scheme (the treetype of the org views under it); null when none is default. */
    public static Long getDefaultViewSchemaInfoId() {
        DynamicObject schema = QueryServiceHelper.queryOne("bos_org_viewschema", "id", new QFilter[]{new QFilter("isdefault", "=", Boolean.TRUE)});
        return schema == null ? null : schema.getLong("id");
    }
}
