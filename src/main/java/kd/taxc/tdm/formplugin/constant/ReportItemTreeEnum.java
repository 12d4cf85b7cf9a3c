/*
 * Defines a fixed two-level tree of financial report item categories: ROOT with id "0", and one
 * child per report type whose parentId is "0" and which names the base-data entity holding its
 * items. Lookups by id go through the private of, which scans the constants in order and returns
 * null when no id matches, so both static getters return null for an unknown id.
 */
package kd.taxc.tdm.formplugin.constant;

/**
 * 财务报表项目分类树：根节点"0"，其下每类报表一个节点，对应其项目基础资料。
 */
public enum ReportItemTreeEnum {

    /**
     * The root has no parent and no entity, so getEntityNameById("0") returns null, the same as an
     * unknown id.
     */
    ROOT("0", null, "报表项目", null),
    LRB("1", "0", "利润表项目", "tdm_item_lrb"),
    ZCFZB("2", "0", "资产负债表项目", "tdm_item_zcfzb"),
    XJLLB("3", "0", "现金流量表项目", "tdm_item_xjllb"),
    QYBDB("4", "0", "所有者权益变动表项目", "tdm_item_qybdb");

    private final String id;
    private final String parentId;
    private final String text;
    private final String entityName;

    ReportItemTreeEnum(String id, String parentId, String text, String entityName) {
        this.id = id;
        this.parentId = parentId;
        this.text = text;
        this.entityName = entityName;
    }

    public String getId() {
        return id;
    }

    public String getParentId() {
        return parentId;
    }

    public String getText() {
        return text;
    }

    /**
     * A null id matches nothing, because equals is called on the constant's id.
     */
    private static ReportItemTreeEnum of(String id) {
        for (ReportItemTreeEnum node : values()) {
            if (node.id.equals(id)) {
                return node;
            }
        }
        return null;
    }

    /** The item entity listed under the node; null for the root or an unknown node. */
    public static String getEntityNameById(String id) {
        ReportItemTreeEnum node = of(id);
        return node == null ? null : node.entityName;
    }

    /**
     * getTextById("3") returns "现金流量表项目"; the text is returned as stored, not loaded through
     * ResManager.
     */
    public static String getTextById(String id) {
        ReportItemTreeEnum node = of(id);
        return node == null ? null : node.text;
    }
}
