/*
 * Holds, per form, the number of the EAS service flow that fills the form's data and the flow
 * method to call. Both static getters look the form up with of and return null for an unknown
 * form, so a caller must check either result before invoking the flow.
 */
package kd.taxc.tdm.formplugin.dataintegration.ierp.entity;

/**
 * The data syncs from EAS: the service flow and its method per form.
 */
public enum DataSyncTypeForEasEnum {

    ASSET_DATA("tdm_asset_data", "tdm_eas_asset_sync", "execute");

    private final String formId;
    private final String serviceFlowNumber;
    private final String methodName;

    DataSyncTypeForEasEnum(String formId, String serviceFlowNumber, String methodName) {
        this.formId = formId;
        this.serviceFlowNumber = serviceFlowNumber;
        this.methodName = methodName;
    }

    /**
     * Compares from the constant side, so a null formId returns null rather than throwing.
     */
    private static DataSyncTypeForEasEnum of(String formId) {
        for (DataSyncTypeForEasEnum value : values()) {
            if (value.formId.equals(formId)) {
                return value;
            }
        }
        return null;
    }

    /** Null for a form that no EAS sync fills. */
    public static String getServiceFlowNumber(String formId) {
        DataSyncTypeForEasEnum value = of(formId);
        return value == null ? null : value.serviceFlowNumber;
    }

    public static String getMethodName(String formId) {
        DataSyncTypeForEasEnum value = of(formId);
        return value == null ? null : value.methodName;
    }
}
