/*
 * Drives the edit form of a property tax source record. propertyChanged fills dependent fields as
 * the user edits: the tax rate, the payment-limit and time-point combos, the end month, the zeroed
 * rental fields, the month limits, the month-aligned dates and the values copied from a chosen
 * asset. Two overwrites run in steps: an action first shows a confirm box, and confirmCallBack
 * does the work when the user answers Yes. The calculate operation pushes allocated land value the
 * same way. The page cache key "areachange" is shared state: an area edit sets it, a save reads it
 * to warn, and a confirmed calculate resets it.
 */
package kd.taxc.tdm.formplugin.taxSourceInfo;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.constant.AccrualConstant;
import kd.taxc.bdtaxr.common.constant.BaseTaxCategory;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.helper.tctb.orgtakerelation.TaxOrgTakeRelationServiceHelper;
import kd.taxc.bdtaxr.common.helper.tctb.provision.ProvisionSharePlanDataServiceHelper;
import kd.taxc.bdtaxr.common.util.EmptyCheckUtils;
import kd.taxc.bdtaxr.common.util.OperatorDialogUtils;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.param.SystemParamUtil;
import kd.taxc.bdtaxr.common.util.string.StringUtil;
import kd.taxc.tdm.business.taxsource.FcsTdsTaxsourceServiceHelper;
import kd.taxc.tdm.common.license.ExtendAbstractBillPlugin;
import kd.taxc.tdm.formplugin.utils.TaxTimePointUtils;

/**
 * Implements BeforeF7SelectListener so that registerListener can attach this plugin to the
 * assetdata picker and beforeF7Select can narrow the asset list.
 */
public class FcsSourceInfoFormPlugin extends ExtendAbstractBillPlugin implements BeforeF7SelectListener {

