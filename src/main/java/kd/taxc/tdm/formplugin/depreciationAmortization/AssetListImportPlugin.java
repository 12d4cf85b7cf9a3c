/*
 * Checks asset list rows before the platform's batch import saves them, keyed by tax organization
 * and asset code. save rejects non-"new" imports whose key fields lack either field, then requires
 * every row to carry an organization number and an asset code. Unlike a per-row log, the first row
 * missing either value fails the whole batch, so none of its rows are saved.
 */
package kd.taxc.tdm.formplugin.depreciationAmortization;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.api.ApiResult;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.form.plugin.impt.BatchImportPlugin;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.taxc.tdm.common.util.StringUtil;

/**
 * @desc: 固定资产清单引入
 */
public class AssetListImportPlugin extends BatchImportPlugin {

	private static Log log = LogFactory.getLog(AssetListImportPlugin.class);

	private final static String ORG_CODE = "taxorg";
	private final static String ASSET_CODE = "assetcode";
	@Override
	public String getDefaultKeyFields(){
		// Yields "taxorg,assetcode", the pair that save demands when updating existing data.
		return ORG_CODE + "," + ASSET_CODE;
	}

	@Override
	protected ApiResult save(List<ImportBillData> datas, ImportLogger importlogs) {
		Map<String, Object> option = this.ctx.getOption();
		String importtype = option.get("importtype").toString();
		if(!importtype.equals("new")) {
			String keyFields = option.get("KeyFields").toString();
			// A substring test on the comma-separated key fields option.
			boolean selectFields = keyFields.contains(ORG_CODE) && keyFields.contains(ASSET_CODE);
			if (!selectFields) {
				return mockResult(String.format(ResManager.loadKDString("“更新已有数据”、“更新已有数据并添加新数据”时，“数据替换规则”的唯一值下拉选项中“核算组织”、“资产编码”为必选项。", "AssetListImportPlugin_0", "taxc-tdm-formplugin", new Object[0])));
			}
		}
		if (null == datas) {
			return mockResult(String.format(ResManager.loadKDString("引入数据为空，请维护数据。", "AssetListImportPlugin_1", "taxc-tdm-formplugin", new Object[0])));
		}
		Iterator<ImportBillData> it = datas.iterator();
		while (it.hasNext()) {
			ImportBillData data = it.next();
			String orgNumber = "", assetcode = "";
			// A missing or non-map taxorg value throws, is logged, and leaves orgNumber empty,
			// which then fails the batch below.
			try {
				orgNumber = (String) ((Map) data.getData().get(ORG_CODE)).get("number");
				assetcode = (String) data.getData().get(ASSET_CODE);
			} catch (Exception e) {
				log.error("Illigal Params: " + e);
			}
			if (StringUtil.isEmpty(orgNumber)) {
				return mockResult(String.format(ResManager.loadKDString("请填写“组织编码”。", "AssetListImportPlugin_2", "taxc-tdm-formplugin", new Object[0])));
			}
			if (StringUtil.isEmpty(assetcode)) {
				return mockResult(String.format(ResManager.loadKDString("请填写“资产编码”。", "AssetListImportPlugin_3", "taxc-tdm-formplugin", new Object[0])));
			}
		}
		return super.save(datas, importlogs);
	}

	/**
	 * Returns a failed result with the message instead of calling super.save.
	 */
	private ApiResult mockResult(String resultData) {
		ApiResult result = new ApiResult();
		result.setMessage(resultData);
		result.setSuccess(false);
		return result;
	}
}
