/*
 * Loads the balance data, lists the water resource bills and checks two printed rows: a version A
 * row shows the header quantities 100 and 120 in its entry columns, while a version B row keeps
 * its own entry values, 5 and 6 against 50 and 60.
 */
package kd.taxc.tdm.formplugin.waterresource;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.host.ConsoleTest;

class WaterResourceListTest extends ConsoleTest {

    @Test
    void versionARowsShowTheHeaderQuantities() {
        List<String> shown = run("load src/test/resources/balance/balance.json", "list tdm_water_resource");
        assertShown(shown, "  83 | billno=SZY-01 | taxsource=81 | taxsource.sysbb=A | sqljqsl=100 | bqqsl=120 | entryentity.sqljqslb=100 | entryentity.bqqslb=120");
        assertShown(shown, "  84 | billno=SZY-02 | taxsource=82 | taxsource.sysbb=B | sqljqsl=50 | bqqsl=60 | entryentity.sqljqslb=5 | entryentity.bqqslb=6");
    }
}
