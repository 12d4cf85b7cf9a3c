// Stand-in for the business platform (kd.bos), not the real one.
package kd.bos.servicehelper.org;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class OrgUnitServiceHelper {

    /** The top organisation: the bos_org row without a parent with the smallest id; 0 when there is none. */
    public static long getRootOrgId() {
        QFilter[] filters = EntityMetadataCache.getDataEntityType("bos_org").getProperty("parent") == null
                ? new QFilter[0] : new QFilter[]{new QFilter("parent", "is null", null)};
        long rootId = 0L;
        for (DynamicObject org : QueryServiceHelper.query("bos_org", "id", filters)) {
            long id = org.getLong("id");
            if (rootId == 0L || id < rootId) {
                rootId = id;
            }
        }
        return rootId;
    }
}
