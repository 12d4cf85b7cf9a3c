/*
 * Form plugin for a land tax source bill. It keeps the tax time point options and end month in
 * step with the tax period limit and the chosen tdsapanage record, and fills the level and tax
 * standard fields from a land level lookup. When the org's "assertvalueform" parameter is on, it
 * shows the related panels and recomputes land unit price, plot ratio and each house row's
 * apportioned value as inputs change or entry rows are deleted. Saving goes through a confirm
 * dialog. Removed houses are cached under the page cache key "updateHouseIdList", and after a
 * successful save the apportioned values are written back to the linked house tax source records.
 */
package kd.taxc.tdm.formplugin.taxSourceInfo;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.TextEdit;
import kd.bos.form.field.events.AfterF7SelectEvent;
import kd.bos.form.field.events.AfterF7SelectListener;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.number.BigDecimalUtil;
import kd.taxc.bdtaxr.common.util.param.SystemParamUtil;
import kd.taxc.bdtaxr.common.util.string.StringUtil;
import kd.taxc.tdm.business.taxsource.FcsTdsTaxsourceServiceHelper;
import kd.taxc.tdm.common.license.ExtendAbstractBillPlugin;
import kd.taxc.tdm.formplugin.utils.TaxTimePointUtils;

import org.apache.commons.lang3.ObjectUtils;

/**
 * @Description 土地税源信息表单插件
 */
public class TdsSourceInfoFormPlugin extends ExtendAbstractBillPlugin implements BeforeF7SelectListener, AfterF7SelectListener {

    /**
     * Field and control keys used with getModel and getControl; YEAR_BEFORE is the one tax time
     * point value that gets a computed end month.
     */
    private static final String TAX_PAY_LIMIT = "taxtimelimit";

    private static final String TAX_TIME_POINT = "taxtimepoint";

    private static final String ORG = "org";
    private static final String END_MONTH = "endmonth";
    private static final String YEAR_BEFORE = "yearbefore";

    private static final String TDSAPANAGE = "tdsapanage";

    private static final String HOUSENUMBER = "housenumber";

