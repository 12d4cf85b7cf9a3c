// Stand-in for the business platform (kd.bos), not the real one.
package kd.bos.form.plugin.impt;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;

/** The columns an import maps onto an entity's fields, by field key. */
public class ImportEntityMapping {

    private final String entityId;
    private final Map<String, ImportColumn> cols = new LinkedHashMap<>();

    public ImportEntityMapping(String entityId) {
        this.entityId = entityId;
    }

    /** A mapping with one column per field of the entity, captioned as the design captions it. */
    public static ImportEntityMapping of(String entityId) {
        ImportEntityMapping mapping = new ImportEntityMapping(entityId);
        MainEntityType type = EntityMetadataCache.getDataEntityType(entityId);
        for (IDataEntityProperty property : type.getProperties()) {
            String caption = property.getDisplayName() == null ? null : property.getDisplayName().getLocaleValue();
            mapping.cols.put(property.getName(), new ImportColumn(property.getName(), caption == null ? property.getName() : caption));
        }
        return mapping;
    }

    public String getEntityId() {
        return entityId;
    }

    public Map<String, ImportColumn> getCols() {
        return cols;
    }

    public static class ImportColumn {

        private final String key;
        private final String displayName;

        public ImportColumn(String key, String displayName) {
            this.key = key;
            this.displayName = displayName;
        }

        public String getKey() {
            return key;
        }

        public String getDisplayName() {
            return displayName;
        }
    }
}
