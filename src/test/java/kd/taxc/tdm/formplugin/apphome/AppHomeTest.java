/*
 * Opens tdm_apphome with org 101 current. It checks the default org and month, and the checks on
 * filter changes before the cards reload. It also checks the card figures and trend chart, and
 * that the tdm invoice menus need the invoice patch.
 */
package kd.taxc.tdm.formplugin.apphome;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.host.ConsoleTest;

class AppHomeTest extends ConsoleTest {

    /**
     * Shown on each card reload, so its presence means a filter change passed the checks.
     */
    private static final String CARD_RELOAD = "[form] opened tdm_apphome_assets";

    @BeforeEach
    void loadData() {
        run("load src/test/resources/apphome/apphome.json", "org 101");
    }

    @Test
    void openingGivesTheDefaultOrgAndThisMonth() {
        List<String> shown = run("open tdm_apphome", "show", "f7 orgs");
        // Start and end both default to the first day of this month at local midnight.
        Date firstOfMonth = Date.from(LocalDate.now().withDayOfMonth(1).atStartOfDay(ZoneId.systemDefault()).toInstant());
        assertShown(shown, "  orgs = [EAST]");
        assertEquals(firstOfMonth, value("startdate"));
        assertEquals(firstOfMonth, value("enddate"));
        assertShown(shown, "[f7] orgs offers 2: 101 EAST, 102 SOUTH");
    }

    @Test
    void filterChangesAreCheckedBeforeTheCardsReload() {
        run("open tdm_apphome");
        // A failed check shows only the tip, with no reload.
        assertEquals(List.of("[tip] “核算组织”不能为空。"), run("set orgs null"));
        assertShown(run("set orgs 101,102"), CARD_RELOAD);
        // An end before the default start is refused; the later startdate change then passes.
        assertEquals(List.of("[tip] “统计年月”不能为空，且初始日期小于或等于结束日期。"), run("set enddate 2024-03-01"));
        assertShown(run("set startdate 2024-01-01"), CARD_RELOAD);
        // Six months, first and last counted, are the most one query may cover.
        assertEquals(List.of("[tip] 只支持查询6个月的数据，请重新选择。"), run("set enddate 2024-07-01"));
        // January to June counts six months, so it passes where July made seven.
        assertShown(run("set enddate 2024-06-01"), CARD_RELOAD);
        assertShown(run("event refreshFromGridContainer"), CARD_RELOAD);
    }

    @Test
    void cardsShowTheFiguresOfTheOrgsAndMonths() {
        List<String> shown = run("open tdm_apphome", "set orgs 101,102", "set startdate 2024-01-01", "set enddate 2024-03-01");
        // Only lines after the last reload are checked, so the figures are those of the final
        // filter.
        shown = shown.subList(shown.lastIndexOf(CARD_RELOAD), shown.size());
        assertShown(shown, "[view] totalvalue text=3");
        assertShown(shown, "[view] amountvalue text=320.51");
        assertShown(shown, "[view] outputvalue text=3");
        assertShown(shown, "[view] inputvalue text=4");
        assertShown(shown, "[view] vouchervalue text=3");
        assertShown(shown, "[view] balancevalue text=4");
        assertShown(shown, "[view] financevalue text=2");
        // Some values pass a thousand, so the trend is in thousand yuan: February's 650.00 yuan
        // shows as 0.65.
        assertShown(shown, "[view] pointlinechartap chart=x=月份 y=千元 categories=[2024-01, 2024-02, 2024-03] "
                + "series: 销项=[1.00, 0.65, 0.20]; 可抵扣进项=[0.40, 0.26, 1.51]");
    }

    @Test
    void trendStaysInYuanUpToAThousand() {
        List<String> shown = run("open tdm_apphome", "set orgs 101,102", "set startdate 2024-02-01", "set enddate 2024-02-01");
        // In February alone no value passes a thousand, so the unit stays yuan.
        assertShown(shown, "[view] pointlinechartap chart=x=月份 y=元 categories=[2024-02] series: 销项=[650.00]; 可抵扣进项=[260.00]");
    }

    @Test
    void invoiceMenusNeedThePatchExceptTheSignatureForm() {
        run("open tdm");
        // The output and input invoice menus need the patch and open nothing; the signature form
        // and stamp tax menu open their forms.
        assertShown(run("node outputinvoice"), "[tip] 系统缺少发票补丁包，请先完成补丁包部署。");
        List<String> shown = run("node inputinvoice");
        assertShown(shown, "[tip] 系统缺少发票补丁包，请先完成补丁包部署。");
        assertFalse(shown.stream().anyMatch(line -> line.startsWith("[form] opened")), shown::toString);
        assertShown(run("node outputsig"), "[form] opened sim_vatinvoice_output_sig");
        assertShown(run("close", "node stamptax"), "[form] opened tdm_stamptax_voucher");
    }
}
