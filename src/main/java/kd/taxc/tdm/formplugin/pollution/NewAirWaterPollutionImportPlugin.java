/*
 * Checks and completes each spreadsheet row being imported as an air or water pollution tax-source
 * record, working entirely on the row map the platform passes in. beforeImportData, for templates
 * 1 to 3 only, looks up the matching outlet entry and overwrites the row's standard concentration
 * bzndz. importData later reads that value when it weighs the relief codes. importData gathers
 * rule failures in importlogs and returns early at several gates. A row that passes gets its
 * emission amount, pollution equivalents, tax, relief and balance written back into the map, plus
 * outlet links and a code-rule bill number.
 */
package kd.taxc.tdm.formplugin.pollution;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.coderule.api.ICodeRuleService;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.plugin.IImportPlugin;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.orm.query.QFilter;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.helper.tctb.taxcmain.TaxcMainDataServiceHelper;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.tdm.business.taxsource.TaxsoureceImportServiceHelper;
import kd.taxc.tdm.common.util.EmptyCheckUtils;

import org.apache.commons.collections.CollectionUtils;

/**
 * Holds no instance fields; every value derived for a row lives in the data map of the current
 * call.
 */
public class NewAirWaterPollutionImportPlugin implements IImportPlugin {
    /**
     * Entity key of the saved tax-source form, used both for the duplicate lookup in importData
     * and as the entity whose code rule issues the bill number in getBillNo.
     */
    public static final String TDM_POLLUTION_AIR_WATER = "tdm_pollution_air_water";

    // 适用模板与排污口的污染物排放量计算方法编码的对应关系
    private static final Map<String, List<String>> templatefromMap = new HashMap<>();

    static {
        // templatefromMap keys the template code to the outlet calculation-method numbers it may
        // match, and beforeImportData passes the list to an "in" filter. Only keys 1, 2 and 3
        // exist, so rows on templates 4, 5 or 6, or with no template, skip that lookup. For
        // example, template 1 accepts 201 or 202 and template 2 only 203.
        templatefromMap.put("1", Arrays.asList("201", "202"));
        templatefromMap.put("2", Collections.singletonList("203"));
        templatefromMap.put("3", Collections.singletonList("204"));
    }

    /**
     * Looks up the outlet base-data entry that matches the row's tax-source number, category,
     * kind, pollutant name, sub-item and the template's allowed calculation methods, then copies
     * its bzndz into the row as a string. When no entry matches, the spreadsheet's own bzndz
     * stays. It always returns true, so it never rejects a row; all rejection happens in
     * importData.
     */
    @Override
    public boolean beforeImportData(Map<String, Object> data, Map<String, Object> option, List<ImportLogger.ImportLog> importlogs) {
        String templatefrom = (String) data.get("templatefrom");
        // The guard covers both a blank template and a template with no map entry; for "4" the map
        // returns null and the whole lookup is skipped.
        if (EmptyCheckUtils.isNotEmpty(templatefrom) && EmptyCheckUtils.isNotEmpty(templatefromMap.get(templatefrom))) {
            Object number = data.get("number");
            String wrwlbNumber = getBaseDataNumber(data, "wrwlb");
            String swrzlNumber = getBaseDataNumber(data, "swrzl");
            // A blank kind column is treated as 408, the same default importData writes into the
            // row, so both hooks filter on the same kind.
            if (swrzlNumber == null) {
                swrzlNumber = "408"; // 默认为408
            }
            String wrwmcNumber = getBaseDataNumber(data, "wrwmc");
            String wrwzszmNumber = getBaseDataNumber(data, "wrwzszm");
            // Non-null here because the guard above already checked the map entry.
            List<String> codes = templatefromMap.get(templatefrom);

            QFilter q1 = new QFilter("number", "=", number);
            QFilter q2 = new QFilter("entryentity.wrwlb.number", "=", wrwlbNumber);
            QFilter q3 = new QFilter("entryentity.swrwzl.number", "=", swrzlNumber);
            QFilter q4 = new QFilter("entryentity.wrwmc.number", "=", wrwmcNumber);
            QFilter q5 = new QFilter("entryentity.zszm.number", "=", wrwzszmNumber);
            // All six filters are combined with AND, so a single entry must match every field at
            // once.
            QFilter q6 = new QFilter("entryentity.wrwpfljsff.number", "in", codes);
            // 查询排污基础信息
            DynamicObject object = QueryServiceHelper.queryOne("tcret_pollution_basedata", "entryentity.bzndz as bzndz", new QFilter[]{q1, q2, q3, q4, q5, q6});
            // With no match the row keeps whatever bzndz it came with, possibly none.
            if (object != null) {
                // 替换标准浓度值
                data.put("bzndz", object.getBigDecimal("bzndz").toString());
            }
        }
        return true;
    }

    /**
     * Base-data cells arrive as JSON objects; this returns their "number" value, or null when the
     * column is absent, and callers treat null as not entered.
     */
    private String getBaseDataNumber(Map<String, Object> data, String name) {
        JSONObject jsonObject = (JSONObject) data.get(name);
        if (jsonObject != null) {
            return jsonObject.getString("number");
        }
        return null;
    }

