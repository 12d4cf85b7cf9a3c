/*
 * Drives a rental source-info bill: it limits the fcsbasicinfo picker to the chosen org, keeps
 * monthnumber, eachincome, the per-period rows of tdm_house_rental_edit and the monthlimit of each
 * entryentity row in step with user edits, and hands adding or editing a rententryentity row to
 * the modal tdm_house_rent_add form, whose result closedCallBack writes back. The page cache
 * carries state between events: "saved" from the modal, "rentidList" with ids of rent rows deleted
 * in beforeDeleteRow, and "isclosed" once the user chooses to discard. On save,
 * tcret_adjust_detail and tcret_zjcj_accdet records whose rentid ends in "_modify" are saved back
 * under the plain id after the old plain-id records are removed, and records tied to deleted rows
 * are purged. On a discarding close, the "_modify" records are deleted instead.
 */
package kd.taxc.tdm.formplugin.taxSourceInfo;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.bill.BillShowParameter;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.report.CellStyle;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.SelectRowsEventListener;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.helper.tctb.taxcmain.TaxcMainDataServiceHelper;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.number.BigDecimalUtil;
import kd.taxc.tdm.common.license.ExtendAbstractBillPlugin;
import kd.taxc.tdm.formplugin.utils.FcsByHireSourceInfoUtils;
import kd.taxc.tdm.formplugin.utils.TaxTimePointUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * Registers itself for F7, hyperlink and row-selection events and keeps no instance fields, so all
 * state between events lives in the data model or the page cache.
 */
public class FcsByHireSourceInfoPlugin extends ExtendAbstractBillPlugin implements BeforeF7SelectListener, HyperLinkClickListener, SelectRowsEventListener {

    /**
     * Entry that loadCurrnetData rebuilds with one row per period, holding that period's skssq and
     * rent.
     */
    private static final String RENTAL_EDIT_ENTITY_NAME = "tdm_house_rental_edit";
    private static final String CONTRACT_INCOME = "contractincome";
    private static final String EACH_INCOME = "eachincome";
    private static final String START = "contractstart";
    private static final String END = "contractend";
    private static final String MONTH_NO = "monthnumber";
    private static final String FCS_BY_HIRE_LIMIT = "fcsbyhirelimit";
    private static final String MONTH = "month";
    private static final String SEASON = "season";
    private static final String YEAR = "year";
    private static final String HALF_YEAR = "halfyear";
    private static final String SKSSQ = "skssq";
    private static final String RENT = "rent";
    private static final String MONTHLY = "monthly";
    private static final String MONTHLIMIT = "monthlimit";
    private static final String JMSTART = "start";
    private static final String JMEND = "end";
    private static final String RATIO = "ratio";

    /**
     * Months per period for each fcsbyhirelimit value, returned by getTaxLimitNo; DEFAULT_VALUE
     * (0) marks an unknown or empty limit and makes updateEachIncome write 0.
     */
    private static final int MONTH_VALUE = 1;
    private static final int DEFAULT_VALUE_1 = 1;
    private static final int SEASON_VALUE = 3;
    private static final int YEAR_VALUE = 12;
    /**
     * Day-of-month thresholds used by updateMonthNo to round a partial month up or down.
     */
    private static final int HALF_MONTH_VALUE = 15;
    private static final int MINUS_HALF_MONTH_VALUE = -15;
    private static final int HALF_YEAR_VALUE = 6;
    private static final int DEFAULT_VALUE = 0;
    private static final int SEASON_LENGTH = 90;
    private static final int HALF_YEAR_LENGTH = 183;
    private static final int YEAR_LENGTH = 365;
    private static final String TAX_TIME_POINT ="taxtimepoint";
    private static final String FCSAPANAGE ="fcsapanage";
    private static final String END_MONTH ="endmonth";
    private static final String YEAR_BEFORE ="yearbefore";

    private static final String RENT_ENTRY_ENTITY ="rententryentity";

    private static final String TDM_HOUSE_RENTAL_ADD = "tdm_house_rent_add";
    private static final String SEASON_BEFORE ="seasonbefore";
    private static final String HALFYEAR_BEFORE ="halfyearbefore";
    private static final String FIRSTHALF_MONTH ="firsthalfmonth";
    private static final String SECONDHALF_MONTH ="secondhalfmonth";

    private static final String FIRSTQUARTER_MONTH ="firstquartermonth";
    private static final String SECONDQUARTER_MONTH ="secondquartermonth";
    private static final String THIRDQUARTER_MONTH ="thirdquartermonth";
    private static final String FOURTHQUARTER_MONTH ="fourthquartermonth";

    /**
     * Deduction numbers for which updateMonthLimit uses the average monthly rent times ratio, with
     * no 0.12 factor.
     */
    private static final List<String> JZJMCODE_LIST = Lists.newArrayList("08011707","08011708","08011709","08011710","08129917");
    /**
     * Deduction numbers for which updateMonthLimit always sets monthlimit to zero.
     */
    private static final List<String> QTJMCODE_LIST = Lists.newArrayList("08019902","08129999");