    /**
     * Entity whose rows hold dated rate entries, read by getTaxRate.
     */
    private static final String TPO_TCVAT_ASSIST_ENTITY = "tpo_tcvat_assist";
    private static final String ORG = "org";
    private static final String TAX_RATIO = "taxratio";
    private static final String TAX_TYPE = "taxtype";
    private static final String VALUE = "fvalue1";
    private static final String STATUS = "fstatus1";
    private static final String ENTRY_ENTITY = "entryentity";
    private static final String START_DATE = "startdate";
    private static final String END_DATE = "enddate";
    /**
     * Used both as the zero written into numeric fields and as the empty-result length and
     * fallback rate in getTaxRate.
     */
    private static final int DEFAULT_ZERO = 0;
    /**
     * Value matched against the taxtype field when getTaxRate loads rate rows.
     */
    private static final String FCS_CODE = "6";
    private static final String TAX_PAY_LIMIT = "taxpaylimit";
    private static final String TAX_TIME_POINT = "taxtimepoint";
    private static final String END_MONTH = "endmonth";
    private static final String YEAR_BEFORE = "yearbefore";
    private static final String FCSDGL = "basedatafield";
    private static final String AREA = "area";
    private static final String MONTHLY = "monthly";
    private static final String MONTHLIMIT = "monthlimit";
    /**
     * Entry columns that getTaxRate loads, so that getValidObj can read the value, dates and
     * status of each entry.
     */
    private static final String SELECTED_FIELDS = "entryentity.fvalue1,entryentity.startdate,entryentity.enddate,entryentity.fstatus1";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Without this registration beforeF7Select never runs for the asset field, and the picker
        // opens unfiltered.
        BasedataEdit assetdata = this.getControl("assetdata");
        assetdata.addBeforeF7SelectListener(this);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        DynamicObject fcsbasicinfo = (DynamicObject) this.getModel().getValue(FCSDGL);
        String name = e.getProperty().getName();
        // Only the first change is kept here; the area branch relies on it, while the monthly
        // branch walks the whole change set itself.
        ChangeData changeData = e.getChangeSet()[0];
        DynamicObject org = (DynamicObject) this.getModel().getValue(ORG);
        EntryGrid entryentity = this.getControl(ENTRY_ENTITY);
        // The start and end branches read and write this focused row, so they assume the edited
        // row is the focused one.
        int focusRow = entryentity.getEntryState().getFocusRow();
        if (name.equals(ORG)) {
            // getTaxRate takes no org argument, so every org change writes the same rate found in
            // the assist entity.
            this.getModel().setValue("taxratio", getTaxRate());
        } else if (name.equals(TAX_PAY_LIMIT)) {
            String value = (String) this.getModel().getValue(TAX_PAY_LIMIT);
            ComboEdit comboEdit = this.getControl(TAX_TIME_POINT);
            // The limit picks the time-point options, and getTaxTimePointValue then chooses one of
            // them using the basic info record.
            ArrayList<ComboItem> comboItems = TaxTimePointUtils.getTaxTimePoints(value);
            comboEdit.setComboItems(comboItems);
            this.getModel().setValue(TAX_TIME_POINT, TaxTimePointUtils.getTaxTimePointValue(comboItems, fcsbasicinfo, value));
        } else if (name.equals(TAX_TIME_POINT)) {
            // Only the year-before point takes an end month from the basic info; any other point
            // blanks the end month.
            if (this.getModel().getValue(TAX_TIME_POINT).equals(YEAR_BEFORE)) {
                this.getModel().setValue(END_MONTH, TaxTimePointUtils.getEndMonth(fcsbasicinfo));
            } else {
                this.getModel().setValue(END_MONTH, "");
            }
        } else if (FCSDGL.equals(name)) {
            // A null new value means the basic info was cleared; the rental fields and the limit
            // are then left as they are.
            DynamicObject newValue = (DynamicObject) e.getChangeSet()[0].getNewValue();
            // 基础信息编码为SZSSWJ时，出租原值与出租面积置0
            if (newValue != null && "SZSSWJ".equals(newValue.getString("number"))) {
                this.getModel().setValue("hireassertvalue", DEFAULT_ZERO);
                this.getModel().setValue("hirearea", DEFAULT_ZERO);
            }


            // 按基础信息带出纳税期限
            if (newValue != null) {
                // The payment limit is copied from the fcsbypricelimit field of the chosen basic
                // info.
                String taxLimit = newValue.getString("fcsbypricelimit");
                this.getModel().setValue(TAX_PAY_LIMIT, taxLimit);
            }

            // The combos are rebuilt from whatever limit is now in the model, even when the basic
            // info was cleared.
            String value = (String) this.getModel().getValue(TAX_PAY_LIMIT);
            ComboEdit comboEdit = this.getControl(TAX_TIME_POINT);
            ArrayList<ComboItem> comboItems = TaxTimePointUtils.getTaxTimePoints(value);
            comboEdit.setComboItems(comboItems);
            this.getModel().setValue(TAX_TIME_POINT, TaxTimePointUtils.getTaxTimePointValue(comboItems, fcsbasicinfo, value));
        } else if(AREA.equals(name)){
            // The area change is only tracked when the org has the assertvalueform parameter on.
            // compareTo ignores scale, so 100 to 100.00 leaves the flag alone, while 100 to 120
            // stores "true" under areachange.
            if (org!= null) {
                Boolean assertvalueform = (Boolean)SystemParamUtil.getAppParameter("tcret", "assertvalueform", org.getLong("id"));
                if(assertvalueform!=null && assertvalueform){
                    BigDecimal oldValue = (BigDecimal)changeData.getOldValue();
                    BigDecimal newValue = (BigDecimal)changeData.getNewValue();
                    if (newValue.compareTo(oldValue) != 0) {
                        getPageCache().put("areachange", "true");
                    }
                }
            }
        } else if(MONTHLY.equals(name)){
            // Each changed row is handled on its own: unticking monthly clears that row's month
            // limit to null, and ticking it sets the limit to zero.
            for (ChangeData change : e.getChangeSet()) {
                Object newValue = change.getNewValue();
                int rowIndex = change.getRowIndex();
                if(newValue.equals(false)){
                    this.getModel().setValue(MONTHLIMIT,null,rowIndex);
                }else{
                    this.getModel().setValue(MONTHLIMIT, BigDecimal.ZERO, rowIndex);
                }
            }
        } else if("accountorg".equals(name)) {
            // The asset picker filter depends on the account org, so a chosen asset is cleared
            // whenever that org changes.
            this.getModel().setValue("assetdata", null);
        } else if ("start".equals(name)) {
            Date jmstart = (Date) this.getModel().getValue("start", focusRow);
            // Snaps a start date to the first day of its month, e.g. the 15th of March becomes the
            // 1st of March. If the write re-enters this method, the aligned date passes the check
            // and nothing more happens.
            if (jmstart != null && !jmstart.equals(DateUtils.getFirstDateOfMonth(jmstart))) {
                this.getModel().setValue("start", DateUtils.getFirstDateOfMonth(jmstart), focusRow);
                return;
            }
        } else if ("end".equals(name)) {
            Date jmend = (Date) this.getModel().getValue("end", focusRow);
            // Replaces an end date with the value DateUtils.getLastDateOfMonth2 returns for it,
            // whenever the two differ.
            if (jmend != null && !jmend.equals(DateUtils.getLastDateOfMonth2(jmend))) {
                this.getModel().setValue("end", DateUtils.getLastDateOfMonth2(jmend), focusRow);
                return;
            }
        } else if ("assetdata".equals(name)) {
            Object assetdata = this.getModel().getValue("assetdata");
            if (assetdata != null) {
                Object acquiredate = this.getModel().getValue("acquiredate");
                BigDecimal housevalue = (BigDecimal) this.getModel().getValue("housevalue");
                Object changedate = this.getModel().getValue("changedate");
                // Asset values are copied without asking only when acquiredate and changedate are
                // empty and housevalue is null or zero. Otherwise the user must confirm the
                // overwrite first.
                if ((acquiredate == null) && (housevalue == null || housevalue.compareTo(BigDecimal.ZERO) == 0) && changedate == null) {
                    DynamicObject assetdataObj = (DynamicObject) assetdata;
                    this.getModel().setValue("acquiredate", assetdataObj.getDate(START_DATE));
                    // With a null org the parameter is null, so the asset value goes to
                    // assertvalue.
                    Boolean assertvalueform = org == null ? null : (Boolean) SystemParamUtil.getAppParameter("tcret", "assertvalueform", org.getLong("id"));
                    // initval wins, and assetsvalue is used only when initval is null or zero. For
                    // example, initval 0 with assetsvalue 500 copies 500.
                    BigDecimal assetsvalue = assetdataObj.getBigDecimal("initval");
                    if (assetsvalue == null || assetsvalue.compareTo(BigDecimal.ZERO) == 0) {
                        assetsvalue = assetdataObj.getBigDecimal("assetsvalue");
                    }
                    if (assertvalueform != null && assertvalueform) {
                        this.getModel().setValue("housevalue", assetsvalue);
                    } else {
                        this.getModel().setValue("assertvalue", assetsvalue);
                    }
                    // The end-of-obligation date is taken from the asset's cleaningdate.
                    this.getModel().setValue("changedate", DateUtils.getLastDateOfMonth(assetdataObj.getDate("cleaningdate")));
                } else {
                    // The Yes answer is handled under the id "updateassetdata" in confirmCallBack,
                    // which repeats the copy above; the No button gets the cancel label.
                    String msg = ResManager.loadKDString("关联“资产编码”将覆盖已填写的“房产原值（初始价值）、房产取得时间、纳税义务终止时间”，请确认。", "FcsSourceInfoFormPlugin_13", "taxc-tdm-formplugin", new Object[0]);
                    String leftDesc = ResManager.loadKDString("取消", "FcsSourceInfoFormPlugin_14", "taxc-tdm-formplugin", new Object[0]);
                    String rightDesc = ResManager.loadKDString("确认", "FcsSourceInfoFormPlugin_15", "taxc-tdm-formplugin", new Object[0]);
                    // 自定义弹框回调
                    ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("updateassetdata", this);
                    Map<Integer, String> btnNameMaps = new HashMap<>(8);
                    btnNameMaps.put(MessageBoxResult.No.getValue(), leftDesc);
                    btnNameMaps.put(MessageBoxResult.Yes.getValue(), rightDesc);
                    MessageBoxOptions options = MessageBoxOptions.YesNo;
                    // 弹确认框
                    this.getView().showConfirm(msg, "",options, ConfirmTypes.Default ,confirmCallBacks, btnNameMaps);
                }
            }
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // New records get their tax authority from the org's tax main data; loaded records keep
        // the saved value.
        setTaxOfficeVal();
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // Combo items are set at runtime, so on load the time-point options are rebuilt from the
        // saved payment limit.
        String value = (String) this.getModel().getValue(TAX_PAY_LIMIT);
        ComboEdit comboEditTaxpaylimit = this.getControl(TAX_PAY_LIMIT);
        comboEditTaxpaylimit.setComboItems(TaxTimePointUtils.getTaxpaylimitPoints());
        ComboEdit comboEdit = this.getControl(TAX_TIME_POINT);
        comboEdit.setComboItems(TaxTimePointUtils.getTaxTimePoints(value));
        setVisableEnable();
    }

