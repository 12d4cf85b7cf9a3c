/*
 * Covers real-estate cost items, cost templates, cost reports, land information and room revenue
 * on a loaded data set, driving pages through run and reading results from the top page or Store.
 * The cost item list needs a selected node, filters its tree by org, and disables and copies items
 * with their parents. A template builds its rows from checked tree nodes, and a report rolls row
 * amounts up, refuses duplicates and locks for a second user. Pickers, defaults and imports keyed
 * by five codes are checked too.
 */
package kd.taxc.tdm.formplugin.realestateRevCost;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.control.TreeView;
import kd.bos.host.ConsoleTest;
import kd.bos.host.Host;
import kd.bos.host.Store;

class RealEstateRevCostTest extends ConsoleTest {

    private static final String DATA = "src/test/resources/realestate/";

    @BeforeEach
    void loadData() {
        run("load " + DATA + "realestate.json");
    }

    /**
     * All stored cost items of one org, read from Store on each call so a test sees changes made
     * since.
     */
    private static List<DynamicObject> costItems(long orgId) {
        return Store.loadAll("tdm_costitem").stream().filter(item -> item.getLong("org.id") == orgId).collect(Collectors.toList());
    }

    /**
     * The item with the given number in that org, or null when the org has none.
     */
    private static DynamicObject costItem(long orgId, String number) {
        return costItems(orgId).stream().filter(item -> number.equals(item.getString("number"))).findFirst().orElse(null);
    }

    /**
     * The rows of the named entry on the topmost page.
     */
    private static DynamicObjectCollection rows(String entry) {
        return Host.top().getModel().getEntryEntity(entry);
    }

    @Test
    void costItemListPresetsScopesAndCopiesItems() {
        // The new operation is refused with the tip both on the list and after choosing node 0;
        // org 1 is expected to hold 8 items.
        List<String> shown = run("list tdm_costitem", "op new", "node 0", "op new");
        assertEquals(8, costItems(1L).size());
        assertEquals(2, shown.stream().filter("[tip] 请选择成本项目节点。"::equals).count());
        String item02 = String.valueOf(costItem(1L, "02").getPkValue());
        // Searching org 2 shows org 2's own 02 item with id 204 and four rows, and no longer shows
        // org 1's item.
        shown = run("node " + item02, "search org.id \"2\"");
        assertShown(shown, "[tree]   204 02 前期工程费");
        assertEquals("[list] tdm_costitem 4 rows", shown.stream().filter(line -> line.startsWith("[list]")).reduce((a, b) -> b).get());
        assertFalse(shown.contains("[tree]   " + item02 + " 02 前期工程费"));
        // Disabling the selected items changes only org 1's 02; org 2's stays enabled.
        run("search org.id \"1\"", "select " + item02 + " 204", "op disable");
        assertEquals("0", costItem(1L, "02").getString("enable"));
        assertEquals("1", costItem(2L, "02").getString("enable"));
        // Copying to org 2 brings that org to 8 items as well.
        run("op copyto", "set orgfield 2");
        assertShown(run("click btnok"), "[success] 分配成功。");
        assertEquals(8, costItems(2L).size());
    }

    @Test
    void templateTakesTheCheckedItemsWithTheirTree() {
        run("org 2", "open tdm_costtpl", "set org 2");
        // Saving with no items and submitting the picker with nothing checked both give the tip.
        assertShown(run("op save"), "[tip] 请选择成本项目。");
        run("click selectcostitem");
        assertShown(run("click submit"), "[tip] 请选择成本项目。");
        // Checking node 202 also checks its parent 201 and the root -1.
        run("check tree_left 202");
        TreeView left = Host.top().getControl("tree_left");
        assertEquals(List.of("-1", "201", "202"), left.getTreeState().getCheckedNodeIds());
        // Toggling check-all leaves nothing checked before 202 and 204 are checked again. The grid
        // gets three rows: parent 201, which is not a leaf; then 202 at level 2 with its name
        // indented by one tab; then a leaf row.
        run("set checkall true", "set checkall false", "check tree_left 202", "check tree_left 204", "click submit");
        DynamicObjectCollection grid = rows("entryentity");
        assertEquals(3, grid.size());
        assertEquals("201", grid.get(0).getString("costitem.id"));
        assertFalse(grid.get(0).getBoolean("isleaf"));
        assertEquals("\t土地出让金", grid.get(1).getString("txt_costitemname"));
        assertEquals(2, grid.get(1).getInt("level"));
        assertEquals("201", grid.get(1).getString("parent.id"));
        assertTrue(grid.get(2).getBoolean("isleaf"));
    }

