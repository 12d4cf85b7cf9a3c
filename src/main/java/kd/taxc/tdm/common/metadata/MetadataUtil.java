package kd.taxc.tdm.common.metadata;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.property.EntryProp;

/**
 * Reads entity designs.
 */
public class MetadataUtil {

    /** The keys of the entity's header fields joined by ",", as a select list of a whole record. */
    public static String getAllFieldString(String entityId) {
        List<String> fields = new ArrayList<>();
        for (IDataEntityProperty property : EntityMetadataCache.getDataEntityType(entityId).getProperties()) {
            if (!(property instanceof EntryProp)) {
                fields.add(property.getName());
            }
        }
        return String.join(",", fields);
    }
}
