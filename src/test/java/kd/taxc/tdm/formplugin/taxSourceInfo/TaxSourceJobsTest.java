/*
 * Drives the tax source forms, lists, imports and dialogs through console command strings and
 * checks what each job shows and what it stores. Each test sends commands through run, reads the
 * open form through value, reads saved records through stored, and compares amounts after decimal
 * strips trailing zeros. Every test starts from the data file the base class reloads before it, so
 * ids such as 101 or 201 refer to that data. Within a test the order of commands matters, because
 * each command acts on the form the previous one left open.
 */
package kd.taxc.tdm.formplugin.taxSourceInfo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

/** One test per job of the tax source area, driven through the console. */
class TaxSourceJobsTest extends TaxSourceTestBase {

    @Test
    void houseFormFollowsOrgAndApanageAndCalculatesTheLandShare() {
        // A new house form reports the licence error for its default org, yet it still fills in a
        // default tax authority.
        List<String> shown = run("open tdm_fcs_basic_info");
        assertShown(shown, "[error] 甲公司组织未激活税务云许可");
        assertEquals("SW01", ((DynamicObject) value("taxauthority")).getString("number"));
        // The ratio is typed as 0 and then comes back as 1.2 once the org is set, so the org's
        // value overrides the typed one.
        run("set taxratio 0", "set org 1");
        assertEquals(decimal("1.2"), decimal(value("taxratio")));
        // Apanage 21 narrows the time point choices to the two season items and picks
        // seasonbefore.
        assertShown(run("set basedatafield 21"), "[view] taxtimepoint comboitems=[seasonafter:季度终了后, seasonbefore:季度终了前]");
        assertEquals("seasonbefore", value("taxtimepoint"));
        // Apanage 22 switches the house to a yearly term with yearbefore and end month 3, and it
        // clears the hire area typed just before, which is why the signum is 0.
        run("set hirearea 50", "set basedatafield 22");
        assertEquals("year", value("taxpaylimit"));
        assertEquals("yearbefore", value("taxtimepoint"));
        assertEquals("3", value("endmonth"));
        assertEquals(0, decimal(value("hirearea")).signum());
        // Reduction dates that miss the month edges are moved to them: 2023-03-15 becomes
        // 2023-03-01 and 2023-06-10 becomes 2023-06-30.
        run("addrow entryentity", "set start 2023-03-15 0", "set end 2023-06-10 0");
        assertEquals("2023-03-01/2023-06-30", String.format("%tF/%tF", value("start", 0), value("end", 0)));

        // Reopens stored house 101 for org 1 with area 350 and runs calculate, which asks for a
        // confirmation before it writes anything.
        run("close", "open tdm_fcs_basic_info 101", "set org 1", "set area 350", "op calculate");
        run("confirm yes");
        // The calculation writes value shares into land 201's house rows. The two shares,
        // 323076.92 and 276923.08, add up to 600000, and the stored value of house 102 matches the
        // second row.
        DynamicObjectCollection houses = stored("tdm_tds_basic_info", 201).getDynamicObjectCollection("houseentryentity");
        assertEquals(decimal("323076.92"), decimal(houses.get(0).get("value")));
        assertEquals(decimal("276923.08"), decimal(houses.get(1).get("value")));
        assertEquals(decimal("276923.08"), decimal(stored("tdm_fcs_basic_info", 102).get("value")));
    }

