/*
 * Exercises asset tax cards over the depreciation fixture. It covers new-card defaults and
 * dependent pickers, policy confirmation and its cancel, general and acceleration policy
 * identification, depreciation calculation, confirmation and cancel, automatic card generation,
 * the asset and depreciation imports, and the ledger lists. Calculation needs a confirmed policy,
 * confirmation needs a calculation, and cancelling needs a confirmation. Identification is refused
 * once a policy is confirmed. Assertions reload cards with card, so they see saved state rather
 * than an open form.
 */
package kd.taxc.tdm.formplugin.depreciationAmortization;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.ConsoleTest;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.util.date.DateUtils;

/** Asset tax cards, their policies and depreciation, the asset and depreciation imports, the ledger lists. */
class AssetTaxCardTest extends ConsoleTest {

    private static final String DIR = "src/test/resources/depreciation/";
    private static final String CARD = "tdm_asset_taxc_card";

    @BeforeEach
    void loadData() {
        run("load " + DIR + "depreciation.json");
    }

    /**
     * Reads the saved card, so values written by operations run from the list are visible.
     */
    private static DynamicObject card(long id) {
        return Store.load(CARD, id);
    }

    /**
     * Primary key of a reference field on the topmost form; the cast fails if the field holds
     * something else, and an empty field throws.
     */
    private static Object pk(String field) {
        return ((DynamicObject) value(field)).getPkValue();
    }

    private static String day(Date date) {
        return new SimpleDateFormat("yyyy-MM-dd").format(date);
    }

    /**
     * True while any tax depreciation ledger row points at the card, which is how a confirmation
     * becomes visible.
     */
    private static boolean booked(long cardId) {
        return QueryServiceHelper.exists("tdm_tax_depreciation", new QFilter[]{new QFilter("assettaxcard", "=", cardId)});
    }

    @Test
    void newCardFromFilteredListStartsWithTheOrgAndPickersFollowTheirParents() {
        // The list filter on org 100 passes to the new card as SELECT_ORG_ID, which sets its
        // accounting org.
        List<String> shown = run("list " + CARD, "search accountorg.id 100", "click tblnew", "op new");
        assertShown(shown, "[form] opened tdm_asset_taxc_card {\"SELECT_ORG_ID\":\"100\"}");
        assertEquals(100L, pk("accountorg"));
        // The period defaults to the first day of the month before today.
        assertEquals(day(DateUtils.addMonth(DateUtils.getFirstDateOfMonth(new Date()), -1)), day((Date) value("accountingperiod")));
        assertShown(run("f7 taxorg"), "[f7] taxorg filter: enable = 1 and id in (101)");
        // Each picker needs its parent first: tax org, then taxation system, then tax area.
        assertShown(run("f7 taxationsys"), "[error] 请先选择税务组织。");
        assertShown(run("f7 taxarea"), "[error] 请先选择税收制度。");
        // Changing the accounting org to 102 clears the asset chosen under org 100.
        run("set taxationsys 1", "set taxarea 11", "set assetdata 41", "set accountorg 102");
        assertNull(value("assetdata"));
        // Returning to 100 fills tax org 101 and clears the taxation system, whose choices depend
        // on it.
        run("set accountorg 100");
        assertEquals(101L, pk("taxorg"));
        assertNull(value("taxationsys"));
        assertShown(run("f7 taxationsys"), "[f7] taxationsys filter: enable = 1 and id in (1)");
        assertShown(run("set taxationsys 1", "f7 taxarea"), "[f7] taxarea filter: enable = 1 and id in (11,12)");
        // Clearing the accounting org makes the tax org picker ask for it first.
        assertShown(run("set accountorg null", "f7 taxorg"), "[error] 请先录入核算组织。");
    }

