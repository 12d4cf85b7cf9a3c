/*
 * Checks imported solid-waste tax source ledger rows and hands the accepted ones to the batch
 * import base class for saving. save runs each row through a fixed series of checks: tax
 * organisation licence and status, pollutant code in category 104, first-of-month period, no
 * temporary data, matching and usable outlet base data, no existing record unless overriding, and
 * the deduction code. Every message for a row is appended to the shared errors builder.
 * setColumnData fills the outlet-derived and computed tax columns, which saveValid and the
 * negative-emission check then read. Rows with no messages go into saves under a five-part key;
 * rowdatas is cut down to those rows before super.save.
 */
package kd.taxc.tdm.formplugin.pollution;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.temporal.TemporalAdjusters;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.coderule.api.ICodeRuleService;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.api.ApiResult;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.exception.KDBizException;
import kd.bos.form.plugin.impt.BatchImportPlugin;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.bos.form.plugin.impt.ImportEntityMapping;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.helper.tctb.taxcmain.TaxcMainDataServiceHelper;
import kd.taxc.tdm.common.helper.LicenseCheckServiceHelper;
import kd.taxc.tdm.common.util.DateUtils;
import kd.taxc.tdm.common.util.PollutionBaseDataUtils;
import kd.taxc.tdm.common.util.SolidWasteValidatorUtils;
import kd.taxc.tdm.common.util.StringUtil;

/**
 * description: 台账数据引入插件
 */
public class SolidWasteImportPlugin extends BatchImportPlugin {

    /**
     * Ledger entity name, used both for the existence query in getDynamicObjects and for bill
     * number generation.
     */
    private static final String TDM_SOLID_WASTE_INFO = "tdm_solid_waste_info";
    private static final String TCRET_POLLUTION_BASEDATA = "tcret_pollution_basedata";

    /**
     * Built once at class load by getBizDef and keyed by sub-number. The pollutant code in each
     * row looks up its project name and default unit tax here. The map is empty when the
     * definition query finds nothing.
     */
    private static final Map<String, DynamicObject> BIZ_DEF = getBizDef("GTFWWRMC");
    /**
     * Appended after each message, so the logged error text holds one message per line.
     */
    private static final String tabLine = "\n";

    /**
     * Replaced with a fresh builder at the start of every row in save; each helper appends to the
     * builder it is passed.
     */
    private StringBuilder errors = null;
    /**
     * Holds accepted rows under the five-part key. It is never cleared inside save, so entries
     * from earlier calls on this instance still count as duplicates.
     */
    private Map<String, ImportBillData> saves = new HashMap<>();


    /**
     * Returns a constant true, which the base import plugin reads as its batch flag.
     */
    protected boolean isForceBatch() {
        return true;
    }

