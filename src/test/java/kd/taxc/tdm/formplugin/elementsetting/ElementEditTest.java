/*
 * Exercises the element edit form in three areas: building and validating formula elements,
 * refusing formulas that point back at the element being edited, and setting up bottom elements. A
 * bottom element's rules pair a data source, amount field, filter, orgs and date ranges. Before
 * its own steps, each test loads the element fixture, lists the element groups and picks tree node
 * 11. Results are checked in the shown message lines and by reading saved records back from Store,
 * including the json_tag field that carries either the formula or the rule list.
 */
package kd.taxc.tdm.formplugin.elementsetting;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.ConsoleTest;
import kd.bos.host.Store;
import kd.taxc.tdm.formplugin.element.util.ElementUtil;

class ElementEditTest extends ConsoleTest {

    @BeforeEach
    void openElements() {
        run("load src/test/resources/elements/elements.json", "list tdm_element_group", "node 11");
    }

    /**
     * Sets the formula text directly and saves, so each call validates one expression without
     * going through the buttons.
     */
    private static List<String> saving(String formula) {
        return run("set formula " + formula, "op save");
    }

    @Test
    void formulaElementJob() {
        // Direction '-', count 1 and type 2 are stored as the deviation text checked after the
        // save, meaning one quarter backward.
        run("op new", "set number E010", "set name 税负", "set timedeviationdirection -", "set timedeviationcount 1", "set timedeviationtype 2");
        assertShown(run("op save"), "[error] 元素配置里的表达式不能为空。");
        // Element picks insert ${name|number} references, and the constant button opens a dialog
        // whose closing value is inserted between the operator buttons' tokens.
        run("click elementpond", "select 1003", "close", "click divide", "click leftparentheses", "click constant", "close \"100\"",
                "click plus", "click abs", "click elementpond", "select 1007", "close", "click rightparentheses", "click rightparentheses");
        assertEquals("${应纳税额|E003}/(100+abs(${税负率|E007}))", value("formula"));
        // Each backspace removes one whole token, so three presses drop both closing parentheses
        // and the E007 reference, leaving abs( open.
        run("click backspace", "click backspace", "click backspace");
        assertEquals("${应纳税额|E003}/(100+abs(", value("formula"));
        run("click clr");
        assertEquals("", value("formula"));
        // Each refused expression hits a different check: a reference with no number, a number
        // with no element, trailing text, and an unclosed parenthesis.
        assertShown(saving("${应纳税额|E003}+${X}"), "[error] 表达式配置错误，【${X}】格式有误。");
        assertShown(saving("${应纳税额|E003}+${进项|E009}"), "[error] 表达式配置错误，【E009】编号对应元素不存在。");
        assertShown(saving("${应纳税额|E003}x"), "[error] 请检查表达式。");
        assertShown(saving("abs(${应纳税额|E003}*(2)"), "[error] 请检查表达式。");
        // the references become 1 and 2, so this divides by zero, which a formula may
        assertShown(saving("${应纳税额|E003}/(${税负率|E007}-2)"), "[op] save ok");
        DynamicObject saved = Store.loadAll("tdm_element_group").stream().filter(e -> "E010".equals(e.getString("number"))).findFirst().get();
        // The formula is stored as JSON in json_tag, and a new element is saved with enable 2 and
        // status C.
        assertEquals("{\"formula\":\"${应纳税额|E003}/(${税负率|E007}-2)\"}", saved.getString("json_tag"));
        assertEquals("向前偏移1个季度", saved.getString("timedeviation"));
        assertEquals("2", saved.getString("enable"));
        assertEquals("C", saved.getString("status"));
    }

    @Test
    void formulaReferringBackToItsElementIsRefused() {
        // Element 1003's own number is E003, so referencing it directly is refused; E007 is
        // refused with the same circular-reference message, and the stored formula stays
        // unchanged.
        run("open tdm_element_group 1003");
        assertShown(saving("${应纳税额|E003}+1"), "[error] 表达式内的元素“应纳税额”引用了当前正在配置的元素，不可以循环调用，请重新选择元素。");
        assertShown(saving("${税负率|E007}+1"), "[error] 表达式内的元素“税负率”引用了当前正在配置的元素，不可以循环调用，请重新选择元素。");
        assertEquals("${销项税额|E001}-${进项税额|E002}", Store.load("tdm_element_group", 1003L).getString("formula"));
    }

