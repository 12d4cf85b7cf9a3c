/*
 * Tests the unsold-units form of land appreciation tax. It covers the licence check, the period
 * rules, the recalculated 25-row table with one column per house type, exemptions from jmentry
 * rows, the save, and a list filtered by opener parameters. Each test loads the fixture and sets
 * org 2 first. The table helper recalculates and fills three items of one column, and the column
 * helper prints rows 0 to 24 of one column for comparison.
 */
package kd.taxc.tdm.formplugin.landAppreciation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.host.ConsoleTest;
import kd.bos.host.Host;

class WpxssyxxFormTest extends ConsoleTest {

    @BeforeEach
    void openNewRecord() {
        run("load src/test/resources/landappr/landappr.json", "org 2");
    }

    /** The rows 0..24 of a column, as plain numbers. */
    private static String column(String field) {
        StringBuilder values = new StringBuilder();
        for (int row = 0; row < 25; row++) {
            // stripTrailingZeros followed by toPlainString makes 1000.00 print as 1000 rather than
            // 1E+3.
            values.append(row == 0 ? "" : " ").append(((BigDecimal) Host.top().getModel().getValue(field, row)).stripTrailingZeros().toPlainString());
        }
        return values.toString();
    }

    /**
     * The recalculation builds the 25 rows, all zero without an org; then a column gets item 3 = 1000, item 10 = 100
     * and item 12 = 5, so that its item 22 is 500 × 40% - 500 × 5% = 175.
     */
    private static List<String> table(String column) {
        // Rows are zero-based, so rows 2, 9 and 11 hold items 3, 10 and 12.
        return run("op relac", "confirm yes", "set " + column + " 1000 2", "set " + column + " 100 9",
                "set " + column + " 5 11");
    }

    @Test
    void unsoldUnitsJob() {
        List<String> shown = run("open tdm_tdzzs_wpxsswdj");
        assertShown(shown, "[error] 华南地产税务组织未激活税务云许可");
        assertEquals(null, value("org"));
        // The licence error leaves the org empty, so the project F7 asks for a tax org.
        assertShown(run("f7 tdzzsxm"), "[tip] 请选择税务组织。");
        // the org entered again is refused too: nothing of unit 500 is carried forward for it
        run("set org 2", "set tdzzsxm 500", "set startdate 2024-01-01", "set enddate 2024-03-31");
        assertEquals(null, value("org"));
        assertEquals(0, Host.top().getModel().getEntryRowCount("entryentity"));

        shown = table("ptzz");
        assertShown(shown, "[confirm] 重新计算将导致原有数据（包括手工调整的数据）被清空且重新计算，是否要执行此操作？");
        assertShown(shown, "[view] ptzz[7] enable=false");
        // The other rows follow from the three entered values. Row 21 is the 175 of the formula,
        // and with no exemption row the last row repeats it.
        assertEquals("1000 0 1000 1000 0 0 0 500 0 100 100 5 0 0 0 0 0 500 100 40 5 175 0 0 175", column("ptzz"));
        assertEquals("--", Host.top().getModel().getValue("hj", 11));
        // By the same formula, 300 at row 13 of fptzz gives -300 × 30% - 0 = -90 in row 21.
        run("set fptzz 300 13");
        assertEquals("0 0 0 0 0 0 0 300 0 0 0 0 300 300 0 0 0 -300 -100 30 0 -90 0 0 -90", column("fptzz"));

        assertShown(run("f7 taxdeduction"), "[f7] taxdeduction offers 1: 600 0011");
        // A ptzz exemption row with deduction 600 moves the 175 into row 22 and zeroes the last
        // row.
        run("addrow jmentry", "set houtype ptzz 0", "set taxdeduction 600 0");
        assertEquals("1000 0 1000 1000 0 0 0 500 0 100 100 5 0 0 0 0 0 500 100 40 5 175 175 0 0", column("ptzz"));

        // the save marks every row, then is refused for the org the licence cleared
        assertShown(run("set sblimit season", "op save"), "[op] save failed: 请填写“税务组织”。");
        assertEquals("1", Host.top().getModel().getValue("updaco", 24));

        // Recalculating again drops the exemption rows and, with the org cleared by the licence
        // check, rebuilds every row as zero.
        run("op relac", "confirm yes");
        assertEquals(0, Host.top().getModel().getEntryRowCount("jmentry"));
        assertEquals("0 0 0 0 0 0 0 0 0 0 0 0 0 0 0 0 0 0 0 0 0 0 0 0 0", column("ptzz"));
    }

