/*
 * Backs the dialog for adding or editing one rental-income record: declared lease start and end
 * dates, total rent income, month count, per-period income and a grid of per-tax-period rent rows.
 * The caller passes custom parameters (open mode, existing data, filing period type, sibling date
 * list, parent id, row index). Property-change handlers snap dates to whole months, recompute the
 * month count and per-period income, and rebuild the period grid. OK and confirm hand the model
 * back to the parent view. Adjustment rows in tcret_adjust_detail and tcret_zjcj_accdet are staged
 * under rentid suffixes _modify and _modifyagain, then promoted or deleted when the dialog closes.
 */
package kd.taxc.tdm.formplugin.taxSourceInfo;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.Comparator;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.util.number.BigDecimalUtil;
import kd.taxc.tdm.common.metadata.MetadataUtil;
import kd.taxc.tdm.common.util.DBUtils;
import kd.taxc.tdm.common.util.DateUtils;
import kd.taxc.tdm.formplugin.utils.FcsByHireSourceInfoUtils;

import org.apache.commons.lang.StringUtils;

/**
 * @Description : 租金所得信息 - 新增租金信息
 */
public class FcsByHireSourceAddPlugin extends AbstractFormPlugin {

    /**
     * Key of the entry grid that holds one row per tax period, with columns skssq (period) and
     * rent (amount for that period).
     */
    private static final String RENTAL_EDIT_ENTITY_NAME = "entryentity";
    private static final String CONTRACT_INCOME = "rentincome";
    private static final String EACH_INCOME = "eachincome";
    private static final String START = "startdate";
    private static final String END = "enddate";
    private static final String MONTH_NO = "monthnumber";
    /**
     * Custom-parameter key for the filing period type; its value is one of month, season, halfyear
     * or year.
     */
    private static final String FCS_BY_HIRE_LIMIT = "fcsbyhirelimit";
    private static final String MONTH = "month";
    private static final String SEASON = "season";
    private static final String YEAR = "year";
    private static final String HALF_YEAR = "halfyear";
    private static final String SKSSQ = "skssq";
    private static final String RENT = "rent";
    private static final String ORG = "org";
    /**
     * Months per filing period, returned by getTaxLimitNo; DEFAULT_VALUE (0) stands for an unknown
     * or missing period type and makes updateEachIncome write zero.
     */
    private static final int MONTH_VALUE = 1;
    private static final int SEASON_VALUE = 3;
    private static final int YEAR_VALUE = 12;
    /**
     * Day-of-month gap thresholds used by updateMonthNo to round a partial month up or down.
     */
    private static final int HALF_MONTH_VALUE = 15;
    private static final int MINUS_HALF_MONTH_VALUE = -15;
    private static final int HALF_YEAR_VALUE = 6;
    private static final int DEFAULT_VALUE = 0;
    /**
     * Control keys handled in click; they match the literal keys registered in registerListener.
     */
    private static final String BT_NOK = "btnok";
    private static final String VIEWANDMODIFY = "viewandmodify";
    private static final String TCRET_DETAIL_TZ_DIALOG = "tcret_detail_tz_dialog";


    @Override
    public void registerListener(EventObject e) {
        // Registers click handling for the OK button, the view-and-modify detail button and a flex
        // panel; click only branches on the first two keys.
        super.registerListener(e);
        this.addClickListeners(new String[]{"btnok"});
        this.addClickListeners(new String[]{"viewandmodify"});
        this.addClickListeners(new String[]{"flexpanelap1"});
    }