    @Test
    void houseListAssignsApanageOpensRentalsSyncsAssetsAndWarnsOnDisable() {
        // Running the operation with nothing selected stops at a tip.
        assertShown(run("list tdm_fcs_basic_info", "op fcsfcsdgl"), "[tip] 请至少选择一条数据。");
        // Houses 103 and 104 get apanage 22 through the picker, and its number and yearly terms
        // are stored on the house, as checked on 104.
        run("select 103 104", "op fcsfcsdgl", "select 22", "close");
        DynamicObject house = stored("tdm_fcs_basic_info", 104);
        assertEquals("SZSSWJ", house.getString("basedatafield.number"));
        assertEquals("yearbefore", house.getString("taxtimepoint"));
        assertEquals("3", house.getString("endmonth"));
        // the rentals of the selected houses' orgs only: org 2 has none, orgs 1 and 2 have org 1's
        assertShown(run("select 104", "op fcsfcczxxcx"), "[list] tdm_house_rental_info 0 rows");
        // With both houses selected, the rental list opens filtered by the org ids joined as the
        // text "1,2".
        List<String> rentals = run("close", "select 103 104", "op fcsfcczxxcx");
        assertShown(rentals, "[form] opened list tdm_house_rental_info {\"orgid\":\"1,2\"}");
        assertShown(rentals, "[list] tdm_house_rental_info 1 rows");
        // The asset sync copies the asset's value 500000 and its change date into stored house
        // 103.
        run("close", "op sycnassetdata");
        assertEquals(decimal("500000"), decimal(stored("tdm_fcs_basic_info", 103).get("housevalue")));
        assertEquals("2030-06-30", String.format("%tF", stored("tdm_fcs_basic_info", 103).getDate("changedate")));
        // Disabling 101 and 103 disables 103 at once, but for 101, which is linked to a land, it
        // only asks. House 101 stays enabled until the confirmation.
        List<String> shown = run("select 101 103", "op disableconfirm");
        assertShown(shown, "[confirm] 房产编号FC001已关联土地税源信息，禁用状态将影响房产基础信息应摊入土地价值计算结果");
        assertEquals("0", stored("tdm_fcs_basic_info", 103).getString("enable"));
        assertEquals("1", stored("tdm_fcs_basic_info", 101).getString("enable"));
        assertShown(run("confirm yes"), "[success] 禁用成功。");
        assertEquals("0", stored("tdm_fcs_basic_info", 101).getString("enable"));
    }

    @Test
    void houseSaveRefusesBadHousesAndLeavesTheirRentals() {
        run("open tdm_fcs_basic_info 101", "set basedatafield 23", "set taxpaylimit season", "set taxtimepoint monthafter", "set accountorg null",
                "addrow entryentity", "set end 2023-01-31 0", "set start 2023-03-01 0", "addrow bgentryentity", "set bgdate 2019-06-01 0");
        // A single refused save lists every failed check, joined with "; ": the missing org, the
        // disabled apanage, a time point that does not match the term, reversed reduction dates,
        // and a change date before acquisition.
        assertShown(run("op save"), "[op] save failed: 请填写“税务组织”。; 属地管理“停用属地”已禁用，请重新选择。; 纳税时点“月度终了后”与纳税期限“按季”不匹配，请修改。; "
                + "减免信息第1行：减免起始时间必须早于减免终止时间。; 变更信息第1行：变更日期不能早于房产取得时间。");
        // On a new form, clearing the apanage makes the save report the apanage field as missing,
        // in addition to the org.
        run("close", "open tdm_fcs_basic_info", "set basedatafield null");
        assertShown(run("op save"), "[op] save failed: 请填写“税务组织”。; 请填写： \"房产属地管理\"。");
        // With apanage 21 set and no term, both the term and the time point are reported as
        // missing.
        assertShown(run("set basedatafield 21", "set taxpaylimit null", "op save"), "[op] save failed: 请填写“税务组织”。; 请填写： \"纳税期限\"。; 请填写： \"纳税时点\"。");
        // the house without its org is not saved, and neither is its name written into its rental
        run("close", "open tdm_fcs_basic_info 101", "set name 一号楼A座");
        assertShown(run("op save"), "[op] save failed: 请填写“税务组织”。");
        assertEquals("一号楼", stored("tdm_fcs_basic_info", 101).getString("name"));
        assertEquals("", stored("tdm_house_rental_info", 301).getString("buildingname"));
    }

    @Test
    void houseImportLogsUnmatchedChoicesAndRefusesARowWithoutOrg() {
        // Each row of the import file gets its own log lines, and the import ends with a summary
        // line.
        List<String> shown = run("import tdm_fcs_basic_info " + DIR + "house-import.json");
        assertShown(shown, "[import] row 1: 纳税期限匹配不到下拉选项：quarter。");
        assertShown(shown, "[import] row 2: 当纳税期限=按季申报时，纳税时点应当选择季度终了前或者季度终了后，请修改【年度终了前】后重新引入。");
        assertShown(shown, "[import] row 2: ORG01组织未激活税务云许可");
        assertShown(shown, "[import] row 4: 请填写“税务组织”。");
        // None of the four rows is saved, including rows that logged only a choice that could not
        // be matched.
        assertShown(shown, "[import] tdm_fcs_basic_info: 0 saved, 4 not saved");
    }