    /**
     * Level and bglevel are text fields, so their click listeners route to click() to open the
     * land level lookup; housenumber gets both F7 listeners so the candidate list can be filtered
     * and a tip shown after picking.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        TextEdit levelTextEdit = this.getControl("level");
        TextEdit bglevelTextEdit = this.getControl("bglevel");
        levelTextEdit.addClickListener(this);
        bglevelTextEdit.addClickListener(this);

        BasedataEdit housenumber = this.getControl("housenumber");
        housenumber.addBeforeF7SelectListener(this);
        housenumber.addAfterF7SelectListener(this);
    }

    /**
     * Changes to tdsapanage or the tax period limit rebuild the tax time point options; other
     * fields get their own normalisation. When the org parameter is on, a change to a listed input
     * then reruns the derived-value recalculations.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String name = e.getProperty().getName();
        DynamicObject tdsapanage = (DynamicObject) getModel().getValue(TDSAPANAGE);
        // Which field names trigger which recalculation. Landarea, bglandarea and bgdate are in
        // all three lists, so all three run in order: unit price, plot ratio, then value. The
        // order matters because updataValue reads landunitprice and landplotratio back from the
        // model.
        List<String> unitpriceList = Lists.newArrayList("price", "usagerightamount", "landdevcost","landarea","bglandarea","bgdate");
        List<String> plotratioList = Lists.newArrayList("housearea", "landarea","bglandarea", "bgdate");
        List<String> valueList = Lists.newArrayList("price", "usagerightamount", "landdevcost", "landunitprice","housearea", "landarea","bglandarea", "bgdate");
        DynamicObject org = (DynamicObject) getModel().getValue(ORG);
        EntryGrid entryentity = this.getControl("entryentity");
        // The start and end fields live in entryentity rows; the focused row is taken as the row
        // that changed.
        int focusRow = entryentity.getEntryState().getFocusRow();

        if (!TDSAPANAGE.equals(name) && !TAX_PAY_LIMIT.equals(name)) {
            if (name.equals(TAX_TIME_POINT)) {
                // Any time point other than yearbefore clears the end month; yearbefore derives it
                // from the tdsapanage record.
                if (!getModel().getValue(TAX_TIME_POINT).equals(YEAR_BEFORE)) {
                    getModel().setValue(END_MONTH, "");
                } else {
                    getModel().setValue(END_MONTH, TaxTimePointUtils.getEndMonth(tdsapanage));
                }
            } else if ("start".equals(name)) {
                Date jmstart = (Date) getModel().getValue("start", focusRow);
                // A start date is moved to the first of its month, e.g. the 15th becomes the 1st.
                // The early return skips the parameter block, which start is in no list of anyway.
                if (jmstart != null && !jmstart.equals(DateUtils.getFirstDateOfMonth(jmstart))) {
                    getModel().setValue("start", DateUtils.getFirstDateOfMonth(jmstart), focusRow);
                    return;
                }
            } else if ("end".equals(name)) {
                Date jmend = (Date) getModel().getValue("end", focusRow);
                // An end date is moved to the last day of its month by
                // DateUtils.getLastDateOfMonth2, again returning early.
                if (jmend != null && !jmend.equals(DateUtils.getLastDateOfMonth2(jmend))) {
                    getModel().setValue("end", DateUtils.getLastDateOfMonth2(jmend), focusRow);
                    return;
                }
            }
        } else {
            // If tdsapanage was chosen, its tdsyslimit overwrites the tax period limit and drives
            // the options. Otherwise the current limit is used, including when tdsapanage was
            // cleared.
            String value = (String) getModel().getValue(TAX_PAY_LIMIT);
            if (TDSAPANAGE.equals(name) && tdsapanage != null) {
                value = tdsapanage.getString("tdsyslimit");
                getModel().setValue(TAX_PAY_LIMIT, value);
            }
            //征期
            ComboEdit comboEdit = this.getControl(TAX_TIME_POINT);

            // The combo options depend on the limit, so they are rebuilt before a default is
            // picked from them; the default also depends on tdsapanage.
            ArrayList<ComboItem> comboItems = TaxTimePointUtils.getTaxTimePoints(value);
            comboEdit.setComboItems(comboItems);
            // 设置征期默认值
            getModel().setValue(TAX_TIME_POINT, TaxTimePointUtils.getTaxTimePointValue(comboItems, tdsapanage, value));

        }
        // The derived values are kept only when the tcret parameter assertvalueform is true for
        // this org; a null or false parameter, or no org, leaves them untouched.
        if (org != null) {
            // 参数设置的核定数据卡片是否显示下【计算应摊入土地价】分录、房产信息、土地的计算值
            Boolean assertvalueform = (Boolean) SystemParamUtil.getAppParameter("tcret", "assertvalueform", org.getLong("id"));
            if (assertvalueform != null && assertvalueform) {
                if (unitpriceList.contains(name)) {
                    updataUnitprice();
                }
                if (plotratioList.contains(name)) {
                    updataPlotratio();
                }
                if (valueList.contains(name)) {
                    updataValue();
                }

            }
        }

    }

    /**
     * 更新土地单价
     */
    private void updataUnitprice() {
        // The helper computes the unit price from the change rows in bgentryentity together with
        // price, usage right amount, development cost and land area; the result is written to
        // landunitprice.
        DynamicObjectCollection bgentryentity = getModel().getEntryEntity("bgentryentity");
        BigDecimal price = (BigDecimal) getModel().getValue("price");
        BigDecimal usagerightamount = (BigDecimal) getModel().getValue("usagerightamount");
        BigDecimal landdevcost = (BigDecimal) getModel().getValue("landdevcost");
        BigDecimal landarea = (BigDecimal) getModel().getValue("landarea");
        BigDecimal landunitprice = FcsTdsTaxsourceServiceHelper.updateLandUnitPrice(bgentryentity, price, usagerightamount, landdevcost, landarea);
        getModel().setValue("landunitprice", landunitprice);
    }

    /**
     * 更新容积率
     */
    private void updataPlotratio() {
        // Plot ratio is computed by the helper from the house rows, the change rows and land area,
        // then stored in landplotratio for updataValue to read.
        DynamicObjectCollection houseentryentity = getModel().getEntryEntity("houseentryentity");
        DynamicObjectCollection bgentryentity = getModel().getEntryEntity("bgentryentity");
        BigDecimal landarea = (BigDecimal) getModel().getValue("landarea");
        BigDecimal landplotratio = FcsTdsTaxsourceServiceHelper.updateLandPlotRatio(houseentryentity, bgentryentity, landarea);
        getModel().setValue("landplotratio", landplotratio);
    }

