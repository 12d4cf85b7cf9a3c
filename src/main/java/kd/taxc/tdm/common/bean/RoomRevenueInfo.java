package kd.taxc.tdm.common.bean;

/**
 * One imported room revenue row: the five codes of its room, its version number and, once
 * matched, the room's id.
 */
public class RoomRevenueInfo {

    private final String taxorgNumber;
    private final String taxprojectNumber;
    private final String stageNumber;
    private final String buildingNumber;
    private final String roomNumber;
    private final String versionNumber;
    private Long roomId;

    public RoomRevenueInfo(String taxorgNumber, String taxprojectNumber, String stageNumber, String buildingNumber,
            String roomNumber, String versionNumber) {
        this.taxorgNumber = taxorgNumber;
        this.taxprojectNumber = taxprojectNumber;
        this.stageNumber = stageNumber;
        this.buildingNumber = buildingNumber;
        this.roomNumber = roomNumber;
        this.versionNumber = versionNumber;
    }

    /** The room's key: the five codes joined by "_", e.g. "ORG1_P1_S1_B1_101". */
    public String getRoomString() {
        return String.format("%s_%s_%s_%s_%s", taxorgNumber, taxprojectNumber, stageNumber, buildingNumber, roomNumber);
    }

    /** The record's key: room id and version number joined by "_", e.g. "1001_V1" or "1001_". */
    public String getRoomRevenueString() {
        return roomId + "_" + (versionNumber == null ? "" : versionNumber);
    }

    public String getVersionNumber() {
        return versionNumber;
    }

    public Long getRoomId() {
        return roomId;
    }

    public void setRoomId(Long roomId) {
        this.roomId = roomId;
    }
}
