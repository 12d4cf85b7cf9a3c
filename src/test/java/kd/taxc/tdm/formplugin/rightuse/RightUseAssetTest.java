/*
 * Opens right-of-use asset bills for org 3 on the noise data set. It checks how the period, tax
 * org, taxation system and tax area default and cascade, that each picker needs its parent field
 * filled first, and which import rows fail.
 */
package kd.taxc.tdm.formplugin.rightuse;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.ConsoleTest;
import kd.bos.host.Store;

class RightUseAssetTest extends ConsoleTest {

    @BeforeEach
    void loadData() {
        run("load src/test/resources/noise/noise.json", "org 3");
    }

    private static String number(String field) {
        return ((DynamicObject) value(field)).getString("number");
    }

    /**
     * Turns a java.util.Date into its calendar day in the system default time zone.
     */
    private static LocalDate day(Object date) {
        return ((Date) date).toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
    }

    @Test
    void newBillCascadesItsDefaultsAndPickersNeedTheirParent() {
        run("open tdm_rightuse_asset");
        // A new bill defaults to the first day of the previous month. A typed 2024-05-17 is moved
        // to 2024-05-01, and changing the tax org clears the taxation system.
        assertEquals(LocalDate.now().withDayOfMonth(1).minusMonths(1), day(value("period")));
        assertEquals("ORG01", number("taxorg"));
        assertEquals("CN_TS", number("taxationsys"));
        assertEquals("GD", number("taxarea"));
        run("set period 2024-05-17", "set taxorg 2");
        assertEquals(LocalDate.of(2024, 5, 1), day(value("period")));
        assertNull(value("taxationsys"));
        // Pickers are refused while their parent is empty: the tax area needs the system, the
        // system needs the tax org, and the tax org needs the accounting org.
        assertShown(run("f7 taxarea"), "[error] 请先选择税收制度。");
        assertShown(run("set taxorg null", "f7 taxationsys"), "[error] 请先选择税务组织。");
        assertShown(run("set accountorg null", "f7 taxorg"), "[error] 请先录入核算组织。");
    }

    @Test
    void importFailsEachBadRowAndSavesTheGoodOne() {
        // Five rows fail, on the accounting org, the tax org, their relation, the taxation system
        // and the area's country; only SYQ-6 is saved, with its period on 2024-05-01.
        List<String> shown = run("import tdm_rightuse_asset src/test/resources/noise/rightuse-import.json");
        assertShown(shown, "[import] row 1: 编码：ORG04不是核算组织或状态非可用。");
        assertShown(shown, "[import] row 2: 编码：ORG99税务组织未审核或不可用，无法引入数据。");
        assertShown(shown, "[import] row 3: 核算组织与税务组织关系不匹配，请查看业务单元间协作关系后重新维护。");
        assertShown(shown, "[import] row 4: 税收制度系统不存在。");
        assertShown(shown, "[import] row 5: 税收辖区与税收制度的国家地区不匹配，请重新维护。");
        List<DynamicObject> saved = Store.loadAll("tdm_rightuse_asset");
        assertEquals(1, saved.size());
        assertEquals("SYQ-6", saved.get(0).getString("billno"));
        assertEquals(LocalDate.of(2024, 5, 1), day(saved.get(0).getDate("period")));
    }
}
