package kd.taxc.tdm.business.noise;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.tdm.common.util.DateUtils;

/**
 * The formulas of the noise tax source (噪声), per row of its noise entry:
 * cbfbs, the decibels over the standard: the measured jcfbs less the header's day (zjstand) or
 * night (yjstand) standard of the row's period zysd;
 * dwse, the unit tax of the month: the value (fvalue1) of the band of tax assist data "zsse"
 * (噪声单位税额) that holds cbfbs, valid and enabled in the tax month (1–3 dB zsse-001, 4–6
 * zsse-002, ... 16 and more zsse-006), 0 when not over the standard;
 * ynse, the tax due: the unit tax, halved when the noise was over on fewer than 15 days (cbts).
 */
public class NoiseCalcService {

    /** The header fields the formulas read; all others are fields of the noise entry rows. */
    public static final Set<String> MAIN_FIELDS = Collections.unmodifiableSet(new HashSet<>(Arrays.asList("month", "zjstand", "yjstand")));

    private static final String OVER = "cbfbs";
    private static final String UNIT_TAX = "dwse";
    private static final String TAX = "ynse";
    private static final int BAND_WIDTH = 3;
    private static final int BANDS = 6;
    private static final int HALF_TAX_DAYS = 15;

    /** Each computed field with the fields its formula reads, in the order they are evaluated. */
    private static final Map<String, List<String>> INPUTS = new LinkedHashMap<>();

    static {
        INPUTS.put(OVER, Arrays.asList("zysd", "jcfbs", "zjstand", "yjstand"));
        INPUTS.put(UNIT_TAX, Arrays.asList(OVER));
        INPUTS.put(TAX, Arrays.asList(UNIT_TAX, "cbts"));
    }

    /** The computed fields whose formula reads the field, directly or through another computed one, in order; empty for none. */
    public static ArrayList<String> getCalcKeys(String field) {
        ArrayList<String> keys = new ArrayList<>();
        for (Map.Entry<String, List<String>> formula : INPUTS.entrySet()) {
            if (formula.getValue().contains(field) || formula.getValue().stream().anyMatch(keys::contains)) {
                keys.add(formula.getKey());
            }
        }
        return keys;
    }

    /** The fields the formulas of the keys read, less those the keys compute themselves. */
    public static Set<String> getCalcDependKeys(ArrayList<String> calcKeys) {
        Set<String> depends = new LinkedHashSet<>();
        for (String key : calcKeys) {
            depends.addAll(INPUTS.get(key));
        }
        depends.removeAll(calcKeys);
        return depends;
    }

    /** Evaluates the formulas of the keys in order, each seeing the values and the results before it; the results by key. */
    public static HashMap<String, Object> calcExprByValueMap(ArrayList<String> calcKeys, HashMap<String, Object> values, Date month) {
        Map<String, Object> scope = new HashMap<>(values);
        HashMap<String, Object> results = new LinkedHashMap<>();
        for (String key : calcKeys) {
            Object result;
            if (OVER.equals(key)) {
                result = overStandard(scope);
            } else if (UNIT_TAX.equals(key)) {
                result = unitTax(toInteger(scope.get(OVER)), month);
            } else if (TAX.equals(key)) {
                result = taxDue((BigDecimal) scope.get(UNIT_TAX), toInteger(scope.get("cbts")));
            } else {
                throw new IllegalArgumentException("no formula for " + key);
            }
            scope.put(key, result);
            results.put(key, result);
        }
        return results;
    }

    /** jcfbs less the standard of the row's period; null without a period or a measured value. */
    private static Integer overStandard(Map<String, Object> values) {
        Object period = values.get("zysd");
        Integer standard = "day".equals(period) ? toInteger(values.get("zjstand")) : "night".equals(period) ? toInteger(values.get("yjstand")) : null;
        Integer measured = toInteger(values.get("jcfbs"));
        return standard == null || measured == null ? null : measured - standard;
    }

    /** The unit tax of the band the decibels fall in, valid in the month; 0 when not over, null when the month has no valid band. */
    private static BigDecimal unitTax(Integer over, Date month) {
        if (over == null || over <= 0) {
            return BigDecimal.ZERO;
        }
        DynamicObject tree = QueryServiceHelper.queryOne("tpo_tcvat_assist_trees", "id", new QFilter[]{new QFilter("number", "=", "zsse")});
        if (tree == null || month == null) {
            return null;
        }
        String band = String.format("zsse-%03d", Math.min((over - 1) / BAND_WIDTH + 1, BANDS));
        DynamicObjectCollection values = QueryServiceHelper.query("tpo_tcvat_assist", "entryentity.fvalue1 as fvalue1", new QFilter[]{
                new QFilter("group", "=", tree.getLong("id")), new QFilter("number", "=", band),
                new QFilter("entryentity.startdate", "<=", DateUtils.getLastDateOfMonth(month)),
                new QFilter("entryentity.enddate", ">=", DateUtils.getFirstDateOfMonth(month)).or(QFilter.isNull("entryentity.enddate")),
                new QFilter("entryentity.fstatus1", "=", "1")});
        return values.isEmpty() ? null : new BigDecimal(values.get(0).getString("fvalue1").trim());
    }

    private static BigDecimal taxDue(BigDecimal unitTax, Integer days) {
        if (unitTax == null) {
            return null;
        }
        BigDecimal tax = days != null && days > 0 && days < HALF_TAX_DAYS ? unitTax.divide(BigDecimal.valueOf(2)) : unitTax;
        return tax.setScale(2, RoundingMode.HALF_UP);
    }

    private static Integer toInteger(Object value) {
        if (value instanceof Number) {
            return ((Number) value).intValue();
        }
        return value == null || value.toString().trim().isEmpty() ? null : Integer.valueOf(value.toString().trim());
    }
}
