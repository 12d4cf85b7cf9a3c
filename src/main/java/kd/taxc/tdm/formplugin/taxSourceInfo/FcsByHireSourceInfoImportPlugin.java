/*
 * Prepares each imported rental-property record before the standard import runs. It finds the
 * property's basic info by number and rejects the record if that is missing, if its basedatafield
 * has enable "0", or if a rent row fails the date, amount or cross-row date checks. It also
 * settles the payment limit and the tax time point. For valid rows it sets the account org, works
 * out the month count and the rounded per-month income, and splits the rental income into one rent
 * record per tax period through addRentRecord and calc. It then sets the record's org by number
 * and passes the record to the parent plugin.
 */
package kd.taxc.tdm.formplugin.taxSourceInfo;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.taxc.bdtaxr.common.util.string.StringUtil;
import kd.taxc.tdm.common.license.ExtendIImportPlugin;
import kd.taxc.tdm.common.util.BigDecimalUtil;
import kd.taxc.tdm.common.util.DateUtils;
import kd.taxc.tdm.formplugin.dataintegration.ierp.servicehelper.FcsImportService;
import kd.taxc.tdm.formplugin.taxSourceInfo.constant.SourceInfoConstant;
import kd.taxc.tdm.formplugin.utils.FcsByHireSourceInfoUtils;
import kd.taxc.tdm.formplugin.utils.TaxTimePointUtils;

public class FcsByHireSourceInfoImportPlugin extends ExtendIImportPlugin {
    private final static String TAX_TIME_POINT = "taxtimepoint";
    private final static String MONTH = "month";
    private final static String SEASON = "season";
    private final static String YEAR = "year";
    private final static String HALF_YEAR = "halfyear";

    private static final String FCS_BYHIRE_LIMIT = "fcsbyhirelimit";

    public final static String MONTHNUMBER = "monthnumber";
    public final static String EACHINCOME = "eachincome";
    private final static String SKSSQ = "skperiod";
    private final static String RENT = "rental";

    private final static String ORG = "org";

    /**
     * Maps a payment-limit value to its months per period: month 1, season 3, halfyear 6, year 12.
     * The map is only read after the static block fills it.
     */
    private final static Map<String, Integer> MAP = new HashMap<>();

    static {
        // 纳税期限到月数的映射
        MAP.put(MONTH, 1);
        MAP.put(SEASON, 3);
        MAP.put(HALF_YEAR, 6);
        MAP.put(YEAR, 12);

    }

