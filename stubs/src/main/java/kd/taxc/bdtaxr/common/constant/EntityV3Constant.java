// Replacement of the shared tax base module (kd.taxc.bdtaxr), not the real one.
package kd.taxc.bdtaxr.common.constant;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The entities of the version 3 declaration models, by entity id with their captions. Their amounts
 * are kept per column member (tpo_col_member, "列维"), so a datasource on one of them takes a column
 * member as its amount field instead of a datasource field.
 */
public class EntityV3Constant {

    public static final Map<String, String> ENTITY_V3;

    static {
        Map<String, String> entities = new LinkedHashMap<>();
        entities.put("tpo_declare_v3_data", "申报模型数据（列维）");
        ENTITY_V3 = Collections.unmodifiableMap(entities);
    }
}
