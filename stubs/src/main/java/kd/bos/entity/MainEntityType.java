// Stand-in for the business platform (kd.bos), not the real one.
package kd.bos.entity;

import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

/**
 * An entity or form built from its design in metadata/<id>.json: kind, fields, entries, and the
 * plug-ins and operations the design registers.
 */
public class MainEntityType extends DynamicObjectType {

    private final JSONObject design;

    public MainEntityType(String name, JSONObject design) {
        super(name);
        this.design = design;
    }

    public JSONObject getDesign() {
        return design;
    }

    /** bill, basedata, treebasedata, form or report. */
    public String getKind() {
        return design.getString("kind");
    }

    /** Whether rows of this entity are kept in the store. */
    public boolean isStored() {
        String kind = getKind();
        return "bill".equals(kind) || "basedata".equals(kind) || "treebasedata".equals(kind);
    }

    public String getAppId() {
        String app = design.getString("app");
        return app == null ? "tdm" : app;
    }

    public String getCaption() {
        String caption = design.getString("name");
        return caption == null ? getName() : caption;
    }

    public List<String> getPlugins(String key) {
        return strings(design.get(key));
    }

    public boolean hasOperation(String operationKey) {
        JSONObject operations = design.getJSONObject("operations");
        return operations != null && operations.containsKey(operationKey);
    }

    /** The type of an operation: what the design's "opTypes" gives its key (e.g. "donothing"), else the key. */
    public String getOperationType(String operationKey) {
        JSONObject types = design.getJSONObject("opTypes");
        return types == null || types.getString(operationKey) == null ? operationKey : types.getString(operationKey);
    }

    /** The operation plug-in classes that the design registers for an operation. */
    public List<String> getOperationPlugins(String operationKey) {
        JSONObject operations = design.getJSONObject("operations");
        return operations == null ? new ArrayList<>() : strings(operations.get(operationKey));
    }

    /** The card grids of a form (its "cards": {grid key: [card form ids]}), each with the cards it holds. */
    public JSONObject getCardGrids() {
        JSONObject cards = design.getJSONObject("cards");
        return cards == null ? new JSONObject() : cards;
    }

    public List<String> getCards(String gridKey) {
        return strings(getCardGrids().get(gridKey));
    }

    /** The control kind that the design's "controls" gives a key, or null. */
    public String getControlKind(String key) {
        JSONObject controls = design.getJSONObject("controls");
        return controls == null ? null : controls.getString(key);
    }

    private static List<String> strings(Object value) {
        List<String> result = new ArrayList<>();
        if (value instanceof JSONArray) {
            for (Object item : (JSONArray) value) {
                result.add(String.valueOf(item));
            }
        } else if (value != null) {
            result.add(String.valueOf(value));
        }
        return result;
    }
}