    /**
     * For each row, every check appends to errors instead of stopping, so one log entry can list
     * all of the row's problems. A row with any message is logged as failed at its start index.
     * After the loop, rowdatas keeps only rows found in saves. super.save runs only when saves is
     * non-empty; otherwise the method returns null.
     */
    @Override
    protected ApiResult save(List<ImportBillData> rowdatas, ImportLogger logger) {
        for (ImportBillData importBillData : rowdatas) {
            errors = new StringBuilder();
            int index = importBillData.getStartIndex();
            JSONObject rowData = importBillData.getData();
            String orgNumber = rowData.getJSONObject("org").getString("number");
            // Null when no tax main record has this number; the licence, status and checkTp checks
            // are then skipped and no message is added for it.
            DynamicObject dynamicObject = loadTaxMain(orgNumber);
            if (dynamicObject != null) {
                // A true result from this check is treated as the organisation lacking the tcret
                // licence.
                boolean notAuthorize = LicenseCheckServiceHelper.check(dynamicObject.getLong("orgid"), null, "tcret");
                if (notAuthorize) {
                    // %s组织未激活税务云许可
                    sendFailMsg(errors, String.format(
                            ResManager.loadKDString("%s组织未激活税务云许可",
                                    "SolidWasteImportPlugin_0", "taxc-tdm-formplugin",
                                    new Object[0]),
                            orgNumber));
                }
                //添加判断税务组织是否已被删除或者被审核
                if (!TaxcMainDataServiceHelper.isTaxcMainByOrgId(dynamicObject.getLong("orgid")).isSuccess()) {
                    // 税务组织未审核或不可用，无法引入数据：编码%s
                    sendFailMsg(errors, String.format(
                            ResManager.loadKDString("税务组织未审核或不可用，无法引入数据：编码%s",
                                    "SolidWasteImportPlugin_1", "taxc-tdm-formplugin",
                                    new Object[0]), orgNumber));
                }
            }
            // Outlet number; it is part of the duplicate key and of both the base data and
            // existence queries.
            String number = rowData.getString("number");
            //污染物名称编码
            String wrwmcNumber = rowData.getJSONObject("wrwmc").getString("number");

            //校验污染物类型必须是固体废物
            validWrwmcNumber(errors, rowData, wrwmcNumber);
            //所属月份
            Date month = parseDate(importBillData, "month");
            //校验日期是否为月初
            validDate(errors, month);


            //判断组织属期是否存在暂存数据
            if (dynamicObject != null) {
                checkTp(errors, dynamicObject, month);
            }

            DynamicObject pollutionBaseData = getPollutionBaseData(rowData);

            // validWrwmcNumber must run first because it may replace wrwname. Example: org A01,
            // outlet P1, code W1 and name Slag give A01_P1_W1_Slag_ followed by the formatted
            // month.
            String key = String.format("%s_%s_%s_%s_%s", orgNumber, number, wrwmcNumber, rowData.getString("wrwname"), DateUtils.format(month));
            // A key already accepted in this call or an earlier call on the same instance adds the
            // message. The row still runs the remaining checks, so their messages are logged with
            // it.
            if (saves.get(key) != null) {
                //模板数据重复，请重新检查。
                sendFailMsg(errors, ResManager.loadKDString("模板数据重复，请重新检查。",
                        "SolidWasteImportPlugin_2", "taxc-tdm-formplugin",
                        new Object[0]));
            }

            // Every outlet-dependent check below runs only when a base data row was found.
            if (pollutionBaseData == null) {
                // 当前排污口数据不存在，请先在【排污口基础信息】中维护排污口数据，再维护固体废物的税源数据。
                sendFailMsg(errors, ResManager.loadKDString("当前排污口数据不存在，请先在【排污口基础信息】中维护排污口数据，再维护固体废物的税源数据。",
                        "SolidWasteImportPlugin_3", "taxc-tdm-formplugin",
                        new Object[0]));

            } else {
                if (!pollutionBaseData.getBoolean("enable")) {
                    // 当前排污口数据的数据状态不可用，请前往【排污口基础信息】中修改。
                    sendFailMsg(errors, ResManager.loadKDString("当前排污口数据的数据状态不可用，请前往【排污口基础信息】中修改。",
                            "SolidWasteImportPlugin_4", "taxc-tdm-formplugin",
                            new Object[0]));

                }
                // 104 is the same solid-waste category code that validWrwmcNumber checks the
                // pollutant code against.
                if (!"104".equals(pollutionBaseData.getString("wrwlbNumber"))) {
                    // 当前排污口数据的污染物类别不是固体废物，不可维护固体废物的排放信息。
                    sendFailMsg(errors, ResManager.loadKDString("当前排污口数据的污染物类别不是固体废物，不可维护固体废物的排放信息。",
                            "SolidWasteImportPlugin_5", "taxc-tdm-formplugin",
                            new Object[0]));

                }
                //引入时，同一组织、排污口、排污口名称、所属月份的税源数据，“执行引入”需做覆盖，
                // “不执行引入”忽略当前，“终止引入”终止引入操作。
                if (getDynamicObjects(rowData)) {
                    // %s已存在当前税源数据，请勿重复引入。
                    sendFailMsg(errors, String.format(ResManager.loadKDString("%s已存在当前税源数据，请勿重复引入。",
                                    "SolidWasteImportPlugin_6", "taxc-tdm-formplugin",
                                    new Object[0]),
                            DateUtils.format(month, "yyyy-MM")));
                }

                //【减免性质代码】填: 16064004 以外的值时，提示：固体废物不适用该减免性质代码，请修改。
                validTaxxdeduction(errors, rowData.getJSONObject("taxdeduction"));


                // Writes the derived and computed fields into rowData. It must come before
                // saveValid and the wrwpfl check, which read those fields.
                setColumnData(rowData, pollutionBaseData);

                //保存清单相关校验，必须在同步作用后
                SolidWasteValidatorUtils.saveValid(rowData, errors);

                //污染物排放量小于0，提示 污染物排放量=产生量-贮存量-处置量，不可为负数。
                if (rowData.getBigDecimal("wrwpfl").compareTo(BigDecimal.ZERO) < 0) {
                    // wrwpfl is already rounded here. Example: produced 10, stored 4, disposed 7
                    // gives -1 and this message.
                    sendFailMsg(errors, ResManager.loadKDString("污染物排放量=产生量-贮存量-处置量，不可为负数。",
                            "SolidWasteImportPlugin_7", "taxc-tdm-formplugin",
                            new Object[0]));
                }

                //如果月份不在排污口所属期间内，提示:税款所属月份与税源编号的有效期不匹配，请检查排污口基础信息资料。
                Date startDate = pollutionBaseData.getDate("startdate");
                Date endDate = pollutionBaseData.getDate("enddate");
                // Bounds are inclusive: a month equal to startdate or enddate passes. A null month
                // always gets this message.
                if (month == null || (month.after(endDate) || month.before(startDate))) {
                    sendFailMsg(errors, ResManager.loadKDString("税款所属月份与税源编号的有效期不匹配，请检查排污口基础信息资料。",
                            "SolidWasteImportPlugin_8", "taxc-tdm-formplugin",
                            new Object[0]));
                }

            }

            // Any appended text fails the row, so it is never stored in saves.
            if (StringUtil.isNotBlank(errors)) {
                logger.log(index, errors.toString()).fail();
            } else {
                // Later rows with the same key, in this call or later ones, hit the duplicate
                // message.
                saves.put(key, importBillData);
            }
        }

        //返回结果必须为rowdatas的子集
        List<ImportBillData> datas = saves.values().stream().collect(Collectors.toList());
        //所有数据都不存在时，rowdatas内的子集不能为空
        if (!CollectionUtils.isEmpty(datas)) {
            // Keeps only rows present in saves, so rejected rows drop out of rowdatas.
            rowdatas.removeIf(s -> !saves.containsValue(s));
            // saves.values() can also hold rows from earlier calls, but those are not in rowdatas,
            // so only rows accepted in this call remain.
            return super.save(rowdatas, logger);
        }
        // Reached only when saves is still empty, meaning no row has been accepted on this
        // instance so far.
        return null;
    }


