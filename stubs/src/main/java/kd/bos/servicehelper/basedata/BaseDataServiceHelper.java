// Stand-in for the business platform (kd.bos), not the real one.
package kd.bos.servicehelper.basedata;

import kd.bos.orm.query.QFilter;

public class BaseDataServiceHelper {

    /**
     * The filter of the basedata rows an organisation may use. The stand-in does not control
     * basedata by organisation: every row is shared with every org.
     */
    public static QFilter getBaseDataFilter(String entityId, Long orgId) {
        return new QFilter("id", "is not null", null);
    }
}
