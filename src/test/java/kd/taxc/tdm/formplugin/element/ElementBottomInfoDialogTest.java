/*
 * Opens the bottom-element info dialog for element E002 with org, period and calculation-type
 * parameters, then checks the header values and the rule rows it prints. Each test reloads the
 * element fixture before its steps. The show helper always passes the same number and element
 * value and varies only the org, period start and end, and caltype.
 */
package kd.taxc.tdm.formplugin.element;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.host.ConsoleTest;

class ElementBottomInfoDialogTest extends ConsoleTest {

    @BeforeEach
    void loadElements() {
        run("load src/test/resources/elements/elements.json");
    }

    /**
     * The parameters are set before open, and the final show prints the dialog's fields and entry
     * rows so they can be asserted.
     */
    private static List<String> show(String orgId, String start, String end, String type) {
        return run("param number E002", "param orgid " + orgId, "param sssjq " + start, "param sssjz " + end, "param caltype " + type,
                "param eleval 12345.6%", "open tdm_element_bottom_info", "show");
    }

    @Test
    void bottomElementDialogJob() {
        List<String> shown = show("101", "2024-01-01", "2024-03-31", "1");
        // With caltype 1 the deviation is given in months, while the second test, with caltype 2,
        // gets it in quarters.
        assertShown(shown, "  deviation = -2个月");
        assertShown(shown, "  eleval = 12,345.6%");
        assertShown(shown, "  datatype = 周期内最后一月");
        assertShown(shown, "    [0] id=0 seq=1 rulename=华东规则 datasource=销项发票 datasourcefield=价税合计 ruleinfo=invoicestatus = '1' dataranage=2024-01-01至");
        // This call sets neither caltype nor eleval and asks for org 102 in 2019, so no data
        // source matches and the dialog shows only a tip.
        assertShown(run("close", "param number E002", "param orgid 102", "param sssjq 2019-01-01", "param sssjz 2019-03-31", "open tdm_element_bottom_info"),
                "[tip] 未找到符合条件的数据源。");
    }

    @Test
    void rowsCoveringPartOfThePeriodShowThePartTheyCover() {
        List<String> shown = show("102", "2024-04-01", "2024-09-30", "2");
        assertShown(shown, "  deviation = -2个季度");
        // The half year from 2024-04-01 to 2024-09-30 is split across two rows: the org 101 rule
        // ends at 2024-06-30 and the org 102 rule covers 2024-07-01 to 2024-09-30.
        assertShown(shown, "    [0] id=0 seq=1 rulename=默认规则 datasource=增值税专用发票 datasourcefield=有效抵扣税额 ruleinfo=tax_org = '101' dataranage=2024-04-01至2024-06-30");
        assertShown(shown, "    [1] id=0 seq=2 rulename=默认规则 datasource=增值税专用发票 datasourcefield=有效抵扣税额 ruleinfo=tax_org = '102' dataranage=2024-07-01至2024-09-30");
        // For one quarter with caltype 1, the same org 102 row is shown with no end date after 至.
        assertShown(show("102", "2024-07-01", "2024-09-30", "1"), "    [0] id=0 seq=1 rulename=默认规则 datasource=增值税专用发票 datasourcefield=有效抵扣税额 ruleinfo=tax_org = '102' dataranage=2024-07-01至");
    }
}
