// Stand-in for the business platform (kd.bos), not the real one.
package kd.bos.entity.datamodel;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.exception.KDBizException;
import kd.bos.host.ModelListener;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * The data of a page: one record of the page's type, its entries and the focused row of each.
 */
public class AbstractFormDataModel implements IDataModel {

    protected final DynamicObjectType type;
    protected DynamicObject dataEntity;
    protected ModelListener listener;
    private final List<IDataModelChangeListener> changeListeners = new ArrayList<>();
    private final Map<String, Integer> focus = new HashMap<>();
    private final Set<String> changed = new LinkedHashSet<>();
    private int initDepth;
    private boolean dataChanged;
    private final Map<String, Object> contextVariables = new HashMap<>();

    public AbstractFormDataModel(DynamicObjectType type) {
        this.type = type;
        this.dataEntity = new DynamicObject(type);
    }

    @Override
    public Object getContextVariable(String name) {
        return contextVariables.get(name);
    }

    public void putContextVariable(String name, Object value) {
        contextVariables.put(name, value);
    }

    public void setListener(ModelListener listener) {
        this.listener = listener;
    }

    @Override
    public void addDataModelChangeListener(IDataModelChangeListener listener) {
        changeListeners.add(listener);
    }

    @Override
    public IDataEntityType getDataEntityType() {
        return type;
    }

    @Override
    public DynamicObject getDataEntity() {
        return dataEntity;
    }

    /**
     * The includeEntry argument is ignored, so this returns the same record as getDataEntity(); on
     * the platform, passing true asks for a record whose entry rows are loaded, since a page may
     * load them lazily.
     */
    @Override
    public DynamicObject getDataEntity(boolean includeEntry) {
        return dataEntity;
    }

    public void setDataEntity(DynamicObject dataEntity) {
        this.dataEntity = dataEntity;
        focus.clear();
        changed.clear();
        dataChanged = false;
    }

    @Override
    public void createNewData() {
        setDataEntity(new DynamicObject(type));
        // A new record's main organisation field (design key "mainOrg") starts as the current organisation.
        String mainOrg = type instanceof MainEntityType ? ((MainEntityType) type).getDesign().getString("mainOrg") : null;
        if (mainOrg != null && RequestContext.get().getOrgId() != 0L) {
            dataEntity.set(mainOrg, RequestContext.get().getOrgId());
        }
    }

    @Override
    public boolean isDataLoaded() {
        return dataEntity != null;
    }

    /** The entries from the record down to the one that holds a field; empty for a header field. */
    protected List<String> entryPath(String key) {
        List<String> path = new ArrayList<>();
        if (type.getProperty(key) != null || find(type, key, path)) {
            return path;
        }
        throw new KDBizException("字段“" + key + "”不存在于“" + type.getName() + "”");
    }

    private static boolean find(DynamicObjectType owner, String key, List<String> path) {
        for (IDataEntityProperty p : owner.getProperties()) {
            if (p instanceof EntryProp) {
                DynamicObjectType rowType = ((EntryProp) p).getItemType();
                path.add(p.getName());
                if (rowType.getProperty(key) != null || find(rowType, key, path)) {
                    return true;
                }
                path.remove(path.size() - 1);
            }
        }
        return false;
    }

    @Override
    public IDataEntityProperty getProperty(String key) {
        List<String> path = entryPath(key);
        DynamicObjectType owner = type;
        for (String entry : path) {
            owner = ((EntryProp) owner.getProperty(entry)).getItemType();
        }
        return owner.getProperty(key);
    }

    /** The record or row that holds a field: the row given, or the focused one. */
    protected DynamicObject owner(String key, int row, int parentRow) {
        List<String> path = entryPath(key);
        List<String> inEntry = new ArrayList<>();
        if (path.isEmpty() && row >= 0 && find(type, key, inEntry)) {
            // a row index names the entry's field of that key, e.g. an entry's own "id"
            path = inEntry;
        }
        DynamicObject owner = dataEntity;
        for (int i = 0; i < path.size(); i++) {
            DynamicObjectCollection rows = owner.getDynamicObjectCollection(path.get(i));
            boolean last = i == path.size() - 1;
            int index = last ? row : (i == path.size() - 2 && parentRow >= 0 ? parentRow : getEntryCurrentRowIndex(path.get(i)));
            if (last && row < 0) {
                index = getEntryCurrentRowIndex(path.get(i));
            }
            if (index < 0 || index >= rows.size()) {
                return null;
            }
            owner = rows.get(index);
        }
        return owner;
    }