    @Test
    void policyConfirmMarksTheDifferencesAndCancelResetsTheProgress() {
        run("open " + CARD + " 51", "op policy");
        // Confirming the policy marks the card as differing between book and tax, and each
        // difference type is held between commas.
        assertEquals("1", card(51).getString("booktaxdifferent"));
        assertEquals(",1,", card(51).getString("booktaxdifferenttype"));
        // A cancel after a calculation resets the status, the periods and the accumulated amount
        // to zero and clears the difference marks.
        run("close", "list " + CARD, "select 51", "op calcdepreciation", "op cancelpolicy");
        DynamicObject card = card(51);
        assertEquals("", card.getString("booktaxdifferent") + card.getString("booktaxdifferenttype"));
        assertEquals("0", card.getString("depreciationstatus"));
        assertEquals(0, card.getInt("taxdepreciatedperiods"));
        assertEquals(0, card.getBigDecimal("taxaccumulateddepamount").signum());
    }

    @Test
    void aValueDifferenceKeepsTheLeadingCommaOnTheCardAndFromTheList() {
        run("open " + CARD + " 51", "set taxbase 90", "op save", "op policy");
        // A changed tax base adds type 0, giving ",0,1,"; the leading comma survives a cancel and
        // repeat from the list.
        assertEquals(",0,1,", card(51).getString("booktaxdifferenttype"));
        run("close", "list " + CARD, "select 51", "op cancelpolicy", "op policy");
        assertEquals(",0,1,", card(51).getString("booktaxdifferenttype"));
    }

    @Test
    void identificationDecidesThePoliciesAndShowsTheResult() {
        List<String> shown = run("list " + CARD, "select 52", "op identifygeneralpolicy");
        assertShown(shown, "[success] 一般政策识别：共1条，成功1条，失败0条。");
        DynamicObject card = card(52);
        // For card 52, identification picks tax asset class 23 and depreciation method 2 and sets
        // the tax base to 6000.
        assertEquals(23L, card.getDynamicObject("taxassetclass").getPkValue());
        assertEquals(2L, card.getDynamicObject("taxdepreciation").getPkValue());
        // at least the class's 36 periods, more than the accounting 24
        assertEquals(36, card.getInt("taxamortizationperiods"));
        assertEquals(0, new BigDecimal(6000).compareTo(card.getBigDecimal("taxbase")));
        shown = run("op identifyaccelerationpolicy");
        // Acceleration needs a mapped class, and the card's class has none.
        assertShown(shown, "[error] 资产“ZC002”的资产类别“电子设备”未映射加速折旧资产类别。");
    }

    @Test
    void identificationOfMoreThanAThousandCardsRunsAsABackgroundJob() {
        // 1001 cards, one more than a thousand, push identification into a background job.
        DynamicObject[] cards = new DynamicObject[1001];
        StringBuilder select = new StringBuilder("select");
        for (int i = 0; i < cards.length; i++) {
            cards[i] = BusinessDataServiceHelper.newDynamicObject(CARD);
            cards[i].set("billno", "C" + i);
            cards[i].set("accountorg", 100L);
            cards[i].set("assetdata", 41L);
            cards[i].set("taxationsys", 1L);
            cards[i].set("assetsvalue", BigDecimal.TEN);
        }
        // Saving assigns the keys that the select command is then built from.
        SaveServiceHelper.save(cards);
        for (DynamicObject card : cards) {
            select.append(' ').append(card.getPkValue());
        }
        List<String> shown = run("list " + CARD, select.toString(), "op identifyaccelerationpolicy");
        assertShown(shown, "[job] 资产税务卡片加速折旧政策识别任务进度 ended");
        assertShown(shown, "[success] 加速折旧政策识别：共1001条，成功1001条，失败0条。");
        // The last card, saved with asset 41 like the rest, gets quick class 22.
        assertEquals(22L, Store.load(CARD, cards[1000].getPkValue()).getDynamicObject("quicktaxassetclass").getPkValue());
    }

