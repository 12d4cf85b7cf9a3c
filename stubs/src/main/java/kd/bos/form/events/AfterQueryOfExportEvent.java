// Stand-in for the business platform (kd.bos), not the real one.
package kd.bos.form.events;

import kd.bos.dataentity.entity.DynamicObject;

/** A list's rows were read for export; changes to them are exported. */
public class AfterQueryOfExportEvent {

    private final DynamicObject[] queryValues;

    public AfterQueryOfExportEvent(DynamicObject[] queryValues) {
        this.queryValues = queryValues;
    }

    public DynamicObject[] getQueryValues() {
        return queryValues;
    }
}