    @Override
    public Object getValue(String key) {
        return getValue(key, -1, -1);
    }

    @Override
    public Object getValue(String key, int row) {
        return getValue(key, row, -1);
    }

    @Override
    public Object getValue(String key, int row, int parentRow) {
        DynamicObject owner = owner(key, row, parentRow);
        return owner == null ? null : owner.get(key);
    }

    @Override
    public void setValue(String key, Object value) {
        setValue(key, value, -1, -1);
    }

    @Override
    public void setValue(String key, Object value, int row) {
        setValue(key, value, row, -1);
    }

    @Override
    public void setValue(String key, Object value, int row, int parentRow) {
        int dot = key.indexOf('.');
        if (dot > 0 && type.getProperty(key.substring(0, dot)) instanceof EntryProp) {
            // "entry.field": that field of the entry's row (the focused one when none is given), e.g. a row's id.
            DynamicObjectCollection rows = dataEntity.getDynamicObjectCollection(key.substring(0, dot));
            int index = row >= 0 ? row : getEntryCurrentRowIndex(key.substring(0, dot));
            if (index >= 0 && index < rows.size()) {
                rows.get(index).set(key.substring(dot + 1), value);
            }
            return;
        }
        DynamicObject owner = owner(key, row, parentRow);
        if (owner == null) {
            return;
        }
        Object oldValue = owner.get(key);
        owner.set(key, value);
        Object newValue = owner.get(key);
        if (same(oldValue, newValue)) {
            return;
        }
        dataChanged = true;
        changed.add(key);
        if (initDepth == 0 && listener != null) {
            int rowIndex = entryPath(key).isEmpty() ? 0 : row >= 0 ? row : getEntryCurrentRowIndex(entryPath(key).get(entryPath(key).size() - 1));
            ChangeData change = new ChangeData(rowIndex, oldValue, newValue, owner);
            PropertyChangedArgs args = new PropertyChangedArgs(getProperty(key), new ChangeData[]{change});
            if (!(oldValue instanceof DynamicObjectCollection)) {
                // beforePropertyChanged hears the change while the old value is still in place
                owner.set(key, oldValue);
                listener.beforePropertyChanged(args);
                owner.set(key, newValue);
            }
            listener.propertyChanged(args);
            for (IDataModelChangeListener changeListener : changeListeners) {
                changeListener.propertyChanged(args);
            }
        }
    }

    private static boolean same(Object a, Object b) {
        if (a instanceof DynamicObject || b instanceof DynamicObject) {
            Object pa = a instanceof DynamicObject ? ((DynamicObject) a).getPkValue() : a;
            Object pb = b instanceof DynamicObject ? ((DynamicObject) b).getPkValue() : b;
            return Objects.equals(pa, pb);
        }
        if (a instanceof BigDecimal && b instanceof BigDecimal) {
            return ((BigDecimal) a).compareTo((BigDecimal) b) == 0;
        }
        if (a instanceof DynamicObjectCollection && b instanceof DynamicObjectCollection) {
            return ids((DynamicObjectCollection) a).equals(ids((DynamicObjectCollection) b));
        }
        return Objects.equals(a, b);
    }

    private static List<Object> ids(Collection<DynamicObject> rows) {
        List<Object> ids = new ArrayList<>();
        for (DynamicObject row : rows) {
            ids.add(row.containsProperty("fbasedataid") ? row.get("fbasedataid_id") : row.getPkValue());
        }
        return ids;
    }

    @Override
    public void setItemValueByNumber(String key, String number) {
        setItemValueByNumber(key, number, -1);
    }

    @Override
    public void setItemValueByNumber(String key, String number, int row) {
        IDataEntityProperty p = getProperty(key);
        Object id = null;
        if (p instanceof BasedataProp && number != null) {
            DynamicObject ref = QueryServiceHelper.queryOne(((BasedataProp) p).getBaseEntityId(), "id", new QFilter[]{new QFilter("number", "=", number)});
            id = ref == null ? null : ref.get("id");
        }
        setValue(key, id, row);
    }

    @Override
    public void setItemValueByID(String key, Object id) {
        setValue(key, id);
    }

    @Override
    public void setItemValueByID(String key, Object id, int row) {
        setValue(key, id, row);
    }

