package kd.taxc.tdm.formplugin.element.enums;

/**
 * The tabs of the element business check page, each with the list that shows its elements.
 */
public enum EleBizCheckListboxEnum {

    /** 校验元素唯一性 */
    CHECK_UNQ("checkbasic_unq", "billlistap_unq"),
    /** 参照元素下移 */
    CHECK_LOW("checkbasic_low", "billlistap_low"),
    /** 元素上移 */
    CHECK_UP("checkbasic_up", "billlistap_up");

    private final String key;
    private final String billKey;

    EleBizCheckListboxEnum(String key, String billKey) {
        this.key = key;
        this.billKey = billKey;
    }

    /** The tab page key. */
    public String getKey() {
        return key;
    }

    /** The key of the tab's element list. */
    public String getBillKey() {
        return billKey;
    }

    /** The tab of a tab page key; null for an unknown key. */
    public static EleBizCheckListboxEnum getEnumByCode(String key) {
        for (EleBizCheckListboxEnum value : values()) {
            if (value.key.equals(key)) {
                return value;
            }
        }
        return null;
    }
}