    @Test
    void bottomElementJob() {
        // The amount field cannot be picked until the row has a data source table; once table 801
        // is set, only field 811 is offered.
        assertShown(run("op new", "set number E020", "set name 新底层", "set bottom true", "f7 amountfield 0"), "[tip] 请先选择数据源。");
        assertShown(run("set table 801 0", "f7 amountfield 0"), "[f7] amountfield offers 1: 811 811");
        // A new rule card's name must be non-empty and must differ from the default rule's name.
        run("set amountfield 811 0", "filter filtergridap invoicestatus = 0", "set startdated 2024-01-01 0", "click addrulebtn");
        assertShown(run("set rulename"), "[error] 规则名称不能为空。");
        assertShown(run("set rulename 默认规则"), "[error] “规则名称”不能与默认规则的名称重复。");
        run("set rulename 华南规则");
        // Successive saves report, in turn, a missing data source, a missing filter and a missing
        // org, each naming the rule and the row.
        assertShown(run("op save"), "[error] 规则名称“华南规则”第1行数据源不能为空。");
        run("set table 802 0", "set amountfield 821 0", "set startdated 2024-01-01 0");
        assertShown(run("op save"), "[error] 规则名称“华南规则”，第1行数据源筛选条件不能为空。");
        run("filter filtergridap tax_org = 102");
        assertShown(run("op save"), "[error] 规则名称“华南规则”组织不能为空。");
        // Row 2's range, 2023-06-01 to 2024-03-31, overlaps row 1, which starts on 2024-01-01, so
        // it is refused. An end of 2023-01-31 is then refused for falling before its start, and
        // 2023-12-31 finally passes.
        run("click selectorgbtnflex", "select 4102", "close", "addrow entryentity1", "set table 802 1", "set amountfield 821 1",
                "set startdated 2023-06-01 1", "set enddated 2024-03-31 1");
        assertShown(run("op save"), "[error] 规则名称“华南规则”第2行和第1行的时间范围不能重叠，请重新设置时间范围。");
        assertShown(run("set enddated 2023-01-31 1", "op save"), "[error] 规则名称“华南规则”第2行适用时间止不能早于适用时间起，请重新设置时间范围。");
        // the default card is not deleted and keeps its rule
        assertShown(run("set enddated 2023-12-31 1", "filter filtergridap tax_org = 101", "delrow entryentity 0"), "[view] entryentity row 0 stays");
        assertShown(run("op save"), "[op] save ok");
        // json_tag holds the rules in card order: the default rule first, with no orgs, then the
        // new rule with org 102. Switching card rows reloads each rule's orgs and its two date
        // rows.
        List<Map<String, String>> rules = ElementUtil.parseJson(String.valueOf(value("json_tag")));
        assertEquals("默认规则", rules.get(0).get("rulename"));
        assertEquals("102", rules.get(1).get("orgs"));
        run("row entryentity 0");
        assertEquals("", value("orgs"));
        run("row entryentity 1");
        assertEquals("102", value("orgs"));
        assertEquals(2, ((List<?>) value("entryentity1")).size());
    }

    @Test
    void aRuleIsAddedAfterTheRowsTableIsCleared() {
        // Clearing the table after an amount field was picked must not stop a new rule card being
        // added; the new card is selected at index 1.
        run("op new", "set number E020", "set name 新底层", "set bottom true", "set table 801 0", "set amountfield 811 0", "set table null 0");
        assertShown(run("click addrulebtn"), "[view] entryentity selectcard=1");
    }

    @Test
    void bottomElementOnAColumnMemberModelNeedsTaxTypeAndPurpose() {
        // On table 803 the amount field is offered under its column code C01, and picking it fills
        // datasourced with the data source and column names.
        assertShown(run("op new", "set number E030", "set name 列维底层", "set bottom true", "set table 803 0", "f7 amountfield 0"),
                "[f7] amountfield offers 1: 851 C01");
        run("set amountfield 851 0", "set startdated 2024-01-01 0", "filter filtergridap org = 101");
        assertEquals("申报数据.本期金额", value("datasourced"));
        // On this model the save also needs a tax type and a draft purpose, and it passes once
        // both are set.
        assertShown(run("op save"), "[error] 当前元素设置税种和底稿用途不能为空。");
        assertShown(run("set taxtype 41", "set draftpurpose zzs", "op save"), "[op] save ok");
    }

    @Test
    void orgPickerLeavesOutTheOrgsOfOtherRules() {
        // The org picker for the added rule offers only org 102, leaving out the org another rule
        // already holds, while the view button on card row 1 shows org 101.
        run("open tdm_element_group 1002", "click addrulebtn");
        List<String> shown = run("click selectorgbtnflex");
        assertShown(shown, "[list] tctrc_risk_assign_org 1 rows");
        assertShown(shown, "  4102 | org.number=102 | org.name=华南公司 | view.number=40");
        run("close", "row entryentity 1");
        assertShown(run("click viewselectorgbtnflex"), "  4101 | org.number=101 | org.name=华东公司 | view.number=40");
    }

    @Test
    void newBottomElementIsSavedWithTheDefaultsAndOnlyItsGivenName() {
        run("op new", "set number E020", "set name 新底层", "set bottom true", "set table 801 0", "set amountfield 811 0",
                "filter filtergridap invoicestatus = 0", "set startdated 2024-01-01 0");
        assertShown(run("op save"), "[op] save ok");
        DynamicObject saved = Store.loadAll("tdm_element_group").stream().filter(e -> "E020".equals(e.getString("number"))).findFirst().get();
        assertEquals("2", saved.getString("enable"));
        assertEquals("C", saved.getString("status"));
        // Only the given name is stored, so the en_US item of the locale name stays null.
        assertNull(saved.getLocaleString("name").getItem("en_US"));
    }
}
