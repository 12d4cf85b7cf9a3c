/*
 * For a form filled by an EAS sync, supplies the data kind name shown in place of the depreciation
 * use, plus the tip title and the tip text. Each text is localised through ResManager.loadKDString
 * with its own key in the taxc-tdm-formplugin resource project. The form lookup returns null for
 * an unknown form; the name getter passes that null on, while the tip message getter turns it into
 * an empty string.
 */
package kd.taxc.tdm.formplugin.dataintegration.ierp.entity;

import kd.bos.dataentity.resource.ResManager;

/**
 * The data kind that an EAS sync of a form fetches, shown in place of the depreciation use.
 */
public enum FrontEndTypeForEasEnum {

    /**
     * The name and the message carry separate resource keys, so each is localised on its own.
     */
    ASSET_DATA("tdm_asset_data", "FrontEndTypeForEasEnum_0", "EAS资产卡片", "FrontEndTypeForEasEnum_1", "从EAS同步所选组织和期间的资产卡片。");

    private final String formId;
    private final String nameKey;
    private final String name;
    private final String messageKey;
    private final String message;

    FrontEndTypeForEasEnum(String formId, String nameKey, String name, String messageKey, String message) {
        this.formId = formId;
        this.nameKey = nameKey;
        this.name = name;
        this.messageKey = messageKey;
        this.message = message;
    }

    private static FrontEndTypeForEasEnum of(String formId) {
        for (FrontEndTypeForEasEnum value : values()) {
            if (value.formId.equals(formId)) {
                return value;
            }
        }
        return null;
    }

    /** Null for a form that no EAS sync fills. */
    public static String getNameByForm(String formId) {
        FrontEndTypeForEasEnum value = of(formId);
        return value == null ? null : ResManager.loadKDString(value.name, value.nameKey, "taxc-tdm-formplugin", new Object[0]);
    }

    /**
     * The title "数据来源" is the same for every form; formId is not read.
     */
    public static String getTipTitleByForm(String formId) {
        return ResManager.loadKDString("数据来源", "FrontEndTypeForEasEnum_2", "taxc-tdm-formplugin", new Object[0]);
    }

    public static String getTipMessageByForm(String formId) {
        FrontEndTypeForEasEnum value = of(formId);
        return value == null ? "" : ResManager.loadKDString(value.message, value.messageKey, "taxc-tdm-formplugin", new Object[0]);
    }
}