    /**
     * A null or blank deduction code adds no message; only 16064004 is accepted otherwise.
     */
    private void validTaxxdeduction(StringBuilder errors, JSONObject taxdeduction) {
        if (taxdeduction == null) {
            return;
        }
        String taxdeductionNumber = taxdeduction.getString("number");
        if (StringUtil.isNotBlank(taxdeductionNumber) && !"16064004".equals(taxdeductionNumber)) {
            //固体废物不适用该减免性质代码，请修改。
            sendFailMsg(errors, ResManager.loadKDString("固体废物不适用该减免性质代码，请修改。",
                    "SolidWasteImportPlugin_9", "taxc-tdm-formplugin",
                    new Object[0]));
        }
    }

    /**
     * A blank code adds no message. A code in the category 104 list sets wrwname from BIZ_DEF's
     * project name and clears qtgtfw; any other code adds the wrong-template message.
     */
    private void validWrwmcNumber(StringBuilder errors, JSONObject rowData, String wrwmcNumber) {
        if (StringUtil.isNotBlank(wrwmcNumber)) {
            //104 固体废物
            if (PollutionBaseDataUtils.getNumber("104", null).contains(wrwmcNumber)) {
                // Relies on BIZ_DEF having an entry for each code that the 104 list contains.
                rowData.put("wrwname", BIZ_DEF.get(rowData.getJSONObject("wrwmc").getString("number")).getString("projectname"));
                rowData.put("qtgtfw", "");
            } else {
                sendFailMsg(errors, ResManager.loadKDString("当前污染物名称不适用本模板，请重新选择模板。",
                        "SolidWasteImportPlugin_10", "taxc-tdm-formplugin",
                        new Object[0]));
            }

        }
    }

