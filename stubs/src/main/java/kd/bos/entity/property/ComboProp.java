// Stand-in for the business platform (kd.bos), not the real one.
package kd.bos.entity.property;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A drop-down field; its items (value to caption) come from the design's "combos".
 */
public class ComboProp extends FieldProp {

    private final Map<String, String> items = new LinkedHashMap<>();

    public ComboProp(String name) {
        this(name, "combo");
    }

    protected ComboProp(String name, String kind) {
        super(name, kind);
    }

    public Map<String, String> getItems() {
        return items;
    }

    /** The caption of the item with this value, or the value itself when no item has it. */
    public String getItemByName(String value) {
        return items.getOrDefault(value, value);
    }

    @Override
    public Object getDefaultValue() {
        return "";
    }

    @Override
    public Object convert(Object value) {
        return value == null ? "" : String.valueOf(value);
    }
}