    @Test
    void costReportRollsUpSavesOnceAndLocks() {
        run("org 2", "list tdm_costrpt", "click addnew");
        List<String> shown = run("click save");
        assertTrue(shown.get(0).contains("“编制组织”不能为空。") && shown.get(0).contains("“成本分期”不能为空"), shown::toString);
        // Rows 1 and 2 hold 100 and 50, so row 0 is expected to total 150.
        run("set createorg 2", "set taxproject 41", "set costreporttpl 300", "set costperiod 3", "set amount1 100 1", "set amount1 50 2");
        assertEquals(0, new BigDecimal("150").compareTo((BigDecimal) Host.top().getModel().getValue("amount1", 0)));
        assertShown(run("click save"), "[success] 成本报表保存成功。");
        run("close", "click addnew", "set createorg 2", "set taxproject 41", "set costreporttpl 300", "set costperiod 3");
        // A second report with the same org, project and version is refused.
        assertShown(run("click save"), "[error] 已存在相同维度的数据（税务组织、税务项目、版本都相同）。");
        run("close", "link taxproject_name 0");
        assertEquals(4, rows("entryentity3").size());
        assertEquals(0, new BigDecimal("150").compareTo((BigDecimal) Host.top().getModel().getValue("amount1", 0)));
        // While user 1 still has the report open, user 2 opening it is told that someone else is
        // editing it.
        shown = run("user 2", "list tdm_costrpt", "link taxproject_name 0");
        assertShown(shown, "[tip] 张三正在编辑该记录，请稍后再试或联系管理员。");
        run("close", "user 1", "close");
    }

    @Test
    void costPeriodsFollowTheTaxProject() {
        // Period 2 differs from the project's period 3, so save asks first and nothing is stored
        // yet. Confirming sets the period back to 3, rebuilds four detail rows and clears the 100
        // entered.
        run("org 2", "list tdm_costrpt", "click addnew", "set createorg 2", "set taxproject 41", "set costreporttpl 300",
                "set costperiod 2", "set amount1 100 1");
        assertShown(run("click save"), "[confirm] 当前报表的成本分期与税务项目成本分期值不一致，将清空报表明细数据，是否确认？");
        assertTrue(Store.loadAll("tdm_costrpt").isEmpty());
        run("confirm yes");
        assertEquals("3", value("costperiod"));
        assertEquals(4, rows("entryentity3").size());
        assertEquals(0, BigDecimal.ZERO.compareTo((BigDecimal) Host.top().getModel().getValue("amount1", 1)));
    }

    @Test
    void pickersFilterByAllTheirConditions() {
        run("org 2", "open tdm_costreport_page", "set createorg 2");
        // Only project 41 is offered to org 2. The template filter needs the org in any of three
        // org fields, the enabled state, and either no project or project 41.
        assertShown(run("f7 taxproject"), "[f7] taxproject offers 1: 41 P2");
        run("set taxproject 41");
        assertShown(run("f7 costreporttpl"), "[f7] costreporttpl filter: (org.id = 2 or createorg.id = 2 or useorg.id = 2) and enable = 1 and (taxproject = 0 or taxproject = 41)");
        // org 2's template T1 is not offered to org 1
        assertShown(run("set createorg 1", "set taxproject 40", "f7 costreporttpl"), "[f7] costreporttpl offers 0: ");
        run("close", "open tdm_costtpl", "set createorg 1");
        assertShown(run("f7 taxproject"), "[f7] taxproject offers 1: 40 P1");
    }

    @Test
    void copiedItemsKeepTheirTree() {
        // Copying org 2's items to org 1 leaves org 1 with four items, and 0101 is parented by org
        // 1's own 01.
        run("org 2", "list tdm_costitem", "op copyto", "set orgfield 1", "click btnok");
        assertEquals(4, costItems(1L).size());
        assertEquals(costItem(1L, "01").getPkValue(), costItem(1L, "0101").getDynamicObject("parent").getPkValue());
    }

