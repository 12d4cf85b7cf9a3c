// Replacement of the shared tax base module (kd.taxc.bdtaxr), not the real one.
package kd.taxc.bdtaxr.common.utils.metadata;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.property.EntryProp;

/**
 * Reads the designs of entities.
 */
public class MetadataUtil {

    /** Every field of the entity, entry fields as "entry.field", joined by commas: a whole record's select list. */
    public static String getAllSubFieldString(String entityNumber) {
        List<String> fields = new ArrayList<>();
        addFields(EntityMetadataCache.getDataEntityType(entityNumber), "", fields);
        return String.join(",", fields);
    }

    private static void addFields(DynamicObjectType type, String prefix, List<String> fields) {
        for (IDataEntityProperty p : type.getProperties()) {
            if (p instanceof EntryProp) {
                addFields(((EntryProp) p).getItemType(), prefix + p.getName() + ".", fields);
            } else {
                fields.add(prefix + p.getName());
            }
        }
    }
}