    @Test
    void depreciationIsCalculatedConfirmedAndCancelledByJobs() {
        // Policy, then calculation as a job for card 51; one of 36 periods is done and 35 remain.
        List<String> shown = run("list " + CARD, "select 51", "op policy", "op calcdepreciation");
        assertShown(shown, "[job] 资产税务卡片计算折旧任务进度 ended");
        assertShown(shown, "[success] 计算折旧：成功1条，失败0条。");
        DynamicObject card = card(51);
        assertEquals(0, new BigDecimal("2.78").compareTo(card.getBigDecimal("taxcurrentdepamount")));
        assertEquals(1, card.getInt("taxdepreciatedperiods"));
        assertEquals(35, card.getInt("taxsurplusdepperiods"));
        // Confirmation sets status 2 and books a ledger row; cancelling removes the row and
        // returns the status to 1.
        assertShown(run("op confirmdepreciation"), "[success] 确认折旧：成功1条，失败0条。");
        assertEquals("2", card(51).getString("depreciationstatus"));
        assertEquals(true, booked(51));
        assertShown(run("op canceldepreciation"), "[success] 取消折旧确认成功");
        assertFalse(booked(51));
        assertEquals("1", card(51).getString("depreciationstatus"));
    }

    @Test
    void autoGenerateMakesCardsForTheOrgsAssetsWithoutOne() {
        // autonew passes the filtered org to the generate dialog.
        List<String> shown = run("list " + CARD, "search accountorg.id 100", "op autonew");
        assertShown(shown, "[form] opened tdm_generate_assettaxcard {\"orgid\":\"100\"}");
        assertShown(run("click btnok"), "[success] 已生成资产税务卡片1张。");
        // Only asset 43 gains a card, with tax org 101, tax area 11 and 120 accounting periods;
        // asset 44 gets none.
        DynamicObject card = QueryServiceHelper.queryOne(CARD, "taxorg, taxarea, taxbase, accamortizationperiods", new QFilter[]{new QFilter("assetdata", "=", 43L)});
        assertEquals(101L, card.getLong("taxorg"));
        assertEquals(11L, card.getLong("taxarea"));
        assertEquals(120, card.getInt("accamortizationperiods"));
        assertFalse(QueryServiceHelper.exists(CARD, new QFilter[]{new QFilter("assetdata", "=", 44L)}));
    }

    @Test
    void importsCheckTheKeysAssetsAndRepeats() {
        // Each import reports its saved and refused rows with the first message: a missing org
        // code, a missing asset code, and an update mode whose replace keys lack org and asset
        // code.
        assertShown(run("import tdm_asset_data " + DIR + "asset-import.json"), "[import] tdm_asset_data: 1 saved, 1 not saved (请填写“组织编码”。)");
        assertShown(run("import tdm_asset_data " + DIR + "asset-nocode.json"), "[import] tdm_asset_data: 0 saved, 1 not saved (请填写“资产编码”。)");
        assertShown(run("import tdm_asset_data " + DIR + "asset-update.json"), "[import] tdm_asset_data: 0 saved, 1 not saved "
            + "(“更新已有数据”、“更新已有数据并添加新数据”时，“数据替换规则”的唯一值下拉选项中“核算组织”、“资产编码”为必选项。)");
        // Depreciation rows must match an existing asset and may not repeat org, asset code and
        // period. The one saved row keeps its period, takes the asset name and is marked as
        // imported.
        List<String> shown = run("import tdm_account_depreciation " + DIR + "depre-import.json");
        assertShown(shown, "[import] row 2: 资产清单不存在组织为“HQ”，资产编码为“ZC999”的资产，请先维护资产清单。");
        assertShown(shown, "[import] row 3: 组织编码+资产编码+会计期间重复。");
        DynamicObject row = QueryServiceHelper.queryOne("tdm_account_depreciation", "accountingperiod, assetname, datasource", null);
        assertEquals("2024-03-01", day(row.getDate("accountingperiod")));
        assertEquals("数控机床", row.getString("assetname"));
        assertEquals("import", row.getString("datasource"));
    }

    @Test
    void aDepreciationRowWithAnUnreadablePeriodIsRefused() {
        // A period that cannot be read counts as missing, and nothing is saved.
        assertShown(run("import tdm_account_depreciation " + DIR + "depre-badperiod.json"), "[import] row 1: 请填写“会计期间”。");
        assertFalse(QueryServiceHelper.exists("tdm_account_depreciation", null));
    }