    /**
     * 更新房产应摊入土地价值
     */
    private void updataValue() {
        BigDecimal landplotratio = (BigDecimal) getModel().getValue("landplotratio");
        BigDecimal landunitprice = (BigDecimal) getModel().getValue("landunitprice");
        BigDecimal price = (BigDecimal) getModel().getValue("price");
        BigDecimal usagerightamount = (BigDecimal) getModel().getValue("usagerightamount");
        BigDecimal landdevcost = (BigDecimal) getModel().getValue("landdevcost");

        // Total land cost is price + usage right amount + development cost, e.g. 100 + 20 + 30 =
        // 150. Each house's share is derived from this total.
        BigDecimal sumPrice = price.add(usagerightamount).add(landdevcost);

        DynamicObjectCollection houseentryentity = getModel().getEntryEntity("houseentryentity");
        // Each house row's value comes from the helper using that row's area. Seq is 1-based, so
        // seq - 1 is the row index passed to setValue.
        for (DynamicObject house : houseentryentity) {
            BigDecimal housearea = house.getBigDecimal("housearea");
            BigDecimal value = FcsTdsTaxsourceServiceHelper.updateValue(houseentryentity, landplotratio, housearea, landunitprice, sumPrice);
            getModel().setValue("value", value, house.getInt("seq") - 1);
        }

        // 容积率不小于0.5时，最后一行的值为总价减去其余行的总和
        if (houseentryentity.size() > 0 && landplotratio.compareTo(BigDecimal.valueOf(0.5)) >= 0) {
            // The row whose seq equals the row count, the last one when seq runs 1..n, is left
            // out. The other rows' values are read back from the rows just set above.
            BigDecimal sumValue = houseentryentity.stream().filter(a -> a.getInt("seq") != houseentryentity.size()).map(a -> a.getBigDecimal("value")).collect(Collectors.toList())
                    .stream().reduce(BigDecimal.ZERO, BigDecimal::add);
            BigDecimal value = BigDecimalUtil.subtractObject(sumPrice, sumValue);
            getModel().setValue("value", value, houseentryentity.size() - 1);
        }
    }


    @Override
    public void afterCreateNewData(EventObject e) {
        // A new bill gets its tax authority filled from the org's tax main record.
        setTaxOfficeVal();
    }

    @Override
    public void afterBindData(EventObject e) {
        // The time point options are rebuilt from the stored period limit so an opened bill shows
        // options matching its value; propertyChanged rebuilds them only on a change.
        super.afterBindData(e);
        String value = (String) getModel().getValue(TAX_PAY_LIMIT);
        // 征期
        ComboEdit comboEdit = this.getControl(TAX_TIME_POINT);
        comboEdit.setComboItems(TaxTimePointUtils.getTaxTimePoints(value));
        // 按参数控制应摊入土地价值相关面板的显示
        setVisableEnable();
    }

    @Override
    public void afterF7Select(AfterF7SelectEvent evt) {
        // After a house is picked, a tip warns that the apportioned value of the land number on
        // this bill will be adjusted.
        String key = ((Control) evt.getSource()).getKey();
        if (HOUSENUMBER.equals(key) && evt.getListSelectedRow() != null) {
            this.getView().showTipNotification(String.format(ResManager.loadKDString("土地编号%s对应的房产信息应摊入土地价值发生调整",         "TdsSourceInfoFormPlugin_0", "taxc-tdm-formplugin", new Object[0]), getModel().getValue("number")));
        }
    }

