// Stand-in for the business platform (kd.bos), not the real one.
package kd.bos.coderule.api;

import kd.bos.dataentity.entity.DynamicObject;

/** Numbers new records of an entity. */
public interface ICodeRuleService {

    /** Draws the entity's next number. */
    String getNumber(String entityId, DynamicObject dataEntity, String orgId);

    /** The number that getNumber would draw next, without drawing it. */
    String readNumber(String entityId, DynamicObject dataEntity, String orgId);
}