    /**
     * Reference columns are written as objects holding a number or id, and quantities are rounded
     * before the amounts are derived from them.
     */
    private static void setColumnData(JSONObject rowData, DynamicObject pollutionBaseData) {
        rowData.put("status", "A");//状态
        rowData.put("enable", "1");//数据状态
        rowData.put("sbbbillno", ResManager.loadKDString("未生成申报表",
                "SolidWasteImportPlugin_11", "taxc-tdm-formplugin",
                new Object[0]));//生成申报表
        rowData.put("maindataid", 0L);//资料ID
        rowData.put("datasource", "2");//数据来源
        // endmonth becomes the last day of the row's month, truncated by DateUtils.trunc.
        rowData.put("endmonth", DateUtils.trunc(DateUtils.getLastDateOfMonth(rowData.getDate("month"))));//所属期止默认为所属月份最后一天
        JSONObject pfksszgswjg = new JSONObject();
        pfksszgswjg.put("number", pollutionBaseData.getString("pfksszgswjgNumber"));
        rowData.put("pfksszgswjg", pfksszgswjg);// 排放口所属主管税务机关
        rowData.put("pfknumber", pollutionBaseData.get("pfknum"));//排放口编码
        rowData.put("pfkname", pollutionBaseData.get("name"));//排放口名称
        JSONObject wrwlb = new JSONObject();
        wrwlb.put("number", pollutionBaseData.get("wrwlbNumber"));
        rowData.put("wrwlb", wrwlb);// 污染物类别
        rowData.put("wrwname", rowData.getString("wrwname"));// 污染物名称
        JSONObject pollutiondata = new JSONObject();
        pollutiondata.put("id", pollutionBaseData.getLong("id"));
        rowData.put("pollutiondataid", pollutiondata);// 排污口id
        // Missing quantities become zero before rounding to six places. Example: 1.2345675 becomes
        // 1.234568.
        rowData.put("bydtfwcsl", getScale(parseBigDecimal(rowData, "bydtfwcsl"), 6));//本月固体废物产生量 bydtfwcsl
        rowData.put("bygtfwccl", getScale(parseBigDecimal(rowData, "bygtfwccl"), 6));//本月固体废物贮存量 bygtfwccl
        rowData.put("bygtfwczl", getScale(parseBigDecimal(rowData, "bygtfwczl"), 6));//本月固体废物处置量 bygtfwczl
        rowData.put("bygtfwzhlyl", getScale(parseBigDecimal(rowData, "bygtfwzhlyl"), 6));//本月固体废物综合利用量 bygtfwzhlyl
        rowData.put("bqyjse", getScale(parseBigDecimal(rowData, "bqyjse"), 2));//本期已缴税额 bqyjse
        //固废单位税额：排污口配置了征收品目时取该品目的税额，否则取固体废物默认税额
        if (pollutionBaseData.get("entryentity.zszm") == null || pollutionBaseData.getLong("entryentity.zszm") == 0) {
            rowData.put("dwse", BIZ_DEF.get(rowData.getJSONObject("wrwmc").getString("number")).getBigDecimal("value"));//固废单位税额  默认税额
        } else {
            QFilter filter = new QFilter("number", "=", pollutionBaseData.getString("zszmNumber"));
            // get(0) needs the query to return at least one row for zszmNumber; only the first
            // row's value is used.
            DynamicObjectCollection custConst = QueryServiceHelper.query("tpo_hbs_bizdef", "entry_detail.value as value", new QFilter[]{filter});
            rowData.put("dwse", custConst.get(0).getBigDecimal("value"));//固废单位税额  企业个性化的固废税额
        }

        //本期应税污染物排放量 计算
        rowData.put("wrwpfl", getScale(getWrwpfl(rowData), 6));
        //本期应纳税额 计算
        rowData.put("ynse", getScale(getYnse(rowData), 2));
        //本期减免税额 计算
        rowData.put("jmse", getScale(getJmse(rowData), 2));
        //本期应补(退)税额 计算
        rowData.put("bqybtse", getScale(getBqybtse(rowData), 2));
        //单据编号自动生成
        rowData.put("billno", getBillNo());

    }

    private static BigDecimal getWrwpfl(JSONObject rowData) {
        // 本期应税污染物排放量=产生量-贮存量-处置量
        return parseBigDecimal(rowData, "bydtfwcsl").subtract(parseBigDecimal(rowData, "bygtfwccl")).subtract(parseBigDecimal(rowData, "bygtfwczl"));
    }

    private static BigDecimal getYnse(JSONObject rowData) {
        // 本期应纳税额=本期应税污染物排放量*固废单位税额
        return parseBigDecimal(rowData, "wrwpfl").multiply(parseBigDecimal(rowData, "dwse"));
    }

    private static BigDecimal getJmse(JSONObject rowData) {
        // 本期减免税额=本月综合利用量*固废单位税额
        return parseBigDecimal(rowData, "bygtfwzhlyl").multiply(parseBigDecimal(rowData, "dwse"));
    }