    /**
     * Panels start hidden and are shown only when the org parameter is true, so they stay hidden
     * when there is no org. Housenumber becomes mandatory in that case; nothing here sets it back
     * to optional.
     */
    private void setVisableEnable() {
        // 按参数控制应摊入土地价值相关面板的显示
        this.getView().setVisible(Boolean.FALSE, new String[]{"fieldsetpanelap1", "advconap2"});
        DynamicObject org = (DynamicObject) getModel().getValue(ORG);
        if (org != null) {
            // 参数设置的核定数据卡片是否显示下【计算应摊入土地价】分录、房产信息、土地的计算值
            Boolean assertvalueform = (Boolean) SystemParamUtil.getAppParameter("tcret", "assertvalueform", org.getLong("id"));
            if (assertvalueform != null && assertvalueform) {
                this.getView().setVisible(Boolean.TRUE, new String[]{"fieldsetpanelap1", "advconap2"});
                BasedataEdit housenumber = this.getControl(HOUSENUMBER);
                housenumber.setMustInput(true);
            } else {
                this.getView().setVisible(Boolean.FALSE, new String[]{"fieldsetpanelap1", "advconap2"});
            }
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        // Only enabled houses of the same org that have no land tax source yet (landtaxsource 0 or
        // null) are offered. A missing org filters on id 0.
        String fieldKey = beforeF7SelectEvent.getProperty().getName();
        DynamicObject org = (DynamicObject) getModel().getValue(ORG);
        if (HOUSENUMBER.equals(fieldKey)) {
            QFilter qFilter = new QFilter(ORG, "=", org == null ? 0L : org.getLong("id"))
                    .and(new QFilter("landtaxsource", "=", 0L).or(new QFilter("landtaxsource", "=", null)))
                    .and(new QFilter("enable", "=", "1"));
            ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            showParameter.getListFilterParameter().setFilter(qFilter);
        }
    }


    /**
     * Intercepts the toolbar save when the org parameter is on. If house rows exist, the click is
     * cancelled and a confirm dialog is shown; the real save happens in confirmCallBack. With no
     * house rows the save goes ahead unchanged.
     */
    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        if (StringUtil.equalsIgnoreCase(evt.getItemKey(), "bar_save")) {
            // 参数设置的核定数据卡片是否显示下【计算应摊入土地价】分录、房产信息、土地的计算值
            DynamicObject org = (DynamicObject) getModel().getValue(ORG);
            if (org != null) {
                Boolean assertvalueform = (Boolean) SystemParamUtil.getAppParameter("tcret", "assertvalueform", org.getLong("id"));
                DynamicObjectCollection houseentryentity = getModel().getEntryEntity("houseentryentity");
                if (assertvalueform != null && assertvalueform) {
                    if (houseentryentity.size() > 0) {
                        evt.setCancel(true);
                        ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("saveConfirm", this);
                        Map<Integer, String> btnNameMaps = new HashMap<>(2);
                        btnNameMaps.put(MessageBoxResult.Cancel.getValue(), ResManager.loadKDString("取消", "TdsSourceInfoFormPlugin_1", "taxc-tdm-formplugin", new Object[0]));
                        btnNameMaps.put(MessageBoxResult.Yes.getValue(), ResManager.loadKDString("确定", "TdsSourceInfoFormPlugin_2", "taxc-tdm-formplugin", new Object[0]));
                        String msg = String.format(ResManager.loadKDString("所有关联土地编号%s的房产应摊入土地价值等即将发生联动调整，是否要执行此操作？", "TdsSourceInfoFormPlugin_3", "taxc-tdm-formplugin", new Object[0]), getModel().getValue("number"));
                        this.getView().showConfirm(msg, "", MessageBoxOptions.OKCancel, ConfirmTypes.Save, confirmCallBacks, btnNameMaps);
                    }
                    // 记录编辑时从分录中移除的房产
                    checkChangeData();
                }
            }
        }

    }

