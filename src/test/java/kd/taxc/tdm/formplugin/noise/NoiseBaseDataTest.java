/*
 * Drives the noise base-data list and bill through console commands sent with run, after each test
 * has loaded the same noise data set. It then checks the lines the host reports and the values
 * left in the top page's model. One test covers the licence check on the list's new operation and
 * on new and refreshed bills. Another covers the monthly row cap, the tax worked out per row and
 * the save guards, and the last covers the unit-tax bands and the month's validity window.
 */
package kd.taxc.tdm.formplugin.noise;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.host.ConsoleTest;
import kd.bos.host.Host;

class NoiseBaseDataTest extends ConsoleTest {

    @BeforeEach
    void loadData() {
        run("load src/test/resources/noise/noise.json");
    }

    /**
     * Reads an entry field at the given row index from the model of the topmost page, so it only
     * sees the page opened last.
     */
    private static Object row(String field, int row) {
        return Host.top().getModel().getValue(field, row);
    }

    @Test
    void listNewIsRefusedByTheLicenceForOneOrgOnly() {
        // With the search narrowed to org 1 alone, the new operation is cancelled after the
        // licence error; widening it to orgs 1 and 2 lets the form open.
        List<String> shown = run("list tdm_noise_basedata", "search org.id 1", "op new");
        assertShown(shown, "[error] 华南制造组织未激活税务云许可");
        assertShown(shown, "[op] new cancelled");
        assertShown(run("search org.id [1,2]", "op new"), "[form] opened tdm_noise_basedata");
        shown = run("close", "search", "op new");
        assertShown(shown, "[form] opened tdm_noise_basedata");
        // the new bill starts with the current org, which its own check then refuses
        assertShown(shown, "[error] 华南制造组织未激活税务云许可");
        assertNull(value("org"));
        shown = run("close", "load src/test/resources/noise/noise-sbb.json", "search");
        // After a second data set is loaded, list row 9101 is expected to show the bill number of
        // its linked declaration.
        assertTrue(shown.stream().anyMatch(line -> line.startsWith("  9101 |") && line.contains("| sbbid.billno=SBB-01 |")), shown::toString);
    }

    @Test
    void billCapsRowsCalculatesTheTaxAndGuardsSave() {
        run("open tdm_noise_basedata", "set zjstand 60");
        assertShown(run("op newentry"), "[tip] 请先选择税款所属月份");
        // 68 against a standard of 60 gives the 8 decibels over that the row is expected to hold,
        // in the 7-9 band with a unit tax of 1400. Ten days over the standard are expected to give
        // 700.00, half that amount, and newentry is disabled once the month has its row.
        List<String> shown = run("set month 2024-05-01", "set zyproduction 0", "op newentry", "set zysd day 0", "set jcfbs 68 0", "set cbts 10 0");
        assertShown(shown, "[view] newentry enable=false");
        assertEquals(8, row("cbfbs", 0));
        assertEquals("超标7-9分贝", row("sm", 0));
        assertEquals(new BigDecimal("1400"), row("dwse", 0));
        assertEquals(new BigDecimal("700.00"), row("ynse", 0));
        // Raising the standard to 70 puts the 68 reading under it, so the tip shows and the band
        // text becomes a single space.
        assertShown(run("set zjstand 70"), "[tip] 当前噪声源监测噪声未超过规定标准。");
        assertEquals(" ", row("sm", 0));
        // Answering no keeps the flag at "0" and the row; answering yes below empties the entry.
        run("set zyproduction 1", "confirm no");
        assertEquals("0", value("zyproduction"));
        assertEquals(1, Host.top().getModel().getEntryRowCount("entryentity"));
        run("set zyproduction 1", "confirm yes");
        assertEquals(0, Host.top().getModel().getEntryRowCount("entryentity"));
        assertShown(run("set org 2", "op save"), "[error] 当前税务组织未审核或不可用，无法执行当前操作。");
        run("set org 1", "op save");
        assertShown(run("op refresh"), "[error] 华南制造组织未激活税务云许可");
        assertNull(value("org"));
    }

    @Test
    void unitTaxFollowsTheBandAndTheMonthsValidity() {
        // At night against 50, a reading of 66 is 16 over and 15 days give the full 11200.00;
        // dropping to 51 moves it to the first band at 350.00.
        run("open tdm_noise_basedata", "set yjstand 50", "set month 2024-05-01", "set zyproduction 1", "op newentry",
                "set zysd night 0", "set jcfbs 66 0", "set cbts 15 0");
        assertEquals("超标16分贝以上", row("sm", 0));
        assertEquals(new BigDecimal("11200.00"), row("ynse", 0));
        run("set jcfbs 51 0");
        assertEquals("超标1-3分贝", row("sm", 0));
        assertEquals(new BigDecimal("350.00"), row("ynse", 0));
        // A month outside the unit-tax table's validity gives the tip and a unit tax of zero.
        run("set month 2017-12-01", "op newentry", "set zysd night 0");
        List<String> shown = run("set jcfbs 60 0");
        assertShown(shown, "[tip] 税款所属月份2017年12月 不在有效期内，请前往“税务政策运维>其他税费>环保税>税务辅助数据”，在”噪声单位税额”中检查税款所属月份有效期。");
        assertEquals(BigDecimal.ZERO, row("dwse", 0));
    }
}
