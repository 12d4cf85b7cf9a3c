/*
 * Opens a new stamp tax voucher on an example data set before each test and checks how the tax
 * period, voucher type and sub-item depend on each other in the bill, its pickers and its imports.
 * 2022-07-01 is the boundary: a type chosen on one side is cleared when the period crosses it, and
 * the type picker filters on a different number prefix on each side.
 */
package kd.taxc.tdm.formplugin.stamptax;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.ConsoleTest;
import kd.bos.host.Store;

class StampTaxVoucherTest extends ConsoleTest {

    @BeforeEach
    void openVoucher() {
        run("load example/stamptax.json", "open tdm_stamptax_voucher");
    }

    @Test
    void periodCrossingTheLawChangeClearsTheVoucherType() {
        // Type 22 chosen for 2022-06-30 is cleared on moving to 2022-07-01, while type 13 chosen
        // for July stays for 2022-12-31 as number 02001.
        run("set taxmoneyperiod 2022-06-30", "set vouchertype 22", "set taxmoneyperiod 2022-07-01");
        assertNull(value("vouchertype"));
        run("set vouchertype 13", "set taxmoneyperiod 2022-12-31");
        assertEquals("02001", ((DynamicObject) value("vouchertype")).getString("number"));
    }

    @Test
    void voucherTypeDecidesTheSubItem() {
        // Type 13 makes the sub-item mandatory, so save fails until it is filled; switching to
        // type 12 or clearing the type empties the sub-item.
        List<String> shown = run("set taxmoneyperiod 2022-07-31", "set vouchertype 13");
        assertShown(shown, "[view] subvouchertype mustinput=true");
        assertShown(run("op save"), "[op] save failed: 请填写“应税凭证子目”。");
        run("set subvouchertype 31", "set vouchertype 12");
        assertNull(value("subvouchertype"));
        run("set vouchertype 13", "set subvouchertype 31", "set vouchertype null");
        assertNull(value("subvouchertype"));
    }

    @Test
    void pickersFollowThePeriodAndTheType() {
        // With no period and no type both pickers are refused, and the type picker is cancelled.
        List<String> shown = run("f7 vouchertype", "f7 subvouchertype");
        assertShown(shown, "[error] 请先选择税款属期");
        assertShown(shown, "[f7] vouchertype cancelled");
        assertShown(shown, "[error] 请先选择应税凭证种类");
        assertShown(run("set taxmoneyperiod 2022-06-30", "f7 vouchertype"), "[f7] vouchertype filter: longnumber like 2% and isleaf = 1");
        assertShown(run("set taxmoneyperiod 2022-07-01", "f7 vouchertype"), "[f7] vouchertype filter: longnumber like 1% and isleaf = 1");
        // The sub-item picker offers the children of the chosen type, 02001.
        assertShown(run("set vouchertype 13", "f7 subvouchertype"), "[f7] subvouchertype filter: parent.number = 02001");
    }

    @Test
    void importRejectsRowsThatDisagree() throws IOException {
        List<String> shown = run("import tdm_stamptax_voucher example/stamptax-import.json");
        // Row 2's period disagrees with its type and row 3 lacks a sub-item; only YHS-001 is
        // saved, and it has a sub-item.
        assertShown(shown, "[import] row 2: 税款属期2022-06-30与应纳税凭证种类不符，请重新校准数据。");
        assertShown(shown, "[import] row 3: 产权转移数据的应税凭证子目不能为空");
        List<DynamicObject> saved = Store.loadAll("tdm_stamptax_voucher");
        assertEquals(1, saved.size());
        assertEquals("YHS-001", saved.get(0).getString("billno"));
        assertNotNull(saved.get(0).get("subvouchertype"));
        // a row that breaks the plug-in fails alone
        Path file = Files.createTempFile("stamptax", ".json");
        // An empty period string must fail only its own row, while the other row is saved.
        Files.write(file, ("[{\"billno\": \"YHS-004\", \"taxmoneyperiod\": \"\", \"vouchertype\": {\"number\": \"02001\"}},"
                + " {\"billno\": \"YHS-005\", \"taxmoneyperiod\": \"2022-07-31\", \"vouchertype\": {\"number\": \"01001\"}}]").getBytes(StandardCharsets.UTF_8));
        assertShown(run("import tdm_stamptax_voucher " + file), "[import] tdm_stamptax_voucher: 1 saved, 1 not saved");
    }

    @Test
    void importWithoutPeriodStillNeedsTheSubItem() throws IOException {
        Path file = Files.createTempFile("stamptax", ".json");
        // With no period at all, type 02001 still needs its sub-item, so nothing is saved.
        Files.write(file, "[{\"billno\": \"YHS-006\", \"vouchertype\": {\"number\": \"02001\"}}]".getBytes(StandardCharsets.UTF_8));
        assertShown(run("import tdm_stamptax_voucher " + file), "[import] row 1: 产权转移数据的应税凭证子目不能为空");
        assertEquals(0, Store.loadAll("tdm_stamptax_voucher").size());
    }

    @Test
    void listImportShowsNoLawChangeTipAfterAugust2022() {
        // The import page opens for this bill, and no tip is shown.
        List<String> shown = run("list tdm_stamptax_voucher", "op importdata");
        assertShown(shown, "[form] opened bos_importstart {\"BillFormId\":\"tdm_stamptax_voucher\"}");
        assertFalse(shown.stream().anyMatch(line -> line.startsWith("[tip]")), shown::toString);
    }
}
