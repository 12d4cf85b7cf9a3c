package kd.taxc.tdm.formplugin.taxSourceInfo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.host.Store;

/** The rules the tax source jobs rest on, and the slips mended in them. */
class TaxSourceRulesTest extends TaxSourceTestBase {

    private static List<String> rentids(String entity) {
        return Store.loadAll(entity).stream().map(row -> row.getString("rentid")).sorted().collect(Collectors.toList());
    }

    @Test
    void anEachIncomeChangeKeepsTheEndMonthTheUserChose() {
        run("open tdm_house_rental_info", "set org 1", "set fcsapanage 22", "set endmonth 5",
                "set contractstart 2023-01-01", "set contractend 2023-12-31", "set contractincome 12000");
        assertEquals(decimal("12000"), decimal(value("eachincome")));
        assertEquals("5", value("endmonth"));
    }

    @Test
    void aCancelledRentalSaveLeavesThePendingAdjustmentsAndAGoodOnePromotesThem() {
        run("open tdm_house_rental_info 301", "set org 2");
        assertShown(run("op save"), "[op] save cancelled");
        assertEquals(List.of("311_modify"), rentids("tcret_adjust_detail"));
        run("set org 1", "op save");
        assertEquals(List.of("311"), rentids("tcret_adjust_detail"));
        assertEquals(List.of("311", "311_modifyagain"), rentids("tcret_zjcj_accdet"));
    }

    @Test
    void aThirdDateChangeRedatesTheSecondCopyOfTheAccountDetail() {
        run("open tdm_house_rental_info 301", "set org 1", "link startdate 0", "set startdate 2023-02-01");
        assertTrue(run("click viewandmodify").get(0).startsWith("[form] opened tcret_detail_tz_dialog"));
        assertEquals("2023-02-01", String.format("%tF", stored("tcret_zjcj_accdet", 333).getDate("skssqq")));
        assertEquals("2023-01-01", String.format("%tF", stored("tcret_zjcj_accdet", 332).getDate("skssqq")));
    }

    @Test
    void theRentalImportCountsMonthsAndSplitsTheIncomeByTheApanageLimit() {
        JSONObject data = JSON.parseObject("{\"fcsbasicinfo\": {\"number\": \"FC002\"}, \"rententryentity\": "
                + "[{\"startdate\": \"2023-01-01\", \"enddate\": \"2023-12-31\", \"rentincome\": 12000}]}");
        List<ImportLogger.ImportLog> logs = new ArrayList<>();
        assertFalse(new FcsByHireSourceInfoImportPlugin().beforeImportData(data, new HashMap<>(), logs));
        assertEquals("ORG01组织未激活税务云许可", logs.get(0).getMessage());
        assertEquals("season", data.get("fcsbyhirelimit"));
        assertEquals("seasonbefore", data.get("taxtimepoint"));
        assertEquals("3", data.get("firstquartermonth"));
        JSONObject rent = data.getJSONArray("rententryentity").getJSONObject(0);
        assertEquals(12, rent.getIntValue("rentmonth"));
        assertEquals(decimal("3000"), decimal(rent.get("eachrentincome")));
        JSONArray periods = rent.getJSONArray("subentryentity");
        assertEquals(4, periods.size());
        assertEquals("2023年4季度", periods.getJSONObject(3).getString("skperiod"));
        assertEquals(decimal("3000"), decimal(periods.getJSONObject(3).get("rental")));
    }

    @Test
    void quarterMonthsOutsideTheirQuarterAreLoggedOnImport() {
        List<String> shown = run("import tdm_fcs_basic_info " + DIR + "house-import.json");
        assertShown(shown, "[import] row 3: 一季度申报月份匹配不到下拉选项：5月。");
        assertFalse(shown.stream().anyMatch(line -> line.startsWith("[import] row 3: 二季度")), shown::toString);
    }

    @Test
    void housesLinkedToAnotherLandKeepItAndAreNamed() {
        DynamicObject other = Store.load("tdm_tds_basic_info", 201);
        other.set("id", 202L);
        other.set("number", "TD002");
        Store.save(other);
        List<String> shown = run("open tdm_tds_basic_info 202", "set org 1", "click bar_save", "confirm yes");
        assertShown(shown, "[error] 房产编号FC001已关联土地编号TD001，应摊入土地价值未推送。\n房产编号FC002已关联土地编号TD001，应摊入土地价值未推送。\n");
        assertEquals(201L, stored("tdm_fcs_basic_info", 101).getLong("landtaxsource.id"));
    }
}