    @Override
    public void beginInit() {
        initDepth++;
    }

    @Override
    public void endInit() {
        if (initDepth > 0) {
            initDepth--;
        }
    }

    /** The rows of an entry (of the focused parent row, for a sub-entry). */
    @Override
    public DynamicObjectCollection getEntryEntity(String entryKey) {
        List<String> path = entryPath(entryKey);
        DynamicObject owner = dataEntity;
        for (String entry : path) {
            int index = getEntryCurrentRowIndex(entry);
            DynamicObjectCollection rows = owner.getDynamicObjectCollection(entry);
            if (index < 0 || index >= rows.size()) {
                return new DynamicObjectCollection(((EntryProp) owner.getDataEntityType().getProperty(entry)).getItemType(), null);
            }
            owner = rows.get(index);
        }
        return owner.getDynamicObjectCollection(entryKey);
    }

    @Override
    public DynamicObject getEntryRowEntity(String entryKey, int row) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        return row >= 0 && row < rows.size() ? rows.get(row) : null;
    }

    @Override
    public int getEntryRowCount(String entryKey) {
        return getEntryEntity(entryKey).size();
    }

    @Override
    public int getEntryCurrentRowIndex(String entryKey) {
        Integer index = focus.get(entryKey);
        if (index == null) {
            return getEntryEntity(entryKey).isEmpty() ? -1 : 0;
        }
        return index;
    }

    @Override
    public void setEntryCurrentRowIndex(String entryKey, int row) {
        focus.put(entryKey, row);
    }

    @Override
    public int createNewEntryRow(String entryKey) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        rows.addNew();
        dataChanged = true;
        focus.put(entryKey, rows.size() - 1);
        return rows.size() - 1;
    }

    @Override
    public int[] batchCreateNewEntryRow(String entryKey, int rowCount) {
        int[] rows = new int[rowCount];
        for (int i = 0; i < rowCount; i++) {
            rows[i] = createNewEntryRow(entryKey);
        }
        return rows;
    }

    /** Adds one row per row of the setter, with its fields set, and no change events. */
    public int[] batchCreateNewEntryRow(String entryKey, TableValueSetter setter) {
        int[] rows = new int[setter.getCount()];
        beginInit();
        try {
            for (int i = 0; i < rows.length; i++) {
                rows[i] = createNewEntryRow(entryKey);
                DynamicObject row = getEntryEntity(entryKey).get(rows[i]);
                List<String> fields = setter.getFields();
                for (int f = 0; f < fields.size(); f++) {
                    row.set(fields.get(f), setter.get(fields.get(f), i));
                }
            }
        } finally {
            endInit();
        }
        return rows;
    }

    @Override
    public void deleteEntryRow(String entryKey, int row) {
        deleteEntryRows(entryKey, new int[]{row});
    }

    @Override
    public void deleteEntryRows(String entryKey, int[] rows) {
        DynamicObjectCollection entry = getEntryEntity(entryKey);
        int[] sorted = rows.clone();
        Arrays.sort(sorted);
        for (int i = sorted.length - 1; i >= 0; i--) {
            if (sorted[i] >= 0 && sorted[i] < entry.size()) {
                entry.remove(sorted[i]);
            }
        }
        dataChanged = true;
        int current = getEntryCurrentRowIndex(entryKey);
        if (current >= entry.size()) {
            focus.put(entryKey, entry.size() - 1);
        }
        if (initDepth == 0 && listener != null) {
            listener.afterDeleteRow(new AfterDeleteRowEventArgs(getProperty(entryKey), rows));
        }
    }

    @Override
    public void deleteEntryData(String entryKey) {
        getEntryEntity(entryKey).clear();
        focus.put(entryKey, -1);
        dataChanged = true;
    }

    @Override
    public boolean getDataChanged() {
        return dataChanged;
    }

    @Override
    public void setDataChanged(boolean changed) {
        this.dataChanged = changed;
        if (!changed) {
            this.changed.clear();
        }
    }

    /** The captions of the fields changed since the data was loaded. */
    @Override
    public String getChangeDesc() {
        List<String> names = new ArrayList<>();
        for (String key : changed) {
            names.add(getProperty(key).getDisplayName().getLocaleValue());
        }
        return String.join("，", names);
    }

    @Override
    public void updateCache() {
        // the model lives as long as its page: nothing to write back
    }
}
