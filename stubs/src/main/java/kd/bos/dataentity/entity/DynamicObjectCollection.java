// Stand-in for the business platform (kd.bos), not the real one.
package kd.bos.dataentity.entity;

import java.util.ArrayList;
import java.util.Collection;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

/**
 * The rows of an entry, of a multi-basedata field, or of a query. Rows added to an entry get the
 * owner as parent and, unless they have one, their 1-based "seq".
 */
public class DynamicObjectCollection extends ArrayList<DynamicObject> {

    private DynamicObjectType itemType;
    private DynamicObject parent;

    public DynamicObjectCollection() {
    }

    public DynamicObjectCollection(DynamicObjectType itemType, DynamicObject parent) {
        this.itemType = itemType;
        this.parent = parent;
    }

    public DynamicObjectCollection(DynamicObjectType itemType, DynamicObject parent, Collection<DynamicObject> rows) {
        this(itemType, parent);
        addAll(rows);
    }

    public DynamicObjectType getDynamicObjectType() {
        return itemType;
    }

    public DynamicObject getParent() {
        return parent;
    }

    /** Adds a new row of this collection's type and returns it. */
    public DynamicObject addNew() {
        DynamicObject row = new DynamicObject(itemType);
        add(row);
        return row;
    }

    public int getRowCount() {
        return size();
    }

    @Override
    public boolean add(DynamicObject row) {
        boolean added = super.add(row);
        adopt(false);
        return added;
    }

    @Override
    public void add(int index, DynamicObject row) {
        super.add(index, row);
        adopt();
    }

    @Override
    public boolean addAll(Collection<? extends DynamicObject> rows) {
        boolean added = super.addAll(rows);
        adopt(false);
        return added;
    }

    @Override
    public DynamicObject remove(int index) {
        DynamicObject row = super.remove(index);
        adopt();
        return row;
    }

    @Override
    public boolean remove(Object row) {
        boolean removed = super.remove(row);
        adopt();
        return removed;
    }

    private void adopt() {
        adopt(true);
    }

    /**
     * Keeps each row's parent and seq in step with its place; rows appended at the end keep a seq
     * they have already.
     */
    private void adopt(boolean renumber) {
        if (parent == null || itemType == null) {
            return;
        }
        for (int i = 0; i < size(); i++) {
            DynamicObject row = get(i);
            row.setParent(parent);
            if (row.getDynamicObjectType().getProperty("seq") != null && (renumber || row.getInt("seq") == 0)) {
                row.set("seq", i + 1);
            }
        }
    }
}
