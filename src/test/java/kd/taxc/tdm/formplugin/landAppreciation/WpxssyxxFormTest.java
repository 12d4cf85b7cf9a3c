package kd.taxc.tdm.formplugin.landAppreciation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.ConsoleTest;
import kd.bos.host.Host;
import kd.bos.host.Store;

class WpxssyxxFormTest extends ConsoleTest {

    @BeforeEach
    void openNewRecord() {
        run("load src/test/resources/landappr/landappr.json", "org 2");
    }

    /** The rows 0..24 of a column, as plain numbers. */
    private static String column(String field) {
        StringBuilder values = new StringBuilder();
        for (int row = 0; row < 25; row++) {
            values.append(row == 0 ? "" : " ").append(((BigDecimal) Host.top().getModel().getValue(field, row)).stripTrailingZeros().toPlainString());
        }
        return values.toString();
    }

    /** Opens a record of tax org 2 for unit 500 and the first quarter of 2024. */
    private static List<String> openQuarter() {
        return run("open tdm_tdzzs_wpxsswdj", "set org 2", "set tdzzsxm 500", "set startdate 2024-01-01", "set enddate 2024-03-31");
    }

    @Test
    void unsoldUnitsJob() {
        List<String> shown = run("open tdm_tdzzs_wpxsswdj");
        assertShown(shown, "[error] 华南地产税务组织未激活税务云许可");
        assertEquals(null, value("org"));
        assertShown(run("f7 tdzzsxm"), "[tip] 请选择税务组织。");

        shown = openQuarter();
        assertEquals(0, new BigDecimal(12000).compareTo((BigDecimal) value("zksmj")));
        assertEquals("1000 1000 0 1000 0 0 0 500 100 0 100 5 0 0 0 0 0 500 100 40 5 175 0 0 175", column("ptzz"));
        assertEquals("3000 3000 0 3000 0 0 0 1000 100 0 100 10 0 0 0 0 0 2000 200 50 15 850 0 70 780", column("fptzz"));
        assertEquals("0 0 0 0 0 0 0 0 0 0 0 0 0 0 0 0 0 0 0 30 0 0 0 30 -30", column("qtlxfc"));
        assertEquals("--", Host.top().getModel().getValue("hj", 11));
        assertShown(shown, "[view] ptzz[7] enable=false");

        run("set ptzz 200 2", "set fptzz 300 13");
        assertEquals("1200 1000 200 1200 0 0 0 500 100 0 100 5 0 0 0 0 0 700 140 50 15 275 0 0 275", column("ptzz"));
        assertEquals("3000 3000 0 3000 0 0 0 1300 100 0 100 10 300 300 0 0 0 1700 130.7692 50 15 655 0 70 585", column("fptzz"));
        assertEquals("4200.00", Host.top().getModel().getValue("hj", 0));

        assertShown(run("f7 taxdeduction"), "[f7] taxdeduction offers 1: 600 0011");
        run("addrow jmentry", "set houtype ptzz 0", "set taxdeduction 600 0");
        assertEquals("1200 1000 200 1200 0 0 0 500 100 0 100 5 0 0 0 0 0 700 140 50 15 275 275 0 0", column("ptzz"));

        run("set sblimit season", "op save");
        DynamicObject saved = Store.loadAll("tdm_tdzzs_wpxsswdj").stream()
                .filter(record -> record.getDynamicObjectCollection("entryentity").size() == 25).findFirst().get();
        assertEquals("1", saved.getDynamicObjectCollection("entryentity").get(24).getString("updaco"));

        assertShown(run("op relac"), "[confirm] 重新计算将导致原有数据（包括手工调整的数据）被清空且重新计算，是否要执行此操作？");
        run("confirm yes");
        assertEquals(0, Host.top().getModel().getEntryRowCount("jmentry"));
        assertEquals("1000 1000 0 1000 0 0 0 500 100 0 100 5 0 0 0 0 0 500 100 40 5 175 0 0 175", column("ptzz"));
    }

    @Test
    void periodMustBeWholeMonthOrQuarter() {
        run("open tdm_tdzzs_wpxsswdj", "set org 2", "set tdzzsxm 501");
        assertShown(run("set startdate 2024-01-02"), "[error] 所属税期起必须是月初1号。");
        assertShown(run("set startdate 2024-01-01", "set enddate 2024-02-28"), "[error] 所属税期止必须是月末最后1天。");
        assertShown(run("set enddate 2024-02-29"), "[error] 所属税期起止需为一个月或者一个季度。");
        // a month of a unit with no earlier record: all zeros
        assertTrue(run("set enddate 2024-01-31").stream().noneMatch(line -> line.startsWith("[error]")));
        assertEquals("0 0 0 0 0 0 0 0 0 0 0 0 0 0 0 0 0 0 0 0 0 0 0 0 0", column("ptzz"));
    }

    @Test
    void exemptionFollowsDeductionTypeAndHouseType() {
        openQuarter();
        run("addrow jmentry", "set houtype fptzz 0", "set taxdeduction 601 0");
        assertEquals(0, BigDecimal.ZERO.compareTo((BigDecimal) Host.top().getModel().getValue("fptzz", 22)));
        run("set taxdeduction 600 0");
        assertEquals(0, new BigDecimal(850).compareTo((BigDecimal) Host.top().getModel().getValue("fptzz", 22)));
        assertEquals(0, BigDecimal.ZERO.compareTo((BigDecimal) Host.top().getModel().getValue("ptzz", 22)));
        run("addrow jmentry", "set houtype qtlxfc 1", "set taxdeduction 600 1");
        // item 22 of the other houses is 0, so nothing is exempted there
        assertEquals(0, BigDecimal.ZERO.compareTo((BigDecimal) Host.top().getModel().getValue("qtlxfc", 22)));
        // dropping the exemption row changes nothing until the toolbar recalculates
        run("delrow jmentry 0");
        assertEquals(0, new BigDecimal(850).compareTo((BigDecimal) Host.top().getModel().getValue("fptzz", 22)));
        run("click advconbaritemap2");
        assertEquals(0, BigDecimal.ZERO.compareTo((BigDecimal) Host.top().getModel().getValue("fptzz", 22)));
    }

    @Test
    void listTakesOpenersFilters() {
        List<String> shown = run("param orgid 2", "param skssqq 2023-10-01", "param skssqz 2023-12-31", "param taxlimit season",
                "param taxoffice \"700\"", "list tdm_tdzzs_wpxsswdj");
        assertShown(shown, "[list] tdm_tdzzs_wpxsswdj 1 rows");
        assertTrue(shown.stream().anyMatch(line -> line.startsWith("  800 | billno=WP-2023Q4 |")), shown::toString);
    }
}
