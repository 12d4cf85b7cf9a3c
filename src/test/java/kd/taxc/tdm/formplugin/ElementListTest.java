/*
 * Loads the element fixture and opens the tdm_element_group list. Preset groups refuse delete and
 * new children, and a new element needs a chosen group. Disable refuses referenced or already
 * disabled elements, and copy takes only bottom elements under new names and numbers. Delete
 * refuses referenced, enabled and preset elements, and a selection may hold at most 20 rows.
 */
package kd.taxc.tdm.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.ConsoleTest;
import kd.bos.host.Store;

class ElementListTest extends ConsoleTest {

    @BeforeEach
    void openElements() {
        run("load src/test/resources/elements/elements.json", "list tdm_element_group");
    }

    private static DynamicObject element(String name) {
        return Store.loadAll("tdm_element_group").stream().filter(e -> name.equals(e.getString("name"))).findFirst().orElse(null);
    }

    @Test
    void elementListJob() {
        // Node 11 is a preset group and node 0 no group, so delete, new child and new element are
        // all refused and the new operation is cancelled.
        List<String> shown = run("node 11", "click btndel", "click btnnew", "node 0", "op new");
        assertShown(shown, "[error] 系统预设的元素分类不允许删除。");
        assertShown(shown, "[error] 系统预设的元素分类暂不支持新增子节点。");
        assertShown(shown, "[error] 请选择某个元素分类(节点)后再新增元素。");
        assertShown(shown, "[op] new cancelled");
        // Group 12 accepts a new child and opens the type form.
        assertShown(run("node 12", "click btnnew", "close", "node 0"), "[form] opened tdm_element_type");
        // The selected elements reach the index form as one JSON text of number, name and id under
        // elementindex.
        assertShown(run("select 1001 1003", "op donothingbaritemap1"), "[form] opened tdm_element_index_info {\"elementindex\":"
                + "\"[{\\\"number\\\":\\\"E001\\\",\\\"name\\\":\\\"销项税额\\\",\\\"id\\\":\\\"1001\\\"},{\\\"number\\\":\\\"E003\\\",\\\"name\\\":\\\"应纳税额\\\",\\\"id\\\":\\\"1003\\\"}]\"}");
        assertShown(run("close", "op donothingtbldisable"), "[error] 元素编码【E001】已被引用，不可被禁用，请核实后再进行操作。");
        // Closing the copy form with "3" sets the copy's timedeviationtype; the source keeps 1.
        run("select 1001", "op donothingcopy", "close \"3\"");
        DynamicObject copy = element("销项税额-复制");
        // The copy gets a fresh number of E and four digits, and its name gains the -复制 suffix.
        assertTrue(copy.getString("number").matches("E\\d{4}"), copy::toString);
        assertEquals("3", copy.getString("timedeviationtype"));
        assertEquals("1", element("销项税额").getString("timedeviationtype"));
        // 1006 is disabled first because delete refuses enabled elements.
        assertShown(run("select 1006", "op donothingtbldisable", "op donothingtbldel"), "[confirm] 删除选中的记录后将无法恢复确定要删除该记录吗？");
        assertShown(run("confirm yes"), "[success] 删除成功。");
        assertNull(Store.load("tdm_element_group", 1006L));
        assertShown(run("select 1005", "op elebizcheck"), "[tip] 元素【旧元素】未启用。");
    }

    @Test
    void disableNeedsAnUnreferencedEnabledElement() {
        assertShown(run("select 1004", "op donothingtbldisable"), "[error] 元素编码【E004】已被引用，不可被禁用，请核实后再进行操作。");
        // One already disabled element in the selection refuses the whole operation, so 1006 stays
        // enabled.
        assertShown(run("select 1006 1005", "op donothingtbldisable"), "[error] 元素编码\"E005\"已禁用。");
        assertEquals("1", Store.load("tdm_element_group", 1006L).getString("enable"));
        assertShown(run("select 1006", "op donothingtbldisable"), "[success] 禁用成功。");
        assertEquals("0", Store.load("tdm_element_group", 1006L).getString("enable"));
        // Twenty-one ids, one over the limit.
        assertShown(run("select 21 22 23 24 25 26 27 28 29 30 31 32 33 34 35 36 37 38 39 40 41", "op donothingbaritemap1"), "[error] 选择数据不能超过20条。");
    }

    @Test
    void copiesOnlyBottomElementsUnderUnusedNamesAndNumbers() {
        assertShown(run("select 1001 1003", "op donothingcopy"), "[error] 元素编码【E003】不是底层元素。");
        // Copying again appends the suffix a second time; the second copy is not preset and gets
        // its own number.
        run("select 1001", "op donothingcopy", "close \"2\"", "op donothingcopy", "close \"2\"");
        DynamicObject first = element("销项税额-复制");
        DynamicObject second = element("销项税额-复制-复制");
        assertEquals("0", second.getString("preset"));
        assertTrue(!first.getString("number").equals(second.getString("number")) && second.getString("number").startsWith("E"));
    }

    @Test
    void deleteRefusesReferencedEnabledAndPresetElements() {
        // Each pair names the referenced element first, then the one referring to it.
        assertShown(run("select 1001 1005", "op donothingtbldel"), "[tip] 要删除的元素存在被其他元素引用，引用关系为：【销项税额】<--【应纳税额】、【销项税额】<--【税负率】");
        assertShown(run("select 1003 1007", "op donothingtbldel", "confirm yes"), "[tip] 编码“E003”：状态为启用，不允许被删除。");
        assertShown(run("select 1005", "op donothingtbldel", "confirm yes"), "[tip] 编码为“E005”预设数据不可删除。");
        // All refusals leave the seven elements in place.
        assertEquals(7, Store.loadAll("tdm_element_group").size());
    }
}