    @Override
    public boolean beforeImportData(Map<String, Object> data, Map<String, Object> option, List<ImportLogger.ImportLog> importlogs) {
        Map<String, Object> fcsbasicinfo = (Map) data.get("fcsbasicinfo");
        QFilter filter = new QFilter("number", "=", fcsbasicinfo.get("number"));
        // Basic info is looked up by the number in the record's fcsbasicinfo map. Without a match
        // the record is rejected, because the org and basedatafield used below both come from that
        // basic info.
        DynamicObject tdmFcsBasicInfo = BusinessDataServiceHelper.loadSingleFromCache("tdm_fcs_basic_info", new QFilter[]{filter});
        if(null == tdmFcsBasicInfo){
            ImportLogger.ImportLog importlog = new ImportLogger.ImportLog(ResManager.loadKDString("导入的出租房产未在房产基础信息中进行房产属地管理划分",
                    "FcsByHireSourceInfoImportPlugin_0", "taxc-tdm-formplugin"));
            importlogs.add(importlog);
            return false;
        }

        long orgId = tdmFcsBasicInfo.getLong("org.id");
        DynamicObject dynamicObject = tdmFcsBasicInfo.getDynamicObject("basedatafield");
        JSONArray rententryentity = (JSONArray) data.get("rententryentity");
        String limitStr;
        if(null != dynamicObject){
            // Rent rows are processed only when basic info has a basedatafield, and an enable
            // value of "0" on it rejects the whole record.
            if("0".equals(dynamicObject.getString("enable"))){
                ImportLogger.ImportLog importlog = new ImportLogger.ImportLog(String.format(ResManager.loadKDString("“房产属地管理”下“房产属地管理名称=%s”引入不成功。可能的原因是：1、房产属地管理名称不正确；2、不符合基础资料字段查询条件。",
                        "FcsByHireSourceInfoImportPlugin_3", "taxc-tdm-formplugin"),dynamicObject.getString("name")));
                importlogs.add(importlog);
                return false;
            }

            limitStr = (String) data.get(FCS_BYHIRE_LIMIT);
            // A limit supplied in the import is kept and checked by FcsImportService. A blank
            // limit is taken from basedatafield, written back into data and used to set the tax
            // time point. Either way, limitStr ends up holding the limit that applies.
            if (StringUtil.isBlank(limitStr)) {
                limitStr = dynamicObject.getString(FCS_BYHIRE_LIMIT);
                data.put(FCS_BYHIRE_LIMIT, limitStr);
                SourceInfoConstant.setTaxTimePoint(data, dynamicObject, FCS_BYHIRE_LIMIT);
            }else {
                FcsImportService.checkDataByTaxPayLimit(data,importlogs,limitStr);
            }

            // This first pass validates every row before the second pass changes any of them. The
            // first bad row ends the import with its log entry.
            for (Object object : rententryentity) {
                JSONObject jsonObject = (JSONObject) object;
                boolean success1 = checkDate(importlogs, jsonObject, "startdate");
                if (!success1) {
                    return false;
                }
                boolean success2 = checkDate(importlogs, jsonObject, "enddate");
                if (!success2) {
                    return false;
                }
                boolean success3 = checkBigDecimal(importlogs, jsonObject, "rentincome");
                if (!success3) {// 收租月数、每月收入后面重新计算
                    return false;
                }
                // Each row's start and end dates are checked by validDate against all the other
                // rows. A success value of "no" rejects the record with the returned msg.
                Map<String, Object> map = FcsByHireSourceInfoUtils.validDate(jsonObject.getDate("startdate"),
                        jsonObject.getDate("enddate"),
                        filterBySelf(rententryentity, jsonObject));
                if (map.get("success").equals("no")) {
                    ImportLogger.ImportLog importlog = new ImportLogger.ImportLog((String) map.get("msg"));
                    importlogs.add(importlog);
                    return false;
                }
            }

            for (Object object : rententryentity) {
                JSONObject jsonObject = (JSONObject) object;
                putOrgId(jsonObject, orgId);
                Date startdate = jsonObject.getDate("startdate");
                Date enddate = jsonObject.getDate("enddate");
                // Example: with limitStr "season" the months-per-period value passed to
                // getEachIncome is 3, and an unknown limit passes 0. A zero month count or a
                // missing income leaves eachincome at zero.
                int month = DateUtils.getMonthDiff(startdate, enddate);
                BigDecimal contractincome = jsonObject.getBigDecimal("rentincome");
                BigDecimal eachincome = BigDecimal.ZERO;
                if (month > 0 && contractincome != null) {
                    eachincome = FcsByHireSourceInfoUtils.getEachIncome(contractincome, month, MAP.getOrDefault(limitStr,0));
                }
                // eachincome is rounded to two places before it is stored on the row and used as
                // the middle-period rent in calc.
                JSONArray subentryentity = addRentRecord(orgId, jsonObject, limitStr, month, BigDecimalUtil.setScale(eachincome, 2));
                jsonObject.put("subentryentity", subentryentity);
            }
        } else if (StringUtil.isBlank((String) data.get(FCS_BYHIRE_LIMIT))) {
            data.put(TAX_TIME_POINT, TaxTimePointUtils.adapter("", "false"));
            data.put(MONTHNUMBER, 0);
            data.put(EACHINCOME, BigDecimal.ZERO);
        }

        // The record-level org is imported by number from basic info, while putOrgId sets each
        // rent row's accountorg by id.
        HashMap<Object, Object> org = new HashMap<>();
        org.put("importprop", "number");
        org.put("number", tdmFcsBasicInfo.get("org.number"));
        data.put(ORG, org);
        return super.beforeImportData(data, option, importlogs);
    }

    // 导入的日期格式错误
    private boolean checkDate(List<ImportLogger.ImportLog> importlogs, JSONObject jsonObject, String str) {
        // Only a value that fastjson cannot convert to a date throws here. The log repeats the raw
        // string so the user can see which value was rejected.
        try {
            jsonObject.getDate(str);
        } catch (Exception e) {
            ImportLogger.ImportLog importlog = new ImportLogger.ImportLog(String.format(ResManager.loadKDString("%s：日期格式错误，正确格式为: YYYY-MM-DD",
                    "FcsByHireSourceInfoImportPlugin_1", "taxc-tdm-formplugin"), jsonObject.getString(str)));
            importlogs.add(importlog);
            return false;
        }
        return true;
    }

    // 导入的租金收入格式错误
    private boolean checkBigDecimal(List<ImportLogger.ImportLog> importlogs, JSONObject jsonObject, String str) {
        // Same as checkDate, but for the income amount. An unconvertible value is echoed in the
        // log message.
        try {
            jsonObject.getBigDecimal(str);
        } catch (Exception e) {
            ImportLogger.ImportLog importlog = new ImportLogger.ImportLog(String.format(ResManager.loadKDString("租金收入（元）格式错误：%s",
                    "FcsByHireSourceInfoImportPlugin_2", "taxc-tdm-formplugin"), jsonObject.getString(str)));
            importlogs.add(importlog);
            return false;
        }
        return true;
    }

