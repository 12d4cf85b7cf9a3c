/*
 * Drives the reference tax rate form and list. The tax system decides the area group and the tax
 * categories the F7 offers. The batch date edit checks dates and overlapping periods before saving
 * on the selected rates.
 */
package kd.taxc.tdm.formplugin.avgtaxrate;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.ConsoleTest;
import kd.bos.host.Screen;
import kd.bos.host.Store;

class AvgTaxRateTest extends ConsoleTest {

    @BeforeEach
    void loadRates() {
        run("load src/test/resources/balance/balance.json");
    }

    /**
     * Stored expdate of a rate in day form.
     */
    private static String expdate(long id) {
        return Screen.text(Store.load("tdm_ref_taxrate", id).getDate("expdate"));
    }

    /**
     * Opens the batch editor, picks which date field to set, and confirms.
     */
    private static List<String> setDate(String type, String date) {
        return run("op editbatch", "set type " + type, "set date " + date, "op comfirm");
    }

    @Test
    void taxSystemDecidesAreaGroupAndTaxCategories() {
        List<String> shown = run("open tdm_ref_taxrate", "f7 taxcategory");
        assertShown(shown, "[error] 必须先选择税收制度才能选择税种。");
        assertShown(shown, "[f7] taxcategory cancelled");
        // System 1 with category 41 fills the area group with 国家.
        run("set taxationsys 1", "set taxcategory 41");
        assertEquals("国家", ((DynamicObject) value("taxareagroup")).getString("name"));
        assertShown(run("f7 taxcategory"), "[f7] taxcategory offers 2: 41 VAT, 42 CIT");
        // Changing the system clears category and area group, and the F7 then filters by the new
        // system id.
        run("set taxareagroup null", "set taxationsys 2");
        assertNull(value("taxcategory"));
        assertNull(value("taxareagroup"));
        assertShown(run("f7 taxcategory"), "[f7] taxcategory filter: taxationsysid = 2");
    }

    @Test
    void batchDateIsCheckedThenSavedOnTheSelectedRates() {
        run("list tdm_ref_taxrate", "select 51 52");
        // An expiry before the effective date and an effective date after the expiry both fail the
        // same check.
        assertShown(setDate("expdate", "2023-12-01"), "[error] 失效日期要大于生效日期");
        assertShown(setDate("activedate", "2025-01-01"), "[error] 失效日期要大于生效日期");
        // The overlap refusal saves nothing, so 51 keeps 2024-12-31.
        assertShown(setDate("expdate", "2025-03-31"), "[error] 同一个有效期内，不能设置两个参考税负率。");
        assertEquals("2024-12-31", expdate(51));
        setDate("expdate", "2024-06-30");
        assertEquals("2024-06-30", expdate(51));
        assertEquals("2024-06-30", expdate(52));
        // 53 was not selected and keeps its date.
        assertEquals("2025-12-31", expdate(53));
    }

    @Test
    void overlapIsCheckedOnlyWithinTheGroup() {
        run("list tdm_ref_taxrate", "select 52");
        // The date refused with 51 and 52 together is accepted for 52 alone.
        setDate("expdate", "2025-03-31");
        assertEquals("2025-03-31", expdate(52));
    }
}
