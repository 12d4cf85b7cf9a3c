// Stand-in for the business platform (kd.bos), not the real one.
package kd.bos.entity.property;

/**
 * A reference whose entity is not fixed: another field of the same row (the item type field) holds
 * the id of the entity it refers to, e.g. "tdm_item_lrb".
 */
public class ItemClassProp extends BasedataProp {

    private final String typePropName;

    public ItemClassProp(String name, String typePropName) {
        super(name, null);
        this.typePropName = typePropName;
    }

    public String getTypePropName() {
        return typePropName;
    }
}
