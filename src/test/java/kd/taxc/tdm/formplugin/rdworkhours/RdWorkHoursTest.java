/*
 * Loads a balance data set and imports work-hour detail rows before each test. The tests then
 * check how the import marks rows and maps projects, what the list's project picker offers and its
 * export shows, and that a row without a project is still saved.
 */
package kd.taxc.tdm.formplugin.rdworkhours;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.host.ConsoleTest;
import kd.bos.host.Store;

class RdWorkHoursTest extends ConsoleTest {

    @BeforeEach
    void importRows() {
        run("load src/test/resources/balance/balance.json", "import tdm_rdworkhours_detail src/test/resources/balance/rdworkhours-import.json");
    }

    @Test
    void importMarksRowsAndMapsTheBaseProjectToTheOrgsProject() {
        // Each row is reduced to "creation type project number"; both imported rows are expected
        // to be marked as imports and to point at the org's own projects YF-1-01 and YF-2-01.
        List<String> rows = Store.loadAll("tdm_rdworkhours_detail").stream()
                .map(o -> o.getString("billcretype") + " " + o.getString("devproject.number")).collect(Collectors.toList());
        assertEquals(List.of("import YF-1-01", "import YF-2-01"), rows);
    }

    @Test
    void listOffersAuditedEnabledProjectsOfPermittedOrgsAndExportsTheBaseNumber() {
        List<String> shown = run("list tdm_rdworkhours_detail", "f7 devproject.baseproject.name", "op exportlist");
        assertShown(shown, "[list] tdm_rdworkhours_detail 1 rows");
        // The project picker offers only id 71, and the exported row carries the base project
        // number BP01 for project 73.
        assertShown(shown, "[f7] devproject.baseproject.name filter: id in (71)");
        assertTrue(shown.stream().anyMatch(line -> line.endsWith(" | billno=GS-01 | taxorg.name=华东公司 | devproject.id=73 | devproject.number=BP01 | billcretype=import")), shown::toString);
        assertShown(shown, "[export] tdm_rdworkhours_detail 1 rows");
    }

    @Test
    void importKeepsARowWithoutProject() throws IOException {
        // A one-row file that names only a bill number and an org.
        Path file = Files.createTempFile("rdworkhours", ".json");
        Files.write(file, "[{\"billno\": \"GS-03\", \"taxorg\": {\"number\": \"ORG01\"}}]".getBytes(StandardCharsets.UTF_8));
        assertShown(run("import tdm_rdworkhours_detail " + file), "[import] tdm_rdworkhours_detail: 1 saved, 0 not saved");
    }
}