    /**
     * This applies only in edit status. It compares the stored house rows with the current ones
     * and caches the ids of houses that were dropped, so that after a successful save they can be
     * marked as released. The cache is cleared when no house was dropped.
     */
    private void checkChangeData() {
        OperationStatus status = this.getView().getFormShowParameter().getStatus();
        if (OperationStatus.EDIT.equals(status)) {
            DynamicObject oldObject = FcsTdsTaxsourceServiceHelper.findTdsTaxsource(getModel().getDataEntity().getLong("id"));
            if (oldObject != null) {
                // Houses are compared by housenumber id. For example, stored [1, 2, 3] and current
                // [2, 3, 4] cache [1] as removed.
                List<Long> oldHouseIdList = oldObject.getDynamicObjectCollection("houseentryentity").stream().map(o -> o.getLong("housenumber.id")).collect(Collectors.toList());
                DynamicObjectCollection houseentryentity = getModel().getEntryEntity("houseentryentity");
                List<Long> newHouseIdList = houseentryentity.stream().map(o -> o.getLong("housenumber.id")).collect(Collectors.toList());

                List<Long> updateHouseIdList = oldHouseIdList.stream().filter(a -> !newHouseIdList.contains(a)).collect(Collectors.toList());
                if (updateHouseIdList.size() > 0) {
                    // 缓存需要更新为已释放的房产信息
                    getPageCache().put("updateHouseIdList", SerializationUtils.toJsonString(updateHouseIdList));
                } else {
                    // An empty string marks that nothing is pending; afterDoOperation acts only on
                    // a non-blank entry.
                    getPageCache().put("updateHouseIdList", "");
                }
            }
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {
        // Only the Yes answer to the save confirm proceeds. It invokes the save operation directly
        // rather than clicking bar_save again, so the confirm is not shown a second time.
        if ("saveConfirm".equals(e.getCallBackId()) && e.getResult() == MessageBoxResult.Yes) {
            this.getView().invokeOperation("save");
        }
    }


    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        String appId = getView().getFormShowParameter().getAppId();
        FormOperate operate = (FormOperate) args.getSource();
        // Adding or deleting house rows needs a specific permission on the tdm_fcs_basic_info form
        // for the current user in this app. A null or false result cancels the operation with an
        // error.
        if (("deletehouseentry".equals(operate.getOperateKey()) || "newhouseentry".equals(operate.getOperateKey()))) {
            long userId = RequestContext.get().getCurrUserId();
            Boolean hasPermOrgResult = PermissionServiceHelper.hasSpecificPerm(userId, appId,  "tdm_fcs_basic_info", "3T93RK3PYUW8");
            if (hasPermOrgResult == null || !hasPermOrgResult) {
                getView().showErrorNotification(ResManager.loadKDString("无“房产基础信息”的“计算应摊入土地价值”权限，请联系管理员", "TdsSourceInfoFormPlugin_5", "taxc-tdm-formplugin", new Object[0]));
                args.setCancel(true);
            }
        }

    }


    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        OperationResult operationResult = args.getOperationResult();
        String operateKey = args.getOperateKey();
        // Post-save sync runs only for a successful save. The entry recalculations further down
        // run for their operations whatever the result.
        if (operationResult != null && operationResult.isSuccess()) {
            if ("save".equals(operateKey)) {
                StringBuilder stringBuilder = new StringBuilder();
                List<DynamicObject> updateCollection = new ArrayList<>();
                DynamicObjectCollection houseentryentity = getModel().getEntryEntity("houseentryentity");

                // 房产状态为禁用给出提示
                List<String> unableList = houseentryentity.stream().filter(a -> "0".equals(a.getString("housenumber.enable"))).map(a -> a.getString("housenumber.number")).collect(Collectors.toList());
                if (unableList.size() > 0) {
                    this.getView().showTipNotification(
                            String.format(ResManager.loadKDString("房产编号%s状态为禁用，请核实应摊入土地价值数据的准确性。", "TdsSourceInfoFormPlugin_4", "taxc-tdm-formplugin", new Object[0]), String.join(",", unableList)));
                }

                Long id = getModel().getDataEntity().getLong("id");
                // House tax source records are loaded keyed by house id. For each row the helper
                // gets the matching record, the row value and this bill's id, adds records to
                // update into updateCollection, and returns a message when it cannot.
                Map<Long, DynamicObject> fcsMaps = FcsTdsTaxsourceServiceHelper.findFcsTaxsource(houseentryentity);
                for (DynamicObject object : houseentryentity) {
                    String msg = FcsTdsTaxsourceServiceHelper.convert(updateCollection, fcsMaps.get(object.getLong("housenumber.id")), object.getBigDecimal("value"), id);
                    if (StringUtil.isNotEmpty(msg)) {
                        String tabLine = "\n";
                        stringBuilder.append(msg).append(tabLine);
                    }
                }
                // Houses removed during editing are released through the helper. The cache is then
                // cleared so a later save does not release them again.
                if (StringUtils.isNotBlank(getPageCache().get("updateHouseIdList"))) {
                    List<Long> updateHouseIdList = SerializationUtils.fromJsonStringToList(getPageCache().get("updateHouseIdList"), Long.class);
                    FcsTdsTaxsourceServiceHelper.updateLandtaxsource(updateHouseIdList);
                    getPageCache().put("updateHouseIdList", "");
                }

                // All collected house tax source updates are saved in one call; messages gathered
                // from convert are shown afterwards as one newline-separated error.
                SaveServiceHelper.save(updateCollection.toArray(new DynamicObject[updateCollection.size()]));
                if (StringUtil.isNotBlank(stringBuilder.toString())) {
                    this.getView().showErrorNotification(stringBuilder.toString());
                }
            }
        }
        // Deleting house rows changes plot ratio and values but not unit price, which has no house
        // input. Deleting change rows affects all three, recomputed in dependency order.
        if ("deletehouseentry".equals(operateKey)) {
            updataPlotratio();
            updataValue();
        }
        if ("deletebgentry".equals(operateKey)) {
            updataUnitprice();
            updataPlotratio();
            updataValue();
        }

    }

