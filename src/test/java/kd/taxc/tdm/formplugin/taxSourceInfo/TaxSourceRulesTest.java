/*
 * Checks single rules behind the tax source jobs, some through console commands and some by
 * calling the rental import plugin's beforeImportData directly on a parsed JSON row. The direct
 * calls show that the plugin fills the row in place. It takes the term, time point and quarter
 * months from the house's apanage unless the row brings its own, counts the rent months, and
 * splits the income into per-period subrows.
 */
package kd.taxc.tdm.formplugin.taxSourceInfo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.entity.plugin.ImportLogger;

/** The rules the tax source jobs rest on, and the slips mended in them. */
class TaxSourceRulesTest extends TaxSourceTestBase {

    @Test
    void anEachIncomeChangeKeepsTheEndMonthTheUserChose() {
        // The end month is set to 5 before the contract dates and income, so the check is that the
        // later income change leaves it alone.
        run("open tdm_house_rental_info", "set org 1", "set fcsapanage 22", "set endmonth 5",
                "set contractstart 2023-01-01", "set contractend 2023-12-31", "set contractincome 12000");
        assertEquals(decimal("12000"), decimal(value("eachincome")));
        assertEquals("5", value("endmonth"));
    }

    @Test
    void theRentalImportCountsMonthsAndSplitsTheIncomeByTheApanageLimit() {
        JSONObject data = JSON.parseObject("{\"fcsbasicinfo\": {\"number\": \"FC002\"}, \"rententryentity\": "
                + "[{\"startdate\": \"2023-01-01\", \"enddate\": \"2023-12-31\", \"rentincome\": 12000}]}");
        List<ImportLogger.ImportLog> logs = new ArrayList<>();
        // The call returns false and logs the licence error for FC002, yet it has already filled
        // in the derived fields checked next.
        assertFalse(new FcsByHireSourceInfoImportPlugin().beforeImportData(data, new HashMap<>(), logs));
        assertEquals("ORG01组织未激活税务云许可", logs.get(0).getMessage());
        assertEquals("season", data.get("fcsbyhirelimit"));
        assertEquals("seasonbefore", data.get("taxtimepoint"));
        assertEquals("3", data.get("firstquartermonth"));
        JSONObject rent = data.getJSONArray("rententryentity").getJSONObject(0);
        // Under the season limit, 12000 over 12 months makes four subrows of 12000 / 4 = 3000, and
        // the last one is 2023 Q4.
        assertEquals(12, rent.getIntValue("rentmonth"));
        assertEquals(decimal("3000"), decimal(rent.get("eachrentincome")));
        JSONArray periods = rent.getJSONArray("subentryentity");
        assertEquals(4, periods.size());
        assertEquals("2023年4季度", periods.getJSONObject(3).getString("skperiod"));
        assertEquals(decimal("3000"), decimal(periods.getJSONObject(3).get("rental")));
    }

    @Test
    void theRentalImportSplitsTheIncomeByTheImportedLimit() {
        JSONObject data = JSON.parseObject("{\"fcsbasicinfo\": {\"number\": \"FC002\"}, \"fcsbyhirelimit\": \"month\", \"taxtimepoint\": \"monthafter\", "
                + "\"rententryentity\": [{\"startdate\": \"2023-01-01\", \"enddate\": \"2023-12-31\", \"rentincome\": 12000}]}");
        // The row's own monthly limit overrides the apanage's: 12000 / 12 = 1000, and subrow 11 is
        // December.
        new FcsByHireSourceInfoImportPlugin().beforeImportData(data, new HashMap<>(), new ArrayList<>());
        JSONObject rent = data.getJSONArray("rententryentity").getJSONObject(0);
        assertEquals(decimal("1000"), decimal(rent.get("eachrentincome")));
        assertEquals(decimal("1000"), decimal(rent.getJSONArray("subentryentity").getJSONObject(11).get("rental")));
    }

    @Test
    void savingANewRentalLeavesTheStoredRentalsPendingModification() {
        // Saving a new rental tags stored rental 311's adjust detail with the suffix "_modify",
        // while its accumulation detail keeps the plain id.
        run("open tdm_house_rental_info", "op save");
        assertEquals("311_modify", stored("tcret_adjust_detail", 321).getString("rentid"));
        assertEquals("311", stored("tcret_zjcj_accdet", 331).getString("rentid"));
    }

    @Test
    void quarterMonthsOutsideTheirQuarterAreLoggedOnImport() {
        // Row 3's first-quarter month 5 is logged as unmatched, and row 3 gets no second-quarter
        // log.
        List<String> shown = run("import tdm_fcs_basic_info " + DIR + "house-import.json");
        assertShown(shown, "[import] row 3: 一季度申报月份匹配不到下拉选项：5月。");
        assertFalse(shown.stream().anyMatch(line -> line.startsWith("[import] row 3: 二季度")), shown::toString);
    }

    @Test
    void anAssetPickedOnAHouseWithoutOrgFillsItsValue() {
        // Asset 41 fills in its value of 500000 even on a house without an org.
        run("open tdm_fcs_basic_info", "set assetdata 41");
        assertEquals(decimal("500000"), decimal(value("assertvalue")));
    }

    @Test
    void aBatchSaveStillValidatesTheHousesAfterARefusedOne() {
        // House 104 comes first in the selection. Rental 301 ending up with house 101's name shows
        // that the batch went on to 101 instead of stopping at 104.
        run("list tdm_fcs_basic_info", "select 104 101", "op save");
        assertEquals("一号楼", stored("tdm_house_rental_info", 301).getString("buildingname"));
    }

    @Test
    void clearingTheLandTaxItemKeepsTheFormWorking() {
        // Clearing the land tax item raises no exception, and the time limit stays at halfyear.
        List<String> shown = run("open tdm_tds_basic_info 201", "set tdsapanage null");
        assertFalse(shown.stream().anyMatch(line -> line.startsWith("[exception]")), shown::toString);
        assertEquals("halfyear", value("taxtimelimit"));
    }
}