    @Override
    public void initialize() {
        // In edit mode the lease dates are locked, because per-period adjustment rows are keyed to
        // the existing record and its dates.
        super.initialize();
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        String openModel =  (String) customParams.get("openModel");
        if ("edit".equals(openModel)) {
            //如果是修改编辑状态时，更改租赁开始日期和结束日期禁用
            this.getView().setEnable(Boolean.FALSE, new String[]{START});
            this.getView().setEnable(Boolean.FALSE, new String[]{END});
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // Edit mode fills header fields from the data JSON passed by the parent; the month count
        // and per-period income come from its rentmonth and eachrentincome keys.
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        String openModel =  (String) customParams.get("openModel");
        if ("edit".equals(openModel)) {//如果是编辑状态时，填值
            JSONObject data = (JSONObject)customParams.get("data");
            IDataModel model = getModel();
            model.setValue("hirearea", data.get("hirearea"));
            model.setValue("rentincome", data.get("rentincome"));
            model.setValue("startdate", data.get("startdate"));
            model.setValue("enddate", data.get("enddate"));
            model.setValue("hiretaxcode", data.get("hiretaxcode"));
            model.setValue("tenantry", data.get("tenantry"));
            model.setValue("monthnumber", data.get("rentmonth"));
            model.setValue("eachincome",data.get("eachrentincome"));
            //通过批量创建设置分录数据
            JSONArray subentryentity = data.getJSONArray("subentryentity");
            if(subentryentity!=null&&subentryentity.size()>0){
                // Rows are ordered by the skperiod string before creating entries, so the grid
                // follows the period text in ascending order.
                subentryentity.sort(Comparator.comparing(s->((JSONObject)s).getString("skperiod")));
                // Rows are batch-created and filled between beginInit and endInit, then the grid
                // view is refreshed once.
                model.beginInit();
                model.batchCreateNewEntryRow(RENTAL_EDIT_ENTITY_NAME, subentryentity.size());
                int index = 0;
                for (Object obj : subentryentity) {
                    JSONObject sub = (JSONObject)obj;
                    model.setValue(SKSSQ, sub.get("skperiod"), index);
                    model.setValue(RENT, sub.get("rental"), index);
                    index++;
                }
                model.endInit();
                this.getView().updateView(RENTAL_EDIT_ENTITY_NAME);
            }
        }else {//新增状态则给一个id作为缓存标识
            // In add mode a new long id is allocated and kept in the page cache as rentid;
            // findarea and click use it whenever no parent id or data object is supplied.
            long id = DBUtils.getLongId("t_tdm_house_rental_entity");
            getPageCache().put("rentid", String.valueOf(id));//放入缓存
        }
    }

    @Override
    public void beforeBindData(EventObject e) {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        Object adjustsumamount = customParams.get("adjustsumamount");
        if (null != adjustsumamount) {
            this.getModel().setValue(CONTRACT_INCOME, adjustsumamount);
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // 页面参数
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        IDataModel model = this.getModel();

        String limit = (String) customParams.get(FCS_BY_HIRE_LIMIT);
        Object start = model.getValue(START);
        Object end = model.getValue(END);
        String name = e.getProperty().getName();
        // Month, season, halfyear and year map to 1, 3, 6 and 12; any other value maps to 0.
        int taxLimitNo = getTaxLimitNo(limit);
        BigDecimal income = (BigDecimal) this.getModel().getValue(CONTRACT_INCOME);
        ChangeData[] changeSet = e.getChangeSet();
        // Only the first change entry is read; for a date field its new value is a Date or null.
        Object newValue = changeSet[0].getNewValue();

        // 租赁开始日期
        if (START.equals(name)) {
            Date startdate = (Date) newValue;
            LocalDate localDate = FcsByHireSourceInfoUtils.date2LocalDate(startdate);
            //开始日期变化后转为开始日期的月初
            if (startdate!= null && !startdate.equals(DateUtils.getFirstDateOfMonth(startdate))){
                // Writing the month's first day fires propertyChanged again with the corrected
                // date, and that second pass does the validation and recalculation; returning here
                // avoids doing the work twice.
                this.getModel().setValue(START,DateUtils.getFirstDateOfMonth(startdate));
                return;
            }else {
                // Validation runs against the current end date; when the start is not before the
                // end, an error is shown and no fields are recalculated.
                if (FcsByHireSourceInfoUtils.startBeforeEnd(localDate, FcsByHireSourceInfoUtils.date2LocalDate((Date) this.getModel().getValue(END)))){

                }else {
                    this.getView().showErrorNotification(ResManager.loadKDString("申报租金所属租赁期起必须小于申报租金所属租赁期止。", "FcsByHireSourceAddPlugin_1", "taxc-tdm-formplugin", new Object[0]));
                    return;
                }
            }
            // The area defaults from the latest existing lease entry that ends on or before the
            // new start date, or "0" when there is none.
            String area = findarea(customParams, startdate);
            this.getModel().setValue("hirearea", area);
            if (startdate != null && end != null) {
                    // The month count is recomputed only when both dates are set; updateEachIncome
                    // then reads whatever monthnumber holds afterwards.
                    updateMonthNo(startdate,(Date)end);
            }
            updateEachIncome(income, (Integer)this.getModel().getValue(MONTH_NO), taxLimitNo);
            //限期跨月时比较季度，半年度，年度在新增时选择起止时间
            showCurrentYearValue(limit, start, end);
        //租赁结束日期
        }if (END.equals(name)) {
            Date enddate = (Date) newValue;
            LocalDate localDate = FcsByHireSourceInfoUtils.date2LocalDate(enddate);
            //结束日期变化后转为结束日期的月末
            if (enddate!= null && !enddate.equals(DateUtils.getLastDateOfMonth2(enddate))){
                // Same pattern as the start date: snapping to the last day of the month re-enters
                // this handler, and the recalculation happens on that pass.
                this.getModel().setValue(END,DateUtils.getLastDateOfMonth2(enddate));
                return;
            }else {
                if (FcsByHireSourceInfoUtils.startBeforeEnd(FcsByHireSourceInfoUtils.date2LocalDate((Date) this.getModel().getValue(START)), localDate)){

                }else {
                    this.getView().showErrorNotification(ResManager.loadKDString("申报租金所属租赁期起必须小于申报租金所属租赁期止。", "FcsByHireSourceAddPlugin_1", "taxc-tdm-formplugin", new Object[0]));
                    return;
                }
                if (start != null && enddate != null) {
                    // Uses the start value read at the top of the handler together with the end
                    // date that has just been set.
                    updateMonthNo((Date)start,enddate);
                }
                updateEachIncome(income, (Integer)this.getModel().getValue(MONTH_NO), taxLimitNo);
                //限期跨月时比较季度，半年度，年度在新增时选择起止时间
                showCurrentYearValue(limit, start, end);
            }
        //租赁期内每月(季)含增值税的收入
        }if (CONTRACT_INCOME.equals(name)) {
            // A cleared income is treated as zero, which makes updateEachIncome write 0 to
            // eachincome.
            updateEachIncome(newValue == null ? BigDecimal.ZERO : (BigDecimal) newValue,
                    (Integer)this.getModel().getValue(MONTH_NO), taxLimitNo);
            //限期跨月时比较季度，半年度，年度在新增时选择起止时间
            showCurrentYearValue(limit, start, end);
        }if (MONTH_NO.equals(name)){
            // A manual edit of the month count only updates the per-period income; unlike the
            // other branches, it does not rebuild the period grid.
            updateEachIncome(income,
                    (Integer)newValue, taxLimitNo);
        }
    }

    // find area by start-date
    private String findarea(Map<String, Object> customParams, Date startdate){
        // 依据新建租赁申报的起始日期，找到最近的非空"租金收入所属租赁期止"日期，根据找到的日期得到对应分录中的租赁房屋所在区域
        QFilter dateFilter = new QFilter("rententryentity.enddate","<=",startdate);
        // Runs the lookup only when the parent passed a non-empty entrydatelist, meaning sibling
        // lease entries already exist; otherwise it returns "0".
        JSONArray entrydatelist = (JSONArray) customParams.get("entrydatelist");
        if(entrydatelist != null && entrydatelist.size()>0){
            String pkid = (String) customParams.get("pkid");
            // The parent id may arrive as null or as the text "null"; either way the page-cached
            // rentid allocated in afterCreateNewData is used instead.
            if(null == pkid || "null".equals(pkid)){//添加成功后，本次新增的申报租金数据的缓存租赁id的赋值方法
                pkid = getPageCache().get("rentid");
            }
            // Long.valueOf throws NumberFormatException if the resolved id is not numeric.
            QFilter pkFilter = new QFilter("id","=",Long.valueOf(pkid));
            DynamicObjectCollection object = QueryServiceHelper.query("tdm_house_rental_info",
                    "rententryentity.hirearea,rententryentity.startdate,rententryentity.enddate",
                    new QFilter[]{dateFilter,pkFilter}, "rententryentity.enddate desc", 1);
            if(null != object && object.size()>0){
                String area = object.get(0).getString("rententryentity.hirearea");
                return area;
            }
            else{
                return "0";
            }
        }else{
            return "0";
        }
    }

    /**
     * 按钮事件
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        // Both buttons share setup: the record id comes from the data object in edit mode, or from
        // the page cache in add mode.
        Control control = (Control)evt.getSource();
        String key = control.getKey();
        String rentid = null;
        Date start = (Date)this.getModel().getValue(START);
        Date end = (Date)this.getModel().getValue(END);
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        JSONObject data = (JSONObject)customParams.get("data");
        if (null != data){
            rentid = data.getString("id");
        }else {
            rentid = getPageCache().get("rentid");
        }
        // The current dates and id are written into the shared custom-parameter map, so the detail
        // dialog opened by showForm receives them as skssqq, skssqz and rentid.
        customParams.put("skssqq",start); //税款所属期起
        customParams.put("skssqz",end); //税款所属期止
        customParams.put("rentid",rentid); //ID
        JSONArray entrydatelist = (JSONArray) customParams.get("entrydatelist");
        if (BT_NOK.equals(key)){
            //执行时间校验(1、校验税款所属期起止日是否有交叉 2、校验是否已有存量调整明细数据)
            Map<String, Object> map = FcsByHireSourceInfoUtils.validDate(start,end,entrydatelist);
            // validDate returns a map with success ("no" on conflict) and msg; per its inline
            // comment, it checks overlap with the sibling periods and existing adjustment details.
            if (map.get("success").equals("no")){ //若重复
                this.getView().showErrorNotification((String)map.get("msg"));
                return;
            }
            //校验每期租金明细合计金额
            DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(RENTAL_EDIT_ENTITY_NAME);
            //分录求和
            BigDecimal sumAmount = entryEntity.stream().map(s -> s.getBigDecimal(RENT)).reduce(BigDecimal.ZERO,
                    BigDecimal::add);
            //租金收入
            BigDecimal currentrentincome = (BigDecimal)this.getModel().getValue(CONTRACT_INCOME);
            // The check only applies when the grid has rows; compareTo ignores scale, so 100 and
            // 100.00 count as equal. On a mismatch a Yes/No prompt is shown, and confirmCallBack
            // finishes the save.
            if (entryEntity.size()!=0 &&(!(sumAmount.compareTo(currentrentincome) == 0))){
                ConfirmCallBackListener confirmCallBackListener = new ConfirmCallBackListener("confirmOk", this);
                this.getView().showConfirm(ResManager.loadKDString("每期租金明细合计不等于租金收入，是否继续？", "FcsByHireSourceAddPlugin_3", "taxc-tdm-formplugin", new Object[0]), MessageBoxOptions.YesNo, confirmCallBackListener);
                return;
            }else{
                if (null != data){
                    Date startdate = DateUtils.stringToDate(data.getString(START));
                    Date enddate = DateUtils.stringToDate(data.getString(END));
                    // Dates are compared with the originals parsed from the data JSON; only a real
                    // change copies the accrual detail row through updateAccdet.
                    if (start.equals(startdate) && end.equals(enddate) ){
                    }else {
                        //拿到新的税款所属期起止时间，从t_tcret_zjcj_accdet表中，将新的税款所属期起止时间更新到这张表的税款所属期
                        updateAccdet(start, end, rentid);
                    }
                }
                // The btok flag tells beforeClosed that the user confirmed, so staged _modifyagain
                // rows are promoted rather than discarded.
                getPageCache().put("btok", "true");
                DynamicObject dataEntity = this.getModel().getDataEntity(true);
                Map<String, Object> ret = new HashMap<>();
                ret.put("result", dataEntity);
                ret.put("id",rentid);
                // rowIndex is passed back unchanged so the parent can tell which of its rows this
                // result belongs to.
                ret.put("rowIndex", this.getView().getFormShowParameter().getCustomParams().get("rowIndex"));
                ret.put("saved", "true");
                //返回选择的数据到父界面
                this.getView().returnDataToParent(ret);
                this.getView().close();
            }
        }if (VIEWANDMODIFY.equals(key)){
            //查看和修改明细
            if (null != start && null != end){
                // The overlap check is skipped when the parent sent no sibling date list.
                if (null != entrydatelist){
                    Map<String, Object> map = FcsByHireSourceInfoUtils.validDate(start,end,entrydatelist);
                    if (map.get("success").equals("no")){ //若重复
                        this.getView().showErrorNotification((String)map.get("msg"));
                        return;
                    }
                }
                if (null != data){
                    Date startdate = DateUtils.stringToDate(data.getString(START));
                    Date enddate = DateUtils.stringToDate(data.getString(END));
                    if (start.equals(startdate) && end.equals(enddate)){
                    }else {//拿到新的税款所属期起止时间，从t_tcret_zjcj_accdet表中，将新的税款所属期起止时间更新到这张表的税款所属期
                        updateAccdet(start, end,rentid);
                        // Marks in the page cache that the dates were changed before the detail
                        // dialog was opened.
                        getPageCache().put("modifyDate", "true");
                    }
                }
                // Opens the adjustment-detail dialog modally in add-new status with the same
                // parameter map, which now carries the current dates and id.
                showForm(customParams,TCRET_DETAIL_TZ_DIALOG);
            }else {
                this.getView().showErrorNotification(ResManager.loadKDString("请先填写申报租金所属租赁属期。", "FcsByHireSourceAddPlugin_4", "taxc-tdm-formplugin", new Object[0]));
            }
        }
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        // Settles the staged adjustment rows for this record id when the dialog closes. rentid
        // comes only from the data object here, not from the page cache.
        super.beforeClosed(e);
        Date start = (Date)this.getModel().getValue(START);
        Date end = (Date)this.getModel().getValue(END);
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        JSONObject data = (JSONObject)customParams.get("data");
        String rentid;
        if (null == data){
             rentid = null;
        }else {
             rentid = data.getString("id");
        }
        // Each flag checks whether rows exist under the rentid plus _modify or _modifyagain
        // suffix, in the adjust-detail or accrual-detail entity.
        boolean modify = isModify(rentid); //是否调整过
        boolean modifyAgain = isModifyAgain(rentid); //是否又调整了一次
        boolean isAccdetModify = isAccdetModify(rentid);//调整明细里面的是否更改过
        boolean isAccdetAgain = isAccdetAgain(rentid);//调整明细里面是否又更改过一次
        // btok is present only after OK passed its checks or the mismatch prompt was confirmed
        // with Yes.
        String btok = getPageCache().get("btok");
        if (null != btok){
            // On confirm, the second-round rows replace the first-round ones: existing _modify
            // rows are deleted, then _modifyagain rows are renamed to _modify.
            if (modifyAgain){
                //什么时候保存：在sourceinfo界面，修改申报租金数据，保存成功时（修改一次的时候是成功保存，不是点击取消）
                //保存修改二次（上一步已经将修改二次数据保存到修改一次里面，现在就要重新保存修改二次数据，所以要先删除）
                deleteModifyDetail(rentid);
                saveModifyagainDetail(rentid);
            }
            if (isAccdetAgain){
                deleteAccdetModifyDetail(rentid);
                saveAccdetModifyagainDetail(rentid);
            }
        }else {//点击弹窗的取消调用
            // On cancel without a saved parameter, both staging levels are deleted. When the
            // parent passed saved, only the newest _modifyagain level is dropped, and the earlier
            // _modify level is kept.
            if (modify){
                Object saved = customParams.get("saved");
                if (null == saved){//不是从取消按钮这个操作退出来的
                    deleteModifyagainDetail(rentid);
                    deleteModifyDetail(rentid);
                }else {//点击的弹窗的取消
                    if (modifyAgain){
                        deleteModifyagainDetail(rentid);
                    }
                }
            }
            // The same cancel rules are applied to the accrual-detail entity.
            if (isAccdetModify){
                Object saved = customParams.get("saved");
                if (null == saved){//不是从取消按钮这个操作退出来的
                    deleteAccdetAgainDetail(rentid);
                    deleteAccdetModifyDetail(rentid);
                }else {//点击的弹窗的取消
                    if (isAccdetAgain) {
                        deleteAccdetAgainDetail(rentid);
                    }
                }
            }
        }
    }

    /**
     * Deletes first-round staged rows in the accrual-detail entity, matched by rentid plus
     * _modify.
     */
    private void deleteAccdetModifyDetail(String rentid){
        //删除调整一次的存量调整明细
        QFilter rentidFilter = new QFilter("rentid", QCP.equals,rentid + "_modify");
        DeleteServiceHelper.delete("tcret_zjcj_accdet", new QFilter[]{rentidFilter});
    }

    /**
     * Deletes second-round staged rows in the accrual-detail entity, matched by rentid plus
     * _modifyagain.
     */
    private void deleteAccdetAgainDetail(String rentid){
        //删除调整二次的存量调整明细
        QFilter rentidFilter = new QFilter("rentid", QCP.equals,rentid + "_modifyagain");
        DeleteServiceHelper.delete("tcret_zjcj_accdet", new QFilter[]{rentidFilter});
    }

    /**
     * Deletes first-round staged rows in the adjust-detail entity.
     */
    private void deleteModifyDetail(String rentid){
        //删除调整一次的存量调整明细
        QFilter rentidFilter = new QFilter("rentid", QCP.equals,rentid + "_modify");
        DeleteServiceHelper.delete("tcret_adjust_detail", new QFilter[]{rentidFilter});
    }

    /**
     * Deletes second-round staged rows in the adjust-detail entity.
     */
    private void deleteModifyagainDetail(String rentid){
        //删除调整二次的存量调整明细
        QFilter rentidFilter = new QFilter("rentid", QCP.equals,rentid + "_modifyagain");
        DeleteServiceHelper.delete("tcret_adjust_detail", new QFilter[]{rentidFilter});
    }

    private void saveModifyagainDetail(String rentid){
        //保存调整二次的存量调整明细(同时将表中的rentid改成rentid+"_modify")
        QFilter rentidFilter = new QFilter("rentid", QCP.equals,rentid + "_modifyagain");
        // Loads only the rentid field, rewrites the suffix from _modifyagain to _modify, and saves
        // the rows back; the caller deletes the old _modify rows first.
        DynamicObject[] modifyagaindetail = BusinessDataServiceHelper.load(
                "tcret_adjust_detail", "rentid", new QFilter[]{rentidFilter});
        for(DynamicObject array:modifyagaindetail){
            array.set("rentid",array.getString("rentid").replace("_modifyagain","_modify"));
        }
        SaveServiceHelper.save(modifyagaindetail);
    }

    private void saveAccdetModifyagainDetail(String rentid){
        //保存调整二次的存量调整明细(同时将表中的rentid改成rentid+"_modify")
        QFilter rentidFilter = new QFilter("rentid", QCP.equals,rentid + "_modifyagain");
        // Same promotion for accrual-detail rows: the _modifyagain suffix becomes _modify.
        DynamicObject[] modifyagaindetail = BusinessDataServiceHelper.load(
                "tcret_zjcj_accdet", "rentid", new QFilter[]{rentidFilter});
        for(DynamicObject array:modifyagaindetail){
            array.set("rentid",array.getString("rentid").replace("_modifyagain","_modify"));
        }
        SaveServiceHelper.save(modifyagaindetail);
    }

    private void showForm(Map<String, Object> customParams, String formId) {
        // Opens the given form modally in add-new status and hands it the caller's parameter map
        // as its custom parameters.
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(formId);
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setStatus(OperationStatus.ADDNEW);
        parameter.setCustomParams(customParams);
        this.getView().showForm(parameter);
    }

    /**
     * 确认框回调
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        String callBackId = messageBoxClosedEvent.getCallBackId();
        // Acts only on the "confirmOk" prompt raised by the OK button when Yes is chosen; No
        // leaves the dialog open.
        if (StringUtils.equals("confirmOk", callBackId) && MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
            String rentid = null;
            Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
            JSONObject data = (JSONObject)customParams.get("data");
            if (null != data){
                rentid = data.getString("id");
            }else {
                rentid = getPageCache().get("rentid");
            }
            // Returns the same payload as the OK button's direct path, but does not check for
            // changed dates or call updateAccdet.
            getPageCache().put("btok", "true");
            DynamicObject dataEntity = this.getModel().getDataEntity(true);
            Map<String, Object> ret = new HashMap<>();
            ret.put("id",rentid);
            ret.put("saved","true");
            ret.put("result", dataEntity);
            ret.put("rowIndex", this.getView().getFormShowParameter().getCustomParams().get("rowIndex"));
            this.getView().returnDataToParent(ret);
            //关闭本窗口
            this.getView().close();
            // After closing, the parent view is refreshed and its pending actions are sent so the
            // returned row appears at once.
            this.getView().getParentView().updateView();
            this.getView().sendFormAction(this.getView().getParentView());
        }
    }

    // 开始和结束日期都录入后再进行设置
    private void showCurrentYearValue(Object limit, Object start, Object end){

        // The grid can only be built once the period type and both lease dates are set; otherwise
        // it is left as is.
        if (null == limit || null == start || null == end) {
            return;
        }

        loadCurrentData(limit, start, end);
    }

    private int getTaxLimitNo(Object taxLimit){
        // A null period type maps to 0, like any unrecognised value.
        if (null == taxLimit) {
            return DEFAULT_VALUE;
        }
        switch ((String)taxLimit) {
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

    private void loadCurrentData(Object limit, Object start, Object end) {
        IDataModel model = this.getModel();
        // getAllSkssq gives the tax-period labels between the dates for the period type; a null
        // result leaves the grid untouched.
        List<String> allSkssq = FcsByHireSourceInfoUtils.getAllSkssq((String) limit, (Date) start, (Date) end);
        if(null == allSkssq){
            return;
        }
        int monthNo = (Integer)model.getValue(MONTH_NO);
        // All rows are cleared first, so the add/trim step below sizes the grid to exactly one row
        // per period.
        this.getModel().deleteEntryData(RENTAL_EDIT_ENTITY_NAME);
        //增加/删除税款所属期
        int totalCount = model.getEntryRowCount(RENTAL_EDIT_ENTITY_NAME);
        if (totalCount < allSkssq.size()) {
            model.batchCreateNewEntryRow(RENTAL_EDIT_ENTITY_NAME, allSkssq.size() - totalCount);
        }else if (totalCount > allSkssq.size()) {
            while (totalCount != allSkssq.size()) {
                model.deleteEntryRow(RENTAL_EDIT_ENTITY_NAME, totalCount - 1);
                totalCount--;
            }
        }
        BigDecimal income = (BigDecimal)this.getModel().getValue(CONTRACT_INCOME);
        // With a single period, that row gets the whole rent income.
        if (allSkssq.size() == 1) {
            model.setValue(SKSSQ, allSkssq.get(0), 0);
            model.setValue(RENT, model.getValue(CONTRACT_INCOME), 0);
        }else if (allSkssq.size() == 2) {
            income = income == null? BigDecimal.ZERO : income;
            // With two periods, the first gets income × first-period months ÷ total months,
            // rounded to 2 places, and the second gets the remainder. For example, 12000 over 12
            // months with 4 first-period months gives 4000.00 and 8000.00.
            BigDecimal firstPeriodMonth = BigDecimal.valueOf(FcsByHireSourceInfoUtils.getFirstMonthNum((String) limit, (Date) start));
            // 第一期
            BigDecimal firstPeriodAmount = BigDecimalUtil.divideObject(income.multiply(firstPeriodMonth),monthNo,2) == null? BigDecimal.ZERO : BigDecimalUtil.divideObject(income.multiply(firstPeriodMonth),monthNo,2);
            model.setValue(SKSSQ, allSkssq.get(0), 0);
            model.setValue(RENT, firstPeriodAmount, 0);
            // 第二期
            model.setValue(SKSSQ, allSkssq.get(1), 1);
            model.setValue(RENT, income.subtract(firstPeriodAmount), 1);
        }else {
            // With three or more periods, every row first gets eachincome. On the last pass, row 0
            // is overwritten with the pro-rated first amount, and the last row gets income −
            // eachincome × (n−2) − first amount.
            for (int row = 0; row < allSkssq.size(); row++) {
                BigDecimal eachIncome = (BigDecimal)model.getValue(EACH_INCOME);
                // 最后一期取差额
                if (row == allSkssq.size() - 1) {
                    // 现算第一期
                    income = income == null? BigDecimal.ZERO : income;
                    eachIncome = eachIncome == null? BigDecimal.ZERO : eachIncome;
                    BigDecimal firstPeriodMonth = BigDecimal.valueOf(FcsByHireSourceInfoUtils.getFirstMonthNum((String) limit, (Date) start));

                    BigDecimal firstPeriodAmount = BigDecimalUtil.divideObject(income.multiply(firstPeriodMonth),monthNo,2) == null? BigDecimal.ZERO : BigDecimalUtil.divideObject(income.multiply(firstPeriodMonth), monthNo,2);
                    // Example: income 12000, 5 periods, eachincome 3000, first amount 2000 gives a
                    // last amount of 12000 − 9000 − 2000 = 1000, so the rows always add up to the
                    // income.
                    BigDecimal lastPeriodAmount = BigDecimalUtil.subtractObject(BigDecimalUtil.subtractObject(income,eachIncome.multiply(new BigDecimal(allSkssq.size()-2))), firstPeriodAmount);
                    eachIncome = lastPeriodAmount;
                    model.setValue(RENT, firstPeriodAmount, 0);
                }
                model.setValue(SKSSQ, allSkssq.get(row), row);
                model.setValue(RENT, eachIncome, row);
            }
        }

    }


    // calc month num
    private void updateMonthNo(Date start,Date end){
        // The day-of-month gap decides rounding: a gap above 15 days adds a month, below −15
        // removes one, otherwise there is no change.
        int dateNo = FcsByHireSourceInfoUtils.getLocalDate(end).getDayOfMonth() - FcsByHireSourceInfoUtils.getLocalDate(start).getDayOfMonth();
        if (dateNo>HALF_MONTH_VALUE ){
            dateNo=MONTH_VALUE;
        }else if(dateNo<MINUS_HALF_MONTH_VALUE){
            dateNo=-MONTH_VALUE;
        }else{
            dateNo=DEFAULT_VALUE;
        }
        // The deprecated Date getYear and getMonth give the calendar month difference. For 1
        // January to 31 December: 11 months, plus 1 for a day gap of 30, makes 12.
        int monthNo = (end.getYear() - start.getYear())*12 + (end.getMonth() - start.getMonth()) + dateNo;
        // A negative count, meaning the end is before the start, is not written, and monthnumber
        // keeps its previous value.
        if(monthNo>=0){
            this.getModel().setValue(MONTH_NO,monthNo);
            this.getView().updateView();
        }
    }


    // 计算单期租金收入
    private void updateEachIncome(BigDecimal income, int monthNo, int taxLimitNo) {
        // The util computes per-period income only when income, month count and period length are
        // all non-zero; otherwise eachincome is set to 0.
        if (income.compareTo(BigDecimal.ZERO) != 0 && monthNo != 0 && taxLimitNo != 0){
            this.getModel().setValue(EACH_INCOME, FcsByHireSourceInfoUtils.getEachIncome(income , monthNo,taxLimitNo));
        }else {
            this.getModel().setValue(EACH_INCOME, 0);
        }
        this.getView().updateView();
    }

    /**
     * When the base accrual row for rentid exists, a date change is stored as a staged copy
     * instead of altering that row. A first change creates _modify, a second creates _modifyagain,
     * and later changes update the _modifyagain dates in place.
     */
    private void updateAccdet(Date startdate,Date enddate,String rentid){
        QFilter accdetFilter = new QFilter("rentid", QCP.equals,rentid);
        QFilter accdetAgainFilter = new QFilter("rentid", QCP.equals,rentid + "_modifyagain");
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(
                "tcret_zjcj_accdet",MetadataUtil.getAllFieldString("tcret_zjcj_accdet"), new QFilter[]{accdetFilter});
        if (null != dynamicObject){
            // When a second-round copy already exists, only its tax-period start and end are
            // updated.
            if (isAccdetAgain(rentid)){
                DynamicObject againObject = BusinessDataServiceHelper.loadSingle(
                        "tcret_zjcj_accdet",MetadataUtil.getAllFieldString("tcret_zjcj_accdet"), new QFilter[]{accdetAgainFilter});
                againObject.set("skssqq",startdate);
                againObject.set("skssqz",enddate);
                SaveServiceHelper.save(new DynamicObject[]{againObject});
            }else if (isAccdetModify(rentid)){
                // Copies the listed fields of the base row into a new record with the new dates,
                // and tags it as the second round.
                DynamicObject object = new DynamicObject(EntityMetadataCache.getDataEntityType("tcret_zjcj_accdet"));
                object.set("serialno",dynamicObject.get("serialno"));
                object.set("org",dynamicObject.get("org"));
                object.set("skssqq",startdate);
                object.set("skssqz",enddate);
                object.set("bizname",dynamicObject.get("bizname"));
                object.set("table",dynamicObject.get("table"));
                object.set("amountfield",dynamicObject.get("amountfield"));
                object.set("datatype",dynamicObject.get("datatype"));
                object.set("taxperiod",dynamicObject.get("taxperiod"));
                object.set("datadirection",dynamicObject.get("datadirection"));
                object.set("amount",dynamicObject.get("amount"));
                object.set("fetchamount",dynamicObject.get("fetchamount"));
                object.set("filtercondition",dynamicObject.get("filtercondition"));
                object.set("ruleid",dynamicObject.get("ruleid"));
                object.set("absolute",dynamicObject.get("absolute"));
                object.set("rentid",dynamicObject.get("rentid")+"_modifyagain");
                SaveServiceHelper.save(new DynamicObject[]{object});
            }else {
                // Same field copy for the first change, tagged _modify; beforeClosed later keeps
                // or removes it depending on how the dialog closes.
                DynamicObject object = new DynamicObject(EntityMetadataCache.getDataEntityType("tcret_zjcj_accdet"));
                object.set("serialno",dynamicObject.get("serialno"));
                object.set("org",dynamicObject.get("org"));
                object.set("skssqq",startdate);
                object.set("skssqz",enddate);
                object.set("bizname",dynamicObject.get("bizname"));
                object.set("table",dynamicObject.get("table"));
                object.set("amountfield",dynamicObject.get("amountfield"));
                object.set("datatype",dynamicObject.get("datatype"));
                object.set("taxperiod",dynamicObject.get("taxperiod"));
                object.set("datadirection",dynamicObject.get("datadirection"));
                object.set("amount",dynamicObject.get("amount"));
                object.set("fetchamount",dynamicObject.get("fetchamount"));
                object.set("filtercondition",dynamicObject.get("filtercondition"));
                object.set("ruleid",dynamicObject.get("ruleid"));
                object.set("absolute",dynamicObject.get("absolute"));
                object.set("rentid",dynamicObject.get("rentid") + "_modify");
                SaveServiceHelper.save(new DynamicObject[]{object});
            }
        }
    }

    private boolean isModify(String rentid){
        // True when adjust-detail rows exist for the first-round key rentid_modify.
        QFilter rentidFilter = new QFilter("rentid", QCP.equals,rentid + "_modify");
        return QueryServiceHelper.exists("tcret_adjust_detail", new QFilter[]{rentidFilter});
    }

    private boolean isModifyAgain(String rentid){
        // True when adjust-detail rows exist for the second-round key rentid_modifyagain.
        QFilter rentidFilter = new QFilter("rentid", QCP.equals,rentid + "_modifyagain");
        return QueryServiceHelper.exists("tcret_adjust_detail", new QFilter[]{rentidFilter});
    }

    private boolean isAccdetModify(String rentid){
        // True when accrual-detail rows exist for the first-round key.
        QFilter rentidFilter = new QFilter("rentid", QCP.equals,rentid + "_modify");
        return QueryServiceHelper.exists("tcret_zjcj_accdet", new QFilter[]{rentidFilter});
    }

    private boolean isAccdetAgain(String rentid){
        // True when accrual-detail rows exist for the second-round key; updateAccdet uses this to
        // choose between updating and copying.
        QFilter rentidFilter = new QFilter("rentid", QCP.equals,rentid + "_modifyagain");
        return QueryServiceHelper.exists("tcret_zjcj_accdet", new QFilter[]{rentidFilter});
    }


}
