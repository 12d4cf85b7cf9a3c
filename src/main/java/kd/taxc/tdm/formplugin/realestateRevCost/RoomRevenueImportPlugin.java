/*
 * Checks and resolves the rows of a room revenue/cost import before they are saved. beforeSave
 * drops rows missing any of the five business codes. It then looks up system rooms by those codes
 * and drops rows with no matching room. Finally it looks up existing revenue records by room id
 * and version, either rejecting repeats on a new-only import or attaching the existing id so the
 * row updates that record. Two helpers build the text keys the lookups match on, and billdatas and
 * the parallel RoomRevenueInfo list are kept in step by position through every removal.
 */
package kd.taxc.tdm.formplugin.realestateRevCost;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.form.plugin.impt.BatchImportPlugin;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.bos.util.StringUtils;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.helper.bastax.room.RoomDataServiceHelper;
import kd.taxc.tdm.common.bean.RoomRevenueInfo;

/**
 * @Classname RoomRevenueImportPlugin
 * @Description 房间收入成本-导入
 */
public class RoomRevenueImportPlugin extends BatchImportPlugin {

    @Override
    protected void beforeSave(List<ImportBillData> billdatas, ImportLogger logger) {
        super.beforeSave(billdatas, logger);
        // Only the value "new" changes behaviour below: it turns a room+version match into a
        // failed row instead of an update.
        String importtype = (String) ctx.getOption().get("importtype");
        Iterator<ImportBillData> it = billdatas.iterator();
        // Holds one entry per surviving bill row, in the same order, so later loops can address
        // billdatas with the same position counter.
        List<RoomRevenueInfo> importRoomDataList = new ArrayList<>(billdatas.size());
        // The five code sets feed one batch room query instead of one query per row.
        Set<String> taxorgNumberSet = new HashSet<>(16);
        Set<String> taxprojectNumberSet = new HashSet<>(16);
        Set<String> stageNumberSet = new HashSet<>(16);
        Set<String> buildingNumberSet = new HashSet<>(16);
        Set<String> roomNumberSet = new HashSet<>(16);
        while (it.hasNext()) {
            ImportBillData data = it.next();
            int index = data.getStartIndex();
            JSONObject taxorg = data.getData().getJSONObject("taxorg");
            String taxorgNumber = taxorg == null ? "" : taxorg.getString("number");
            String taxprojectnumber = data.getData().getString("taxprojectnumber");
            String stagenumber = data.getData().getString("stagenumber");
            String buildingnumber = data.getData().getString("buildingnumber");
            JSONObject room = data.getData().getJSONObject("room");
            String roomnumber = room == null ? "" : room.getString("number");
            String versionNumber = "";
            // Version is optional; rows without it keep an empty version number, which is later
            // written as a null version.
            if (data.getData().containsKey("version")) {
                JSONObject versionJsonObject = data.getData().getJSONObject("version");
                if (versionJsonObject.containsKey("number")) {
                    versionNumber = versionJsonObject.getString("number");
                }
            }

            // A row missing any of the five codes cannot be matched to a room. It is logged as
            // failed and removed through the iterator, so billdatas and importRoomDataList stay
            // aligned.
            if (StringUtils.isEmpty(taxorgNumber) || StringUtils.isEmpty(taxprojectnumber) ||
                    StringUtils.isEmpty(stagenumber) || StringUtils.isEmpty(buildingnumber) ||
                    StringUtils.isEmpty(roomnumber)) {
                logger.log(index, ResManager.loadKDString("税务组织编码、税务项目编码、工程分期编码、楼栋编码和房间编码均不能为空。", "RoomRevenueImportPlugin_0", "taxc-tdm-formplugin", new Object[0])).fail();
                it.remove();
                continue;
            }

            RoomRevenueInfo roomData = new RoomRevenueInfo(taxorgNumber, taxprojectnumber,
                    stagenumber, buildingnumber,
                    roomnumber, versionNumber);

            importRoomDataList.add(roomData);
            taxorgNumberSet.add(taxorgNumber);
            taxprojectNumberSet.add(taxprojectnumber);
            stageNumberSet.add(stagenumber);
            buildingNumberSet.add(buildingnumber);
            roomNumberSet.add(roomnumber);
        }
        // Every row failed validation, so there is nothing left to query.
        if (billdatas.isEmpty()) {
            return;
        }
        // 1.通过导入的房间基础信息查询系统中对应的房间
        DynamicObjectCollection sysRoomDataCollection = null;
        // The sets are filtered independently, so the result can include rooms whose codes mix
        // values from different rows; the keyed map below keeps only exact five-code matches.
        TaxResult<DynamicObjectCollection> queryRoomsTaxResult = RoomDataServiceHelper.queryRooms(taxorgNumberSet, taxprojectNumberSet, stageNumberSet, buildingNumberSet,
                roomNumberSet);
        if (queryRoomsTaxResult.isSuccess() && !CollectionUtils.isEmpty(queryRoomsTaxResult.getData())) {
            sysRoomDataCollection = queryRoomsTaxResult.getData();
        }
        Set<Long> roomidSet = new HashSet<>(16);
        Map<String, Long> sysRoomDataMap = new HashMap<>(16);
        if (sysRoomDataCollection != null && !sysRoomDataCollection.isEmpty()) {
            // Keys are built by getRoomPrimaryKey, and when two rooms share a key the first one
            // wins.
            sysRoomDataMap = sysRoomDataCollection.stream().
                    collect(Collectors.toMap(this::getRoomPrimaryKey, roomdata -> roomdata.getLong("id"),
                            (existing, replacement) -> existing, HashMap::new));
        }

        Iterator<RoomRevenueInfo> iterator = importRoomDataList.iterator();
        // count is the position in billdatas that belongs to the current import entry.
        int count = 0;
        while (iterator.hasNext()) {
            RoomRevenueInfo roomData = iterator.next();
            String roomString = roomData.getRoomString();
            // The lookup only succeeds where getRoomString yields the same underscore-joined text
            // as getRoomPrimaryKey.
            if (sysRoomDataMap.containsKey(roomString)) {
                roomData.setRoomId(sysRoomDataMap.get(roomString));
                roomidSet.add(roomData.getRoomId());
            } else {//从集合中移除对应的行数据，不许导入
                iterator.remove();
                logger.log(billdatas.get(count).getStartIndex(), ResManager.loadKDString("系统中不存在与税务组织编码、税务项目编码、工程分期编码、楼栋编码和房间编码匹配的房间基础信息。", "RoomRevenueImportPlugin_1", "taxc-tdm-formplugin", new Object[0])).fail();
                billdatas.remove(count);
                // Cancels the increment below so count stays on the same position, which now holds
                // the next row. For example, with rows A, B, C and B unmatched, count stays 1 and
                // C is read there next.
                count--;
            }
            count++;
        }
        // 2.通过查询出的房间id，查询房间收入/成本数据，在billdatas中设置已有数据的id
        if (roomidSet.isEmpty()) {
            // Every row either added a room id or was removed, so an empty set means billdatas is
            // already empty.
            return;
        }
        QFilter roomidFilter = new QFilter("room.id", "in", roomidSet);
        // Only the id, room id and version number are needed to detect rows that repeat an
        // existing room+version.
        DynamicObjectCollection roomrevenueCollection = QueryServiceHelper.query("tdm_room_revenue", "id,room.id,version.number", new QFilter[]{roomidFilter});
        Map<String, Long> sysRoomrevenueDataMap = new HashMap<>(16);
        if (roomrevenueCollection != null && !roomrevenueCollection.isEmpty()) {
            // Keys come from getRoomRevenuePrimaryKey, and duplicate keys keep the first id.
            sysRoomrevenueDataMap = roomrevenueCollection.stream().
                    collect(Collectors.toMap(this::getRoomRevenuePrimaryKey, roomrevenuedata -> roomrevenuedata.getLong("id"),
                            (existing, replacement) -> existing, HashMap::new));
        }
        // 判断当前导入数据与系统中已有数据的标识（房间+版本）是否一致
        count = 0;
        iterator = importRoomDataList.iterator();
        while (iterator.hasNext()) {
            RoomRevenueInfo roomData = iterator.next();
            String roomRevenueString = roomData.getRoomRevenueString();
            // The lookup matches only where getRoomRevenueString uses the same roomId_version
            // form.
            if (sysRoomrevenueDataMap.containsKey(roomRevenueString)) {
                // 已有相同标识时，新增导入时，报错，不允许导入该行数据
                if ("new".equals(importtype)) {
                    logger.log(billdatas.get(count).getStartIndex(), ResManager.loadKDString("已存在相同维度的数据(税务组织、房间编码、税务项目、工程项目分期、楼栋名称、版本都相同)。", "RoomRevenueImportPlugin_2", "taxc-tdm-formplugin", new Object[0])).fail();
                    billdatas.remove(count);
                    // The iterator advances while count does not, and the removal shifts the next
                    // row into position count, so both lists stay aligned.
                    continue;
                }
                // Setting the existing id makes the save update that record rather than insert a
                // second one.
                billdatas.get(count).getData().put("id", sysRoomrevenueDataMap.get(roomRevenueString));
            }
            JSONObject roomJson = new JSONObject();
            // Replaces the room reference from the file with one given by id, so the row is bound
            // to the exact room resolved above.
            roomJson.put("importprop", "id");
            roomJson.put("id", roomData.getRoomId());
            billdatas.get(count).getData().put("room", roomJson);
            // 如果版本为空，设置版本为空
            if (StringUtils.isEmpty(roomData.getVersionNumber())) {
                // An empty version is stored as null, which matches the empty version part of the
                // existing-record key.
                billdatas.get(count).getData().put("version", null);
            }
            count++;
        }

    }