    private void setVisableEnable() {
        // The calculate button and the value-breakdown panel start hidden. They are shown only
        // when an org is set and its assertvalueform parameter is true.
        this.getView().setVisible(Boolean.FALSE,new String[]{"calculate"});
        this.getView().setVisible(Boolean.FALSE, new String[]{"calculate", "fieldsetpanelap", "bghousevalue", "bgequipmentvalue", "bgvalue"});
        // 根据系统参数决定操作可见性
        DynamicObject org = (DynamicObject) this.getModel().getValue(ORG);
        if (org != null) {
            Boolean assertvalueform = (Boolean)SystemParamUtil.getAppParameter("tcret", "assertvalueform", org.getLong("id"));
            if(assertvalueform!=null && assertvalueform){
                this.getView().setVisible(Boolean.TRUE,new String[]{"calculate"});
                this.getView().setVisible(Boolean.TRUE, new String[]{"calculate","fieldsetpanelap", "bghousevalue", "bgequipmentvalue", "bgvalue"});
            }else{
                this.getView().setVisible(Boolean.FALSE,new String[]{"calculate"});
                this.getView().setVisible(Boolean.FALSE, new String[]{"calculate","fieldsetpanelap", "bghousevalue", "bgequipmentvalue", "bgvalue"});
            }
        }
    }

    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate operate = (FormOperate)args.getSource();
        // Calculate is blocked when the linked land tax source or this record has enable "0". Both
        // checks run, so both notices can appear before the operation is cancelled.
        if (StringUtil.equals(operate.getOperateKey(),"calculate")){
            DynamicObject landtaxsource = (DynamicObject) this.getModel().getValue("landtaxsource");
            if (landtaxsource!=null && "0".equals(landtaxsource.getString("enable"))) {
                this.getView().showTipNotification(String.format(ResManager.loadKDString("土地税源编号%s已禁用", "FcsSourceInfoFormPlugin_5", "taxc-tdm-formplugin", new Object[0]), landtaxsource.getString("number")));
                args.setCancel(true);
            }
            String enable = (String)this.getModel().getValue("enable");
            if ("0".equals(enable)) {
                this.getView().showTipNotification(String.format(ResManager.loadKDString("房产编号%s已禁用", "FcsSourceInfoFormPlugin_6", "taxc-tdm-formplugin", new Object[0]), this.getModel().getValue("number")));
                args.setCancel(true);
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        final String operateKey = afterDoOperationEventArgs.getOperateKey();
        DynamicObject org = (DynamicObject)this.getModel().getValue(ORG);
        DynamicObject landtaxsource = (DynamicObject) this.getModel().getValue("landtaxsource");
        // A successful calculate only opens an OK/Cancel prompt under the id "calculateConfirm".
        // The land value is pushed later in confirmCallBack.
        if ("calculate".equals(operateKey) && afterDoOperationEventArgs.getOperationResult().isSuccess()) {
            // 自定义弹框回调
            ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("calculateConfirm", this);
            // 设置自定义按钮
            Map<Integer, String> btnNameMaps = new HashMap<>(2);
            btnNameMaps.put(MessageBoxResult.Cancel.getValue(), ResManager.loadKDString("取消", "FcsSourceInfoFormPlugin_14", "taxc-tdm-formplugin", new Object[0]));
            btnNameMaps.put(MessageBoxResult.Yes.getValue(), ResManager.loadKDString("确定", "FcsSourceInfoFormPlugin_3", "taxc-tdm-formplugin", new Object[0]));
            String msg = String.format(ResManager.loadKDString("所有关联土地编号%s（土地编号）的房产应摊入土地价值等即将发生联动调整，是否要执行此操作？", "FcsSourceInfoFormPlugin_4", "taxc-tdm-formplugin", new Object[0]), landtaxsource!=null?landtaxsource.getString("number"):"");
            this.getView().showConfirm(msg, "", MessageBoxOptions.OKCancel, ConfirmTypes.Save, confirmCallBacks, btnNameMaps);
        }
        // After a save, with the parameter on, the user is warned about an area change that was
        // not recalculated. The record value is also checked against the sum of its parts: 1000
        // against 600+100+300 passes, and 1000 against 600+100+250 shows the notice.
        if ("save".equals(operateKey) && afterDoOperationEventArgs.getOperationResult().isSuccess()) {
            if (org!= null) {
                Boolean assertvalueform = (Boolean)SystemParamUtil.getAppParameter("tcret", "assertvalueform", org.getLong("id"));
                if(assertvalueform!=null && assertvalueform){
                    // The flag stays "true" across saves until a confirmed calculate resets it to
                    // "false".
                    if(StringUtil.isNotEmpty(this.getPageCache().get("areachange"))){
                        if("true".equals(this.getPageCache().get("areachange"))){
                            if(landtaxsource!=null)this.getView().showTipNotification(ResManager.loadKDString("当前房产建筑面积发生变化，尚未重新计算摊入土地价值，请注意核实数据的准确性", "FcsSourceInfoFormPlugin_0", "taxc-tdm-formplugin", new Object[0]));
                        }
                    }
                    BigDecimal assertvalue = (BigDecimal)this.getModel().getValue("assertvalue");
                    BigDecimal housevalue = (BigDecimal)this.getModel().getValue("housevalue");
                    BigDecimal equipmentvalue = (BigDecimal)this.getModel().getValue("equipmentvalue");
                    BigDecimal value = (BigDecimal)this.getModel().getValue("value");
                    if(assertvalue.compareTo(housevalue.add(equipmentvalue.add(value)))!= 0){
                        this.getView().showTipNotification(ResManager.loadKDString("当前【房产原值（元）】不等于房屋原值、房屋附属设备及配套设备、应摊入土地价值的初始价值合计值，请校验数据的准确性", "FcsSourceInfoFormPlugin_1", "taxc-tdm-formplugin", new Object[0]));
                    }
                }
            }
        }
    }
    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        // Area, record id and land source are read before any branch, so the calculate path uses
        // the values from before the refresh below.
        BigDecimal area = (BigDecimal)this.getModel().getValue(AREA);
        Long id = this.getModel().getDataEntity().getLong("id");
        DynamicObject landtaxsource = (DynamicObject)this.getModel().getValue("landtaxsource");
        if ("calculateConfirm".equals(messageBoxClosedEvent.getCallBackId()) && messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
            StringBuilder stringBuilder = new StringBuilder();
            if(landtaxsource!=null) {
                // The helper appends any error text to stringBuilder; an empty builder afterwards
                // counts as success.
                FcsTdsTaxsourceServiceHelper.updateTdsFcsInfo(stringBuilder, landtaxsource.getLong("id"), id, area);
                String operateDescription = String.format(ResManager.loadKDString("计算土地编号%1$s关联房产的应摊入土地价值，房产编号【%2$s】应摊入土地价值数据推送成功。", "FcsSourceInfoFormPlugin_8", "taxc-tdm-formplugin", new Object[0]), landtaxsource.getString("number"), this.getModel().getValue("number"));
                // The area flag is reset before the refresh. The area read before the refresh is
                // written back after it.
                this.getPageCache().put("areachange", "false");
                this.getView().invokeOperation("refresh");
                this.getModel().setValue(AREA,area);
                // Error text switches the log description from success to failure and is also
                // shown to the user.
                if (StringUtil.isNotBlank(stringBuilder.toString())) {
                    this.getView().showErrorNotification(stringBuilder.toString());
                    operateDescription = String.format(ResManager.loadKDString("计算土地编号%1$s关联房产的应摊入土地价值，房产编号【%2$s】应摊入土地价值数据推送失败。", "FcsSourceInfoFormPlugin_9", "taxc-tdm-formplugin", new Object[0]), landtaxsource.getString("number"), this.getModel().getValue("number"));
                }
                String operateName = ResManager.loadKDString("计算应摊入土地价值", "FcsSourceInfoFormPlugin_7", "taxc-tdm-formplugin", new Object[0]);
                // Either result, success or failure, is written through OperatorDialogUtils under
                // the tdm_fcs_basic_info entity.
                OperatorDialogUtils.operateDialog("ccxws", "tdm_fcs_basic_info", operateName, operateDescription);
            }
        }
        // Same copy as the silent path in propertyChanged. This one does nothing when the org is
        // null, while the silent path then writes to assertvalue.
        if ("updateassetdata".equals(messageBoxClosedEvent.getCallBackId()) && messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
            DynamicObject assetdata = (DynamicObject) this.getModel().getValue("assetdata");
            DynamicObject org = (DynamicObject) this.getModel().getValue(ORG);
            if (assetdata != null && org != null) {
                this.getModel().setValue("acquiredate", assetdata.getDate(START_DATE));
                Boolean assertvalueform = (Boolean) SystemParamUtil.getAppParameter("tcret", "assertvalueform", org.getLong("id"));
                BigDecimal assetsvalue = assetdata.getBigDecimal("initval");
                if (assetsvalue == null || assetsvalue.compareTo(BigDecimal.ZERO) == 0) {
                    assetsvalue = assetdata.getBigDecimal("assetsvalue");
                }
                if (assertvalueform != null && assertvalueform) {
                    this.getModel().setValue("housevalue", assetsvalue);
                } else {
                    this.getModel().setValue("assertvalue", assetsvalue);
                }
                this.getModel().setValue("changedate", DateUtils.getLastDateOfMonth(assetdata.getDate("cleaningdate")));
            }
        }

    }