    @Test
    void periodMustBeWholeMonthOrQuarter() {
        run("open tdm_tdzzs_wpxsswdj", "set tdzzsxm 501");
        // The start must be the first of a month, the end the last day of a month, and the span
        // one month or one quarter; January 2024 alone passes.
        assertShown(run("set startdate 2024-01-02"), "[error] 所属税期起必须是月初1号。");
        assertShown(run("set startdate 2024-01-01", "set enddate 2024-02-28"), "[error] 所属税期止必须是月末最后1天。");
        assertShown(run("set enddate 2024-02-29"), "[error] 所属税期起止需为一个月或者一个季度。");
        assertTrue(run("set enddate 2024-01-31").stream().noneMatch(line -> line.startsWith("[error]")));
    }

    @Test
    void projectChangeSetsItsPeriodWithoutError() {
        // Changing the project after both dates are set resets the period without raising any date
        // error.
        run("open tdm_tdzzs_wpxsswdj", "set tdzzsxm 501", "set enddate 2024-01-31", "set startdate 2024-01-01");
        assertTrue(run("set tdzzsxm 500").stream().noneMatch(line -> line.startsWith("[error]")));
    }

    @Test
    void exemptionFollowsDeductionTypeAndHouseType() {
        run("open tdm_tdzzs_wpxsswdj");
        table("fptzz");
        // Deduction 601 exempts nothing, while 600 exempts the full 175, and only the row's own
        // house type is affected.
        run("addrow jmentry", "set houtype fptzz 0", "set taxdeduction 601 0");
        assertEquals(0, BigDecimal.ZERO.compareTo((BigDecimal) Host.top().getModel().getValue("fptzz", 22)));
        run("set taxdeduction 600 0");
        assertEquals(0, new BigDecimal(175).compareTo((BigDecimal) Host.top().getModel().getValue("fptzz", 22)));
        assertEquals(0, BigDecimal.ZERO.compareTo((BigDecimal) Host.top().getModel().getValue("ptzz", 22)));
        run("addrow jmentry", "set houtype qtlxfc 1", "set taxdeduction 600 1");
        // item 22 of the other houses is 0, so nothing is exempted there
        assertEquals(0, BigDecimal.ZERO.compareTo((BigDecimal) Host.top().getModel().getValue("qtlxfc", 22)));
        // dropping the exemption row changes nothing until the toolbar recalculates
        run("delrow jmentry 0");
        assertEquals(0, new BigDecimal(175).compareTo((BigDecimal) Host.top().getModel().getValue("fptzz", 22)));
        // The toolbar recalculation applies only the remaining qtlxfc row, so fptzz drops back to
        // 0.
        run("click advconbaritemap2");
        assertEquals(0, BigDecimal.ZERO.compareTo((BigDecimal) Host.top().getModel().getValue("fptzz", 22)));
    }

    @Test
    void listTakesOpenersFilters() {
        // Opener parameters for org, period, tax limit and tax office filter the list down to bill
        // 800.
        List<String> shown = run("param orgid 2", "param skssqq 2023-10-01", "param skssqz 2023-12-31", "param taxlimit season",
                "param taxoffice \"700\"", "list tdm_tdzzs_wpxsswdj");
        assertShown(shown, "[list] tdm_tdzzs_wpxsswdj 1 rows");
        assertTrue(shown.stream().anyMatch(line -> line.startsWith("  800 | billno=WP-2023Q4 |")), shown::toString);
    }
}
