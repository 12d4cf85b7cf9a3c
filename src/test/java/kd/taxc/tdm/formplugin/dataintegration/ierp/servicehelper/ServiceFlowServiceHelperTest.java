/*
 * Calls the data-sync service helpers directly against the balance fixture and checks the
 * integration calls they print, read back with Screen.take. The fixed-asset overload finds the
 * orgs itself from audited finance cards and sends asset book, depreuse, org and period ids. The
 * form-id overload packs the given orgs and the month of the date as strings. DataSyncUtils
 * supplies the period list, the packed parameters and the depreuse combo items.
 */
package kd.taxc.tdm.formplugin.dataintegration.ierp.servicehelper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.form.FormShowParameter;
import kd.bos.form.field.ComboEdit;
import kd.bos.host.ConsoleTest;
import kd.bos.host.Host;
import kd.bos.host.Screen;
import kd.bos.mvc.form.FormModel;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.taxc.tdm.formplugin.dataintegration.ierp.entity.DataSyncTypeEnum;
import kd.taxc.tdm.formplugin.dataintegration.ierp.util.DataSyncUtils;

class ServiceFlowServiceHelperTest extends ConsoleTest {

    /**
     * Mid-month date, which the helpers widen to the whole month, from 2024-03-01 00:00:00 to
     * 2024-03-31 23:59:59.
     */
    private static final Date MARCH_15 = FieldProp.parseDate("2024-03-15");

    @BeforeEach
    void openPage() {
        // Opening a form gives Host.top() a view on which the helpers show their messages.
        run("load src/test/resources/balance/balance.json", "open tdm_reftaxrate_dialog");
    }

    /**
     * Builds a bare collection whose rows each hold one bos_org reference under fbasedataid; with
     * no ids it stays empty.
     */
    private static DynamicObjectCollection orgs(long... ids) {
        DynamicObjectType rowType = new DynamicObjectType("orgs");
        rowType.addProperty(new BasedataProp("fbasedataid", "bos_org"));
        DynamicObjectCollection orgs = new DynamicObjectCollection(rowType, null);
        for (long id : ids) {
            orgs.addNew().set("fbasedataid", id);
        }
        return orgs;
    }

    private static List<String> startFixedAssetSync() {
        // No orgs are passed, so the org [1] in the call comes from the audited cards, not from
        // this argument.
        ServiceFlowServiceHelper.startServiceFlow(orgs(), MARCH_15, Collections.singletonList(91L), 91L, Arrays.asList(91L, 92L),
                DataSyncTypeEnum.FA_ASSET, Host.top(), false);
        // Returns the lines shown since the previous take, so each call is checked on its own
        // output only.
        return Screen.take();
    }

    @Test
    void fixedAssetSyncStartsTheFlowForTheOrgsWithAuditedCards() {
        List<String> shown = startFixedAssetSync();
        assertShown(shown, "[isc] asyncExecute tdm_fa_asset_sync [{\"assetbook\":{\"191\":99},\"depreuse\":[91],\"formid\":\"tdm_asset_data\",\"org\":[1],\"period\":[96]}]");
        assertShown(shown, "[success] 已触发后台数据同步。");
        // Deleting the audited cards (billstatus C) leaves no qualifying org, so a tip replaces
        // the integration call.
        DeleteServiceHelper.delete("fa_card_fin", new QFilter[]{new QFilter("billstatus", "=", "C")});
        shown = startFixedAssetSync();
        assertShown(shown, "[tip] 没有满足条件的核算组织，请前往“财务云>固定资产>日常核算>财务卡片”中检查是否存在已审核的数据。");
        assertFalse(shown.stream().anyMatch(line -> line.startsWith("[isc]")), shown::toString);
    }

    @Test
    void formIdSyncCallsTheIntegrationServiceWithThePackedParams() {
        ServiceFlowServiceHelper.startServiceFlow("tdm_asset_data", orgs(1L), MARCH_15, Host.top());
        List<String> shown = Screen.take();
        // Org ids and the period are sent as strings, with the period given as the month's first
        // day.
        assertShown(shown, "[isc] execute tdm_eas_asset_sync [{\"enddate\":\"2024-03-31 23:59:59\",\"formid\":\"tdm_asset_data\",\"org\":[\"1\"],"
                + "\"period\":[\"2024-03-01\"],\"startdate\":\"2024-03-01 00:00:00\"}]");
        assertShown(shown, "[success] 已触发后台数据同步。");
        // An unrecognised form id starts nothing and shows nothing, even with a null date.
        ServiceFlowServiceHelper.startServiceFlow("tdm_unknown", orgs(1L), null, Host.top());
        assertEquals(Collections.emptyList(), Screen.take());
    }

    @Test
    void helpersGiveThePeriodsParamsAndDepreuseChoices() {
        // March 2024 maps to period id 96, while a 2023 date finds no period and gives null.
        assertEquals(Collections.singletonList(96L), DataSyncUtils.preparePeriodList(MARCH_15));
        assertNull(DataSyncUtils.preparePeriodList(FieldProp.parseDate("2023-01-15")));
        // With a null date the date and period keys are still present, as empty strings.
        Map<String, Object> params = DataSyncUtils.packageParams("tdm_asset_data", orgs(1L, 2L), null);
        // TreeMap sorts the keys, so the JSON string has a fixed order to compare against.
        assertEquals("{\"enddate\":\"\",\"formid\":\"tdm_asset_data\",\"org\":[\"1\",\"2\"],\"period\":\"\",\"startdate\":\"\"}",
                new JSONObject(new java.util.TreeMap<>(params)).toJSONString());

        // A form with only a depreuse combo field is enough for the combo helper; createNewData
        // gives the model a data entity to hold the default.
        MainEntityType type = new MainEntityType("tdm_asset_datasync", new JSONObject());
        type.addProperty(new ComboProp("depreuse"));
        FormView view = new FormView(new FormShowParameter(), type, null);
        view.setModel(new FormModel(type));
        view.getModel().createNewData();
        List<Long> depreuses = new ArrayList<>();
        List<Long> accountDepreuses = new ArrayList<>();
        // Fills depreuses with both choices and accountDepreuses with 91 alone, loads two combo
        // items and selects 91.
        DataSyncUtils.prepareDepreuseComboItems(view.getModel(), view.getControl("depreuse"), depreuses, accountDepreuses, "tdm_asset_data");
        assertEquals(Arrays.asList(91L, 92L), depreuses);
        assertEquals(Collections.singletonList(91L), accountDepreuses);
        assertEquals(2, ((ComboEdit) view.getControl("depreuse")).getComboItems().size());
        assertEquals("91", String.valueOf(view.getModel().getValue("depreuse")));
    }
}
