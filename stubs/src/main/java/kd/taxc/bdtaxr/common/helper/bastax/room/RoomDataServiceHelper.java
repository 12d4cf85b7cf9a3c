// Replacement of the shared tax base module (kd.taxc.bdtaxr), not the real one.
package kd.taxc.bdtaxr.common.helper.bastax.room;

import java.util.Set;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.dto.TaxResult;

/**
 * The rooms (bastax_room, 房间) of the tax projects: each belongs to a tax org, a tax project, a
 * stage of it and a building.
 */
public class RoomDataServiceHelper {

    protected static final String ROOM = "bastax_room";

    /**
     * The rooms whose tax org, tax project, stage, building and room numbers are each among the
     * given ones, as rows of id, number, taxorg.number, taxproject.number, stage.number and
     * building.number; the caller matches the exact combinations.
     */
    public static TaxResult<DynamicObjectCollection> queryRooms(Set<String> taxorgNumbers, Set<String> taxprojectNumbers,
            Set<String> stageNumbers, Set<String> buildingNumbers, Set<String> roomNumbers) {
        QFilter[] filters = {new QFilter("taxorg.number", "in", taxorgNumbers), new QFilter("taxproject.number", "in", taxprojectNumbers),
                new QFilter("stage.number", "in", stageNumbers), new QFilter("building.number", "in", buildingNumbers),
                new QFilter("number", "in", roomNumbers)};
        return TaxResult.success(QueryServiceHelper.query(ROOM,
                "id,number,taxorg.number,taxproject.number,stage.number,building.number", filters));
    }
}