    /**
     * Runs the row through layered checks: field presence, then the pairing of template, category,
     * kind and pollutant name, then the outlet record, relief codes and duplicates. After each
     * gate where importlogs is non-empty it returns through the interface default, so most later
     * parsing works on fields already checked present. A passing row has its derived amounts and
     * links written into data before the final return.
     */
    @Override
    public List<Object> importData(Map<String, Object> data, Map<String, Object> option, List<ImportLogger.ImportLog> importlogs) {
        //适用模板不能为空
        String templatefrom = (String) data.get("templatefrom");
        // A missing template is only logged; no template-specific block matches a null template,
        // and the size check before the pairing rules stops the row.
        if (StringUtils.isEmpty(templatefrom)) {
            // 请填写适用模板
            importlogs.add(new ImportLogger.ImportLog(ResManager.loadKDString("请填写适用模板", "NewAirWaterPollutionImportPlugin_0", "taxc-tdm-formplugin", new Object[0])));
        }
        // 获取税务组织
        JSONObject orgJson = (JSONObject) data.get("org");
        // The org is needed for every later query, so a missing org stops the row at once instead
        // of collecting more messages.
        if (orgJson == null) {
            // 请填写税务组织
            importlogs.add(new ImportLogger.ImportLog(ResManager.loadKDString("请填写税务组织", "NewAirWaterPollutionImportPlugin_1", "taxc-tdm-formplugin", new Object[0])));
            // Returns through the interface default with only this message, skipping every later
            // check.
            return IImportPlugin.super.importData(data, option, importlogs);
        }
        DynamicObject orgObject = null;
        // A failed call, a null result or empty data all count as org not found below.
        TaxResult<DynamicObject> result = TaxcMainDataServiceHelper.queryTaxcMainByOrgNum(orgJson.getString("number"));
        if (result != null && result.isSuccess() && result.getData() != null) {
            orgObject = result.getData();
        }
        if (orgObject == null) {
            // 税务组织不存在
            importlogs.add(new ImportLogger.ImportLog(ResManager.loadKDString("税务组织不存在", "NewAirWaterPollutionImportPlugin_2", "taxc-tdm-formplugin", new Object[0])));
            return IImportPlugin.super.importData(data, option, importlogs);
        }
        // Checked with the org's internal id; a failure is logged, but the row continues so other
        // messages are gathered too.
        if(!TaxcMainDataServiceHelper.isTaxcMainByOrgId(orgObject.getLong("orgid.id")).isSuccess()){
            importlogs.add(new ImportLogger.ImportLog(String.format(ResManager.loadKDString("税务组织未审核或不可用，无法引入数据：编码%s", "NewAirWaterPollutionImportPlugin_62", "taxc-tdm-formplugin", new Object[0]),orgJson.get("number"))));
        }


        // 税源编号不能为空
        String number = (String) data.get("number");
        // Only logged; the number is later used in the outlet and duplicate filters.
        if (StringUtils.isEmpty(number)) {
            // 请填写税源编码
            importlogs.add(new ImportLogger.ImportLog(ResManager.loadKDString("请填写税源编码", "NewAirWaterPollutionImportPlugin_3", "taxc-tdm-formplugin", new Object[0])));
        }
        // 污染物名称不能为空
        JSONObject wrwmc = (JSONObject) data.get("wrwmc");
        // The rest of the method sits inside this branch; a missing or blank pollutant name goes
        // straight to the else at the end and is reported alone.
        if (wrwmc != null && !StringUtils.isEmpty(wrwmc.getString("number"))) {
            // The entry's parent id decides which templates the name suits, and its id keys the
            // outlet query, the equivalent-value lookup and the duplicate check.
            DynamicObject wrwmcObject = QueryServiceHelper.queryOne("tpo_hbs_bizdef_entry", "id,projectname,parent", new QFilter[]{new QFilter("number", "=", wrwmc.get("number"))});
            if (wrwmcObject == null) {
                //污染物名称不存在
                importlogs.add(new ImportLogger.ImportLog(ResManager.loadKDString("污染物名称不存在", "NewAirWaterPollutionImportPlugin_5", "taxc-tdm-formplugin", new Object[0])));
                // Without this entry none of the later checks can run, so the row stops here.
                return IImportPlugin.super.importData(data, option, importlogs);
            }
            JSONObject wrwzszm = (JSONObject) data.get("wrwzszm");
            DynamicObject wrwzszmObject = null;
            // A sub-item that is given but unknown is logged without stopping; wrwzszmObject then
            // stays null and the equivalent lookup falls back to the pollutant name.
            if (wrwzszm != null) {
                wrwzszmObject = QueryServiceHelper.queryOne("tpo_hbs_bizdef_entry", "id,projectname,parent", new QFilter[]{new QFilter("number", "=", wrwzszm.get("number"))});
                if (wrwzszmObject == null) {
                    //征收子目不存在
                    importlogs.add(new ImportLogger.ImportLog(ResManager.loadKDString("征收子目不存在", "NewAirWaterPollutionImportPlugin_63", "taxc-tdm-formplugin", new Object[0])));
                }
            }
            // 当污染物名称为pH值（水）时-wrwzszm必填
            if ("101212301".equals(wrwmc.get("number")) && (wrwzszm == null || StringUtils.isEmpty(wrwzszm.getString("number")))) {
                //“污染物名称”为“PH值（水）”时，“征收子目”不能为空
                importlogs.add(new ImportLogger.ImportLog(ResManager.loadKDString("“污染物名称”为“PH值（水）”时，“征收子目”不能为空", "NewAirWaterPollutionImportPlugin_64", "taxc-tdm-formplugin", new Object[0])));
                // Pollutant code 101212301 must come with a sub-item; when it lacks one the row
                // stops here, before the month and tax checks.
                return IImportPlugin.super.importData(data, option, importlogs);
            }
            // 税款所属月份不能为空
            String month = (String) data.get("month");
            // A blank month is logged, and the parse below then decides whether the row stops.
            if (StringUtils.isEmpty(month)) {
                // 请填写税款所属月份
                importlogs.add(new ImportLogger.ImportLog(ResManager.loadKDString("请填写税款所属月份", "NewAirWaterPollutionImportPlugin_6", "taxc-tdm-formplugin", new Object[0])));
            }
            Date monthDate;
            // Any exception from the parse is logged with its own message and ends the row;
            // monthDate is used later to test the outlet's validity window.
            try {
                monthDate = DateUtils.stringToDate2(month);
            } catch (Exception ex) {
                importlogs.add(new ImportLogger.ImportLog(ex.getMessage()));
                return IImportPlugin.super.importData(data, option, importlogs);
            }
            //  单位税额不能为空
            String dwse = (String) data.get("dwse");
            if (StringUtils.isEmpty(dwse)) {
                //请填写单位税额
                importlogs.add(new ImportLogger.ImportLog(ResManager.loadKDString("请填写单位税额", "NewAirWaterPollutionImportPlugin_9", "taxc-tdm-formplugin", new Object[0])));
            } else {
                // compareTo >= 0 rejects zero and negatives, so "0" and "-3" are both logged while
                // "0.01" passes.
                if (BigDecimal.ZERO.compareTo(new BigDecimal(dwse)) >= 0) {
                    //“单位税额”录入的值需要大于0
                    importlogs.add(new ImportLogger.ImportLog(ResManager.loadKDString("“单位税额”录入的值需要大于0", "NewAirWaterPollutionImportPlugin_57", "taxc-tdm-formplugin", new Object[0])));
                }
            }
            // Required below only for templates 1 and 3; templates 2, 4, 5 and 6 compute and
            // overwrite it later.
            String wrwpfl = (String) data.get("wrwpfl");

            //污染物类别不能为空
            JSONObject wrwlb = (JSONObject) data.get("wrwlb");
            // Only logged here; a missing category later fails the pairing rules because
            // wrwlbNumber becomes an empty string.
            if (wrwlb == null) {
                // 请填写污染物类别
                importlogs.add(new ImportLogger.ImportLog(ResManager.loadKDString("请填写污染物类别", "NewAirWaterPollutionImportPlugin_45", "taxc-tdm-formplugin", new Object[0])));
            }

            JSONObject swrwzl = (JSONObject) data.get("swrzl");
            // When the kind column is absent, a number-keyed reference to 408 is written into the
            // row, so the saved record carries the same default beforeImportData used; swrwzl is
            // non-null from this point.
            if (swrwzl == null) {
                // 水污染种类默认为408
                swrwzl = new JSONObject();
                swrwzl.put("importprop", "number");
                swrwzl.put("number", "408");
                data.put("swrzl", swrwzl);
            }

            // Template 1 needs the flow volume, the three concentration values and the test-report
            // flag, because all of them are parsed later without further null checks.
            if (Objects.equals("1", templatefrom)) {
                String emissions = (String) data.get("emissions");
                if (StringUtils.isEmpty(emissions)) {
                    //请填写废气（废水）排放量
                    importlogs.add(new ImportLogger.ImportLog(ResManager.loadKDString("请填写废气（废水）排放量", "NewAirWaterPollutionImportPlugin_26", "taxc-tdm-formplugin", new Object[0])));
                }
                String scndz = (String) data.get("scndz");
                if (StringUtils.isEmpty(scndz)) {
                    // 请填写实测浓度值
                    importlogs.add(new ImportLogger.ImportLog(ResManager.loadKDString("请填写实测浓度值", "NewAirWaterPollutionImportPlugin_39", "taxc-tdm-formplugin", new Object[0])));
                }
                String yjndz = (String) data.get("yjndz");
                if (StringUtils.isEmpty(yjndz)) {
                    // 请填写月均浓度值
                    importlogs.add(new ImportLogger.ImportLog(ResManager.loadKDString("请填写月均浓度值", "NewAirWaterPollutionImportPlugin_40", "taxc-tdm-formplugin", new Object[0])));
                }
                String zgndz = (String) data.get("zgndz");
                if (StringUtils.isEmpty(zgndz)) {
                    // 请填写最高浓度值
                    importlogs.add(new ImportLogger.ImportLog(ResManager.loadKDString("请填写最高浓度值", "NewAirWaterPollutionImportPlugin_41", "taxc-tdm-formplugin", new Object[0])));
                }
                // The flag must be present for template 1 because it is unboxed to a boolean near
                // the end of the method.
                if (data.get("testreport") == null) {
                    // 请填写检测报告
                    importlogs.add(new ImportLogger.ImportLog(ResManager.loadKDString("请填写检测报告", "NewAirWaterPollutionImportPlugin_61", "taxc-tdm-formplugin", new Object[0])));
                }
            }

            // Templates 1 and 3 take the emission amount from the sheet; for template 1 it is
            // reparsed at scale 9 later.
            if ((Objects.equals("1", templatefrom) || Objects.equals("3", templatefrom)) && StringUtils.isEmpty(wrwpfl)) {
                //请填写污染物排放量
                importlogs.add(new ImportLogger.ImportLog(ResManager.loadKDString("请填写污染物排放量", "NewAirWaterPollutionImportPlugin_28", "taxc-tdm-formplugin", new Object[0])));
            }

            // Template 4 derives the emission amount from the flow volume, so the flow volume is
            // mandatory here.
            if (Objects.equals("4", templatefrom)) {
                String emissions = (String) data.get("emissions");
                if (StringUtils.isEmpty(emissions)) {
                    //请填写废气（废水）排放量
                    importlogs.add(new ImportLogger.ImportLog(ResManager.loadKDString("请填写废气（废水）排放量", "NewAirWaterPollutionImportPlugin_26", "taxc-tdm-formplugin", new Object[0])));
                }
                if (swrwzl == null) {
                    // 水污染种类
                    importlogs.add(new ImportLogger.ImportLog(ResManager.loadKDString("请填写水污染种类", "NewAirWaterPollutionImportPlugin_46", "taxc-tdm-formplugin", new Object[0])));
                }
            }

            // Template 2 needs the unit, base unit and base; the unit picks the conversion factor
            // in the later calculation.
            if (Objects.equals("2", templatefrom)) {
                String wrwdw = (String) data.get("wrwdw");
                if (StringUtils.isEmpty(wrwdw)) {
                    //请填写污染物单位
                    importlogs.add(new ImportLogger.ImportLog(ResManager.loadKDString("请填写污染物单位", "NewAirWaterPollutionImportPlugin_36", "taxc-tdm-formplugin", new Object[0])));
                }
                String jsjcdw = (String) data.get("jsjcdw");
                if (StringUtils.isEmpty(jsjcdw)) {
                    // 请填写计税基数单位
                    importlogs.add(new ImportLogger.ImportLog(ResManager.loadKDString("请填写计税基数单位", "NewAirWaterPollutionImportPlugin_37", "taxc-tdm-formplugin", new Object[0])));
                }
                String jsjc = (String) data.get("jsjc");
                if (StringUtils.isEmpty(jsjc)) {
                    // 请填写计算基数
                    importlogs.add(new ImportLogger.ImportLog(ResManager.loadKDString("请填写计算基数", "NewAirWaterPollutionImportPlugin_38", "taxc-tdm-formplugin", new Object[0])));
                } else {
                    // Replaces the text with a BigDecimal of scale 8; the template 2 calculation
                    // later casts data.get("jsjc") to BigDecimal, so this replacement must come
                    // first.
                    data.put("jsjc", new BigDecimal(jsjc).setScale(8, RoundingMode.HALF_UP));
                }
            }
            // Template 5 needs the unit, coefficient and characteristic quantity, with both
            // numbers strictly positive, because the emission amount is later tzl times qcpwxs.
            if (Objects.equals("5", templatefrom)) {
                String qcwrwdw = (String) data.get("qcwrwdw");
                if (StringUtils.isEmpty(qcwrwdw)) {
                    //污染物单位
                    importlogs.add(new ImportLogger.ImportLog(ResManager.loadKDString("请填写污染物单位", "NewAirWaterPollutionImportPlugin_36", "taxc-tdm-formplugin", new Object[0])));
                }
                String qcpwxs = (String) data.get("qcpwxs");
                if (StringUtils.isEmpty(qcpwxs)) {
                    // 请填写排污系数
                    importlogs.add(new ImportLogger.ImportLog(ResManager.loadKDString("请填写排污系数", "NewAirWaterPollutionImportPlugin_53", "taxc-tdm-formplugin", new Object[0])));
                } else {
                    if (BigDecimal.ZERO.compareTo(new BigDecimal(qcpwxs)) >= 0) {
                        //排污系数录入的值需要大于0
                        importlogs.add(new ImportLogger.ImportLog(ResManager.loadKDString("“排污系数”录入的值需要大于0", "NewAirWaterPollutionImportPlugin_58", "taxc-tdm-formplugin", new Object[0])));
                    }
                }
                String tzl = (String) data.get("tzl");
                if (StringUtils.isEmpty(tzl)) {
                    //请填写特征量
                    importlogs.add(new ImportLogger.ImportLog(ResManager.loadKDString("请填写特征量", "NewAirWaterPollutionImportPlugin_52", "taxc-tdm-formplugin", new Object[0])));
                } else {
                    if (BigDecimal.ZERO.compareTo(new BigDecimal(tzl)) >= 0) {
                        //“特征量”录入的值需要大于0
                        importlogs.add(new ImportLogger.ImportLog(ResManager.loadKDString("“特征量”录入的值需要大于0", "NewAirWaterPollutionImportPlugin_56", "taxc-tdm-formplugin", new Object[0])));
                    }
                }
            }

            if (orgObject != null) {
                // 防止重复导入：同组织同属期已存在暂存数据
                DynamicObject airWaterTpObject = QueryServiceHelper.queryOne("tdm_pollute_airwater_tp", "id", new QFilter[]
                        {
                                new QFilter("org", "=", orgObject.getLong("orgid.id")),
                                new QFilter("month", "=", DateUtils.stringToDate2(month))
                        });
                // Any staged record for the same org and month blocks the row, whatever its
                // pollutant or tax-source number.
                if (airWaterTpObject != null) {
                    // 引入数据的组织属期已存在暂存数据
                    importlogs.add(new ImportLogger.ImportLog(ResManager.loadKDString("引入数据的组织属期已存在暂存数据", "NewAirWaterPollutionImportPlugin_60", "taxc-tdm-formplugin", new Object[0])));
                }
            }

            // First gate: any entry in importlogs, including ones already in the list when the
            // method was called, stops the row before the pairing rules.
            if (importlogs.size() > 0) {
                //校验有报错的excel返回给前端
                return IImportPlugin.super.importData(data, option, importlogs);
            }
            // The empty-string fallbacks keep the equals checks below null-safe, so a missing
            // category fails them instead of throwing.
            String wrwlbNumber = wrwlb != null ? wrwlb.getString("number") : "";
            String wrwmcNumber = wrwmc != null ? wrwmc.getString("number") : "";
            // A parent id of 0 matches none of the fixed parent ids compared below.
            long wrwmcParentId = wrwmcObject != null ? wrwmcObject.getLong("parent") : 0L;
            String swrwzlNumber = swrwzl != null ? swrwzl.getString("number") : "";
            // 适用模板与污染物类别、水污染种类、污染物名称的匹配校验
            if (Lists.newArrayList("1", "2", "3").contains(templatefrom)) {
                // For templates 1 to 3 the category must be 101 or 102, category 101 also needs
                // kind 301 or 302, and the name must be code 407 or have the parent id fixed for
                // that category or kind. For example, category 102 with name 405 passes on
                // template 2 but is logged on templates 1 and 3.
                if (!("101".equals(wrwlbNumber) || "102".equals(wrwlbNumber))) {
                    // 当前污染物类别不适用本模板，请修改。
                    importlogs.add(new ImportLogger.ImportLog(ResManager.loadKDString("当前污染物类别不适用本模板，请修改。", "NewAirWaterPollutionImportPlugin_47", "taxc-tdm-formplugin", new Object[0])));
                }
                // The kind is compared as number text; the default 408 fails this rule.
                if ("101".equals(wrwlbNumber)) {
                    //当污染物是水污染物时，水污染种类必须录入301或302。
                    if (swrwzl == null || !(Objects.equals(swrwzlNumber, "301") || Objects.equals(swrwzlNumber, "302"))) {
                        importlogs.add(new ImportLogger.ImportLog(ResManager.loadKDString("当污染物是水污染物时，水污染物种类必须录入301或302。", "NewAirWaterPollutionImportPlugin_48", "taxc-tdm-formplugin", new Object[0])));
                    }
                }
                if ("102".equals(wrwlbNumber)) {
                    // Template 2 additionally accepts code 405 in each category and kind rule, so
                    // the same name can pass on template 2 and fail on template 1 or 3.
                    if ("2".equals(templatefrom)) {
                        if (!("407".equals(wrwmcNumber) || "405".equals(wrwmcNumber) || 1215010325099995137L == wrwmcParentId)) {
                            //  当前污染物名称与污染物类别不匹配，请修改。
                            importlogs.add(new ImportLogger.ImportLog(ResManager.loadKDString("当前污染物名称与污染物类别不匹配，请修改。", "NewAirWaterPollutionImportPlugin_50", "taxc-tdm-formplugin", new Object[0])));
                        }
                    } else {
                        if (!("407".equals(wrwmcNumber) || 1215010325099995137L == wrwmcParentId)) {
                            //  当前污染物名称与污染物类别不匹配，请修改。
                            importlogs.add(new ImportLogger.ImportLog(ResManager.loadKDString("当前污染物名称与污染物类别不匹配，请修改。", "NewAirWaterPollutionImportPlugin_50", "taxc-tdm-formplugin", new Object[0])));
                        }
                    }
                }

                // Kinds 301 and 302 each have their own parent id; with any other kind neither
                // name block runs, and only the kind rule above reports the row.
                if ("101".equals(wrwlbNumber) && swrwzl != null && "301".equals(swrwzlNumber)) {
                    if ("2".equals(templatefrom)) {
                        if (!("407".equals(wrwmcNumber) || "405".equals(wrwmcNumber) || 1215018534896427010L == wrwmcParentId)) {
                            //  当前污染物名称与污染物类别不匹配，请修改。
                            importlogs.add(new ImportLogger.ImportLog(ResManager.loadKDString("当前污染物名称与污染物类别不匹配，请修改。", "NewAirWaterPollutionImportPlugin_50", "taxc-tdm-formplugin", new Object[0])));
                        }
                    } else {
                        if (!("407".equals(wrwmcNumber) || 1215018534896427010L == wrwmcParentId)) {
                            //  当前污染物名称与污染物类别不匹配，请修改。
                            importlogs.add(new ImportLogger.ImportLog(ResManager.loadKDString("当前污染物名称与污染物类别不匹配，请修改。", "NewAirWaterPollutionImportPlugin_50", "taxc-tdm-formplugin", new Object[0])));
                        }
                    }

                }
                if ("101".equals(wrwlbNumber) && swrwzl != null && "302".equals(swrwzlNumber)) {
                    if ("2".equals(templatefrom)) {
                        if (!("407".equals(wrwmcNumber) || "405".equals(wrwmcNumber) || 1215020474711792640L == wrwmcParentId)) {
                            //  当前污染物名称与污染物类别不匹配，请修改。
                            importlogs.add(new ImportLogger.ImportLog(ResManager.loadKDString("当前污染物名称与污染物类别不匹配，请修改。", "NewAirWaterPollutionImportPlugin_50", "taxc-tdm-formplugin", new Object[0])));
                        }
                    } else {
                        if (!("407".equals(wrwmcNumber) || 1215020474711792640L == wrwmcParentId)) {
                            //  当前污染物名称与污染物类别不匹配，请修改。
                            importlogs.add(new ImportLogger.ImportLog(ResManager.loadKDString("当前污染物名称与污染物类别不匹配，请修改。", "NewAirWaterPollutionImportPlugin_50", "taxc-tdm-formplugin", new Object[0])));
                        }
                    }
                }
            } else if (Lists.newArrayList("4", "5").contains(templatefrom)) {
                // Templates 4 and 5 allow only category 101, with kind 303 for template 4 and 304
                // for template 5; a template 5 row left on the default kind 408 is logged here.
                if (!"101".equals(wrwlbNumber)) {
                    // 当前污染物类别不适用本模板，请修改。
                    importlogs.add(new ImportLogger.ImportLog(ResManager.loadKDString("当前污染物类别不适用本模板，请修改。", "NewAirWaterPollutionImportPlugin_47", "taxc-tdm-formplugin", new Object[0])));
                }
                if (!(("303".equals(swrwzlNumber) && "4".equals(templatefrom))
                        || ("304".equals(swrwzlNumber) && "5".equals(templatefrom)))) {
                    //  当前污染物名称与污染物类别不匹配，请修改。
                    importlogs.add(new ImportLogger.ImportLog(ResManager.loadKDString("当前污染物名称与污染物类别不匹配，请修改。", "NewAirWaterPollutionImportPlugin_50", "taxc-tdm-formplugin", new Object[0])));
                }
            }

            // 污染物名称是否适用本模板
            if ("1".equals(templatefrom) || "2".equals(templatefrom) || "3".equals(templatefrom)) {
                // Each template accepts only names whose parent entry is one of its fixed ids:
                // templates 1 to 3 share three parents, templates 4 and 5 have one each, and
                // template 6 has no rule here.
                if (!(1215018534896427010L == wrwmcParentId || 1215020474711792640L == wrwmcParentId || 1215010325099995137L == wrwmcParentId)) {
                    // 当前污染物名称不适用本模板，请重新选择模板。
                    importlogs.add(new ImportLogger.ImportLog(ResManager.loadKDString("当前污染物名称不适用本模板，请重新选择模板。", "NewAirWaterPollutionImportPlugin_10", "taxc-tdm-formplugin", new Object[0])));
                }
            } else if ("4".equals(templatefrom)) {
                if (1215033989380037676L != wrwmcParentId) {
                    // 当前污染物名称不适用本模板，请重新选择模板。
                    importlogs.add(new ImportLogger.ImportLog(ResManager.loadKDString("当前污染物名称不适用本模板，请重新选择模板。", "NewAirWaterPollutionImportPlugin_10", "taxc-tdm-formplugin", new Object[0])));
                }

                // The multiple sdcbbs is required for code 101212302 and refused for every other
                // name, since it multiplies the flow volume only for that code.
                if ("101212302".equals(wrwmcNumber) && StringUtils.isEmpty((String) data.get("sdcbbs"))) {
                    // 污染物为色度时，需要录入色度超标倍数
                    importlogs.add(new ImportLogger.ImportLog(ResManager.loadKDString("污染物为色度时，需要录入色度超标倍数的值，且不可为负数", "NewAirWaterPollutionImportPlugin_11", "taxc-tdm-formplugin", new Object[0])));
                }
                if (!"101212302".equals(wrwmcNumber) && StringUtils.isNotEmpty((String) data.get("sdcbbs"))) {
                    // “当前污染物不是色度，不需要录入色度超标倍数”
                    importlogs.add(new ImportLogger.ImportLog(ResManager.loadKDString("当前污染物不是色度，不需要录入色度超标倍数。", "NewAirWaterPollutionImportPlugin_12", "taxc-tdm-formplugin", new Object[0])));
                }

            } else if ("5".equals(templatefrom)) {
                if (1215035712626515976L != wrwmcParentId) {
                    // 当前污染物名称不适用本模板，请重新选择模板。
                    importlogs.add(new ImportLogger.ImportLog(ResManager.loadKDString("当前污染物名称不适用本模板，请重新选择模板。", "NewAirWaterPollutionImportPlugin_10", "taxc-tdm-formplugin", new Object[0])));
                }
            }

            // Name code 407 requires hygcpfwrwmc and any other code forbids it; code 405 has the
            // same rule for sbbnum. Whichever text applies becomes the saved wrwname.
            String hygcpfwrwmc = (String) data.get("hygcpfwrwmc");
            // 当污染物为海洋工程排放物时，需要录入海洋工程排放污染物名称的值
            if ("407".equals(wrwmcNumber) && StringUtils.isEmpty(hygcpfwrwmc)) {
                importlogs.add(new ImportLogger.ImportLog(ResManager.loadKDString("请录入海洋工程排放污染物名称", "NewAirWaterPollutionImportPlugin_13", "taxc-tdm-formplugin", new Object[0])));
            }
            // 当污染物不是海洋工程排放物时，不需要录入海洋工程排放污染物名称的值
            if (!"407".equals(wrwmcNumber) && !StringUtils.isEmpty(hygcpfwrwmc)) {
                importlogs.add(new ImportLogger.ImportLog(ResManager.loadKDString("当前污染物不需要填写“海洋工程排放污染物名称”", "NewAirWaterPollutionImportPlugin_14", "taxc-tdm-formplugin", new Object[0])));
            }
            String sbbnum = (String) data.get("sbbnum");
            // 当污染物为产排污系数的污染物名称时，需要录入产排污系数的污染物名称的值
            if ("405".equals(wrwmcNumber) && StringUtils.isEmpty(sbbnum)) {
                importlogs.add(new ImportLogger.ImportLog(ResManager.loadKDString("请录入产排污系数的污染物名称", "NewAirWaterPollutionImportPlugin_15", "taxc-tdm-formplugin", new Object[0])));
            }
            // 当污染物不是产排污系数的污染物名称时，不需要录入产排污系数的污染物名称的值
            if (!"405".equals(wrwmcNumber) && !StringUtils.isEmpty(sbbnum)) {
                importlogs.add(new ImportLogger.ImportLog(ResManager.loadKDString("当前污染物不需要填写“产排污系数的污染物名称”", "NewAirWaterPollutionImportPlugin_16", "taxc-tdm-formplugin", new Object[0])));
            }

            // Second gate: the outlet lookups below run only on rows that passed every pairing
            // rule.
            if (importlogs.size() > 0) {
                return IImportPlugin.super.importData(data, option, importlogs);
            }

            // The outlet filters key on the org's internal id, the name entry id and the
            // tax-source number.
            QFilter orgidFilter = new QFilter("org", "=", orgObject.getLong("orgid.id"));
            QFilter wrwmcFilter = new QFilter("entryentity.wrwmc", "=", wrwmcObject.get("id"));
            String wrwname = wrwmcObject.getString("projectname");
            // For codes 407 and 405 the saved name is the free text entered by the user instead of
            // the entry's projectname.
            if ("407".equals(wrwmcNumber)) { // 海洋工程排放
                wrwname = hygcpfwrwmc;
            }
            if ("405".equals(wrwmcNumber)) { // 产排污系数的污染物名称
                wrwname = sbbnum;
            }
            QFilter numberFilter = new QFilter("number", "=", number);
            // The category number is resolved again to its entry id because the outlet entry
            // stores ids.
            DynamicObject wrwlbObject = QueryServiceHelper.queryOne("tpo_hbs_bizdef_entry", "id", new QFilter[]{new QFilter("number", "=", wrwlbNumber)});
            if (wrwlbObject == null) {
                // 当前污染物类别不适用本模板，请修改。
                importlogs.add(new ImportLogger.ImportLog(ResManager.loadKDString("当前污染物类别不适用本模板，请修改。", "NewAirWaterPollutionImportPlugin_47", "taxc-tdm-formplugin", new Object[0])));
                return IImportPlugin.super.importData(data, option, importlogs);
            }
            QFilter wrwlbFilter = new QFilter("entryentity.wrwlb", "=", wrwlbObject.getLong("id"));
            // The kind joins the filter only when its number resolves to an entry; otherwise the
            // outlet is matched on category alone.
            if (swrwzl != null) {
                DynamicObject swrzlObject = QueryServiceHelper.queryOne("tpo_hbs_bizdef_entry", "id", new QFilter[]{new QFilter("number", "=", swrwzlNumber)});
                if (swrzlObject != null) {
                    // and() folds category and kind into one filter, so the query below still
                    // takes four filters.
                    wrwlbFilter = new QFilter("entryentity.wrwlb", "=", wrwlbObject.getLong("id")).and(new QFilter("entryentity.swrwzl", "=", swrzlObject.getLong("id")));
                }
            }

            // The query returns the outlet's entry fields flattened into rows; only the first row
            // is used below.
            DynamicObjectCollection tdmPollutionBasedataList = QueryServiceHelper.query("tcret_pollution_basedata",
                    "id,pfksszgswjg,number,pfknum,name,startdate,enddate,entryentity.wrwlb,entryentity.swrwzl,entryentity.wrwmc,entryentity.zszm,entryentity.wrwpfljsff,enable",
                    new QFilter[]{orgidFilter, wrwmcFilter, numberFilter, wrwlbFilter});
            // No matching outlet stops the row, since every later link and method check needs one.
            if (CollectionUtils.isEmpty(tdmPollutionBasedataList)) {
                // 当前排污口数据不存在，请先在【排污口基础信息】中维护排污口数据，再维护水和大气污染物的税源数据
                importlogs.add(new ImportLogger.ImportLog(ResManager.loadKDString("当前排污口数据不存在，请先在【排污口基础信息】中维护排污口数据，再维护水和大气污染物的税源数据。", //
                        "NewAirWaterPollutionImportPlugin_21", "taxc-tdm-formplugin", new Object[0])));
                return IImportPlugin.super.importData(data, option, importlogs);
            }
            DynamicObject tdmPollutionBasedata = tdmPollutionBasedataList.get(0);
            // enable must be the text "1"; any other state is logged, but the row continues.
            if (!"1".equals(tdmPollutionBasedata.getString("enable"))) {
                // 当前排污口数据的数据状态不可用，请前往【排污口基础信息】中修改。
                importlogs.add(new ImportLogger.ImportLog(ResManager.loadKDString("当前排污口数据的数据状态不可用，请前往【排污口基础信息】中修改。", "NewAirWaterPollutionImportPlugin_22", "taxc-tdm-formplugin", new Object[0])));
            }
            Date startDate = tdmPollutionBasedata.getDate("startdate");
            Date endDate = tdmPollutionBasedata.getDate("enddate");
            // Strict after and before, so a month equal to either bound passes.
            if (monthDate.after(endDate) || monthDate.before(startDate)) {
                // 税款所属月份与税源编号的有效期不匹配，请检查排污口基础信息资料。
                importlogs.add(new ImportLogger.ImportLog(ResManager.loadKDString("税款所属月份与税源编号的有效期不匹配，请检查排污口基础信息资料。", "NewAirWaterPollutionImportPlugin_65", "taxc-tdm-formplugin", new Object[0])));
            }
            // 排污口数据的污染物类别、水污染种类校验
            if ("4".equals(templatefrom)) {
                // The outlet's category and kind ids must fit the template. Templates 4 and 5 each
                // demand one fixed kind under the same category id. All other templates accept one
                // category outright, or the other category with one of two kinds.
                if (!("4".equals(templatefrom) && (1215008151309769728L == tdmPollutionBasedata.getLong("entryentity.wrwlb") //
                        && 1215009637242625027L == tdmPollutionBasedata.getLong("entryentity.swrwzl")))) {
                    // 当前排污口数据的污染物类别不是PH值、色度、大肠菌群数、余氯量水污染物，请更换引入模板或前往【排污口基础信息】中修改。
                    importlogs.add(new ImportLogger.ImportLog(ResManager.loadKDString("当前排污口数据的污染物类别不是PH值、色度、大肠菌群数、余氯量水污染物，请更换引入模板或前往【排污口基础信息】中修改。", //
                            "NewAirWaterPollutionImportPlugin_24", "taxc-tdm-formplugin", new Object[0])));
                }
            } else if ("5".equals(templatefrom)) {
                if (!(1215008151309769728L == tdmPollutionBasedata.getLong("entryentity.wrwlb") //
                        && 1215009637242625028L == tdmPollutionBasedata.getLong("entryentity.swrwzl"))) {
                    // 当前排污口数据的污染物类别水污染物中的禽畜养殖业、小型企业和第三产业污染物，请更换引入模板或前往【排污口基础信息】中修改。
                    importlogs.add(new ImportLogger.ImportLog(ResManager.loadKDString("当前排污口数据的污染物类别水污染物中的禽畜养殖业、小型企业和第三产业污染物，请更换引入模板或前往【排污口基础信息】中修改。", //
                            "NewAirWaterPollutionImportPlugin_54", "taxc-tdm-formplugin", new Object[0])));
                }
            } else {
                if (!(1215008151309769729L == tdmPollutionBasedata.getLong("entryentity.wrwlb") || //
                        1215008151309769728L == tdmPollutionBasedata.getLong("entryentity.wrwlb") //
                                && (1215009637242625025L == tdmPollutionBasedata.getLong("entryentity.swrwzl") //
                                || 1215009637242625026L == tdmPollutionBasedata.getLong("entryentity.swrwzl")))) {
                    // 当前排污口数据的污染物类别不是一类水、二类水或大气污染物，请更换引入模板或前往【排污口基础信息】中修改。
                    importlogs.add(new ImportLogger.ImportLog(ResManager.loadKDString("当前排污口数据的污染物类别不是一类水、二类水或大气污染物，请更换引入模板或前往【排污口基础信息】中修改。", //
                            "NewAirWaterPollutionImportPlugin_23", "taxc-tdm-formplugin", new Object[0])));
                }
            }
            // 校验减免性质代码是否存在
            JSONObject jmxzdmhxmmc = (JSONObject) data.get("jmxzdmhxmmc");
            // The helper checks that the relief code exists; a failure names the code in the
            // message.
            if (jmxzdmhxmmc != null) {
                boolean exist = TaxsoureceImportServiceHelper.isExistDeduction(jmxzdmhxmmc.getString("number"));
                if (!exist) {
                    importlogs.add(new ImportLogger.ImportLog(String.format(ResManager.loadKDString("“减免性质代码和项目名称”下“减免性质代码=%s”引入不成功。可能的原因是：1、减免性质代码不正确；2、不符合基础资料字段查询条件。", "NewAirWaterPollutionImportPlugin_67", "taxc-tdm-formplugin", new Object[0]), jmxzdmhxmmc.getString("number"))));
                }
            }
            // 适用模板与排污口的污染物排放量计算方法校验
            if ("1".equals(templatefrom)) {
                // The outlet's calculation method id must match: two ids are allowed for template
                // 1 and one each for templates 2 and 3. Template 4 instead rejects one method id
                // combined with a relief code, and another method id outright. Templates 5 and 6
                // have no method rule.
                if (!(1215009051147361281L == tdmPollutionBasedata.getLong("entryentity.wrwpfljsff") //
                        || 1215009051147361282L == tdmPollutionBasedata.getLong("entryentity.wrwpfljsff"))) {
                    // 当前排污口数据的污染物排放量计算方法不是监测计算法，请更换引入模板或前往【排污口基础信息】中修改。
                    importlogs.add(new ImportLogger.ImportLog(ResManager.loadKDString("当前排污口数据的污染物排放量计算方法不是监测计算法，请更换引入模板或前往【排污口基础信息】中修改。", //
                            "NewAirWaterPollutionImportPlugin_27", "taxc-tdm-formplugin", new Object[0])));
                }
            } else if ("2".equals(templatefrom)) {
                if (!(1215009051147361283L == tdmPollutionBasedata.getLong("entryentity.wrwpfljsff"))) {
                    // 当前排污口数据的污染物排放量计算方法不是产排污系数法，请更换引入模板或前往【排污口基础信息】中修改。
                    importlogs.add(new ImportLogger.ImportLog(ResManager.loadKDString("当前排污口数据的污染物排放量计算方法不是产排污系数法，请更换引入模板或前往【排污口基础信息】中修改。", //
                            "NewAirWaterPollutionImportPlugin_29", "taxc-tdm-formplugin", new Object[0])));

                }

                // “产污系数”、“排污系数”必须且只能录入其中一个
                if ((data.get("cwxs") == null || data.get("pwxs") != null) && (data.get("pwxs") == null || data.get("cwxs") != null)) {
                    // The condition holds when both coefficients are missing or both are given;
                    // for example cwxs "1.2" with no pwxs makes both halves false and passes.
                    // Otherwise the row stops, because the template 2 arithmetic uses exactly one
                    // of them.
                    importlogs.add(new ImportLogger.ImportLog(ResManager.loadKDString("“产污系数”、“排污系数”二者只能有一个字段需要录入（必录）不为负数的数值。", //
                            "NewAirWaterPollutionImportPlugin_30", "taxc-tdm-formplugin", new Object[0])));
                    return IImportPlugin.super.importData(data, option, importlogs);
                }

            } else if ("3".equals(templatefrom)) {
                if (!(1215009051147361284L == tdmPollutionBasedata.getLong("entryentity.wrwpfljsff"))) {
                    // 当前排污口数据的污染物排放量计算方法不是物料衡算法，请更换引入模板或前往【排污口基础信息】中修改。
                    importlogs.add(new ImportLogger.ImportLog(ResManager.loadKDString("当前排污口数据的污染物排放量计算方法不是物料衡算法，请更换引入模板或前往【排污口基础信息】中修改。", //
                            "NewAirWaterPollutionImportPlugin_31", "taxc-tdm-formplugin", new Object[0])));
                }


            } else if ("4".equals(templatefrom)) {
                if (1215009051147361284L == tdmPollutionBasedata.getLong("entryentity.wrwpfljsff") //
                        && jmxzdmhxmmc != null) {
                    // 当前税源的污染物排放量计算方法为物料衡算法，不能享受减免政策优惠。
                    importlogs.add(new ImportLogger.ImportLog(ResManager.loadKDString("当前税源的污染物排放量计算方法为物料衡算法，不能享受减免政策优惠。", "NewAirWaterPollutionImportPlugin_32", "taxc-tdm-formplugin", new Object[0])));
                }
                if (1215009051147361285L == tdmPollutionBasedata.getLong("entryentity.wrwpfljsff")) {
                    importlogs.add(new ImportLogger.ImportLog(ResManager.loadKDString("当前排污口数据的污染物排放量计算方法不能是抽样测算，请更换引入模板或前往【排污口基础信息】中修改。", //
                            "NewAirWaterPollutionImportPlugin_44", "taxc-tdm-formplugin", new Object[0])));
                }
            }
            //适用模板不是1时，减免性质不能为16064006/16064007
            if (!"1".equals(templatefrom) && jmxzdmhxmmc != null && ("16064006".equals(jmxzdmhxmmc.get("number")) || "16064007".equals(jmxzdmhxmmc.get("number")))) {
                // 该减免政策仅适用于自动监测或监测机构监测的污染物，请重新选择。
                importlogs.add(new ImportLogger.ImportLog(ResManager.loadKDString("该减免政策仅适用于自动监测或监测机构监测的污染物，请重新选择。", "NewAirWaterPollutionImportPlugin_33", "taxc-tdm-formplugin", new Object[0])));
            }

            // 减免性质为16064003时，核对税务组织是否为城乡污水集中处理场所/生活垃圾集中处理场所
            if (jmxzdmhxmmc != null && "16064003".equals(jmxzdmhxmmc.get("number")) && orgObject != null) {
                // Code 16064003 is accepted only when the helper finds one of the two facility
                // flags on the org's first environment-tax entry.
                if (!isCxwsjzclcsOrshljjzclcs(orgObject.getLong("orgid.id"))) {
                    // 请确认当前税务组织是否为城乡污水集中处理场所或生活垃圾集中处理场所，请确认税种卡片信息。
                    importlogs.add(new ImportLogger.ImportLog(ResManager.loadKDString("请确认当前税务组织是否为城乡污水集中处理场所或生活垃圾集中处理场所，请确认税种卡片信息。", "NewAirWaterPollutionImportPlugin_34", "taxc-tdm-formplugin", new Object[0])));
                }
            }


            // The pollution equivalent value comes from the sub-item entry when one was found,
            // else from the pollutant name entry; qFilters matches the detail row by that id.
            DynamicObject tpoHbsBizdef;
            QFilter[] qFilters = new QFilter[1];
            if (wrwzszm != null && !StringUtils.isEmpty(wrwzszm.getString("number")) && wrwzszmObject != null) {
                qFilters[0] = new QFilter("entry_detail.id", "in", wrwzszmObject.getLong("id"));
            } else if (wrwmcObject != null) {
                qFilters[0] = new QFilter("entry_detail.id", "in", wrwmcObject.getLong("id"));
            }
            // 有征收子目时取征收子目的污染当量值，否则取污染物名称的
            tpoHbsBizdef = QueryServiceHelper.queryOne("tpo_hbs_bizdef", "entry_detail.value", qFilters);
            // Only a positive value replaces wrwdlz, stored as text with 10 decimals; a missing or
            // non-positive one leaves the spreadsheet value, which is parsed near the end.
            if (tpoHbsBizdef != null && tpoHbsBizdef.getBigDecimal("entry_detail.value") != null && BigDecimal.ZERO.compareTo(tpoHbsBizdef.getBigDecimal("entry_detail.value")) < 0) {
                data.put("wrwdlz", tpoHbsBizdef.getBigDecimal("entry_detail.value").setScale(10, RoundingMode.HALF_UP).toString());
            }
            // 同组织、同月份、同税源编号、同污染物的税源数据已存在时不允许重复引入
            QFilter taxPeriodFilter = new QFilter("month", "=", DateUtils.getFirstDateOfMonth(DateUtils.stringToDate2(month)));
            // The duplicate key is the org, the first day of the month, the tax-source number, the
            // name id and the outlet's category and kind ids.
            QFilter taxNumberFilter = new QFilter("number", "=", number);
            QFilter wrwmcnameFilter = new QFilter("wrwmc", "=", wrwmcObject.getLong("id"));
            QFilter wrwlb2Filter = new QFilter("wrwlb", "=", tdmPollutionBasedata.get("entryentity.wrwlb"));
            QFilter swrwzlFilter = new QFilter("swrzl", "=", tdmPollutionBasedata.get("entryentity.swrwzl"));

            // Skipped when the import type option is "override"; otherwise an existing record is
            // logged with the first seven characters of the month text.
            if (!Objects.equals("override", option.get("importtype")) && QueryServiceHelper.exists(TDM_POLLUTION_AIR_WATER, new QFilter[]{orgidFilter, taxPeriodFilter, taxNumberFilter, wrwmcnameFilter, wrwlb2Filter, swrwzlFilter})) {
                // %s已存在当前税源数据，请勿重复引入。
                importlogs.add(new ImportLogger.ImportLog(String.format(ResManager.loadKDString("%s已存在当前税源数据，请勿重复引入。", "NewAirWaterPollutionImportPlugin_35", "taxc-tdm-formplugin", new Object[0]), month.substring(0, 7))));
            }

            //适用模板为“产排污系数法:2”，按照输入的污染物单位--计算污染物排放量wrwpfl
            if ("2".equals(templatefrom)) {
                // 污染物排放量 = 计算基数 * 系数 * 单位换算值
                String wrwdw = (String) data.get("wrwdw");
                // Template 2: wrwpfl = jsjc × coefficient × unit factor. cwxs is used when
                // present, else pwxs, and syxs records which field was used. Example: jsjc 200,
                // pwxs 0.5, unit "ton": 200 × 0.5 × 1000 = 100000.000000000 at scale 9.
                BigDecimal jsjc = (BigDecimal) data.get("jsjc");

                BigDecimal pwxs;
                if (data.get("cwxs") == null) {
                    pwxs = new BigDecimal((String) data.get("pwxs")).setScale(8, RoundingMode.HALF_UP);
                    data.put("syxs", "pwxs");
                } else {
                    pwxs = new BigDecimal((String) data.get("cwxs")).setScale(8, RoundingMode.HALF_UP);
                    data.put("syxs", "cwxs");
                }
                BigDecimal hsz;
                // "ton" gives 1000, "kg" gives 1, "g" gives 0.001, and any other unit text gives
                // 0.000001.
                if ("ton".equals(wrwdw)) {
                    hsz = BigDecimal.valueOf(1000);
                } else if ("kg".equals(wrwdw)) {
                    hsz = BigDecimal.ONE;
                } else if ("g".equals(wrwdw)) {
                    hsz = BigDecimal.valueOf(0.001);
                } else {
                    hsz = BigDecimal.valueOf(0.000001);
                }

                data.put("wrwpfl", jsjc.multiply(pwxs).multiply(hsz).setScale(9, RoundingMode.HALF_UP).toString());
            }

            // Holds the value beforeImportData copied from the outlet, or the sheet's own value,
            // or nothing.
            String bzndz = (String) data.get("bzndz");

            BigDecimal bzndzNumber = BigDecimal.ZERO;

            // Parsed without a guard because the first gate already rejected a blank dwse.
            BigDecimal dwseNumber = new BigDecimal(dwse).setScale(6, RoundingMode.HALF_UP);
            if ("4".equals(templatefrom)) {
                String emissions = (String) data.get("emissions");
                BigDecimal emissionsNumber = new BigDecimal(emissions).setScale(6, RoundingMode.HALF_UP);
                data.put("emissions", emissionsNumber);
                // For code 101212302, wrwpfl = flow volume × sdcbbs at scale 9, e.g. 10 × 2.5 =
                // 25.000000000; other names use the flow volume itself.
                if ("101212302".equals(wrwmcNumber)) {
                    BigDecimal sdcbbsNumber = new BigDecimal((String) data.get("sdcbbs")).setScale(8, RoundingMode.HALF_UP);
                    data.put("sdcbbs", sdcbbsNumber);
                    BigDecimal wrwpfl4 = emissionsNumber.multiply(sdcbbsNumber).setScale(9, RoundingMode.HALF_UP);
                    data.put("wrwpfl", wrwpfl4.toString());
                } else {
                    data.put("wrwpfl", emissionsNumber.toString());
                }
            }

            // Third gate, catching the outlet, relief-code and duplicate messages before any
            // relief is computed.
            if (importlogs.size() > 0) {
                return IImportPlugin.super.importData(data, option, importlogs);
            }

            // jmbl is the share of tax relieved: 0 for none, 0.25, 0.5, or 1 for full relief.
            BigDecimal jmbl = BigDecimal.ZERO;
            // Template 1 parses the concentrations at scale 8; a blank bzndz leaves bzndzNumber at
            // zero, which fails both relief ranges below.
            if ("1".equals(templatefrom)) {
                // emissions scndz yjndz zgndz
                String emissions = (String) data.get("emissions");
                String scndz = (String) data.get("scndz");
                String yjndz = (String) data.get("yjndz");
                String zgndz = (String) data.get("zgndz");

                BigDecimal emissionsNumber = new BigDecimal(emissions).setScale(6, RoundingMode.HALF_UP);
                // Each parsed value replaces its text in data, so the saved record carries the
                // scaled numbers.
                data.put("emissions", emissionsNumber);
                BigDecimal scndzNumber = new BigDecimal(scndz).setScale(8, RoundingMode.HALF_UP);
                data.put("scndz", scndzNumber);
                BigDecimal yjndzNumber = new BigDecimal(yjndz).setScale(8, RoundingMode.HALF_UP);
                data.put("yjndz", yjndzNumber);
                BigDecimal zgndzNumber = new BigDecimal(zgndz).setScale(8, RoundingMode.HALF_UP);
                data.put("zgndz", zgndzNumber);
                if (!StringUtils.isEmpty(bzndz)) {
                    bzndzNumber = new BigDecimal(bzndz).setScale(8, RoundingMode.HALF_UP);
                }
                if (jmxzdmhxmmc != null) {
                    String jmxzdmhxmmcNumber = jmxzdmhxmmc.getString("number");
                    // Code 16064006 requires zgndz ≤ bzndz and 0.5·bzndz ≤ yjndz < 0.7·bzndz,
                    // giving ratio 0.25. Code 16064007 requires zgndz ≤ bzndz and yjndz <
                    // 0.5·bzndz, giving 0.5. Example: with bzndz 100 and zgndz 90, yjndz 60 fits
                    // 16064006 and yjndz 40 fits 16064007. A stated code that does not fit stops
                    // the row.
                    if ("16064006".equals(jmxzdmhxmmcNumber)) {
                        // 最高浓度不高于标准浓度，且月均浓度不低于标准浓度的50%、低于70%时，减按75%征收
                        if (bzndzNumber.compareTo(zgndzNumber) < 0 || //
                                yjndzNumber.compareTo(bzndzNumber.multiply(BigDecimal.valueOf(0.5))) < 0 || //
                                yjndzNumber.compareTo(bzndzNumber.multiply(BigDecimal.valueOf(0.7))) >= 0) {
                            // 当前排放数据不满足减免税政策条件，请确认已录入的信息。
                            importlogs.add(new ImportLogger.ImportLog(ResManager.loadKDString("当前排放数据不满足减免税政策条件，请确认已录入的信息。", "NewAirWaterPollutionImportPlugin_42", "taxc-tdm-formplugin", new Object[0])));
                            return IImportPlugin.super.importData(data, option, importlogs);
                        }
                        jmbl = BigDecimal.valueOf(0.25);
                    } else if ("16064007".equals(jmxzdmhxmmcNumber)) {
                        // 最高浓度不高于标准浓度，且月均浓度低于标准浓度的50%时，减按50%征收
                        if (bzndzNumber.compareTo(zgndzNumber) < 0 || //
                                yjndzNumber.compareTo(bzndzNumber.multiply(BigDecimal.valueOf(0.5))) >= 0) {
                            // 当前排放数据不满足减免税政策条件，请确认已录入的信息。
                            importlogs.add(new ImportLogger.ImportLog(ResManager.loadKDString("当前排放数据不满足减免税政策条件，请确认已录入的信息。", "NewAirWaterPollutionImportPlugin_42", "taxc-tdm-formplugin", new Object[0])));
                            return IImportPlugin.super.importData(data, option, importlogs);
                        }
                        jmbl = BigDecimal.valueOf(0.5);
                    }
                }
                // 有检测报告时，按浓度值自动带出减免性质和减免比例
                if (!(data.get("testreport") == null) && (Boolean) data.get("testreport")) {
                    // With a test report and all three concentrations positive, the code is chosen
                    // from the values. The two ranges don't overlap, so at most one assignment
                    // happens. The new map replaces the user's entry, which makes the identity
                    // test below fail and keeps this ratio. Example: bzndz 100, zgndz 100, yjndz
                    // 40 yields 16064007 and 0.5.
                    if (BigDecimal.ZERO.compareTo(zgndzNumber) < 0 && BigDecimal.ZERO.compareTo(bzndzNumber) < 0 && BigDecimal.ZERO.compareTo(yjndzNumber) < 0) {
                        Map<Object, Object> jmxzdmhxmmcAdd = new HashMap<>();
                        jmxzdmhxmmcAdd.put("importprop", "number");
                        if (bzndzNumber.compareTo(zgndzNumber) >= 0 && //
                                yjndzNumber.compareTo(bzndzNumber.multiply(BigDecimal.valueOf(0.5))) >= 0 && //
                                yjndzNumber.compareTo(bzndzNumber.multiply(BigDecimal.valueOf(0.7))) < 0) {
                            jmxzdmhxmmcAdd.put("number", "16064006");
                            data.put("jmxzdmhxmmc", jmxzdmhxmmcAdd);
                            jmbl = BigDecimal.valueOf(0.25);
                        }
                        if (bzndzNumber.compareTo(zgndzNumber) >= 0 && //
                                yjndzNumber.compareTo(bzndzNumber.multiply(BigDecimal.valueOf(0.5))) < 0) {
                            jmxzdmhxmmcAdd.put("number", "16064007");
                            data.put("jmxzdmhxmmc", jmxzdmhxmmcAdd);
                            jmbl = BigDecimal.valueOf(0.5);
                        }
                    }
                }
                // Normalises the sheet's emission amount to text at scale 9.
                data.put("wrwpfl", new BigDecimal(wrwpfl).setScale(9, RoundingMode.HALF_UP).toString());
            }
            if ("5".equals(templatefrom)) {
                // Template 5: wrwpfl = tzl × qcpwxs at scale 9, e.g. 3 × 0.4 = 1.200000000.
                data.put("wrwpfl", new BigDecimal((String) data.get("tzl")).multiply(new BigDecimal((String) data.get("qcpwxs"))).setScale(9, RoundingMode.HALF_UP).toString());
            }

            // This reads the code as the row first held it. It is skipped when a code derived from
            // the test report above replaced it, so that code keeps the ratio set with it.
            if (jmxzdmhxmmc != null && data.get("jmxzdmhxmmc") == jmxzdmhxmmc) {
                String jmxzdmhxmmcNumber = jmxzdmhxmmc.getString("number");
                // Any other non-empty code grants full relief; the two concentration codes keep
                // the ratio set above.
                if (StringUtils.isNotEmpty(jmxzdmhxmmcNumber) && !("16064006".equals(jmxzdmhxmmcNumber) || "16064007".equals(jmxzdmhxmmcNumber))) {
                    jmbl = BigDecimal.ONE; // 100% 免征
                }

                // Code 16064004 first gets ratio 1 above, then is dropped from the row with its
                // ratio reset to 0.
                if ("16064004".equals(jmxzdmhxmmcNumber)) {
                    data.remove("jmxzdmhxmmc");
                    jmbl = BigDecimal.ZERO;
                }
            }

            if ("6".equals(templatefrom)) {
                // 污染物排放量 = 工程建设面积 * 特征污染物系数
                BigDecimal constructionarea = data.get("constructionarea") == null ? BigDecimal.ZERO : new BigDecimal((String) data.get("constructionarea"));
                BigDecimal characteristiccoefficien = data.get("characteristiccoefficien") == null ? BigDecimal.ZERO : new BigDecimal((String) data.get("characteristiccoefficien"));
                data.put("wrwpfl", constructionarea.multiply(characteristiccoefficien).toString());
                // 有征收子目时，排污口数据中也需要存在该征收子目
                if (wrwzszmObject != null) {
                    // A sub-item on template 6 must also appear on the matching outlet record,
                    // checked with the same outlet filters plus the sub-item.
                    QFilter wrwzszmFilter = new QFilter("entryentity.zszm", "=", wrwzszmObject.get("id"));

                    boolean existsWrwzszm = QueryServiceHelper.exists("tcret_pollution_basedata", new QFilter[]{orgidFilter, wrwmcFilter, numberFilter, wrwlbFilter, wrwzszmFilter});
                    if (!existsWrwzszm) {
                        // 税源编号与征收子目不匹配。
                        importlogs.add(new ImportLogger.ImportLog(ResManager.loadKDString("税源编号与征收子目不匹配。", "NewAirWaterPollutionImportPlugin_68", "taxc-tdm-formplugin", new Object[0])));
                        return IImportPlugin.super.importData(data, option, importlogs);
                    }
                }
            }

            // The month is stored as the first day of that month, and monthend as its last day.
            data.put("month", DateUtils.format(DateUtils.getFirstDateOfMonth(DateUtils.stringToDate2(month))));
            data.put("monthend", DateUtils.format(DateUtils.getLastDateOfMonth1(DateUtils.stringToDate2(month))));
            // 引入时直接关联该排污口数据
            Map<Object, Object> number1Map = new HashMap<>();
            // Links to the outlet by id rather than number, so the exact record found above is
            // referenced.
            number1Map.put("importprop", "id");
            number1Map.put("id", tdmPollutionBasedata.get("id"));
            data.put("number1", number1Map);
            data.put("name", tdmPollutionBasedata.get("name"));
            Map<Object, Object> pfksszgswjgMap = new HashMap<>();
            pfksszgswjgMap.put("importprop", "id");
            pfksszgswjgMap.put("id", tdmPollutionBasedata.get("pfksszgswjg"));
            data.put("pfksszgswjg", pfksszgswjgMap);
            data.put("pfknum", tdmPollutionBasedata.get("pfknum"));
            data.put("wrwname", wrwname);
            Map<Object, Object> wrwpfljsffMap = new HashMap<>();
            wrwpfljsffMap.put("importprop", "id");
            wrwpfljsffMap.put("id", tdmPollutionBasedata.get("entryentity.wrwpfljsff"));
            data.put("wrwpfljsff", wrwpfljsffMap);
            // wrwdlz is text at this point, from the lookup above or from the sheet, and is
            // replaced by a BigDecimal at scale 10.
            data.put("wrwdlz", new BigDecimal((String) data.get("wrwdlz")).setScale(10, RoundingMode.HALF_UP));
            // wrwdls=wrwpfl/wrwdlz
            BigDecimal wrwdls = BigDecimal.ZERO;
            // wrwdls = wrwpfl ÷ wrwdlz to 6 places, left at zero when wrwdlz is zero. Example:
            // 100000 ÷ 0.95 = 105263.157895.
            if (BigDecimal.ZERO.compareTo((BigDecimal) data.get("wrwdlz")) != 0) {
                wrwdls = new BigDecimal((String) data.get("wrwpfl")).divide((BigDecimal) data.get("wrwdlz"), 6, RoundingMode.HALF_UP);
            }
            data.put("wrwdls", wrwdls);
            dwseNumber = dwseNumber.setScale(6, RoundingMode.HALF_UP);
            data.put("dwse", dwseNumber);
            //  ynse=wrwdls*dwse
            BigDecimal ynse = wrwdls.multiply(dwseNumber).setScale(2, RoundingMode.HALF_UP);
            // ynse = wrwdls × dwse at 2 places; with dwse 1.2 the example gives 126315.789474,
            // stored as 126315.79.
            data.put("ynse", ynse);
            data.put("jmbl", jmbl);
            // jmse = ynse × jmbl at 2 places: 126315.79 × 0.25 = 31578.9475, stored as 31578.95.
            BigDecimal jmse = ynse.multiply(jmbl).setScale(2, RoundingMode.HALF_UP);
            data.put("jmse", jmse);
            // 适用模板为1且没有检测报告时不享受减免
            if ("1".equals(templatefrom) && !(Boolean) data.get("testreport")) {
                // Template 1 without a true test-report flag loses any relief code, ratio and
                // relief amount after they were computed; ynse is unaffected.
                data.put("jmxzdmhxmmc", null);
                data.put("jmbl", BigDecimal.ZERO);
                jmse = BigDecimal.ZERO;
                data.put("jmse", jmse);
            }
            BigDecimal bqyjse = BigDecimal.ZERO;
            if (data.get("bqyjse") != null) {
                // The prepaid amount is optional and rounds to 2 places.
                bqyjse = new BigDecimal((String) data.get("bqyjse")).setScale(2, RoundingMode.HALF_UP);
            }
            // bqybtse = ynse − jmse − bqyjse is not floored at zero; the example gives 126315.79 −
            // 31578.95 − 0 = 94736.84.
            data.put("bqyjse", bqyjse);
            // bqybtse=ynse-jmse-bqyjse
            data.put("bqybtse", ynse.subtract(jmse).subtract(bqyjse).setScale(2, RoundingMode.HALF_UP));

            // The declaration-form number starts as a localized placeholder text.
            data.put("sbbbillno", ResManager.loadKDString("未生成申报表", "NewAirWaterPollutionImportPlugin_66", "taxc-tdm-formplugin", new Object[0]));

            // 标记数据来源 导入
            data.put("datasource", "2");
            // datasource "2" marks the row as imported, and enable "1" sets it active.
            data.put("enable", "1");
            // Each passing row asks the code rule service for its own bill number.
            data.put("billno", getBillNo());
            return IImportPlugin.super.importData(data, option, importlogs);
        } else {
            // 请填写污染物名称
            importlogs.add(new ImportLogger.ImportLog(ResManager.loadKDString("请填写污染物名称", "NewAirWaterPollutionImportPlugin_4", "taxc-tdm-formplugin", new Object[0])));
            // Missing pollutant name: logged, and the row stops here.
            return IImportPlugin.super.importData(data, option, importlogs);
        }
    }