    @Test
    void landInfoDefaultsCascadesAndGuards() {
        // A new land record defaults to project 40; choosing stage 50 and adding a row is expected
        // to fill in 270.
        run("list tdm_devlandinfo", "op new");
        assertEquals(40L, ((DynamicObject) value("project")).getPkValue());
        run("set stage 50", "addrow entryentity");
        assertEquals(0, new BigDecimal("270").compareTo((BigDecimal) value("dsjrzksmjtb")));
        // The org pays VAT quarterly, so only January, April, July or October are accepted.
        assertShown(run("set bgdjsq 2024-05-01 0"), "[tip] 该组织增值税缴纳期限为“按季申报”，请选择1月、4月、7月、10月。");
        // 100 + 20 + 30 + 50 = 200 for the total.
        run("set bgdjsq 2024-04-01 0", "set yxpjtdcrj1 100 0", "set yxpjqqkffy1 20 0", "set cqbck1 30 0", "set qtzctz1 50 0");
        assertEquals(0, new BigDecimal("200").compareTo((BigDecimal) value("yxdjtdjkhj")));
        List<String> shown = run("op tbjrmj");
        assertShown(shown, "[error] 华南地产组织未激活税务云许可");
        assertShown(shown, "[op] tbjrmj cancelled");
        // Clearing the project clears the stage too.
        run("set project null");
        assertEquals(null, value("stage"));
        // In saved record 96, row 0 belongs to a declared period and cannot be deleted, while row
        // 1 can.
        run("close", "close", "open tdm_devlandinfo 96");
        assertShown(run("delrow entryentity 0"), "[error] 该期数据已申报，无法删除。");
        run("delrow entryentity 1");
        assertEquals(1, rows("entryentity").size());
    }

    @Test
    void roomRevenueDefaultsExportsAndImportsByTheFiveCodes() {
        // Opened from the list, the page defaults to tax org 1 and filters rooms by that org's
        // number.
        run("param source list", "open tdm_room_revenue");
        assertEquals(1L, ((DynamicObject) value("taxorg")).getPkValue());
        assertShown(run("f7 room"), "[f7] room filter: taxorg.number = ORG1");
        List<String> shown = run("close", "list tdm_room_revenue", "op exportlist");
        assertTrue(shown.stream().anyMatch(line -> line.contains("taxprojectnumber=P1 | stagenumber=S1 | buildingnumber=B1")), shown::toString);
        // Rows 3 and 4 fail on an unmatched or an incomplete set of the five codes; the import
        // updates record 90 to 800 and adds a row for room 71 in version V1.
        shown = run("close", "import tdm_room_revenue " + DATA + "room-import.json");
        assertShown(shown, "[import] row 3: 系统中不存在与税务组织编码、税务项目编码、工程分期编码、楼栋编码和房间编码匹配的房间基础信息。");
        assertShown(shown, "[import] row 4: 税务组织编码、税务项目编码、工程分期编码、楼栋编码和房间编码均不能为空。");
        assertEquals(0, new BigDecimal("800").compareTo(Store.load("tdm_room_revenue", 90L).getBigDecimal("revenue")));
        assertTrue(Store.loadAll("tdm_room_revenue").stream().anyMatch(r -> r.getLong("room.id") == 71L && "V1".equals(r.getString("version.number"))));
        // A row repeating an existing dimension set is refused, and record 90 keeps 800.
        shown = run("import tdm_room_revenue " + DATA + "room-import-new.json");
        assertShown(shown, "[import] row 1: 已存在相同维度的数据(税务组织、房间编码、税务项目、工程项目分期、楼栋名称、版本都相同)。");
        assertEquals(0, new BigDecimal("800").compareTo(Store.load("tdm_room_revenue", 90L).getBigDecimal("revenue")));
    }

    @Test
    void firstRoomImportBindsTheRowToItsOwnRoom() throws IOException {
        Path file = Files.createTempFile("room", ".json");
        // Room 101 in building B2 is expected to bind to room 71.
        Files.write(file, ("[{\"taxorg\": {\"number\": \"ORG1\"}, \"taxprojectnumber\": \"P1\", \"stagenumber\": \"S1\","
                + " \"buildingnumber\": \"B2\", \"room\": {\"number\": \"101\"}, \"revenue\": 300}]").getBytes(StandardCharsets.UTF_8));
        run("import tdm_room_revenue " + file);
        assertTrue(Store.loadAll("tdm_room_revenue").stream().anyMatch(r -> r.getLong("room.id") == 71L));
    }
}
