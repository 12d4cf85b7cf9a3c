/*
 * Exercises the export declaration bill and list over the noise fixture. On the bill it covers
 * date-dependent entries, item number checks, the converted-amount recalculation, copy and the org
 * check. On the list it covers collection through the electronic port. Collection first needs port
 * settings; with the dzka fixture loaded and the portal task running, authorisation yields an
 * iframe, while a failed authorisation shows an error and loads nothing.
 */
package kd.taxc.tdm.formplugin.declaration;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.ConsoleTest;
import kd.bos.host.Host;

class ExportDeclarationTest extends ConsoleTest {

    @BeforeEach
    void loadData() {
        run("load src/test/resources/noise/noise.json");
    }

    /**
     * Value of an entry field at a zero-based row on the topmost form.
     */
    private static Object row(String field, int row) {
        return Host.top().getModel().getValue(field, row);
    }

    private static Map<String, Object> params() {
        return Host.top().getFormShowParameter().getCustomParams();
    }

    @Test
    void billDefaultsChecksAndRecalculates() {
        run("open tdm_export_declaration");
        assertEquals("USD", ((DynamicObject) value("mylajcurrency")).getString("number"));
        // New entry rows need the declaration date first.
        assertShown(run("op newentry"), "[error] 请先选择申报日期");
        run("set declarationdate 2024-05-20", "op newentry", "set itemno 7 0", "set hscode 201 0", "set tradeqty 100 0",
                "set price 2.5 0", "set exchangerate 0.14", "op newentry", "set hscode 202 1", "set tradeqty 10 1", "set price 8 1");
        // Item numbers are kept as two digits, so 7 becomes "07"; non-numeric input is rejected
        // and the cell is left empty.
        assertEquals("07", row("itemno", 0));
        assertShown(run("set itemno abc 1"), "[tip] 请输入[01...99]中的整数。");
        assertEquals("", row("itemno", 1));
        // Entries total 100 × 2.5 + 10 × 8 = 330, and 330 × 0.14 gives 46.20.
        assertEquals(new BigDecimal("46.20"), value("mylaj"));
        // Moving the date to July makes the goods of row 2 invalid, so the change asks first and
        // lists the rows it would delete.
        assertShown(run("set declarationdate 2024-07-01"), "[confirm] 修改申报日期会导致存在失效海关商品的分录行被删除，确认要修改吗？ (分录行2\n)");
        run("confirm no");
        assertEquals("2024-05-20", String.format("%tF", value("declarationdate")));
        run("set declarationdate 2024-07-01", "confirm yes");
        // With row 2 dropped the total is 250, and 250 × 0.14 gives 35.00.
        assertEquals(new BigDecimal("250.00"), value("totalamount"));
        assertEquals(new BigDecimal("35.00"), value("mylaj"));
        // A copy clears the written-off quantity and puts the full traded 100 back as not written
        // off.
        run("set writeoffqty 40 0", "op copy");
        assertEquals(BigDecimal.ZERO, row("writeoffqty", 0));
        assertEquals(new BigDecimal("100"), row("unwriteoffqty", 0));
        assertShown(run("set org 4", "op save"), "[error] 当前税务组织不可用，无法执行当前操作。");
    }

    @Test
    void listCollectsThroughTheElectronicPort() {
        assertShown(run("list tdm_export_declaration", "op collect"), "[tip] 未配置南方电子口岸信息，暂不支持采集功能");
        // This operation opens the collection form with the orgs the user may use, the first of
        // them as the default.
        assertShown(run("op op_collectdata"), "[op] op_collectdata ok");
        assertEquals("tsate_export_form_cms", Host.top().getFormId());
        assertEquals(Arrays.asList(1L, 2L), params().get("hasPremOrgIds"));
        assertEquals(1L, params().get("defaultOrgId"));
        assertShown(run("close", "op calmylaj"), "[op] refresh ok");
        // The portal task listens on port 18089, and the authorised iframe source carries a token.
        List<String> shown = run("load src/test/resources/noise/dzka.json", "task outside.dzka.DzkaPortal {\"port\": 18089}", "op collect");
        assertShown(shown, "[success] 授权成功");
        assertTrue(shown.stream().anyMatch(line -> line.matches("\\[view] iframeap src=http://localhost:18089/cj\\?token=\\w+")), shown::toString);
    }

    @Test
    void collectionDefaultsToASelectedOrgAndAFailedAuthorisationLoadsNothing() {
        // With the list filtered to org 2, that org becomes the default.
        run("list tdm_export_declaration", "search org.id \"2\"", "op op_collectdata");
        assertEquals(2L, params().get("defaultOrgId"));
        // Loading dzka-down after dzka makes the authorisation fail.
        List<String> shown = run("close", "load src/test/resources/noise/dzka.json", "load src/test/resources/noise/dzka-down.json", "op collect");
        assertTrue(shown.stream().anyMatch(line -> line.startsWith("[error] 南方电子口岸授权失败：")), shown::toString);
        assertFalse(shown.stream().anyMatch(line -> line.contains("iframeap")), shown::toString);
    }
}
