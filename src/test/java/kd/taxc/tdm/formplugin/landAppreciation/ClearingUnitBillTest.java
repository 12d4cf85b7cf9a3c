/*
 * Tests the land appreciation clearing unit bill form. It covers the licence check on opening, the
 * org, tax org and project pickers and what a project fills in, construction dates, levy method
 * and rates, and the prepayment and org checks on save. Each test loads the land appreciation
 * fixture first. The number helper reads a base-data field as its number so assertions can compare
 * codes.
 */
package kd.taxc.tdm.formplugin.landAppreciation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.math.BigDecimal;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.ConsoleTest;
import kd.bos.host.Host;

class ClearingUnitBillTest extends ConsoleTest {

    @BeforeEach
    void loadData() {
        run("load src/test/resources/landappr/landappr.json");
    }

    private static Object number(String field) {
        Object value = value(field);
        // Base-data values arrive as DynamicObject and are reduced to their number; any other
        // value is returned as it is.
        return value instanceof DynamicObject ? ((DynamicObject) value).getString("number") : value;
    }

    @Test
    void clearingUnitJob() {
        // Record 500 belongs to an org without an active licence, so opening it shows an error and
        // leaves the tax org and project empty.
        List<String> shown = run("open tdm_tdzzs_qsdy 500");
        assertShown(shown, "[error] 华南地产税务组织未激活税务云许可");
        assertNull(value("taxorg"));
        assertNull(value("taxproject"));

        // The tax org F7 is cancelled while the accounting org is empty. Setting org 1 then fills
        // tax org ORG2 and limits the F7 to ids 1 and 2 and id 2.
        shown = run("close", "open tdm_tdzzs_qsdy", "set org null", "f7 taxorg");
        assertShown(shown, "[tip] 请先选择核算组织。");
        assertShown(shown, "[f7] taxorg cancelled");
        run("set org 1");
        assertEquals("ORG2", number("taxorg"));
        shown = run("f7 taxorg", "f7 taxproject");
        assertShown(shown, "[f7] taxorg filter: id in (1,2) and id in (2)");
        assertShown(shown, "[f7] taxproject offers 2: 40 P1, 41 P2");

        // Picking project 40 copies its number, its tax authority and its address.
        run("set taxproject 40");
        assertEquals("P1", value("number"));
        assertEquals("TO1", number("taxauthority"));
        assertEquals("深圳市南山区滨海大道1号", value("taxaddress"));
        // Changing the project asks before clearing the lower area. No keeps P1 and its address;
        // yes takes P2, clears the start date and address, and leaves one prepayment row.
        assertShown(run("set taxproject 41"), "[confirm] 下方区域所有内容会被清空，是否继续操作？");
        run("confirm no");
        assertEquals("P1", number("taxproject"));
        assertEquals("深圳市南山区滨海大道1号", value("address"));
        run("set startdate 2024-01-01", "set taxproject 41", "confirm yes");
        assertEquals("P2", value("number"));
        assertNull(value("startdate"));
        assertEquals("", value("address"));
        assertEquals(1, Host.top().getModel().getEntryRowCount("prepaymentinfo"));
    }

    @Test
    void projectNeedsTaxOrgWithTaxMain() {
        // The project F7 needs both orgs, and a project set without a tax org is refused. Tax org
        // 3 lacks taxpayer information, so project 43 is refused and the field stays empty.
        run("open tdm_tdzzs_qsdy", "set taxorg null");
        assertShown(run("f7 taxproject"), "[tip] 请先选择核算组织和税务组织。");
        assertShown(run("set taxproject 40"), "[error] 请先选择税务组织。");
        assertShown(run("set taxorg 3", "set taxproject 43"), "[error] 请前往“基础资料>税务组织管理”中完善纳税主体信息。");
        assertNull(value("taxproject"));
    }

    @Test
    void constructionDatesAndLevyMethod() {
        run("open tdm_tdzzs_qsdy");
        // The end date needs a start date first, and any change that puts the end before the start
        // is refused and reverted.
        assertShown(run("set enddate 2024-01-10"), "[tip] 请先选择“项目建设开始时间”字段。");
        assertNull(value("enddate"));
        run("set startdate 2024-01-10");
        assertShown(run("set enddate 2024-01-09"), "[error] 项目建设结束时间不得早于开始时间。");
        assertNull(value("enddate"));
        run("set enddate 2024-01-10");
        assertShown(run("set startdate 2024-01-11"), "[error] 项目建设结束时间不得早于开始时间。");
        assertEquals("2024-01-10", String.format("%tF", value("startdate")));

        // General levy shows the deduct-price flag and sets rate nine. Simple calculation hides
        // the flag and resets it to false, and simple levy sets rate five.
        assertShown(run("set levymethod general"), "[view] isallowdeductprice visible=true");
        assertEquals("nine", value("applyrate"));
        run("set isallowdeductprice true");
        assertShown(run("set issimplecalculation true"), "[view] isallowdeductprice visible=false");
        assertEquals(Boolean.FALSE, value("isallowdeductprice"));
        run("set issimplecalculation false", "set levymethod simple");
        assertEquals("five", value("applyrate"));
    }

    @Test
    void prepaymentRateAndSaveChecks() {
        run("open tdm_tdzzs_qsdy", "set taxorg 2", "set taxproject 40");
        // Saving needs at least one prepayment row, and a row with missing fields is refused.
        assertShown(run("click bar_save"), "[error] 请维护房产类型、预征率等信息。");
        run("addrow prepaymentinfo");
        // The sub building type F7 filters by the row's building type, so it offers nothing while
        // that is empty.
        assertShown(run("f7 subbuildingtype 0"), "[f7] subbuildingtype filter: id = null");
        assertShown(run("click bar_save"), "[error] 请完善预缴信息。");
        run("set buildingtype 710 0");
        assertShown(run("f7 subbuildingtype 0"), "[f7] subbuildingtype offers 1: 720 0101");
        run("set subbuildingtype 720 0");
        // Building type 710 with sub type 720 gives a prelevy rate of 0.02.
        assertEquals(0, new BigDecimal("0.02").compareTo((BigDecimal) value("prelevyrate")));
        // Changing either the building type or the tax authority clears the sub type.
        run("set buildingtype 711 0");
        assertNull(value("subbuildingtype"));
        run("set subbuildingtype 721 0", "set taxauthority 701");
        assertNull(value("subbuildingtype"));
        run("set subbuildingtype 722 0");
        assertFalse(run("click bar_save").stream().anyMatch(line -> line.startsWith("[error]")));

        // A tax org that is not audited or not usable cancels the save, and switching back to org
        // 2 lets it pass.
        List<String> shown = run("set taxorg 4", "op save");
        assertShown(shown, "[error] 当前税务组织未审核或不可用，无法执行当前操作。");
        assertShown(shown, "[op] save cancelled");
        assertShown(run("set taxorg 2", "op save"), "[op] save ok");
    }
}