    private static BigDecimal getBqybtse(JSONObject rowData) {
        // 本期固体废物应补(退)税额=本期应纳税额-本期减免税额-本期已缴税额
        return parseBigDecimal(rowData, "ynse").subtract(parseBigDecimal(rowData, "jmse")).subtract(parseBigDecimal(rowData, "bqyjse"));
    }

    /**
     * Rounds half up. Example: 2.345 at scale 2 becomes 2.35.
     */
    private static BigDecimal getScale(BigDecimal decimal, int newScale) {
        return decimal.setScale(newScale, RoundingMode.HALF_UP);
    }


    /**
     * Filters on org number, outlet number and entry pollutant code. Because entry fields are
     * selected, each matching entry is a separate result row, and only the first is returned.
     */
    private DynamicObject getPollutionBaseData(JSONObject data) {
        QFilter filter = QFilter.of(
                "org.number=? and number=? and entryentity.wrwmc.number=?",
                data.getJSONObject("org").getString("number"), data.getString("number"), data.getJSONObject("wrwmc").getString("number"));
        String selectPros = "id,org,number,pfksszgswjg.number as pfksszgswjgNumber," +
                "pfknum,name,entryentity.wrwlb.number as wrwlbNumber,entryentity.wrwmc," +
                "entryentity.wrwmc.number as wrwmcNumber,entryentity.zszm,entryentity.zszm.number as zszmNumber,startdate,enddate,enable";
        DynamicObjectCollection datas = QueryServiceHelper.query(TCRET_POLLUTION_BASEDATA, selectPros, new QFilter[]{filter});
        return CollectionUtils.isEmpty(datas) ? null : datas.get(0);
    }

    /**
     * 同一组织、排污口、排污口名称、所属月份的税源数据，“执行引入”需做覆盖，“不执行引入”忽略当前，“终止引入”终止引入操作。
     */
    private Boolean getDynamicObjects(JSONObject data) {
        try {
            // In override mode, existing records do not block the row, so the method answers false
            // without querying.
            if (Objects.equals(this.ctx.getOption().get("importtype"), "override")) {
                return false;
            }
        } catch (Exception e) {
            //ignore
        }
        // Matches on org, outlet number, pollutant code, wrwname and month; wrwname may already
        // have been replaced by validWrwmcNumber.
        QFilter filter = QFilter.of(
                "org.number=? and number=? and wrwmc.number=? and wrwname=? and month=?",
                data.getJSONObject("org").getString("number"), data.getString("number"), data.getJSONObject("wrwmc").getString("number"), data.getString("wrwname"), data.getDate("month"));
        return QueryServiceHelper.exists(TDM_SOLID_WASTE_INFO, new QFilter[]{filter});
    }


    private static BigDecimal parseBigDecimal(JSONObject rowData, String key) {
        BigDecimal bigDecimal = rowData.getBigDecimal(key);
        // Null becomes zero, so none of the amount formulas ever receives a null operand.
        return bigDecimal != null ? bigDecimal : BigDecimal.ZERO;
    }

    private static Date parseDate(ImportBillData importBillData, String key) {
        Date date = null;
        // The display name is looked up before parsing, so the error message can name the sheet
        // column.
        String columnName = getColumnName(importBillData, key);
        try {
            date = importBillData.getData().getDate(key);
        } catch (Exception e) {
            // A parse failure throws rather than logging, which ends the whole save call instead
            // of failing only this row.
            throw new KDBizException(String.format(
                    ResManager.loadKDString("%s填写有误",
                            "SolidWasteImportPlugin_12", "taxc-tdm-formplugin",
                            new Object[0]), columnName));
        }
        return date;
    }


    private static String getColumnName(ImportBillData importBillData, String key) {
        return importBillData.getEntityMapping().getCols().get(key).getDisplayName();
    }


    /**
     * 校验日期
     *
     * @param errors  错误
     * @param month 月份
     */
    public static void validDate(StringBuilder errors, Date month) {
        // A null month gives a null LocalDate, which isFirstOrLastDay reports as false, so the
        // message is added.
        LocalDate taxMonth = date2LocalDate(month);
        //所属税期必须为月初1号。
        if (!isFirstOrLastDay("start", taxMonth)) {
            sendFailMsg(errors, ResManager.loadKDString("所属税期必须为月初1号。",
                    "SolidWasteImportPlugin_13", "taxc-tdm-formplugin",
                    new Object[0]));
        }
    }

