// Stand-in for the business platform (kd.bos), not the real one.
package kd.bos.dataentity.metadata.dynamicobject;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;

/**
 * The type of a DynamicObject: its name and its properties, in design order.
 */
public class DynamicObjectType implements IDataEntityType {

    private final String name;
    private LocaleString displayName;
    private final Map<String, DynamicProperty> properties = new LinkedHashMap<>();

    public DynamicObjectType(String name) {
        this.name = name;
        this.displayName = new LocaleString(name);
    }

    @Override
    public String getName() {
        return name;
    }

    public LocaleString getDisplayName() {
        return displayName;
    }

    public void setDisplayName(LocaleString displayName) {
        this.displayName = displayName;
    }

    public void addProperty(DynamicProperty property) {
        property.setParent(this);
        properties.put(property.getName(), property);
    }

    @Override
    public DynamicProperty getProperty(String name) {
        return properties.get(name);
    }

    @Override
    public Collection<IDataEntityProperty> getProperties() {
        return Collections.unmodifiableCollection(properties.values());
    }

    /**
     * Always "id" in this stub. The platform takes the name from the type's primary key property.
     */
    public String getPrimaryKeyName() {
        return "id";
    }

    @Override
    public String toString() {
        return name;
    }
}