    /**
     * Clicking level or bglevel opens a modal, single-select list of land levels. When a tax
     * authority is set, the list is filtered to its group and enabled levels. The field key is the
     * callback action id, so closedCallBack knows which field to fill.
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Object source = evt.getSource();
        String key = ((Control) source).getKey();
        DynamicObject taxauthority = (DynamicObject) this.getModel().getValue("taxauthority");
        if (StringUtils.equalsIgnoreCase(key, "level") || StringUtils.equalsIgnoreCase(key, "bglevel")) {
            ListShowParameter listShowParameter = new ListShowParameter();
            listShowParameter.setBillFormId("tcret_landlevel");
            listShowParameter.setFormId("bos_listf7");
            listShowParameter.setMultiSelect(false);
            StyleCss css = new StyleCss();
            css.setWidth("960px");
            css.setHeight("580px");
            listShowParameter.getOpenStyle().setInlineStyleCss(css);
            listShowParameter.getOpenStyle().setShowType(ShowType.Modal);
            listShowParameter.setShowTitle(false);
            listShowParameter.setLookUp(true);
            if (taxauthority != null) {
                QFilter qFilter = new QFilter("group", "=", taxauthority.get("id")).and(new QFilter("enable", "=", "1"));
                listShowParameter.getListFilterParameter().setFilter(qFilter);
            }
            CloseCallBack closeCallBack = new CloseCallBack(this, key);
            listShowParameter.setCloseCallBack(closeCallBack);
            this.getView().showForm(listShowParameter);
        }
    }

    /**
     * The selected land level is re-read by primary key. Its landlevel text goes into the clicked
     * field, and its taxstandard goes into taxstandard for level or bgtaxstandard for bglevel.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        if (StringUtils.equalsIgnoreCase(actionId, "level") || StringUtils.equalsIgnoreCase(actionId, "bglevel")) {
            ListSelectedRowCollection listDatas = (ListSelectedRowCollection)closedCallBackEvent.getReturnData();
            if (!ObjectUtils.isEmpty(listDatas) && listDatas.size() > 0) {
                for(ListSelectedRow row : listDatas) {
                    DynamicObject dynamicObject = QueryServiceHelper.queryOne("tcret_landlevel", "id,landlevel,taxstandard", new QFilter[]{new QFilter("id", "=", row.getPrimaryKeyValue())});
                    this.getModel().setValue(actionId, dynamicObject.getString("landlevel"));
                    if (StringUtils.equalsIgnoreCase(actionId, "level")) {
                        this.getModel().setValue("taxstandard", dynamicObject.getString("taxstandard"));
                    }

                    if (StringUtils.equalsIgnoreCase(actionId, "bglevel")) {
                        this.getModel().setValue("bgtaxstandard", dynamicObject.getString("taxstandard"));
                    }
                }
            }

        }
    }

    /**
     * The org is matched to a tctb_tax_main record by number, and that record's taxoffice becomes
     * the tax authority. Nothing is set when there is no org or no match.
     */
    private void setTaxOfficeVal() {
        DynamicObject org = (DynamicObject) this.getModel().getValue(ORG);
        if(null != org){
            DynamicObject taxOrg = QueryServiceHelper.queryOne("tctb_tax_main", "id,taxoffice",new QFilter[]{new QFilter("number", "=", org.getString("number"))});
            if(null != taxOrg){
                this.getModel().setValue("taxauthority",taxOrg.getString("taxoffice"));
            }
        }
    }

}
