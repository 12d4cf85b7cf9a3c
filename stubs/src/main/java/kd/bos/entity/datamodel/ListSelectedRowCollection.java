// Stand-in for the business platform (kd.bos), not the real one.
package kd.bos.entity.datamodel;

import java.util.ArrayList;

/** The selected rows of a list or picker. */
public class ListSelectedRowCollection extends ArrayList<ListSelectedRow> {

    public Object[] getPrimaryKeyValues() {
        Object[] values = new Object[size()];
        for (int i = 0; i < size(); i++) {
            values[i] = get(i).getPrimaryKeyValue();
        }
        return values;
    }
}
