package kd.taxc.tdm.formplugin.element.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.taxc.tdm.common.enums.BooleanEnum;
import kd.taxc.tdm.common.helper.ElementSqlServiceHelper;
import kd.taxc.tdm.common.util.DateUtils;

/**
 * Reads the json_tag of elements. A bottom element's json_tag is a list of rules (rulename,
 * isdefaultrule, orgs as comma-separated org ids, datasoucejson), each rule's datasoucejson a list
 * of datasource rows (tableidd, fieldidd, entityname, datasourced, startdated, enddated as
 * "yyyy-MM-dd", filtertextd, filterjsond).
 */
public class ElementUtil {

    private static final String NUMBER = "[+-]?\\d+(\\.\\d+)?";

    /** The rules of a bottom element's json_tag, each a map of its own (empty for no json_tag). */
    public static List<Map<String, String>> parseJson(String jsonTag) {
        List<Map<String, String>> rules = new ArrayList<>();
        if (StringUtils.isBlank(jsonTag)) {
            return rules;
        }
        for (Map<?, ?> item : SerializationUtils.<Map<?, ?>>fromJsonStringToList(jsonTag, Map.class)) {
            rules.add(texts(item));
        }
        return rules;
    }

    private static Map<String, String> texts(Map<?, ?> item) {
        Map<String, String> map = new HashMap<>(16);
        item.forEach((key, value) -> map.put(String.valueOf(key), value == null ? null : String.valueOf(value)));
        return map;
    }

    private static List<Map<String, String>> datasources(Map<String, String> rule) {
        List<Map<String, String>> rows = new ArrayList<>();
        if (StringUtils.isNotBlank(rule.get("datasoucejson"))) {
            for (Map<?, ?> item : SerializationUtils.<Map<?, ?>>fromJsonStringToList(rule.get("datasoucejson"), Map.class)) {
                rows.add(texts(item));
            }
        }
        return rows;
    }

    /** A formula token that is a number, not the code of an element. */
    public static boolean isConstantNumber(String code, Map<String, DynamicObject> code2Ele) {
        return code != null && !code2Ele.containsKey(code) && code.trim().matches(NUMBER);
    }

    /**
     * The ids of the other enabled bottom elements that take an amount the same way as this one:
     * a datasource row with the same table, field and filter.
     */
    public static List<Long> checkBottomUk(DynamicObject element) {
        Set<String> keys = datasourceKeys(element.getString("json_tag"));
        List<Long> ids = new ArrayList<>();
        if (keys.isEmpty()) {
            return ids;
        }
        for (DynamicObject other : ElementSqlServiceHelper.queryAllEnableEleInfoMap().values()) {
            if (other.getLong("id") == element.getLong("id") || !other.getBoolean("bottom")) {
                continue;
            }
            Set<String> otherKeys = datasourceKeys(other.getString("json_tag"));
            otherKeys.retainAll(keys);
            if (!otherKeys.isEmpty()) {
                ids.add(other.getLong("id"));
            }
        }
        return ids;
    }

    private static Set<String> datasourceKeys(String jsonTag) {
        Set<String> keys = new HashSet<>();
        for (Map<String, String> rule : parseJson(jsonTag)) {
            for (Map<String, String> row : datasources(rule)) {
                keys.add(row.get("tableidd") + "|" + row.get("fieldidd") + "|" + StringUtils.trim(row.get("filtertextd")));
            }
        }
        return keys;
    }

    /**
     * The datasource rows that give a bottom element's amount for an org and a period: those of the
     * rule holding the org (else of the default rule) whose time range meets the period, each with
     * its rule's "rulename". The period is start to end, narrowed by the element's data type
     * (END its last month, START its first month, CUMULATIVE from January of the end's year); with
     * no period every row of the rule applies. A row that covers only part of the period has
     * "isNeedChangeQueryDate" "1" and the part it covers as "querystartdate" to "queryenddate".
     */
    public static List<Map<String, String>> findNewRule(String jsonTag, String orgId, Date start, Date end, String dataType) {
        List<Map<String, String>> rules = parseJson(jsonTag);
        Map<String, String> found = null;
        for (Map<String, String> rule : rules) {
            boolean isDefault = BooleanEnum.YES.getCode().equals(rule.get("isdefaultrule"));
            if (!isDefault && rule.get("orgs") != null && Arrays.asList(rule.get("orgs").split(",")).contains(orgId)) {
                found = rule;
                break;
            }
            if (isDefault && found == null) {
                found = rule;
            }
        }
        List<Map<String, String>> result = new ArrayList<>();
        if (found == null) {
            return result;
        }
        Date[] period = period(start, end, dataType);
        for (Map<String, String> row : datasources(found)) {
            Date from = DateUtils.stringToDate(row.get("startdated"));
            Date to = DateUtils.stringToDate(row.get("enddated"));
            if (period[0] != null && period[1] != null) {
                if (from != null && from.after(period[1]) || to != null && to.before(period[0])) {
                    continue;
                }
                Date queryStart = from != null && from.after(period[0]) ? from : period[0];
                Date queryEnd = to != null && to.before(period[1]) ? to : period[1];
                if (queryStart != period[0] || queryEnd != period[1]) {
                    row.put("isNeedChangeQueryDate", BooleanEnum.YES.getCode());
                    row.put("querystartdate", DateUtils.format(queryStart));
                    row.put("queryenddate", DateUtils.format(queryEnd));
                }
            }
            row.put("rulename", found.get("rulename"));
            result.add(row);
        }
        return result;
    }

    private static Date[] period(Date start, Date end, String dataType) {
        if (start == null || end == null) {
            return new Date[]{start, end};
        }
        if ("END".equalsIgnoreCase(dataType)) {
            return new Date[]{DateUtils.getFirstDateOfMonth(end), end};
        }
        if ("START".equalsIgnoreCase(dataType)) {
            return new Date[]{start, DateUtils.getLastDateOfMonth2(start)};
        }
        if ("CUMULATIVE".equalsIgnoreCase(dataType)) {
            return new Date[]{DateUtils.getFirstDateOfMonth(DateUtils.addMonth(end, 1 - DateUtils.getMonthOfDate(end))), end};
        }
        return new Date[]{start, end};
    }
}
