// Stand-in for the business platform (kd.bos), not the real one.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

/**
 * Several references to rows of another entity: a collection of rows, each holding the referenced
 * row under "fbasedataid" (and its id under "fbasedataid_id").
 */
public class MulBasedataProp extends FieldProp {

    private final String baseEntityId;
    private final DynamicObjectType itemType;

    public MulBasedataProp(String name, String baseEntityId) {
        this(name, "mulbasedata", baseEntityId);
    }

    protected MulBasedataProp(String name, String kind, String baseEntityId) {
        super(name, kind);
        this.baseEntityId = baseEntityId;
        this.itemType = new DynamicObjectType(name);
        itemType.addProperty(new FieldProp("pkid", "long"));
        itemType.addProperty(new BasedataProp("fbasedataid", baseEntityId));
    }

    public String getBaseEntityId() {
        return baseEntityId;
    }

    public DynamicObjectType getItemType() {
        return itemType;
    }

    @Override
    public Object getDefaultValue() {
        return null;
    }
}
