// Stand-in for the business platform (kd.bos), not the real one.
package kd.bos.mvc.bill;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.exception.KDBizException;
import kd.bos.host.Store;

/**
 * The model of a bill or basedata page: a stored record, new or loaded by its pk.
 */
public class BillModel extends AbstractFormDataModel {

    public BillModel(DynamicObjectType type) {
        super(type);
    }

    /** Loads the stored record with this pk into the page. */
    public void load(Object pk) {
        DynamicObject record = Store.load(type.getName(), pk);
        if (record == null) {
            throw new KDBizException("数据不存在：" + type.getName() + " " + pk);
        }
        setDataEntity(record);
    }
}
