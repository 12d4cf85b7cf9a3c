/*
 * Prepares each row of a property tax source import before the parent import plugin handles it. It
 * rejects rows whose tax organization fails the main-data check and marks the row to be declared
 * by the front-end computed amount. When the row omits them, it fills the tax payment limit and
 * tax time point from the named property jurisdiction record. When an asset code and an accounting
 * organization are given, it matches an active, uncleaned asset and copies its acquisition date,
 * value and change date into empty fields. Problems found in these later steps are only logged,
 * and the return value then comes from the parent's beforeImportData.
 */
package kd.taxc.tdm.formplugin.taxSourceInfo;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.helper.tctb.taxcmain.TaxcMainDataServiceHelper;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.param.SystemParamUtil;
import kd.taxc.bdtaxr.common.util.string.StringUtil;
import kd.taxc.tdm.common.license.ExtendIImportPlugin;
import kd.taxc.tdm.formplugin.dataintegration.ierp.servicehelper.FcsImportService;
import kd.taxc.tdm.formplugin.taxSourceInfo.constant.SourceInfoConstant;
import kd.taxc.tdm.formplugin.utils.TaxTimePointUtils;

public class FcsSourceInfoImportPlugin extends ExtendIImportPlugin {

    private static final String DATA_FLAG = "dataflag";
    private static final String BY_FRONT = "byFront";

    /**
     * 计税时间点、计税期限常量
     */
    private static final String TAX_TIME_POINT = "taxtimepoint";
    private static final String TAX_PAY_LIMIT = "taxpaylimit";