    @Test
    void landFormCalculatesNothingWithoutItsOrgAndTheListAssignsApanages() {
        // the land value parameter, the free houses and the push on save all belong to the org the licence cleared
        run("open tdm_tds_basic_info 201", "set price 700000");
        // The unit price is still derived from the typed price, although the parts tied to the org
        // are off.
        assertEquals(decimal("600"), decimal(value("landunitprice")));
        assertShown(run("f7 housenumber"), "[f7] housenumber offers 0: ");
        // Setting house 103 on a new house row raises a tip that the land's house shares have
        // changed.
        assertShown(run("addrow houseentryentity", "set housenumber 103 2"), "[tip] 土地编号TD001对应的房产信息应摊入土地价值发生调整");
        run("close", "list tdm_tds_basic_info");
        // The land list's empty-selection tip differs in wording from the house list's tip, and
        // the exact text is asserted.
        assertShown(run("op tdsdgl"), "[tip] 请选择至少一条数据。");
        // Apanage 32 stores seasonbefore and fourth quarter month 12 on land 201.
        run("select 201", "op tdsdgl", "select 32", "close");
        assertEquals("seasonbefore", stored("tdm_tds_basic_info", 201).getString("taxtimepoint"));
        assertEquals("12", stored("tdm_tds_basic_info", 201).getString("fourthquartermonth"));
        // Disabling the selected land, which is linked to houses, gives a tip.
        assertShown(run("op disable"), "[tip] 土地编号TD001已关联房产基础，禁用状态将影响房产基础信息应摊入土地价值计算结果");
    }

    @Test
    void rentDialogSplitsTheIncomeAndTheReductionLimitFollowsTheRent() {
        run("open tdm_house_rental_info");
        // Picking a house before the org is set stops at a tip.
        assertShown(run("f7 fcsbasicinfo"), "[tip] 税务组织为空，请先填写税务组织。");
        // the page opens the rent dialog only for its org, which the licence clears: the dialog opened as the page would
        run("param fcsbyhirelimit \"season\"", "param entrydatelist [{\"startdate\": \"2023-01-01\", \"enddate\": \"2023-12-31\"}]",
                "open tdm_house_rent_add", "set startdate 2023-01-15");
        // An end date before the start date is refused with an error.
        assertShown(run("set enddate 2022-12-20"), "[error] 申报租金所属租赁期起必须小于申报租金所属租赁期止。");
        // The range 2023-01-15 to 2023-12-20 counts as 12 months, and the season limit splits
        // 12000 into 3000 per quarter. The fourth row shown is 2023 Q4 at 3000.00.
        run("set enddate 2023-12-20", "set rentincome 12000");
        assertEquals(12, value("monthnumber"));
        assertEquals(decimal("3000"), decimal(value("eachincome")));
        assertTrue(run("show").contains("    [3] id=0 seq=4 skssq=2023年4季度 rent=3000.00"));
        // OK is refused because the range overlaps the entry date passed in as a parameter,
        // 2023-01-01 to 2023-12-31.
        assertShown(run("click btnok"), "[error] 申报租金所属租赁期起、止范围内已存在其他租赁记录，请修改。");
        // the stored rental's rent of 12000 over 12 months
        run("close", "open tdm_house_rental_info 301", "addrow entryentity", "set start 2023-01-01 0", "set end 2023-12-31 0", "set ratio 0.5 0",
                "set taxdeduction 81 0", "set monthly true 0");
        // 12000 over 12 months is 1000 a month, and ratio 0.5 gives a limit of 500.
        assertEquals(decimal("500"), decimal(value("monthlimit", 0)));
        // After deduction 82 is set and monthly is turned off and on again, the limit becomes 60.
        run("set taxdeduction 82 0", "set monthly false 0", "set monthly true 0");
        assertEquals(decimal("60"), decimal(value("monthlimit", 0)));
    }

