package kd.taxc.tdm.formplugin.dataintegration.ierp.plugin;

/**
 * The fixed-asset data sync. The plug-in files here name it only for the log of the service flow
 * helper; the sync itself is started through ServiceFlowServiceHelper.
 */
public class FaAssetDataSyncPlugin {
}
