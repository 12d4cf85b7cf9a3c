// Stand-in for the business platform (kd.bos), not the real one.
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;

/**
 * A property of a DynamicObjectType. Subclasses convert what is set into the stored value and give
 * the value of a new object.
 */
public class DynamicProperty implements IDataEntityProperty {

    private final String name;
    private LocaleString displayName;
    private IDataEntityType parent;

    public DynamicProperty(String name) {
        this.name = name;
        this.displayName = new LocaleString(name);
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public LocaleString getDisplayName() {
        return displayName;
    }

    public void setDisplayName(LocaleString displayName) {
        this.displayName = displayName;
    }

    @Override
    public IDataEntityType getParent() {
        return parent;
    }

    public void setParent(IDataEntityType parent) {
        this.parent = parent;
    }

    /** The value of this property on a new object. */
    public Object getDefaultValue() {
        return null;
    }

    /** Converts a value that is set into the value kept. */
    public Object convert(Object value) {
        return value;
    }

    @Override
    public String toString() {
        return name;
    }
}