    /**
     * Loads every assist row with the matching taxtype and returns the fvalue1 of the first row
     * whose entries include an active one, parsed as a double. If no row or no active entry is
     * found, it returns 0.
     */
    private double getTaxRate() {
        QFilter taxTypefilter = new QFilter(TAX_TYPE, "=", FCS_CODE);
        DynamicObject[]  dynamicObjects = BusinessDataServiceHelper.load(TPO_TCVAT_ASSIST_ENTITY, SELECTED_FIELDS, new QFilter[]{taxTypefilter});
        if (null == dynamicObjects || dynamicObjects.length == DEFAULT_ZERO) {
            return DEFAULT_ZERO;
        }
        for (DynamicObject dynamicObject : dynamicObjects) {
            DynamicObject obj = getValidObj(dynamicObject);
            if (null != obj) {
                return  Double.parseDouble(obj.getString(VALUE));
            }
        }
        return DEFAULT_ZERO;
    }

    private DynamicObject getValidObj(DynamicObject dynamicObject) {
        // One clock reading is used for the whole entry scan, so every entry is judged against the
        // same instant.
        Date now = new Date();
        DynamicObjectCollection dynamicObjects = dynamicObject.getDynamicObjectCollection(ENTRY_ENTITY);
        for(DynamicObject sonObj : dynamicObjects) {
            Date start = sonObj.getDate(START_DATE);
            Date end = sonObj.getDate(END_DATE);
            boolean status = sonObj.getBoolean(STATUS);
            // An entry is active when it is enabled, has a start date strictly before now, and has
            // no end date or an end date strictly after now. For example, a start of January 1st
            // with no end date qualifies from then on. The first match in entry order wins.
            if(null != start && now.after(start) && (null == end || now.before(end)) && status) {
                return sonObj;
            }
        }
        return null;
    }

