/*
 * Supplies the title and hint shown beside the depreciation use on a form's data sync page. Each
 * hint is stored per form as a default text with a resource key, and both are passed to
 * ResManager.loadKDString for localisation.
 */
package kd.taxc.tdm.formplugin.dataintegration.ierp.entity;

import kd.bos.dataentity.resource.ResManager;

/**
 * The hint beside the depreciation use of the data sync page of a form.
 */
public enum FrontEndTypeEnum {

    ASSET_DATA("tdm_asset_data", "FrontEndTypeEnum_0", "资产数据按所选折旧用途的主账簿同步，默认取会计折旧。");

    private final String formId;
    private final String messageKey;
    private final String message;

    FrontEndTypeEnum(String formId, String messageKey, String message) {
        this.formId = formId;
        this.messageKey = messageKey;
        this.message = message;
    }

    private static FrontEndTypeEnum of(String formId) {
        for (FrontEndTypeEnum value : values()) {
            if (value.formId.equals(formId)) {
                return value;
            }
        }
        return null;
    }

    /**
     * Returns the same title for every form; formId is not read.
     */
    public static String getTipTitleByForm(String formId) {
        return ResManager.loadKDString("折旧用途", "FrontEndTypeEnum_1", "taxc-tdm-formplugin", new Object[0]);
    }

    /** Empty for a form without a hint. */
    public static String getTipMessageByForm(String formId) {
        FrontEndTypeEnum value = of(formId);
        // An unknown or null form returns an empty hint rather than null.
        return value == null ? "" : ResManager.loadKDString(value.message, value.messageKey, "taxc-tdm-formplugin", new Object[0]);
    }
}