    @Override
    protected boolean isForceBatch() {
        // Always requests batch mode for this import.
        return true;
    }

    @Override
    public String getDefaultKeyFields() {
        // Room and version together identify a record, the same pair the revenue key in beforeSave
        // is built from.
        return "room,version";
    }

    /**
     * For example, organization ORG1, project P1, stage S1, building B1 and room 101 give
     * "ORG1_P1_S1_B1_101".
     */
    private String getRoomPrimaryKey(DynamicObject roomData) {
        // 使用业务编码拼接作为房间匹配键
        return String.format("%1$s_%2$s_%3$s_%4$s_%5$s",
                roomData.getString("taxorg.number"),
                roomData.getString("taxproject.number"),
                roomData.getString("stage.number"),
                roomData.getString("building.number"),
                roomData.getString("number"));
    }

    /**
     * Builds the room+version key: room id 1001 with version V1 gives "1001_V1", and with no
     * version gives "1001_". Versionless records therefore share one key per room with versionless
     * import rows.
     */
    private String getRoomRevenuePrimaryKey(DynamicObject roomRevenueData) {

        return String.format("%1$s_%2$s",
                roomRevenueData.getLong("room.id"),
                roomRevenueData.getString("version.number") == null ? "" : roomRevenueData.getString("version.number")
        );
    }
}
