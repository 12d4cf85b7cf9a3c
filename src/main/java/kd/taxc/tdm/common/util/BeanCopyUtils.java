package kd.taxc.tdm.common.util;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.property.EntryProp;

/**
 * Copies values between records.
 */
public class BeanCopyUtils {

    /**
     * Sets on the target every field that both have, from the source (a record or a query row, whose
     * basedata values are ids); entries are not copied.
     */
    public static void copyDynamicObject(DynamicObject source, DynamicObject target) {
        for (IDataEntityProperty property : source.getDataEntityType().getProperties()) {
            String name = property.getName();
            if (property instanceof EntryProp || !target.containsProperty(name) || target.getDataEntityType().getProperty(name) instanceof EntryProp) {
                continue;
            }
            target.set(name, source.get(name));
        }
    }
}
