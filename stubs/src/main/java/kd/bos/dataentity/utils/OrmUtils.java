// Stand-in for the business platform (kd.bos), not the real one.
package kd.bos.dataentity.utils;

import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class OrmUtils {

    /** The type of a plain Java class, named by the class, as DcJsonSerializer reads it back. */
    public static IDataEntityType getDataEntityType(Class<?> type) {
        return new DynamicObjectType(type.getName());
    }
}
