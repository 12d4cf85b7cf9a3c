/*
 * Validates one imported row's tax payment limit, its tax time point and the month fields that
 * depend on them, and appends a localized ImportLog for each failure instead of stopping at the
 * first one. The pay limit is checked first. Only when the limit is known is the time point
 * checked against the points allowed for that limit. Only when both pass are the month fields
 * examined. For the single limit/time-point pair that uses a group of month fields, that group is
 * validated; for every other pair the group is overwritten with empty strings in the caller's map,
 * so the row is changed in place.
 */
package kd.taxc.tdm.formplugin.dataintegration.ierp.servicehelper;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.plugin.ImportLogger;
import kd.taxc.bdtaxr.common.util.string.StringUtil;
import kd.taxc.tdm.formplugin.utils.TaxTimePointUtils;

public class FcsImportService {

    /**
     * Map key under which the row carries its tax time point; checkDataByTaxPayLimit reads it from
     * the data map.
     */
    public final static String TAX_TIME_POINT = "taxtimepoint";

    public final static String TAX_PAY_LIMIT = "taxpaylimit";

    /**
     * 源端导入，数据校验
     * @param data 导入数据
     * @param importlogs 导入日志
     * @param taxpaylimit 纳税期限
     */
    public static void checkDataByTaxPayLimit(Map<String,Object> data, List<ImportLogger.ImportLog> importlogs,String taxpaylimit){
        //下拉选项匹配失败的通用提示
        String fieldMatchCommonMsg = ResManager.loadKDString("%1$s匹配不到下拉选项：%2$s。", "FcsImportService_1",
                "taxc-tdm-formplugin", new Object[0]);
        // An unknown pay limit adds only this one log. The time point and the month fields are
        // neither checked nor cleared, because all of that sits in the else branch.
        if(!TaxTimePointUtils.TAX_PAY_LIMIT_LIST.contains(taxpaylimit)){
            String fieldName = ResManager.loadKDString("纳税期限", "FcsImportService_2",
                    "taxc-tdm-formplugin", new Object[0]);
            importlogs.add(new ImportLogger.ImportLog(String.format(fieldMatchCommonMsg, fieldName,taxpaylimit)));
        }else{
            String taxTimePoint= (String)data.get(TAX_TIME_POINT);
            // The allowed time points are looked up per limit, so a time point accepted for one
            // limit can be rejected for another.
            List<String> taxTimePointList = TaxTimePointUtils.getTaxTimePointsByPayLimit(taxpaylimit);
            if(!taxTimePointList.contains(taxTimePoint)){//纳税时点是否正确
                // The message fills the limit's time-unit name into all three %1$s slots and shows
                // the display name of the rejected time point, not its raw value.
                String timeTypeName = TaxTimePointUtils.getTimeTypeNameByType(taxpaylimit);
                String fieldNameCh = TaxTimePointUtils.getTaxTimePointNameByValue(taxTimePoint);
                importlogs.add(new ImportLogger.ImportLog(String.format(ResManager.loadKDString("当纳税期限=按%1$s申报时，纳税时点应当选择%1$s度终了前或者%1$s度终了后，请修改【%2$s】后重新引入。",
                        "FcsSourceInfoImportPlugin_10", "taxc-tdm-formplugin", new Object[0]), timeTypeName,fieldNameCh)));
            }else{
                //一季一申报
                String firstquartermonth =  (String)data.get("firstquartermonth");
                String secondquartermonth =  (String)data.get("secondquartermonth");
                String thirdquartermonth =  (String)data.get("thirdquartermonth");
                String fourthquartermonth =  (String)data.get("fourthquartermonth");

                // Display name of the month unit, appended to quarter and half-year values in
                // messages. For example, value "3" is shown as "3" followed by this name, while a
                // blank value is shown as an empty string.
                String fieldNameCh = TaxTimePointUtils.getTimeTypeNameByType("month");
                // Quarter months are only needed for quarterly filing with time point
                // "seasonbefore". Each of the four quarters is checked on its own, so one row can
                // add up to four logs here.
                if("season".equals(taxpaylimit) && "seasonbefore".equals(taxTimePoint)){//选季度，且季终了前
                    if(!TaxTimePointUtils.FIRSTQUARTER_MONTH_LIST.contains(firstquartermonth)){//一季度月份匹配不到
                        String fieldName = ResManager.loadKDString("一季度申报月份", "FcsImportService_3",
                                "taxc-tdm-formplugin", new Object[0]);
                        importlogs.add(new ImportLogger.ImportLog(String.format(fieldMatchCommonMsg, fieldName,StringUtil.isBlank(firstquartermonth)?"":(firstquartermonth+fieldNameCh))));
                    }
                    if(!TaxTimePointUtils.SECONDQUARTER_MONTH_LIST.contains(secondquartermonth)){
                        String fieldName = ResManager.loadKDString("二季度申报月份", "FcsImportService_4",
                                "taxc-tdm-formplugin", new Object[0]);
                        importlogs.add(new ImportLogger.ImportLog(String.format(fieldMatchCommonMsg, fieldName,StringUtil.isBlank(secondquartermonth)?"":(secondquartermonth+fieldNameCh))));
                    }
                    if(!TaxTimePointUtils.THIRDQUARTER_MONTH_LIST.contains(thirdquartermonth)){
                        String fieldName = ResManager.loadKDString("三季度申报月份", "FcsImportService_5",
                                "taxc-tdm-formplugin", new Object[0]);
                        importlogs.add(new ImportLogger.ImportLog(String.format(fieldMatchCommonMsg, fieldName,StringUtil.isBlank(thirdquartermonth)?"":(thirdquartermonth+fieldNameCh))));
                    }
                    if(!TaxTimePointUtils.FOURTHQUARTER_MONTH_LIST.contains(fourthquartermonth)){
                        String fieldName = ResManager.loadKDString("四季度申报月份", "FcsImportService_6",
                                "taxc-tdm-formplugin", new Object[0]);
                        importlogs.add(new ImportLogger.ImportLog(String.format(fieldMatchCommonMsg, fieldName,StringUtil.isBlank(fourthquartermonth)?"":(fourthquartermonth+fieldNameCh))));
                    }
                }else{
                    // For any other combination the quarter months do not apply. They are blanked
                    // in the row, so whatever the source supplied is dropped.
                    data.put("firstquartermonth","");
                    data.put("secondquartermonth","");
                    data.put("thirdquartermonth","");
                    data.put("fourthquartermonth","");
                }

                //年终了前月份数
                String endmonth =  (String)data.get("endmonth");
                // Same pattern for yearly filing before year end: endmonth must be in
                // YEAR_MONTH_LIST; otherwise it is cleared below.
                if("year".equals(taxpaylimit) && "yearbefore".equals(taxTimePoint)){
                    if(!TaxTimePointUtils.YEAR_MONTH_LIST.contains(endmonth)){
                        // Unlike the quarter and half-year fields, the endmonth value is suffixed
                        // with this separately loaded unit rather than fieldNameCh.
                        String endmonthFieldNameCh = ResManager.loadKDString("个月", "FcsImportService_0",
                                "taxc-tdm-formplugin", new Object[0]);
                        String fieldName = ResManager.loadKDString("终了前月份数", "FcsImportService_7",
                                "taxc-tdm-formplugin", new Object[0]);
                        importlogs.add(new ImportLogger.ImportLog(String.format(fieldMatchCommonMsg, fieldName,StringUtil.isBlank(endmonth)?"":(endmonth+endmonthFieldNameCh))));
                    }
                }else{
                    data.put("endmonth","");
                }

                //半年
                String firsthalfmonth =  (String)data.get("firsthalfmonth");
                String secondhalfmonth =  (String)data.get("secondhalfmonth");
                // taxpaylimit is compared with three different literals, so at most one of the
                // three month groups is validated for a row, and the other groups are cleared.
                if("halfyear".equals(taxpaylimit) && "halfyearbefore".equals(taxTimePoint)){
                    if(!TaxTimePointUtils.FIRST_HALFYEAR_MONTH_LIST.contains(firsthalfmonth)){
                        String fieldName = ResManager.loadKDString("上半年申报月份数", "FcsImportService_8",
                                "taxc-tdm-formplugin", new Object[0]);
                        importlogs.add(new ImportLogger.ImportLog(String.format(fieldMatchCommonMsg, fieldName,StringUtil.isBlank(firsthalfmonth)?"":(firsthalfmonth+fieldNameCh))));
                    }
                    if(!TaxTimePointUtils.SECOND_HALFYEAR_MONTH_LIST.contains(secondhalfmonth)){
                        String fieldName = ResManager.loadKDString("下半年申报月份数", "FcsImportService_9",
                                "taxc-tdm-formplugin", new Object[0]);
                        importlogs.add(new ImportLogger.ImportLog(String.format(fieldMatchCommonMsg, fieldName,StringUtil.isBlank(secondhalfmonth)?"":(secondhalfmonth+fieldNameCh))));
                    }
                }else{
                    data.put("firsthalfmonth","");
                    data.put("secondhalfmonth","");
                }
            }

        }

    }

}