    @Override
    public boolean beforeImportData(Map<String, Object> data, Map<String, Object> option, List<ImportLogger.ImportLog> importlogs) {

        // The organization check runs only when an organization number is present. Rows without
        // one skip it.
        JSONObject org = (JSONObject) data.get("org");
        if (org != null && StringUtils.isNotEmpty(org.getString("number"))) {
            // 校验组织是否为已审核或可用状态
            if (!TaxcMainDataServiceHelper.isTaxcMainByOrgNum(org.getString("number")).isSuccess()) {
                // The row is logged and not imported; the later steps do not run on this data.
                importlogs.add(new ImportLogger.ImportLog(String.format(ResManager.loadKDString("税务组织未审核或不可用，无法引入数据：编码%s", "FcsSourceInfoImportPlugin_0", "taxc-tdm-formplugin", new Object[0]), org.get("number"))));
                return false;
            }
        }
        //按前端计算的应纳税额进行申报
        data.put(DATA_FLAG, BY_FRONT);
        // The limit is read before the jurisdiction lookup, so a limit supplied in the file wins
        // over the jurisdiction's value.
        String taxpaylimit = (String) data.get("taxpaylimit");

        if(StringUtil.isNotBlank(taxpaylimit)){
            // Checking a supplied limit is delegated to FcsImportService, which receives the same
            // log list.
            FcsImportService.checkDataByTaxPayLimit(data,importlogs,taxpaylimit);
        }

        // 按房产属地管理名称查询，存在且未传计税期限时赋值计税期限/计税时间点
        Map<String, Object> basedatafield = (Map<String, Object>) data.get("basedatafield");
        String name = null;
        // The assignment inside the condition sets name only when basedatafield exists. A missing
        // map or a missing name takes the else branch.
        if (basedatafield != null && (name = (String)basedatafield.get("name")) != null) {
            // 根据名称查询房产属地管理
            QFilter filter = new QFilter("name", "=", name.trim());
            String selectFields = "id,name,fcsbypricelimit,declarebymonth,declarebyseason,declarebyyeartype,declarebyhalfyear,declarebyyearlimit,enable";
            // When no jurisdiction matches the trimmed name, neither branch below runs, so the
            // limit stays as given, even if blank.
            DynamicObject dynamicObject = QueryServiceHelper.queryOne("tpo_tcret_fcs_apanage", selectFields, new QFilter[]{filter});
            if (dynamicObject != null) {
                String enable = dynamicObject.getString("enable");
                // A disabled jurisdiction (enable "0") is logged, but the method does not return
                // false, so the row goes on.
                if ("0".equals(enable)) {
                    importlogs.add(new ImportLogger.ImportLog(String.format(ResManager.loadKDString("“房产属地管理”下“房产属地管理名称=%s”引入不成功。可能的原因是：1、房产属地管理名称不正确；2、不符合基础资料字段查询条件。", "FcsSourceInfoImportPlugin_1", "taxc-tdm-formplugin", new Object[0]), name)));
                }else if(StringUtil.isBlank(taxpaylimit)){
                    String taxLimit = dynamicObject.getString("fcsbypricelimit");
                    data.put("taxpaylimit", taxLimit);
                    // The time point is derived from the same fcsbypricelimit field copied just
                    // above, which keeps the two consistent.
                    SourceInfoConstant.setTaxTimePoint(data,dynamicObject, "fcsbypricelimit");
                }
            }
        } else {
            // 房产属地管理为空时，未传计税期限则为false，有值则保持原值
            if(StringUtil.isBlank(taxpaylimit)){
                // The limit is stored as the string "false", and the time point is adapted from an
                // empty value and that same flag.
                data.put("taxpaylimit", "false");
                data.put("taxtimepoint", TaxTimePointUtils.adapter("","false"));
            }
        }

        // 房产信息引入优化
        JSONObject assetdata = (JSONObject) data.get("assetdata");
        JSONObject accountorg = (JSONObject) data.get("accountorg");
        // An asset code without an accounting organization is logged, and the asset fill-in below
        // then does not run.
        if (assetdata != null && accountorg == null) {
            importlogs.add(new ImportLogger.ImportLog(ResManager.loadKDString("请先填写核算组织。", "FcsSourceInfoImportPlugin_11", "taxc-tdm-formplugin", new Object[0])));
        }
        // The org is also required, because the value form parameter below is read for the tax
        // organization.
        if (assetdata != null && accountorg != null && org != null) {
            DynamicObject accorgObj = TaxcMainDataServiceHelper.queryTaxcMainByOrgNum(accountorg.getString("number")).getData();
            if (accorgObj == null) {
                importlogs.add(new ImportLogger.ImportLog(String.format(ResManager.loadKDString("核算组织未审核或不可用，无法引入数据：编码%s", "FcsSourceInfoImportPlugin_12", "taxc-tdm-formplugin", new Object[0]), accountorg.get("number"))));
            } else {
                // The asset is matched within the accounting organization's orgid, by code,
                // enabled, and not in clean status. Only the single record returned by queryOne is
                // used.
                DynamicObject object = QueryServiceHelper.queryOne("tdm_asset_data", "id,startdate,initval,assetsvalue,cleaningdate,assetcode", new QFilter[]{new QFilter("taxorg", "=", accorgObj.getDynamicObject("orgid").getLong("id")), new QFilter("assetcode", "=", assetdata.getString("assetcode")), new QFilter("enable", "=", "1"), new QFilter("assetstatus", "!=", "clean")});
                if (object != null) {
                    // Writing the id into assetdata binds the imported row to the matched asset
                    // record.
                    assetdata.put("id", object.get("id"));
                    // Each fill-in below touches only fields left empty in the file.
                    if (data.get("acquiredate") == null) {
                        data.put("acquiredate", object.getDate("startdate"));
                    }
                    if (data.get("housevalue") == null) {
                        DynamicObject orgObj = TaxcMainDataServiceHelper.queryTaxcMainByOrgNum(org.getString("number")).getData();
                        // The tcret parameter assertvalueform for the tax organization decides
                        // which field receives the value. A null is treated like false.
                        Boolean assertvalueform =  (Boolean) SystemParamUtil.getAppParameter("tcret", "assertvalueform", orgObj.getDynamicObject("orgid").getLong("id"));
                        Object assetsvalue = object.get("initval");
                        // initval is used unless it is null or compares equal to zero. For
                        // example, initval 0 with assetsvalue 800000 gives 800000, while initval
                        // 650000 is kept.
                        if (assetsvalue == null || !(object.getBigDecimal("initval").compareTo(BigDecimal.ZERO) != 0)) {
                            assetsvalue = object.getBigDecimal("assetsvalue");
                        }
                        if (assertvalueform != null && assertvalueform) {
                            data.put("housevalue", assetsvalue);
                        } else {
                            // putIfAbsent keeps any assertvalue already supplied in the file.
                            data.putIfAbsent("assertvalue", assetsvalue);
                        }
                    }
                    if (data.get("changedate") == null) {
                        // The change date becomes the last day of the cleaning date's month; for
                        // example, a cleaning date of 12 March gives 31 March.
                        data.put("changedate", DateUtils.getLastDateOfMonth(object.getDate("cleaningdate")));
                    }
                } else {
                    importlogs.add(new ImportLogger.ImportLog(String.format(ResManager.loadKDString("未匹配到可用资产编码：%s", "FcsSourceInfoImportPlugin_13", "taxc-tdm-formplugin", new Object[0]), assetdata.getString("assetcode"))));
                }
            }
        }
        // This is reached even after problems logged above, and the parent decides the final
        // result.
        return super.beforeImportData(data, option, importlogs);
    }
}
