/*
 * Checks a calculated solid-waste tax source row held as JSON and adds one localised error line
 * per broken rule to the caller's StringBuilder. saveValid reads every amount through amount,
 * which counts a missing key as zero, then checks two things: five quantities must not be
 * negative, and the relief must not exceed the tax payable.
 */
package kd.taxc.tdm.common.util;

import java.math.BigDecimal;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.resource.ResManager;

/**
 * The save rules of the solid-waste tax source (tdm_solid_waste_info), applied to a row whose
 * amounts are already calculated.
 */
public class SolidWasteValidatorUtils {

    private static final String MODULE = "taxc-tdm-common";

    /** Appends one line to errors for each rule the row breaks. */
    public static void saveValid(JSONObject rowData, StringBuilder errors) {
        // Each pair is a field key and its label; the label fills the "%s" of the negative-amount
        // message.
        String[][] quantities = {
                {"bydtfwcsl", ResManager.loadKDString("本月固体废物产生量", "SolidWasteValidatorUtils_0", MODULE, new Object[0])},
                {"bygtfwccl", ResManager.loadKDString("本月固体废物贮存量", "SolidWasteValidatorUtils_1", MODULE, new Object[0])},
                {"bygtfwczl", ResManager.loadKDString("本月固体废物处置量", "SolidWasteValidatorUtils_2", MODULE, new Object[0])},
                {"bygtfwzhlyl", ResManager.loadKDString("本月固体废物综合利用量", "SolidWasteValidatorUtils_3", MODULE, new Object[0])},
                {"bqyjse", ResManager.loadKDString("本期已缴税额", "SolidWasteValidatorUtils_4", MODULE, new Object[0])}};
        for (String[] quantity : quantities) {
            if (amount(rowData, quantity[0]).signum() < 0) {
                errors.append(String.format(ResManager.loadKDString("“%s”不可为负数。", "SolidWasteValidatorUtils_5", MODULE, new Object[0]), quantity[1])).append('\n');
            }
        }
        // A missing value counts as zero here, so jmse 5 with no ynse fails, since 5 > 0.
        if (amount(rowData, "jmse").compareTo(amount(rowData, "ynse")) > 0) {
            errors.append(ResManager.loadKDString("本期减免税额不能大于本期应纳税额。", "SolidWasteValidatorUtils_6", MODULE, new Object[0])).append('\n');
        }
    }

    private static BigDecimal amount(JSONObject rowData, String key) {
        BigDecimal value = rowData.getBigDecimal(key);
        // Zero for a missing key, so an absent quantity never breaks the sign rule.
        return value == null ? BigDecimal.ZERO : value;
    }
}