    private void setTaxOfficeVal() {
        DynamicObject org = (DynamicObject) this.getModel().getValue(ORG);
        if(null != org) {
            // The tax main record is found by the org's number, not its id, and only its taxoffice
            // text is copied.
            DynamicObject taxOrg = QueryServiceHelper.queryOne("tctb_tax_main", "id,taxoffice", new QFilter[]{new QFilter("number","=",org.getString("number"))});
            if(null != taxOrg) {
                this.getModel().setValue("taxauthority", taxOrg.getString("taxoffice"));
            }
        }
    }

    private void setAssetdata() {
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        // Retired assets (assetstatus "clean") are always excluded; the remaining filter depends
        // on how the org's provision plan is dimensioned.
        if ("assetdata".equals(evt.getProperty().getName())) {
            ListShowParameter listShowParameter = (ListShowParameter) evt.getFormShowParameter();
            ListFilterParameter listFilterParameter = listShowParameter.getListFilterParameter();
            List<QFilter> filters = new ArrayList<>();
            QFilter assetstatus = new QFilter("assetstatus", "!=", "clean");
            filters.add(assetstatus);
            DynamicObject accountorg = (DynamicObject) this.getModel().getValue("accountorg");
            DynamicObject org = (DynamicObject) this.getModel().getValue(ORG);
            // An empty org is looked up as id 0.
            Long orgId = EmptyCheckUtils.isNotEmpty(org) ? org.getLong("id") : 0L;
            // When provision is by account org, the list is limited to assets of the selected
            // account org. If none is selected, the picker is cancelled with a prompt.
            if (isDimensionByAccountOrg(orgId, BaseTaxCategory.FCS)) {
                if (EmptyCheckUtils.isNotEmpty(accountorg)) {
                    QFilter taxorg = new QFilter("taxorg", "=", accountorg.getLong("id"));
                    filters.add(taxorg);
                } else {
                    this.getView().showErrorNotification(ResManager.loadKDString("请先填写核算组织。", "FcsSourceInfoFormPlugin_16", "taxc-tdm-formplugin", new Object[0]));
                    evt.setCancel(true);
                }
            } else {
                Date now = new Date();
                // Otherwise assets are limited to the account orgs related to this org, with the
                // relation checked as of today.
                List<Long> accountOrgs = TaxOrgTakeRelationServiceHelper.getOrgTakeRelation(Collections.singletonList(orgId), now, now);
                QFilter taxorg = new QFilter("taxorg", "in", accountOrgs);
                filters.add(taxorg);
            }
            // The collected filters are set on the list filter parameter before the picker opens.
            listFilterParameter.setQFilters(filters);
        }
    }

    /**
     * 判断该组织、税种下的计提分摊方案是否按核算组织维度计提
     */
    public static boolean isDimensionByAccountOrg(Long orgId, Long baseTaxId) {
        // Reads the provision share plans for this org and tax category under the China tax system
        // as of today, and only the first row is examined. An empty result gives false, and so
        // does a rule whose dimension list lacks "accountorg".
        TaxResult<DynamicObjectCollection> taxResult = ProvisionSharePlanDataServiceHelper.queryProvisionSharePlanByOrgIdsAndCategoryIdAndDateRange(Collections.singletonList(orgId), baseTaxId, AccrualConstant.TAXSYSTEM_CHINA, new Date(), new Date());
        if (EmptyCheckUtils.isNotEmpty(taxResult.getData())) {
            DynamicObject dynamicObject = taxResult.getData().get(0);
            boolean isdimprovision = dynamicObject.getBoolean("ruleentity.rule.isdimprovision");
            String provisiondimension = dynamicObject.getString("ruleentity.rule.provisiondimension");
            if (isdimprovision && EmptyCheckUtils.isNotEmpty(provisiondimension) && provisiondimension.contains("accountorg")) {
                return true;
            }
        }
        return false;
    }
}
