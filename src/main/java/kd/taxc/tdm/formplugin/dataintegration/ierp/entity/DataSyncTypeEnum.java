package kd.taxc.tdm.formplugin.dataintegration.ierp.entity;

/**
 * The data syncs from the finance cloud: the form whose data they fill, the service flow that
 * carries them and the action that builds their filter.
 */
public enum DataSyncTypeEnum {

    FA_ASSET("faasset", "tdm_asset_data", "tdm_fa_asset_sync",
            "kd.taxc.tdm.formplugin.dataintegration.ierp.action.FaAssetBuildFilterAction");

    private final String type;
    private final String formId;
    private final String serviceFlowNumber;
    private final String instanceName;

    DataSyncTypeEnum(String type, String formId, String serviceFlowNumber, String instanceName) {
        this.type = type;
        this.formId = formId;
        this.serviceFlowNumber = serviceFlowNumber;
        this.instanceName = instanceName;
    }

    public String getType() {
        return type;
    }

    public String getFormId() {
        return formId;
    }

    public String getServiceFlowNumber() {
        return serviceFlowNumber;
    }

    /** The class name of the filter action of the type, null for an unknown type. */
    public static String getInstanceNameByType(String type) {
        for (DataSyncTypeEnum value : values()) {
            if (value.type.equals(type)) {
                return value.instanceName;
            }
        }
        return null;
    }
}