    // 过滤台账中除导入数据外的行记录，进行日期判断；
    private JSONArray filterBySelf(JSONArray rententryentity, JSONObject jsonObject) {
        JSONArray result = new JSONArray();
        for (Object obj : rententryentity) {
            JSONObject ent = (JSONObject) obj;
            // The comparison uses identity rather than equals, so only this exact row is left out.
            // Another row with identical content is still compared against it.
            if (ent != jsonObject) {
                result.add(ent);
            }
        }
        return result;
    }


    /**
     * 添加租金记录
     * @param jsonObject 出租房产信息
     *
     */
    public JSONArray addRentRecord(long orgId, JSONObject jsonObject, String limit, int month, BigDecimal eachincome) {
        // 租金收入（元）
        BigDecimal income = jsonObject.getBigDecimal("rentincome") == null ? BigDecimal.ZERO : jsonObject.getBigDecimal("rentincome");
        // 合同日期：起始日期
        Date start = jsonObject.getDate("startdate");
        // 合同日期：截止日期
        Date end = jsonObject.getDate("enddate");
        // The row keeps the month count and the rounded per-month income so they are saved with
        // it. calc then splits the income across the tax periods.
        jsonObject.put("rentmonth", month);
        jsonObject.put("eachrentincome", eachincome);
        JSONArray subentryentity = calc(income, eachincome, limit, start, end, month);
        return subentryentity;
    }

    public JSONArray calc(BigDecimal income, BigDecimal eachincome, String limit, Date start, Date end, int month) {
        JSONArray subentryentity = new JSONArray();
        List<String> allSkssq = FcsByHireSourceInfoUtils.getAllSkssq(limit, start, end);
        // When there is no period list, the caller stores null as the row's subentryentity.
        if (null == allSkssq) return null;
        if (allSkssq.size() == 1) {// 只有一个属期
            JSONObject rentrecord = new JSONObject();
            rentrecord.put(SKSSQ, allSkssq.get(0));
            rentrecord.put(RENT, income);
            subentryentity.add(rentrecord);
        } else if (allSkssq.size() == 2) {
            JSONObject rentrecord = new JSONObject();
            // 获取第一属期的月数
            BigDecimal skssqMonths = BigDecimal.valueOf(FcsByHireSourceInfoUtils.getFirstMonthNum(limit, start));
            // 获取第一属期的租金收入
            BigDecimal skssqRent = BigDecimalUtil.divideObject(income.multiply(skssqMonths), month, 2) == null ? BigDecimal.ZERO :
                    BigDecimalUtil.divideObject(income.multiply(skssqMonths), month, 2);
            rentrecord.put(SKSSQ, allSkssq.get(0));
            rentrecord.put(RENT, skssqRent);
            JSONObject rentrecord1 = new JSONObject();
            rentrecord1.put(SKSSQ, allSkssq.get(1));
            rentrecord1.put(RENT, income.subtract(skssqRent));
            subentryentity.add(rentrecord);
            subentryentity.add(rentrecord1);
        } else {
            // Middle periods get eachincome, the first period gets its prorated share and the last
            // gets the remainder. Example with 4 periods, income 12000, month 12, 2 first-period
            // months and eachincome 3000: first = 2000, last = 12000 − 3000×2 − 2000 = 4000,
            // giving a total of 12000.
            BigDecimal eachIncome = eachincome;
            for (int i = 0; i < allSkssq.size(); i++) {
                JSONObject rentrecord = new JSONObject();
                if (i == allSkssq.size() - 1) {
                    // 获取第一属期的月数
                    BigDecimal skssqMonths = BigDecimal.valueOf(FcsByHireSourceInfoUtils.getFirstMonthNum(limit, start));
                    // 获取第一属期的租金收入
                    BigDecimal skssqRent = BigDecimalUtil.divideObject(income.multiply(skssqMonths), month, 2) == null ? BigDecimal.ZERO :
                            BigDecimalUtil.divideObject(income.multiply(skssqMonths), month, 2);
                    // 最后一个属期取剩余金额
                    BigDecimal lastRent = BigDecimalUtil.subtractObject(BigDecimalUtil.subtractObject(income, eachIncome.multiply(new BigDecimal(allSkssq.size() - 2))), skssqRent);
                    eachIncome = lastRent;
                    ((JSONObject) subentryentity.get(0)).put(RENT, skssqRent);
                }
                rentrecord.put(SKSSQ, allSkssq.get(i));
                rentrecord.put(RENT, eachIncome);
                subentryentity.add(rentrecord);
            }
        }
        return subentryentity;
    }

    private void putOrgId(JSONObject jsonObject, long orgId) {
        HashMap<Object, Object> org = new HashMap<>();
        org.put("importprop", "id");
        org.put("id", orgId);
        // accountorg is resolved by id, so each rent row gets the org found on basic info.
        jsonObject.put("accountorg", org);
    }
}
