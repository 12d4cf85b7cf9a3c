package kd.taxc.tdm.common.enums;

/**
 * Yes and no as the application stores them in text and combo fields ("1" and "0").
 */
public enum BooleanEnum {

    YES("1"),
    NO("0");

    private final String code;

    BooleanEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
