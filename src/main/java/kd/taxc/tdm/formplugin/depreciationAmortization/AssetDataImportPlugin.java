/*
 * Validates and enriches each spreadsheet row before the platform's batch import saves
 * depreciation and amortization records. save first checks that the import mode fits the chosen
 * key fields. It then walks the rows, rewriting the accounting period to the first of its month.
 * It rejects rows with a missing value, with no matching asset in the tdm_asset_data list, or with
 * a repeated organization, asset and period combination. Surviving rows get the asset name,
 * modifier, modify time and, depending on mode, a data source marker before super.save persists
 * them.
 */
package kd.taxc.tdm.formplugin.depreciationAmortization;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.api.ApiResult;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.form.plugin.impt.BatchImportPlugin;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.tdm.common.util.DateUtils;
import kd.taxc.tdm.common.util.StringUtil;

/**
 * @desc: 资产折旧摊销数据引入
 */
public class AssetDataImportPlugin extends BatchImportPlugin {

    private static Log log = LogFactory.getLog(AssetDataImportPlugin.class);

    private static final String ASSET_LIST_DATA = "tdm_asset_data";

    /**
     * 唯一值校验，排除重复值导入
     */
    private List<String> orgAssetPeriodCodeList = new ArrayList<>();

    @Override
    public String getDefaultKeyFields() {
        // Names the same three fields that save insists on when the import mode updates existing
        // data.
        return "org,assetcode,accountingperiod";
    }

    @Override
    public String getBillFormId() {
        return super.getBillFormId();
    }

    @Override
    public String getDefaultImportType() {
        return super.getDefaultImportType();
    }