    @Test
    void listsPassTheToolbarKeyFilterTheSystemsAndOpenTheChanges() {
        // The toolbar click supplies the value notApplicable, which the following operation writes
        // to the selected ledger.
        assertShown(run("list tdm_tax_depreciation", "select 61", "click notApplicable", "op donothingeditnodepreciation"), "[success] 已修改1条台账。");
        assertEquals("notApplicable", Store.load("tdm_tax_depreciation", 61L).getString("nodepreciation"));
        // After a refresh no toolbar value is chosen, so the operation fails.
        assertShown(run("click tblrefresh", "op donothingeditrdaddition"), "[op] donothingeditrdaddition failed: 请从工具栏选择要设置的值。");
        // The mapping list's taxation system picker offers only enabled systems.
        assertShown(run("list tdm_assettype_mapping", "f7 taxationsys.name"), "[f7] taxationsys.name filter: enable = 1");
        assertShown(run("list tdm_account_depreciation", "click openchangelist"), "[form] opened list tdm_accountdepre_change");
    }

    @Test
    void calculationFollowsTheMethodAndThePeriodsLeft() {
        // Each out-of-order step is refused with its own message.
        assertShown(run("list " + CARD, "select 51", "op calcdepreciation"), "[error] 资产税务卡片“ZC001”未确认政策，不能计算折旧。");
        assertShown(run("op confirmdepreciation"), "[error] 资产税务卡片“ZC001”未计算折旧，不能确认。");
        assertShown(run("op canceldepreciation"), "[op] canceldepreciation failed: 资产税务卡片“ZC001”未确认折旧，不能取消。");
        // double declining balance: 6000 x 2 / 36; calculating the period again does not add it twice
        run("select 52", "op identifygeneralpolicy", "op policy", "op calcdepreciation", "op calcdepreciation");
        // 6000 × 2 / 36 = 333.33, and the second run still counts one period.
        assertEquals(0, new BigDecimal("333.33").compareTo(card(52).getBigDecimal("taxaccumulateddepamount")));
        assertEquals(1, card(52).getInt("taxdepreciatedperiods"));
        // after a confirmed December: January of the next year, evenly over the last 24 periods
        run("open " + CARD + " 52", "set accountingperiod 2023-12-01", "set depreciationstatus 2", "set taxdepreciatedperiods 12",
            "set taxaccumulateddepamount 4000", "set taxthisyeardepamount 4000", "op save", "close", "op calcdepreciation");
        // The remaining 6000 − 4000 = 2000 over 24 periods gives 83.33, and the year's amount
        // restarts at that figure instead of adding to December's 4000.
        DynamicObject card = card(52);
        assertEquals("2024-01-01", day(card.getDate("accountingperiod")));
        assertEquals(0, new BigDecimal("83.33").compareTo(card.getBigDecimal("taxcurrentdepamount")));
        assertEquals(0, new BigDecimal("83.33").compareTo(card.getBigDecimal("taxthisyeardepamount")));
        // With all 36 periods done the card is fully depreciated, so calculation is refused.
        run("open " + CARD + " 52", "set depreciationstatus 2", "set taxdepreciatedperiods 36", "op save", "close");
        assertShown(run("op calcdepreciation"), "[error] 资产税务卡片“ZC002”已提足折旧。");
    }

    @Test
    void identificationRefusesConfirmedPoliciesAndValuesAboveTheLimit() {
        // A new card valued at 8000000 exceeds the 5000000 limit, so acceleration refuses it while
        // card 51 in the same selection still succeeds.
        run("open " + CARD, "set billno ZC003", "set assetdata 43", "set taxationsys 1", "set assetsvalue 8000000", "op save");
        Object id = value("id");
        List<String> shown = run("close", "list " + CARD, "select 51 " + id, "op identifyaccelerationpolicy");
        assertShown(shown, "[error] 资产税务卡片“ZC003”的计税基础超过5000000，不适用加速折旧政策。");
        // Card 51 gets quick class 22 and a single tax period.
        assertEquals(22L, card(51).getDynamicObject("quicktaxassetclass").getPkValue());
        assertEquals(1, card(51).getInt("taxamortizationperiods"));
        // Once a policy is confirmed, identification asks for it to be cancelled first.
        assertShown(run("op policy", "op identifygeneralpolicy"), "[error] 资产税务卡片“ZC001”已确认政策，请先取消政策确认。");
    }
}
