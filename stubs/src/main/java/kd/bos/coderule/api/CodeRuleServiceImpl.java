// Stand-in for the business platform (kd.bos), not the real one.
package kd.bos.coderule.api;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.entity.DynamicObject;

/** One counter per entity, kept for the life of the process; numbers look like 000001. */
public class CodeRuleServiceImpl implements ICodeRuleService {

    private final Map<String, Integer> counters = new ConcurrentHashMap<>();

    @Override
    public synchronized String getNumber(String entityId, DynamicObject dataEntity, String orgId) {
        int next = counters.getOrDefault(entityId, 0) + 1;
        counters.put(entityId, next);
        return format(next);
    }

    @Override
    public synchronized String readNumber(String entityId, DynamicObject dataEntity, String orgId) {
        return format(counters.getOrDefault(entityId, 0) + 1);
    }

    private static String format(int value) {
        return String.format("%06d", value);
    }
}
