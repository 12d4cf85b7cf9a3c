/*
 * Drives the element business-check form through console commands and checks which elements each
 * of its tabs lists. Both tests load the element fixture first. In the first, elements 1001 and
 * 1003 are selected in the group list and the elebizcheck operation is run. The unique, upper and
 * lower tabs are then switched in turn and their row counts and row text are asserted. Picking
 * node 1003 refills the lower list, which was empty before. The second test opens the form
 * directly with nothing selected and expects its lists to be empty.
 */
package kd.taxc.tdm.formplugin.element;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.host.ConsoleTest;

class EleBizCheckTest extends ConsoleTest {

    @Test
    void businessCheckJob() {
        // All the steps' output lines come back as one list, so a single call both makes the
        // selection and yields the first list the form shows.
        List<String> shown = run("load src/test/resources/elements/elements.json", "list tdm_element_group", "select 1001 1003", "op elebizcheck");
        assertShown(shown, "[list] billlistap_unq tdm_element_group 1 rows");
        assertShown(shown, "  1004 | number=E004 | name=销项税额副本 | group.name=自定义 | bottom=true | timedeviation=无偏移 | timedeviationcount=0 | datatype=SUM | enable=1");
        shown = run("tab tabap checkbasic_up");
        assertShown(shown, "[list] billlistap_up tdm_element_group 2 rows");
        assertShown(shown, "  1007 | number=E007 | name=税负率 | group.name=增值税 | bottom=false | timedeviation=无偏移 | timedeviationcount=0 | datatype= | enable=1");
        // The lower list stays empty until a tree node is chosen; choosing node 1003 below fills
        // it with two rows.
        assertShown(run("tab tabap checkbasic_low"), "[list] billlistap_low tdm_element_group 0 rows");
        shown = run("node 1003");
        assertShown(shown, "[list] billlistap_low tdm_element_group 2 rows");
        assertShown(shown, "  1002 | number=E002 | name=进项税额 | group.name=增值税 | bottom=true | timedeviation=向前偏移2个月 | timedeviationcount=2 | datatype=END | enable=1");
        assertShown(run("tab tabap checkbasic_unq"), "[list] billlistap_unq tdm_element_group 0 rows");
    }

    @Test
    void openedWithoutElementsShowsEmptyLists() {
        List<String> shown = run("load src/test/resources/elements/elements.json", "open tdm_ele_biz_check", "tab tabap checkbasic_up");
        assertShown(shown, "[list] billlistap_unq tdm_element_group 0 rows");
        assertShown(shown, "[list] billlistap_up tdm_element_group 0 rows");
    }
}