    @Test
    void rentalSaveFillsTheAddressAndTheImportChecksItsRows() {
        run("open tdm_house_rental_info", "set org 1", "set fcsbasicinfo 101");
        // A new rental for house 101 is refused for the missing org and because the house has no
        // apanage division.
        assertShown(run("op save"), "[op] save failed: 请填写“税务组织”。; 该出租房产未在房产基础信息中进行房产属地管理划分");
        // the stored rental of org 1 loses its org to the licence: its save fills the address, then is refused
        run("close", "confirm yes", "open tdm_house_rental_info 301", "set org 1");
        assertShown(run("op save"), "[op] save failed: 请填写“税务组织”。");
        // The refused save still fills the province, city and district, read back here as one
        // concatenated string.
        assertEquals("广东省深圳市南山区", "" + value("province") + value("city") + value("country"));
        // The stored rental keeps org 1 because the save was refused.
        assertEquals(1L, stored("tdm_house_rental_info", 301).getDynamicObject("org").getLong("id"));
        List<String> shown = run("import tdm_house_rental_info " + DIR + "rental-import.json");
        assertShown(shown, "[import] row 1: 导入的出租房产未在房产基础信息中进行房产属地管理划分");
        assertShown(shown, "[import] row 2: 2023年1月：日期格式错误，正确格式为: YYYY-MM-DD");
        assertShown(shown, "[import] row 3: 租金收入（元）格式错误：一万");
        assertShown(shown, "[import] row 4: 申报租金所属租赁期起、止范围内已存在其他租赁记录，请修改。");
        assertShown(shown, "[import] row 5: ORG01组织未激活税务云许可");
    }

    @Test
    void ledgerListFormatsThePeriodOpensTheRentalAndGuardsTheExport() {
        // The list shows startdate as the whole lease period in Chinese date form, while enddate
        // stays in ISO form.
        assertShown(run("list tdm_house_rental"), "  401 | houserentalinfo.leasecontractno=HT001 | startdate=2023年01月01日-2023年12月31日 | enddate=2023-12-31");
        // Clicking the contract number link in row 0 opens rental 301.
        assertShown(run("link houserentalinfo_leasecontractno 0"), "[form] opened tdm_house_rental_info pk=301");
        // The export of 401 and 402 shows the data-no-longer-exists error and is cancelled.
        List<String> shown = run("close", "confirm yes", "select 401 402", "op exportlist_expt");
        assertShown(shown, "[error] 数据已不存在，请刷新页面。");
        assertShown(shown, "[op] exportlist_expt cancelled");
    }

    @Test
    void changeRowsAreStampedAndReductionDatesOffTheMonthEdgesAreFlagged() {
        // Editing a change row's asset value stamps the row with modifier admin and a modify date.
        run("open tdm_fcs_basic_info", "addrow bgentryentity", "set bgassertvalue 100 0");
        assertEquals("admin", ((DynamicObject) value("bgmodifier")).getString("number"));
        assertNotNull(value("bgmodifydate"));
        run("addrow entryentity");
        // On a new form, reduction dates off the month edges are flagged with errors as they are
        // typed.
        assertShown(run("set start 2023-03-15 0"), "[error] 减免起始时间只能选择月初1号。");
        assertShown(run("set end 2023-06-10 0"), "[error] 减免终止时间只能选择月末最后1天。");
    }

    @Test
    void dimensionalControlsFollowTheProvisionPlanOfTheirCategoryAndOrgField() {
        // The ship tax fund form requires the accounting org until org field 2 hides it.
        assertShown(run("open tdm_ship_tax_fund_info"), "[view] accountorg mustinput=true");
        assertShown(run("set orgfield 2"), "[view] accountorg visible=false");
        // a house without its org (cleared by the licence) has no provision plan, so no accounting org
        assertShown(run("close", "open tdm_fcs_basic_info 103"), "[view] accountorg mustinput=false");
        // The asset picker excludes clean assets and limits the tax org to an empty list, because
        // this house has no org.
        assertShown(run("f7 assetdata"), "[f7] assetdata filter: assetstatus != clean and taxorg in ()");
    }
}