    @Override
    public void initialize() {

        // The fcsbasicinfo picker is filtered in beforeF7Select, and a hyperlink click in the rent
        // grid opens that row in the edit modal.
        BasedataEdit fcsbasicinfo = this.getControl("fcsbasicinfo");
        fcsbasicinfo.addBeforeF7SelectListener(this);

        EntryGrid entryGrid = this.getControl(RENT_ENTRY_ENTITY);
        entryGrid.addHyperClickListener(this);
        entryGrid.addSelectRowsListener(this);
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        // Only the fcsbasicinfo picker is handled; without an org the picker is cancelled after a
        // tip, otherwise its list is narrowed to records whose org equals the chosen org id.
        if ("fcsbasicinfo".equals(evt.getProperty().getName())) {
            DynamicObject org = (DynamicObject)this.getModel().getValue("org");
            if (org == null) {
                this.getView().showTipNotification(ResManager.loadKDString("税务组织为空，请先填写税务组织。",
                        "FcsByHireSourceInfoPlugin_5",
                        "taxc-tdm-formplugin",
                        new Object[0]));
                evt.setCancel(true);
                return;
            }

            QFilter idsFilter = new QFilter("org", "=", org.getLong("id"));
            ListShowParameter formShowParameter = (ListShowParameter)evt.getFormShowParameter();
            formShowParameter.getListFilterParameter().getQFilters().add(idsFilter);
        }
    }
    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
    }

    @Override
    public void afterBindData(EventObject e) {


        // The period table is filled only when limit, start and end are all set, and because
        // newValue is passed as null it is built only if tdm_house_rental_edit has no rows yet, so
        // loaded rows are kept.
        IDataModel model = this.getModel();
        Object limit = model.getValue(FCS_BY_HIRE_LIMIT);
        Object start = model.getValue(START);
        Object end = model.getValue(END);
        if (null != limit && null != start && null != end)
            showCurrentYearValue(limit, start, end, null);
        ComboEdit comboEdit = this.getControl(TAX_TIME_POINT);
        // The taxtimepoint choices depend on the current fcsbyhirelimit, so they are reset on
        // every bind.
        comboEdit.setComboItems(TaxTimePointUtils.getTaxTimePoints((String) limit));

        // 租赁合同每笔收入合计和每笔收入中的租金合计金额不相等时标记背景颜色
        EntryGrid entryEntity = this.getControl("rententryentity");
        entryEntity.setCellStyle(this.getCellStyles());

        // The quarter-month fields show only for seasonbefore and the half-month fields only for
        // halfyearbefore; the two checks are independent, and since one value cannot match both,
        // at most one group is visible.
        if(SEASON_BEFORE.equals(this.getModel().getValue(TAX_TIME_POINT))){
            visibleSwitch(Boolean.TRUE,FIRSTQUARTER_MONTH,SECONDQUARTER_MONTH,THIRDQUARTER_MONTH,FOURTHQUARTER_MONTH);
        }else {
            visibleSwitch(Boolean.FALSE,FIRSTQUARTER_MONTH,SECONDQUARTER_MONTH,THIRDQUARTER_MONTH,FOURTHQUARTER_MONTH);
        }

        if(HALFYEAR_BEFORE.equals(this.getModel().getValue(TAX_TIME_POINT))){
            visibleSwitch(Boolean.TRUE,FIRSTHALF_MONTH,SECONDHALF_MONTH);
        }else {
            visibleSwitch(Boolean.FALSE,FIRSTHALF_MONTH,SECONDHALF_MONTH);
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        // getPkId() is joined with an empty string, so a bill without a primary key passes the
        // text "null" as pkid.
        BillShowParameter billShowParameter = (BillShowParameter) getView().getFormShowParameter();
        String pkid = billShowParameter.getPkId() + "";
        AbstractOperate source = (AbstractOperate) args.getSource();
        String operateKey = source.getOperateKey();

        List<String> adjustItem = new ArrayList<>();
        List<String> adjustAccdet = new ArrayList<>();

        // Save is blocked when an org is set but is not a valid tax main org; with no org the
        // check is skipped and saving proceeds.
        if(operateKey.equals("save")){
            DynamicObject orgObj = (DynamicObject)this.getModel().getValue("org");
            if (orgObj != null && !TaxcMainDataServiceHelper.isTaxcMainByOrgId(orgObj.getLong("id")).isSuccess()){
                getView().showErrorNotification(ResManager.loadKDString("当前税务组织未审核或不可用，无法执行当前操作。",
                        "FcsByHireSourceInfoPlugin_0",
                        "taxc-tdm-formplugin",
                        new Object[0]));
                args.setCancel(true);
                return;
            }

            // getModifyRentIds covers both current rows and rows deleted in this session, each
            // with the "_modify" suffix, so staged detail records for all of them are found.
            QFilter rentFilter = new QFilter("rentid", "in", getModifyRentIds());
            DynamicObject[] adjustdata = BusinessDataServiceHelper.load("tcret_adjust_detail", "rentid", new QFilter[]{rentFilter});
            if(null != adjustdata){
                for(DynamicObject data : adjustdata){
                    // The suffix is stripped in memory first; the delete below then matches only
                    // the old records stored under the plain id, and the save writes the staged
                    // records back under that plain id, so the delete must run before the save.
                    data.set("rentid", data.getString("rentid").replace("_modify", ""));

                    adjustItem.add(data.getString("rentid"));
                }
                QFilter rentidFilter = new QFilter("rentid", "in", adjustItem);
                DeleteServiceHelper.delete("tcret_adjust_detail", new QFilter[]{rentidFilter});
                SaveServiceHelper.save(adjustdata);
            }

            // tcret_zjcj_accdet is promoted the same way as tcret_adjust_detail above.
            DynamicObject[] adjustAccdetdata = BusinessDataServiceHelper.load("tcret_zjcj_accdet", "rentid", new QFilter[]{rentFilter});
            if(null != adjustAccdetdata){
                for(DynamicObject data : adjustAccdetdata){
                    data.set("rentid", data.getString("rentid").replace("_modify", ""));

                    adjustAccdet.add(data.getString("rentid"));
                }
                QFilter rentidFilter = new QFilter("rentid", "in", adjustAccdet);
                DeleteServiceHelper.delete("tcret_zjcj_accdet", new QFilter[]{rentidFilter});
                SaveServiceHelper.save(adjustAccdetdata);
            }
            DynamicObjectCollection rententryentity = this.getModel().getEntryEntity("rententryentity");
            // Ids of rows still on the form; removing them from the cached list leaves only rows
            // that were deleted and not re-added.
            List<String> id = rententryentity.stream().map(row -> row.getString("id")).collect(Collectors.toList());
            // 算税信息重新生成逻辑
            String rentidList = this.getPageCache().get("rentidList");
            if(null != rentidList){
                List<String> list = SerializationUtils.fromJsonStringToList(rentidList, String.class);
                list.removeAll(id);
                if (null != list && list.size() > 0){
                    for(String rentid : list){

                        QFilter rentidFilter = new QFilter("rentid", "=", rentid);
                        // For each deleted rent row, one tcret_zjcj_accdet record gives the org
                        // and the skssqq/skssqz period bounds; every record of both tables for
                        // that org and exact period is then deleted, not only the deleted row's
                        // records.
                        DynamicObject dynamicObject = QueryServiceHelper.queryOne("tcret_zjcj_accdet", "skssqq,skssqz,org", new QFilter[]{rentidFilter});
                        if(null != dynamicObject){
                            Long org = dynamicObject.getLong("org");
                            Date skssqq = dynamicObject.getDate("skssqq");
                            Date skssqz = dynamicObject.getDate("skssqz");

                            QFilter orgFilter = new QFilter("org", "=", org);
                            QFilter skssqqFilter = new QFilter("skssqq", "=", skssqq);
                            QFilter skssqzFilter = new QFilter("skssqz", "=", skssqz);

                            DeleteServiceHelper.delete("tcret_zjcj_accdet", new QFilter[]{orgFilter, skssqqFilter, skssqzFilter});
                            DeleteServiceHelper.delete("tcret_adjust_detail", new QFilter[]{orgFilter, skssqqFilter, skssqzFilter});
                        }
                    }
                }
            }
        }
        // Adding a rent row needs an org; without one nothing opens and no message is shown.
        if ("rentaddentry".equals(operateKey)){
            DynamicObject  org = (DynamicObject)this.getModel().getValue("org");
            if (org != null){
                Map<String, Object> customParams = new HashMap<>();
                customParams.put("pkid", pkid);
                customParams.put("orgid", org.getString("id"));
                customParams.put("fcsbyhirelimit", this.getModel().getValue(FCS_BY_HIRE_LIMIT));
                // In add mode every existing rent row is passed, so the modal can compare the new
                // row's dates against all of them.
                customParams.put("entrydatelist", getEntryDateList("add", 0));
                customParams.put("isadd", "true");
                customParams.put("saved", this.getPageCache().get("saved"));
                showForm("add", customParams);
            }
        }
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        // The platform's own unsaved-change check is turned off and replaced by the custom confirm
        // below.
        e.setCheckDataChange(false);

        String isclosed = this.getPageCache().get("isclosed");

        // isclosed is set by confirmCallBack once the user chooses to exit, so the second close
        // pass skips this prompt; with no change description the prompt is skipped and the close
        // goes ahead.
        if(null == isclosed && this.getModel().getDataChanged()){
            ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("bar_close", this);
            Map<Integer, String> btnNameMaps = new HashMap(2);
            btnNameMaps.put(MessageBoxResult.No.getValue(), ResManager.loadKDString("返回编辑", "FcsByHireSourceInfoPlugin_1", "taxc-tdm-formplugin", new Object[0]));
            btnNameMaps.put(MessageBoxResult.Yes.getValue(), ResManager.loadKDString("直接退出", "FcsByHireSourceInfoPlugin_2", "taxc-tdm-formplugin", new Object[0]));
            MessageBoxOptions options = MessageBoxOptions.YesNo;
            String msg = ResManager.loadKDString("检测到您有更改内容，是否不保存直接退出？\r\n若不保存，将丢失这些更改。", "FcsByHireSourceInfoPlugin_3", "taxc-tdm-formplugin", new Object[0]);

            String changeDesc = this.getModel().getChangeDesc();
            if(null != changeDesc){

                String codeLabel = ResManager.loadKDString("编码，", "FcsByHireSourceInfoPlugin_4", "taxc-tdm-formplugin", new Object[0]);
                String nameLabel = ResManager.loadKDString("名称，", "FcsByHireSourceInfoPlugin_6", "taxc-tdm-formplugin", new Object[0]);

                // The code and name labels are stripped from the change description before it is
                // shown as the confirm's detail text.
                String modifyString = changeDesc.replace(codeLabel, "").replace(nameLabel, "");

                this.getView().showConfirm(msg, modifyString, options, ConfirmTypes.Save, confirmCallBacks, btnNameMaps);
                e.setCancel(true);
            }
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        // Yes is the button labelled to exit without saving; any Yes result discards the staged
        // "_modify" records of current and deleted rows, marks the page as closing and closes it
        // again, while No leaves the form open.
        if (messageBoxClosedEvent.getResult().equals(MessageBoxResult.Yes)) {

            QFilter rentidFilter = new QFilter("rentid", "in", getModifyRentIds());
            DeleteServiceHelper.delete("tcret_adjust_detail", new QFilter[]{rentidFilter});
            DeleteServiceHelper.delete("tcret_zjcj_accdet", new QFilter[]{rentidFilter});
            this.getPageCache().put("isclosed", "true");
            getView().close();
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        String id = event.getActionId();
        Map<String, Object> returnData = (Map<String, Object>)event.getReturnData();
        DynamicObject org = (DynamicObject)this.getModel().getValue("org");
        // Only the rent modal's callback is handled, and a null return means the modal closed
        // without a result.
        if(id.equals("rent_add_call_back")){
            if(null != returnData){
                BillShowParameter billShowParameter = (BillShowParameter) getView().getFormShowParameter();
                Object pkId = billShowParameter.getPkId();
                DynamicObject dynamicObject = (DynamicObject)returnData.get("result");
                // The modal's "saved" flag is cached and passed back on its next opening, from
                // either the add button or a hyperlink.
                this.getPageCache().put("saved", (String)returnData.get("saved"));

                Integer rowIndex = (Integer)returnData.get("rowIndex");
                // A returned rowIndex means an existing row was edited, so its fields are
                // overwritten in place and its subentryentity rows are replaced by the modal's
                // entryentity rows, with skssq mapped to skperiod and rent to rental.
                if (rowIndex != null){
                    DynamicObject entryRowEntity = this.getModel().getEntryRowEntity("rententryentity", rowIndex);
                    entryRowEntity.set("hirearea", dynamicObject.get("hirearea"));
                    entryRowEntity.set("startdate", dynamicObject.get("startdate"));
                    entryRowEntity.set("enddate", dynamicObject.get("enddate"));
                    entryRowEntity.set("hiretaxcode", dynamicObject.get("hiretaxcode"));
                    entryRowEntity.set("tenantry", dynamicObject.get("tenantry"));
                    entryRowEntity.set("rentincome", dynamicObject.get("rentincome"));
                    entryRowEntity.set("modifiername", RequestContext.get().getUserId());
                    entryRowEntity.set("rentmonth", dynamicObject.get("monthnumber"));
                    entryRowEntity.set("eachrentincome", dynamicObject.get("eachincome"));
                    entryRowEntity.set("accountorg", org.getLong("id"));
                    DynamicObjectCollection entryentityDetails = dynamicObject.getDynamicObjectCollection("entryentity");
                    this.getModel().deleteEntryData("subentryentity");
                    DynamicObjectCollection subentryentity = entryRowEntity.getDynamicObjectCollection("subentryentity");
                    for (DynamicObject entryentityDetail : entryentityDetails){
                        DynamicObject object = subentryentity.addNew();
                        object.set("skperiod", entryentityDetail.get("skssq"));
                        object.set("rental", entryentityDetail.get("rent"));

                    }

                    this.getView().updateView("rententryentity");
                }else {
                    // Without rowIndex a new rent row is appended; it is made the current row so
                    // that setValue calls without a row index, such as the id, houserentalinfo and
                    // accountorg, land on it.
                    IDataModel model = this.getModel();
                    this.getModel().beginInit();
                    int parentIndex = model.createNewEntryRow("rententryentity");
                    model.setEntryCurrentRowIndex("rententryentity", parentIndex);
                    // The returned id must be a numeric string, as it is parsed with Long.valueOf.
                    model.setValue("rententryentity.id", Long.valueOf((String)returnData.get("id")));
                    model.setValue("hirearea", dynamicObject.get("hirearea"), parentIndex);
                    model.setValue("startdate", dynamicObject.get("startdate"), parentIndex);
                    model.setValue("enddate", dynamicObject.get("enddate"), parentIndex);
                    model.setValue("hiretaxcode", dynamicObject.get("hiretaxcode"), parentIndex);
                    model.setValue("tenantry", dynamicObject.get("tenantry"), parentIndex);
                    model.setValue("rentincome", dynamicObject.get("rentincome"), parentIndex);
                    model.setValue("modifiername", RequestContext.get().getUserId(), parentIndex);
                    model.setValue("rentmonth", dynamicObject.get("monthnumber"), parentIndex);


                    model.setValue("eachrentincome", dynamicObject.get("eachincome"), parentIndex);
                    model.setValue("houserentalinfo", pkId);
                    model.setValue("accountorg", Long.valueOf(org.getLong("id")));
                    DynamicObjectCollection entryentityDetails = dynamicObject.getDynamicObjectCollection("entryentity");
                    model.deleteEntryData("subentryentity");
                    for (DynamicObject entryentityDetail : entryentityDetails){
                        // Sub rows are created under the current parent row, and each value is set
                        // with both the sub-row and parent indexes.
                        int subRow = model.createNewEntryRow("subentryentity");
                        this.getModel().setValue("skperiod", entryentityDetail.get("skssq"), subRow, parentIndex);
                        this.getModel().setValue("rental", entryentityDetail.get("rent"), subRow, parentIndex);
                    }
                    this.getModel().endInit();
                    this.getView().updateView("rententryentity");

                }
                // Adding or changing a rent row can change which rows fall inside each deduction
                // range, so the monthlimit of every entryentity row is recomputed.
                DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");
                for (int i = 0; i < entryEntity.size(); i++) {
                    updateMonthLimit(i);
                }
            }
        }
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent evt) {

        // The clicked row's id and rentincome are cached, and the row itself goes to the modal as
        // "data" together with its index, which the modal returns so closedCallBack can update
        // that row.
        int rowIndex = evt.getRowIndex();

        BillShowParameter billShowParameter = (BillShowParameter) getView().getFormShowParameter();
        String pkid = billShowParameter.getPkId() + "";
        String modify = this.getPageCache().get("modify");
        DynamicObject entryRowEntity = this.getModel().getEntryRowEntity(RENT_ENTRY_ENTITY, rowIndex);
        this.getPageCache().put("currentmodifyid", entryRowEntity.getString("id"));
        this.getPageCache().put("currentrentincome", entryRowEntity.getString("rentincome"));

        DynamicObject org = (DynamicObject)this.getModel().getValue("org");

        int seq = entryRowEntity.getInt("seq");
        Map<String, Object> customParams = new HashMap<>();
        customParams.put("saved",  this.getPageCache().get("saved"));
        customParams.put("pkid", pkid);
        customParams.put("modify", modify);
        customParams.put("rowIndex", rowIndex);
        customParams.put("orgid", org.getString("id"));
        customParams.put("fcsbyhirelimit", this.getModel().getValue(FCS_BY_HIRE_LIMIT));
        // In edit mode the row being edited is left out of the date list by its seq, so it is not
        // compared against its own dates.
        customParams.put("entrydatelist", getEntryDateList("edit", seq));
        customParams.put("data", entryRowEntity);
        showForm("edit", customParams);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String name = e.getProperty().getName();
        // Only the first change in the set is read; focusRow is the focused row of the entryentity
        // grid and is the row used by the monthly, start, end and ratio cases.
        ChangeData changeData = e.getChangeSet()[0];
        Object newValue = changeData.getNewValue();
        int taxLimitNo = getTaxLimitNo(this.getModel().getValue(FCS_BY_HIRE_LIMIT));
        IDataModel model = this.getModel();
        Object monthNo = this.getModel().getValue(MONTH_NO);
        Object income = this.getModel().getValue(CONTRACT_INCOME);
        DynamicObject fcsapanage = (DynamicObject) this.getModel().getValue(FCSAPANAGE);
        EntryGrid entryentity = (EntryGrid)this.getControl("entryentity");
        int focusRow = entryentity.getEntryState().getFocusRow();
        switch (name) {
            case CONTRACT_INCOME:
                // A new contract income is combined with the current month count and the
                // months-per-period of the current limit.
                updateEachIncome(newValue, monthNo, taxLimitNo);
                break;
            case FCS_BY_HIRE_LIMIT:
                // The new limit is used for the months-per-period, since the earlier taxLimitNo
                // was read before this change.
                updateEachIncome(income, monthNo, getTaxLimitNo(newValue));
                String value = (String)this.getModel().getValue(FCS_BY_HIRE_LIMIT);
                ComboEdit comboEdit = this.getControl(TAX_TIME_POINT);
                ArrayList<ComboItem> comboItems = TaxTimePointUtils.getTaxTimePoints(value);
                comboEdit.setComboItems(comboItems);
                // After the choices are reset, TaxTimePointUtils picks the taxtimepoint value from
                // the new choices, the fcsapanage record and the limit.
                String pointValue = TaxTimePointUtils.getTaxTimePointValue(comboItems,fcsapanage,value);

                this.getModel().setValue(TAX_TIME_POINT,pointValue);

                if(SEASON_BEFORE.equals(pointValue)){
                    visibleSwitch(Boolean.TRUE,FIRSTQUARTER_MONTH,SECONDQUARTER_MONTH,THIRDQUARTER_MONTH,FOURTHQUARTER_MONTH);
                }else if(HALFYEAR_BEFORE.equals(pointValue)) {
                    visibleSwitch(Boolean.TRUE, FIRSTHALF_MONTH, SECONDHALF_MONTH);
                }
                break;
            case FCSAPANAGE:
                // When fcsapanage is cleared nothing is changed; otherwise its fcsbyhirelimit is
                // copied onto this form and the taxtimepoint choices and value are rebuilt from
                // it.
                if (fcsapanage == null) {
                    break;
                }
                String limitValue = fcsapanage.getString(FCS_BY_HIRE_LIMIT);
                this.getModel().setValue(FCS_BY_HIRE_LIMIT,limitValue);
                ComboEdit pointComboEdit = this.getControl(TAX_TIME_POINT);
                ArrayList<ComboItem> pointcomboItems = TaxTimePointUtils.getTaxTimePoints(limitValue);
                pointComboEdit.setComboItems(pointcomboItems);
                String pointValue0 = TaxTimePointUtils.getTaxTimePointValue(pointcomboItems,fcsapanage,limitValue);
                this.getModel().setValue(TAX_TIME_POINT,pointValue0);
                break;
            case START:
                // monthnumber is recalculated only once both contract dates are present.
                if (null != this.getModel().getValue(END) && null != this.getModel().getValue(START))
                    updateMonthNo((Date)newValue, (Date)this.getModel().getValue(END));
                break;
            case END:
                if (null != this.getModel().getValue(START) && null != this.getModel().getValue(END))
                    updateMonthNo((Date)this.getModel().getValue(START),(Date) newValue);
                break;
            case MONTH_NO:
                Object monthNumber = this.getModel().getValue(MONTH_NO);
                updateEachIncome(income, monthNumber, taxLimitNo);
                break;
            case EACH_INCOME:
                Object limit = model.getValue(FCS_BY_HIRE_LIMIT);
                Object start = model.getValue(START);
                Object end = model.getValue(END);
                // Passing the new eachincome as non-null makes showCurrentYearValue rebuild the
                // period table even if it already has rows.
                if (null != limit && null != start && null != end) {
                    showCurrentYearValue(limit, start, end, newValue);
                }
                break;
            case TAX_TIME_POINT:
                // endmonth is kept only for yearbefore, where TaxTimePointUtils derives it from
                // fcsapanage; every other time point clears it.
                if(!this.getModel().getValue(TAX_TIME_POINT).equals(YEAR_BEFORE)){
                    this.getModel().setValue(END_MONTH,"");
                }else{
                    this.getModel().setValue(END_MONTH,TaxTimePointUtils.getEndMonth(fcsapanage));
                }

                if(SEASON_BEFORE.equals(this.getModel().getValue(TAX_TIME_POINT))){
                    visibleSwitch(Boolean.TRUE,FIRSTQUARTER_MONTH,SECONDQUARTER_MONTH,THIRDQUARTER_MONTH,FOURTHQUARTER_MONTH);
                }else {
                    visibleSwitch(Boolean.FALSE,FIRSTQUARTER_MONTH,SECONDQUARTER_MONTH,THIRDQUARTER_MONTH,FOURTHQUARTER_MONTH);
                }

                if(HALFYEAR_BEFORE.equals(this.getModel().getValue(TAX_TIME_POINT))){
                    visibleSwitch(Boolean.TRUE,FIRSTHALF_MONTH,SECONDHALF_MONTH);
                }else {
                    visibleSwitch(Boolean.FALSE,FIRSTHALF_MONTH,SECONDHALF_MONTH);
                }
                break;

            case MONTHLY:
                // Unticking monthly clears that row's monthlimit; ticking it computes the value.
                if (newValue.equals(false)){
                    this.getModel().setValue(MONTHLIMIT, null, focusRow);
                    break;
                }
                updateMonthLimit(focusRow);
                break;
            case JMSTART:
            case JMEND:
            case RATIO:
                Date jmstart = (Date) this.getModel().getValue(JMSTART, focusRow);
                // A start date not on the first day of its month is snapped to that first day, for
                // example the 15th becomes the 1st, and the method returns without recomputing
                // monthlimit in this pass.
                if (JMSTART.equals(name) && jmstart != null && !jmstart.equals(DateUtils.getFirstDateOfMonth(jmstart))){
                    this.getModel().setValue(JMSTART, DateUtils.getFirstDateOfMonth(jmstart), focusRow);
                    return;
                }

                Date jmend = (Date) this.getModel().getValue(JMEND, focusRow);
                // An end date is snapped the same way, to the last day of its month.
                if (JMEND.equals(name) && jmend != null && !jmend.equals(DateUtils.getLastDateOfMonth2(jmend))){
                    this.getModel().setValue(JMEND, DateUtils.getLastDateOfMonth2(jmend), focusRow);
                    return;
                }

                updateMonthLimit(focusRow);
                break;
            default:
                break;
        }
    }

    /**
     * Works only on rows with monthly ticked; rent rows whose whole startdate..enddate span lies
     * inside the row's start..end range count toward the limit.
     */
    private void updateMonthLimit(int focusRow){
        if (this.getModel().getValue(MONTHLY, focusRow).equals(true)){
            BigDecimal ratio = (BigDecimal)this.getModel().getValue(RATIO, focusRow);
            DynamicObject taxdeduction = (DynamicObject)this.getModel().getValue("taxdeduction", focusRow);
            Date jmstart = (Date) this.getModel().getValue(JMSTART, focusRow);
            Date jmend = (Date) this.getModel().getValue(JMEND, focusRow);
            DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(RENT_ENTRY_ENTITY);

            DynamicObjectCollection fitCollection = entryEntity.stream()
                    .filter(row -> includeTime(row.getDate("startdate"), row.getDate("enddate"), jmstart, jmend))
                    .collect(Collectors.toCollection(DynamicObjectCollection::new));
            // With no fitting rent row or no deduction chosen, monthlimit is zero.
            if (fitCollection.size() <= 0 || taxdeduction == null){
                this.getModel().setValue(MONTHLIMIT, BigDecimal.ZERO, focusRow);
            }else {
                BigDecimal sumRentincome = fitCollection.stream().
                        map(row -> row.getBigDecimal("rentincome")).collect(Collectors.toList())
                        .stream().reduce(BigDecimal.ZERO, BigDecimal::add);
                DynamicObject maxEnddate = fitCollection.stream().max(Comparator.comparing(row -> row.getDate("enddate"))).get();
                DynamicObject minStartdate = fitCollection.stream().min(Comparator.comparing(row -> row.getDate("startdate"))).get();
                // The average spreads the summed rent income over the months from the earliest
                // start to the latest end inclusive; if getMonthDiff gives 11, rent 12000 becomes
                // 1000.00 a month, rounded half-up to two places.
                int monthDiff = DateUtils.getMonthDiff(maxEnddate.getDate("enddate"), minStartdate.getDate("startdate"));

                BigDecimal averageAmount = sumRentincome.divide(new BigDecimal(monthDiff + 1), 2 ,BigDecimal.ROUND_HALF_UP);

                // With ratio 0.5 and a 1000.00 average, numbers in JZJMCODE_LIST give 500.00,
                // numbers in QTJMCODE_LIST give 0, and any other number gives 500.00 × 0.12 =
                // 60.00.
                if (JZJMCODE_LIST.contains(taxdeduction.getString("number"))){
                    this.getModel().setValue(MONTHLIMIT, averageAmount.multiply(ratio), focusRow);
                }else if (QTJMCODE_LIST.contains(taxdeduction.getString("number"))){
                    this.getModel().setValue(MONTHLIMIT, BigDecimal.ZERO, focusRow);
                }else {
                    this.getModel().setValue(MONTHLIMIT, averageAmount.multiply(ratio).multiply(new BigDecimal("0.12")), focusRow);
                }

            }
        }
    }

    /**
     * Compares by day, turning each Date into text with DateUtils.format and back with
     * LocalDate.parse; true only when the rent span lies inside the deduction range, inclusive at
     * both ends.
     */
    private boolean includeTime(Date effectivestart, Date effectiveend, Date validfrom, Date expired) {

        LocalDate startDate1 = formatDate(DateUtils.format(effectivestart));
        LocalDate endDate1 = formatDate(DateUtils.format(effectiveend));

        LocalDate startDate2 = formatDate(DateUtils.format(validfrom));
        LocalDate endDate2 = formatDate(DateUtils.format(expired));

        // 其中一个时间区间为正无穷时，无法比较两个时间区间是否有交集
        if (Objects.isNull(startDate1) || Objects.isNull(startDate2) || Objects.isNull(endDate1)){
            return false;
        }

        //必须包含在有效区间内
        if (Objects.isNull(endDate2)){
            return startDate1.isAfter(startDate2) || startDate1.isEqual(startDate2);
        }

        return (startDate1.isAfter(startDate2) || startDate1.isEqual(startDate2))
                && (endDate2.isAfter(endDate1) || endDate1.isEqual(endDate2));
    }

    /**
     * Blank text gives null, which includeTime treats as a missing bound.
     */
    private LocalDate formatDate(String date) {
        if(StringUtils.isBlank(date)){
            return null;
        }
        return LocalDate.parse(date);
    }

    /**
     * Builds the staged ids of detail records, so row id 123 becomes "123_modify"; rows deleted
     * this session are included from the cached rentidList, and an id may appear twice if it is in
     * both.
     */
    private List<String> getModifyRentIds() {
        List<String> ids = new ArrayList<>();
        for (DynamicObject row : this.getModel().getEntryEntity(RENT_ENTRY_ENTITY)) {
            ids.add(row.getString("id") + "_modify");
        }
        String rentidList = this.getPageCache().get("rentidList");
        if (null != rentidList) {
            for (String rentid : SerializationUtils.<String>fromJsonStringToList(rentidList, String.class)) {
                ids.add(rentid + "_modify");
            }
        }
        return ids;
    }

    /**
     * Applies the same visibility to every listed field key.
     */
    private void visibleSwitch(boolean onOff, String... key) {
        for (String s : key) {
            this.getView().setVisible(onOff, s);
        }
    }

    /**
     * Marks a row's rentincome cell with a background colour when it differs from the sum of that
     * row's subentryentity rental values; compareTo ignores scale, so 100 and 100.00 count as
     * equal.
     */
    public List<CellStyle> getCellStyles(){
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(RENT_ENTRY_ENTITY);
        List<CellStyle> cellStyles = new ArrayList<>();
        for(int i = 0; i < entryEntity.size(); i++){
            DynamicObject object = entryEntity.get(i);
            DynamicObjectCollection subentryentity = object.getDynamicObjectCollection("subentryentity");
            BigDecimal reduce = subentryentity.stream().map(row -> row.getBigDecimal("rental")).reduce(BigDecimal.ZERO, BigDecimal::add);
            if(object.getBigDecimal("rentincome").compareTo(reduce) != 0){
                CellStyle cellStyle = new CellStyle();
                cellStyle.setFieldKey("rentincome");
                cellStyle.setBackColor("#fbda03");
                cellStyle.setRow(i);
                cellStyles.add(cellStyle);
            }
        }
        return cellStyles;
    }

    /**
     * The openModel value, "add" or "edit", rides in the custom params, and the callback id
     * matches the one closedCallBack checks.
     */
    private void showForm(String openModel, Map<String, Object> customParams) {
        FormShowParameter param = new FormShowParameter();
        customParams.put("openModel", openModel);
        param.setCustomParams(customParams);
        param.setFormId(TDM_HOUSE_RENTAL_ADD);
        param.setCloseCallBack(new CloseCallBack(this, "rent_add_call_back"));
        param.getOpenStyle().setShowType(ShowType.Modal);
        this.getView().showForm(param);
    }

    /**
     * Returns all rent rows for "add", all rows except the one with the given seq for "edit", and
     * an empty list for an empty entry or any other mode.
     */
    private List<DynamicObject> getEntryDateList(String model, int seq){
        List<DynamicObject> result = new ArrayList<>();

        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(RENT_ENTRY_ENTITY);

        if(CollectionUtils.isEmpty(entryEntity)){
            return result;
        }

        if ("add".equals(model)){
            result = entryEntity.stream().collect(Collectors.toList());
        }
        if("edit".equals(model)){
            result = entryEntity.stream().filter(row -> row.getInt("seq") !=  seq)
                    .collect(Collectors.toList());
        }

        return result;
    }

    /**
     * @Description 显示 表格值
     */
    private void showCurrentYearValue(Object limit, Object start, Object end, Object newValue) {
        // Rebuilds the period rows when none exist yet or when a new eachincome value is given;
        // otherwise the rows already shown are kept.
        IDataModel model = this.getModel();
        int rowCount = model.getEntryRowCount(RENTAL_EDIT_ENTITY_NAME);
        if (rowCount == 0 || null != newValue)
            loadCurrnetData(limit, start, end);
    }

    /**
     * @Description 加载当前表格值
     */
    private void loadCurrnetData(Object limit, Object start, Object end) {
        IDataModel model = this.getModel();
        // Periods come from the limit and contract dates; a null list leaves the existing rows
        // untouched.
        List<String>  allSkssq = FcsByHireSourceInfoUtils.getAllSkssq((String)limit, (Date)start, (Date)end);
        if (null == allSkssq)
            return;

        // After the clear, the resize below makes the entry hold exactly one row per period.
        this.getModel().deleteEntryData(RENTAL_EDIT_ENTITY_NAME);

        int totalCount = model.getEntryRowCount(RENTAL_EDIT_ENTITY_NAME);
        if (totalCount < allSkssq.size()) {
            model.batchCreateNewEntryRow(RENTAL_EDIT_ENTITY_NAME, allSkssq.size() - totalCount);
        } else if (totalCount > allSkssq.size()) {
            while(totalCount != allSkssq.size()) {
                int row = totalCount - DEFAULT_VALUE_1;
                model.deleteEntryRow(RENTAL_EDIT_ENTITY_NAME, row);
                --totalCount;
            }
        }

        BigDecimal income = (BigDecimal)model.getValue("contractincome");
        int monthNo = (Integer)model.getValue("monthnumber");
        // One period gets the whole contract income; two periods split it by the months in the
        // first period, so income 12000 over 12 months with 2 first-period months gives 2000.00
        // and then 10000.00, and a null quotient is treated as zero.
        if (allSkssq.size() == 1) {
            model.setValue("skssq", allSkssq.get(0), 0);
            model.setValue("rent", model.getValue("contractincome"), 0);
        } else if (allSkssq.size() == 2) {
            income = income == null ? BigDecimal.ZERO : income;
            BigDecimal firstPeriodMonth = BigDecimal.valueOf(FcsByHireSourceInfoUtils.getFirstMonthNum((String)limit, (Date)start));
            BigDecimal firstPeriodAmount = BigDecimalUtil.divideObject(income.multiply(firstPeriodMonth), monthNo,2) == null ?
                    BigDecimal.ZERO : BigDecimalUtil.divideObject(income.multiply(firstPeriodMonth), monthNo,2);
            model.setValue("skssq", allSkssq.get(0), 0);
            model.setValue("rent", firstPeriodAmount, 0);
            model.setValue("skssq", allSkssq.get(1), 1);
            model.setValue("rent", income.subtract(firstPeriodAmount), 1);
        } else {
            // With three or more periods, the middle periods take eachincome, the first takes its
            // month share, and the last takes what remains; with 4 periods, income 12000, 12
            // months, 1 first month and eachincome 3000 the rows get 1000.00, 3000, 3000 and 5000.
            for(int row = 0; row < allSkssq.size(); ++row) {
                BigDecimal currentEachIncome = (BigDecimal)model.getValue("eachincome");
                BigDecimal eachIncome;
                if (row == allSkssq.size() - DEFAULT_VALUE_1) {
                    income = income == null ? BigDecimal.ZERO : income;
                    currentEachIncome = currentEachIncome == null ? BigDecimal.ZERO : currentEachIncome;
                    BigDecimal firstPeriodMonth = BigDecimal.valueOf(FcsByHireSourceInfoUtils.getFirstMonthNum((String)limit, (Date)start));
                    BigDecimal firstPeriodAmount = BigDecimalUtil.divideObject(income.multiply(firstPeriodMonth), monthNo,2) == null ?
                            BigDecimal.ZERO : BigDecimalUtil.divideObject(income.multiply(firstPeriodMonth), monthNo,2);
                    BigDecimal lastPeriodAmount = BigDecimalUtil.subtractObject(BigDecimalUtil.subtractObject(income, currentEachIncome.multiply(new BigDecimal(allSkssq.size() - 2))), firstPeriodAmount);
                    eachIncome = lastPeriodAmount;
                    // Row 0 first gets eachincome in the loop and is overwritten here with the
                    // first-period amount during the last iteration.
                    model.setValue("rent", firstPeriodAmount, 0);
                } else {
                    eachIncome = currentEachIncome;
                }

                model.setValue("skssq", allSkssq.get(row), row);
                model.setValue("rent", eachIncome, row);
            }
        }
    }
    /**
     * @Description 获取税款所属期的差值
     */
    private int getTaxLimitNo(Object taxLimit) {
        // Maps month to 1, season to 3, halfyear to 6 and year to 12; null or any other value
        // gives 0.
        if (null == taxLimit) {
            return DEFAULT_VALUE;
        }
        switch ((String) taxLimit) {
            case MONTH:
                return MONTH_VALUE;
            case SEASON:
                return SEASON_VALUE;
            case YEAR:
                return YEAR_VALUE;
            case HALF_YEAR:
                return HALF_YEAR_VALUE;
            default:
                return DEFAULT_VALUE;
        }
    }
    /**
     * @Description 获取月数量的差值并赋值
     */
    private void updateMonthNo(Date start, Date end){
        // The day-of-month difference rounds the month count: more than 15 days adds a month,
        // fewer than -15 removes one, so day 10 of month 1 to day 28 of month 4 gives 3 + 1 = 4.
        int dateNo = FcsByHireSourceInfoUtils.getLocalDate(end).getDayOfMonth() - FcsByHireSourceInfoUtils.getLocalDate(start).getDayOfMonth();

        if (dateNo > HALF_MONTH_VALUE){
            dateNo = DEFAULT_VALUE_1;
        }else if (dateNo < MINUS_HALF_MONTH_VALUE){
            dateNo = -DEFAULT_VALUE_1;
        }else {
            dateNo = DEFAULT_VALUE;
        }
        // Uses the legacy Date year and month fields; a negative result is ignored and monthnumber
        // keeps its old value.
        int monthNo = (end.getYear() - start.getYear()) * YEAR_VALUE + (end.getMonth() - start.getMonth()) + dateNo;
        if(monthNo >= DEFAULT_VALUE){
            this.getModel().setValue(MONTH_NO, monthNo);
            this.getView().updateView();
        }

    }
    /**
     * @Description 更新每笔收入的值
     */
    private void updateEachIncome(Object income, Object monthNo, int taxLimitNo) {
        // eachincome is computed only when income is non-zero, the month count is non-zero and the
        // limit is known; any missing input sets it to 0.
        if (null != income && null != monthNo && ((BigDecimal)income).compareTo(BigDecimal.ZERO) != 0
                && (int)monthNo!= DEFAULT_VALUE && taxLimitNo != DEFAULT_VALUE) {
            this.getModel().setValue(EACH_INCOME, FcsByHireSourceInfoUtils.getEachIncome((BigDecimal)income, (Integer)monthNo, taxLimitNo));
        } else {
            this.getModel().setValue(EACH_INCOME, DEFAULT_VALUE);
        }
        this.getView().updateView();
    }

    @Override
    public void beforeDeleteRow(BeforeDeleteRowEventArgs e) {
        // Only rent rows are tracked; their ids are read here because the rows are gone once the
        // delete has run.
        if (!RENT_ENTRY_ENTITY.equals(e.getEntryProp().getName())) {
            return;
        }
        DynamicObjectCollection rententry = this.getView().getModel().getEntryEntity(e.getEntryProp().getName());
        int[] rowIndexs = e.getRowIndexs();
        List<String> rentidList = new ArrayList<>(rowIndexs.length);
        String cachedRentids = this.getPageCache().get("rentidList");
        if (null != cachedRentids) {
            rentidList.addAll(SerializationUtils.fromJsonStringToList(cachedRentids, String.class));
        }
        // 删除行的 租赁合同流水号
        for (int rowIndex : rowIndexs) {
            DynamicObject entry = rententry.get(rowIndex);
            String rentid = entry.getString("id");
            rentidList.add(rentid);
        }
        // The cached list grows over the session and is read by the save and by getModifyRentIds.
        this.getPageCache().put("rentidList", SerializationUtils.toJsonString(rentidList));
    }

    @Override
    public void afterDeleteRow(AfterDeleteRowEventArgs e) {
        // Removing rent rows can change which rows fit each deduction range, so every entryentity
        // monthlimit is recomputed.
        if(e.getEntryProp().getName().equals("rententryentity")){
            this.getView().updateView("rententryentity");
            DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");
            for (int i = 0; i < entryEntity.size(); i++) {
                updateMonthLimit(i);
            }
        }
    }
}
