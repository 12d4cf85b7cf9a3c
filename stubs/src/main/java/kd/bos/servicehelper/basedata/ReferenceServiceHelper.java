// Stand-in for the business platform (kd.bos), not the real one.
package kd.bos.servicehelper.basedata;

import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.host.Store;

/**
 * The platform's reference check: which rows of an entity other data refers to.
 */
public class ReferenceServiceHelper {

    /**
     * The ids among pks that stored rows of other entities refer to through a basedata or
     * multi-basedata field, in the header or in entries. The entity's own rows (a tree's parent)
     * do not count.
     */
    public static Set<Long> getReferencedIds(String entityId, Collection<?> pks) {
        Set<Long> wanted = new HashSet<>();
        for (Object pk : pks) {
            Long id = Store.toId(pk);
            if (id != null) {
                wanted.add(id);
            }
        }
        Set<Long> found = new LinkedHashSet<>();
        for (String other : Store.entityIds()) {
            if (other.equals(entityId) || !EntityMetadataCache.exists(other)) {
                continue;
            }
            DynamicObjectType type = EntityMetadataCache.getDataEntityType(other);
            for (DynamicObject record : Store.loadAll(other)) {
                collect(type, Store.toRaw(record), entityId, wanted, found);
            }
        }
        return found;
    }

    @SuppressWarnings("unchecked")
    private static void collect(DynamicObjectType type, Map<String, Object> raw, String entityId, Set<Long> wanted, Set<Long> found) {
        for (IDataEntityProperty p : type.getProperties()) {
            Object value = raw.get(p.getName());
            if (p instanceof EntryProp) {
                for (Map<String, Object> row : (List<Map<String, Object>>) value) {
                    collect(((EntryProp) p).getItemType(), row, entityId, wanted, found);
                }
            } else if (p instanceof MulBasedataProp && entityId.equals(((MulBasedataProp) p).getBaseEntityId())) {
                for (Object id : (List<Object>) value) {
                    if (wanted.contains(id)) {
                        found.add((Long) id);
                    }
                }
            } else if (p instanceof BasedataProp && entityId.equals(((BasedataProp) p).getBaseEntityId()) && wanted.contains(value)) {
                found.add((Long) value);
            }
        }
    }
}
