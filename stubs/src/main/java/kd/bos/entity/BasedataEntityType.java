// Stand-in for the business platform (kd.bos), not the real one.
package kd.bos.entity;

import com.alibaba.fastjson.JSONObject;

/**
 * A basedata or tree basedata entity.
 */
public class BasedataEntityType extends MainEntityType {

    public BasedataEntityType(String name, JSONObject design) {
        super(name, design);
    }
}