    @Override
    protected ApiResult save(List<ImportBillData> datas, ImportLogger importlogs) {
        Map<String, Object> option = this.ctx.getOption();
        // Any mode other than "new" updates existing records, so the key fields must pin one
        // record per organization, asset and period.
        String importtype = option.get("importtype").toString();
        if(!importtype.equals("new")) {
            String keyFields = option.get("KeyFields").toString();
            // Checked by substring on the comma-separated option value.
            boolean selectFields = keyFields.contains("org") && keyFields.contains("assetcode") && keyFields.contains("accountingperiod");
            if (!selectFields) {
                return mockResult(String.format(ResManager.loadKDString("“更新已有数据”、“更新已有数据并添加新数据”时，“数据替换规则”的唯一值下拉选项中“核算组织”、“资产编码”、“会计期间”为必选项。", "AssetDataImportPlugin_0", "taxc-tdm-formplugin", new Object[0])));
            }
        }
        if (null == datas) {
            return mockResult(String.format(ResManager.loadKDString("资产清单 数据为空，请维护数据。", "AssetDataImportPlugin_1", "taxc-tdm-formplugin", new Object[0])));
        }
        // An explicit iterator lets rejected rows be removed in place; only rows left in datas
        // reach super.save.
        Iterator<ImportBillData> it = datas.iterator();
        while (it.hasNext()) {
            ImportBillData data = it.next();
            String orgNumber = "", assetcode = "", accountingPeriodStr = "";
            // If any step throws, the variables not yet set keep their empty defaults, so a row
            // with an unparseable period is rejected below as missing its period instead of
            // aborting the batch.
            try {
                orgNumber = (String) ((Map) data.getData().get("org")).get("number");
                assetcode = data.getData().getString("assetcode"); // 资产编码
                String rawPeriodStr = data.getData().getString("accountingperiod"); // 会计期间（格式：yyyy-MM-dd） 改为每月一号
                // Any day of a month becomes the first day of that month in yyyy-MM-dd, so rows
                // for the same month match each other and stored records.
                accountingPeriodStr = DateUtils.format(DateUtils.getFirstDateOfMonth(DateUtils.stringToDate(rawPeriodStr)), "yyyy-MM-dd");
                data.getData().put("accountingperiod", accountingPeriodStr);
            } catch (Exception e) {
                log.error("Illigal Params: " + e);
            }
            if (StringUtil.isEmpty(orgNumber)) {
                importlogs.log(data.getStartIndex(), String.format(ResManager.loadKDString("请填写“组织编码”。", "AssetDataImportPlugin_2", "taxc-tdm-formplugin", new Object[0]))).fail();
                it.remove();
                continue;
            }
            if (StringUtil.isEmpty(assetcode)) {
                importlogs.log(data.getStartIndex(), String.format(ResManager.loadKDString("请填写“资产编码”。", "AssetDataImportPlugin_3", "taxc-tdm-formplugin", new Object[0]))).fail();
                it.remove();
                continue;
            }
            if (StringUtil.isEmpty(accountingPeriodStr)) {
                importlogs.log(data.getStartIndex(), String.format(ResManager.loadKDString("请填写“会计期间”。", "AssetDataImportPlugin_4", "taxc-tdm-formplugin", new Object[0]))).fail();
                it.remove();
                continue;
            }
            Long orgId = null;
            QFilter orgFilter = new QFilter("number", "=", orgNumber);
            // When no organization has this number, orgId stays null and the asset lookup below is
            // run with a null taxorg.
            DynamicObject org = QueryServiceHelper.queryOne("bos_org", "id", new QFilter[]{orgFilter});
            if (org != null) {
                orgId = org.getLong("id");
            }

            QFilter qFilter = new QFilter("taxorg", "=", orgId);
            QFilter pFilter = new QFilter("assetcode", "=", assetcode);
            // 资产清单中须存在该组织下的资产编码
            DynamicObject obj = QueryServiceHelper.queryOne(ASSET_LIST_DATA, "id, assetname", new QFilter[]{qFilter, pFilter});
            if (obj == null || obj.get("id") == null) {
                importlogs.log(data.getStartIndex(), String.format(ResManager.loadKDString("资产清单不存在组织为“%1$s”，资产编码为“%2$s”的资产，请先维护资产清单。", "AssetDataImportPlugin_5", "taxc-tdm-formplugin", new Object[0]), orgNumber, assetcode)).fail();
                it.remove();
                continue;
            }
            // 唯一值校验，排除重复值导入
            String uniqCode = orgNumber + "," + assetcode + "," + accountingPeriodStr;
            if (orgAssetPeriodCodeList.contains(uniqCode)) {
                importlogs.log(data.getStartIndex(), String.format(ResManager.loadKDString("组织编码+资产编码+会计期间重复。", "AssetDataImportPlugin_6", "taxc-tdm-formplugin", new Object[0]))).fail();
                it.remove();
                continue;
            }
            orgAssetPeriodCodeList.add(uniqCode);

            data.getData().put("assetname", obj.getString("assetname"));
            data.getData().put("modifytime", new Date());
            data.getData().put("modifier", Long.valueOf(RequestContext.get().getCurrUserId()));
            // Rows in "new" mode are always marked as imported; under overridenew a row is marked
            // only when no tdm_account_depreciation record with the same org, asset code and
            // period exists, so updated records keep their current data source.
            if ("new".equals(importtype)) {
                data.getData().put("datasource", "import");
            } else if ("overridenew".equals(importtype)) {
                try {
                    QFilter periodFilter = new QFilter("accountingperiod", "=", DateUtils.stringToDate(accountingPeriodStr));
                    QFilter oFilter = new QFilter("org", "=", orgId);
                    boolean exists = QueryServiceHelper.exists("tdm_account_depreciation", new QFilter[]{oFilter, pFilter, periodFilter});//如果不存在就是新数据 为import
                    if (!exists)
                        data.getData().put("datasource", "import");
                } catch (Throwable e) {
                    log.error("overridenew datasource field handle error" + e.getMessage());
                }
            }
        }
        return super.save(datas, importlogs);
    }

    /**
     * Builds a failed ApiResult carrying the message, so save returns before any row is saved.
     */
    private ApiResult mockResult(String resultData) {
        ApiResult result = new ApiResult();
        result.setMessage(resultData);
        result.setSuccess(false);
        return result;
    }
}
