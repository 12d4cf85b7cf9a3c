// Stand-in for the business platform (kd.bos), not the real one.
package kd.bos.coderule.api;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;

/**
 * One counter per entity, kept for the life of the process; numbers look like 000001, or as the
 * entity design's code rule says ("codeRule": {"prefix": "E", "digits": 4} gives E0001).
 */
public class CodeRuleServiceImpl implements ICodeRuleService {

    private final Map<String, Integer> counters = new ConcurrentHashMap<>();

    @Override
    public synchronized String getNumber(String entityId, DynamicObject dataEntity, String orgId) {
        int next = counters.getOrDefault(entityId, 0) + 1;
        counters.put(entityId, next);
        return format(entityId, next);
    }

    @Override
    public synchronized String readNumber(String entityId, DynamicObject dataEntity, String orgId) {
        return format(entityId, counters.getOrDefault(entityId, 0) + 1);
    }

    private static String format(String entityId, int value) {
        JSONObject rule = EntityMetadataCache.exists(entityId) ? EntityMetadataCache.getDataEntityType(entityId).getDesign().getJSONObject("codeRule") : null;
        if (rule == null) {
            return String.format("%06d", value);
        }
        return rule.getString("prefix") + String.format("%0" + rule.getIntValue("digits") + "d", value);
    }
}