    /**
     * 校验开始时间是否在结束时间之前
     *
     * @param startdate 开始日期
     * @param enddate   结束日期
     * @return boolean true 开始时间在结束时间之前
     */
    public static boolean startBeforeEnd(LocalDate startdate, LocalDate enddate) {
        if (startdate != null && enddate != null) {
            // Equal dates return false; if either date is null the method returns true.
            return startdate.isBefore(enddate);
        }
        return true;
    }

    /**
     * 是否为月初或月末
     *
     * @param startOrEnd start:月初 end:月末
     * @param date       检查的日期
     * @return boolean true 为月初或月末
     */
    public static boolean isFirstOrLastDay(String startOrEnd, LocalDate date) {
        boolean result = false;
        if (date == null) {
            return false;
        }
        if ("start".equals(startOrEnd)) {
            // firstDayOfMonth is always day 1, so only a date on day 1 passes.
            int dayOfMonth = date.with(TemporalAdjusters.firstDayOfMonth()).getDayOfMonth();
            result = date.getDayOfMonth() == dayOfMonth;
        }
        if ("end".equals(startOrEnd)) {
            // Example: any February 28 in a non-leap year matches lastDayOfMonth and passes as
            // end.
            int dayOfMonth = date.with(TemporalAdjusters.lastDayOfMonth()).getDayOfMonth();
            result = date.getDayOfMonth() == dayOfMonth;
        }
        return result;

    }

    public static LocalDate date2LocalDate(Date date) {
        if (date == null) {
            return null;
        }
        // Converts in the JVM default time zone, so the calendar day depends on that zone.
        return date.toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
    }


    /**
     * 根据业务定义编码获取明细数据，按子编码区分
     *
     * @param number 业务定义编码
     * @return {@link Map }<{@link String },{@link DynamicObject }>
     */
    private static Map<String, DynamicObject> getBizDef(String number) {
        Map<String, DynamicObject> result = new HashMap<>(16);

        QFilter filter = new QFilter("number", "=", number);
        DynamicObjectCollection custConst = QueryServiceHelper.query("tpo_hbs_bizdef", "entry_detail.subnumber as subnumber,entry_detail.value as value, entry_detail.projectname as projectname", new QFilter[]{filter});
        if (CollectionUtils.isEmpty(custConst)) {
            return result;
        }

        // Duplicate sub-numbers make toMap throw IllegalStateException.
        result = custConst.stream().collect(Collectors.toMap(e -> e.getString("subnumber"), e -> e));
        return result;
    }

    private static void sendFailMsg(StringBuilder errors, String msg) {
        errors.append(msg).append(tabLine);
    }


    /**
     * 根据组织编码查询税务组织
     *
     * @param orgNumber 组织编码
     * @return {@link DynamicObject }
     */
    public static DynamicObject loadTaxMain(String orgNumber) {
        QFilter orgFilter = new QFilter("number", "=", orgNumber);
        // queryOne returns null when no tax main record has this number.
        DynamicObject taxMain = QueryServiceHelper.queryOne("tctb_tax_main",
                "id,orgid", new QFilter[]{orgFilter});
        return taxMain;
    }


    //判断引入数据的组织属期是否存在暂存数据
    private static void checkTp(StringBuilder errors, DynamicObject dynamicObject, Date month) {
        //查询组织属期是否存在暂存数据
        QFilter orgFilter = new QFilter("org", "=", dynamicObject.getLong("orgid"));
        QFilter monthFilter = new QFilter("month", "=", month);

        // Any row in the temporary entity for the same org id and month adds the message.
        DynamicObjectCollection airWaterTp = QueryServiceHelper.query("tdm_solidwaste_info_tp", "id", new QFilter[]{orgFilter, monthFilter});
        if (airWaterTp != null && airWaterTp.size() > 0) {
            // 引入数据的组织属期已存在暂存数据
            sendFailMsg(errors, ResManager.loadKDString("引入数据的组织属期已存在暂存数据",
                    "SolidWasteImportPlugin_14", "taxc-tdm-formplugin",
                    new Object[0]));
        }
    }

    /**
     * 台账表bill编码
     *
     * @return {@link String}
     */
    private static String getBillNo() {
        // A new empty ledger object is passed to the code rule service to obtain the next bill
        // number.
        DynamicObject object = BusinessDataServiceHelper.newDynamicObject(TDM_SOLID_WASTE_INFO);
        ICodeRuleService codeRuleService = ServiceFactory.getService(ICodeRuleService.class);
        return codeRuleService.getNumber(TDM_SOLID_WASTE_INFO, object, null);
    }
}