    /**
     * Builds an unsaved empty object of the form entity only as context for the code rule, then
     * returns the number the service issues for that entity.
     */
    private String getBillNo() {
        DynamicObject bill = BusinessDataServiceHelper.newDynamicObject(TDM_POLLUTION_AIR_WATER);
        ICodeRuleService codeRuleService = ServiceFactory.getService(ICodeRuleService.class);
        String number = codeRuleService.getNumber(TDM_POLLUTION_AIR_WATER, bill, null);
        return number;
    }

    /**
     * Returns true only when the helper call succeeds with data, the first returned record has at
     * least one environment-tax entry, and that first entry has either of the two facility flags
     * set; later records and entries are ignored.
     */
    private static boolean isCxwsjzclcsOrshljjzclcs(Long orgId) {
        TaxResult<List<DynamicObject>> taxResult = TaxcMainDataServiceHelper.queryTaxcMainHjbhsByOrgId(Collections.singletonList(orgId));
        if (taxResult.isSuccess() && !EmptyCheckUtils.isEmpty(taxResult.getData())) {
            DynamicObject taxMain = taxResult.getData().get(0);
            if (EmptyCheckUtils.isEmpty(taxMain.getDynamicObjectCollection("hjbhsentity"))) {
                return false;
            }
            DynamicObject hjbhsentity = taxMain.getDynamicObjectCollection("hjbhsentity").get(0);
            if (!(hjbhsentity.getBoolean("hjbhs_cxwsjzclcs") || hjbhsentity.getBoolean("hjbhs_shljjzclcs"))) {
                return false;
            }
            return true;
        }
        return false;
    }

}
