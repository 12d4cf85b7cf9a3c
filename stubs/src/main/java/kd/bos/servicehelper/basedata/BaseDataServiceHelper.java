// Stand-in for the business platform (kd.bos), not the real one.
package kd.bos.servicehelper.basedata;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.property.BasedataProp;
import kd.bos.orm.query.QFilter;

public class BaseDataServiceHelper {

    /**
     * The filter of the basedata rows an organisation may use: the rows whose organisation field
     * (any reference to bos_org of the entity's design, e.g. org, createorg, useorg) is that org.
     * Rows of an entity with no organisation field are shared with every org.
     */
    public static QFilter getBaseDataFilter(String entityId, Long orgId) {
        QFilter filter = null;
        for (IDataEntityProperty property : EntityMetadataCache.getDataEntityType(entityId).getProperties()) {
            if (property instanceof BasedataProp && "bos_org".equals(((BasedataProp) property).getBaseEntityId())) {
                QFilter orgFilter = new QFilter(property.getName() + ".id", "=", orgId);
                filter = filter == null ? orgFilter : filter.or(orgFilter);
            }
        }
        return filter != null ? filter : new QFilter("id", "is not null", null);
    }
}
