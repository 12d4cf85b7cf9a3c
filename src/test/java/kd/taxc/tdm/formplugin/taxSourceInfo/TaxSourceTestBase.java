/*
 * Gives every tax source test the same starting data, reloaded before each test, plus short
 * helpers for reading the open form, loading stored records and normalising decimals.
 */
package kd.taxc.tdm.formplugin.taxSourceInfo;

import java.math.BigDecimal;

import org.junit.jupiter.api.BeforeEach;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.ConsoleTest;
import kd.bos.host.Host;
import kd.bos.host.Store;

/** The tax source tests start from the area's data: orgs 1 (audited) and 2, apanages, houses, a land, a rental. */
abstract class TaxSourceTestBase extends ConsoleTest {

    /**
     * The data and import files are read from this path, relative to the working directory.
     */
    static final String DIR = "src/test/resources/taxsource/";

    @BeforeEach
    void loadData() {
        run("load " + DIR + "taxsource.json");
    }

    /**
     * Reads a field of an entry row from the form currently on top of the host.
     */
    static Object value(String field, int row) {
        return Host.top().getModel().getValue(field, row);
    }

    static DynamicObject stored(String entity, long id) {
        return Store.load(entity, id);
    }

    /**
     * String.valueOf lets any number type or text be compared, and stripping trailing zeros makes
     * "3000.00" equal "3000". A null value becomes "null", which BigDecimal rejects with
     * NumberFormatException.
     */
    static BigDecimal decimal(Object value) {
        return new BigDecimal(String.valueOf(value)).stripTrailingZeros();
    }

    static BigDecimal decimal(String text) {
        return new BigDecimal(text).stripTrailingZeros();
    }
}
