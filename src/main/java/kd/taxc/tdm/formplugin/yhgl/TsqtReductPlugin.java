/*
 * Drives the special-group reduction bill. The user picks an org, a one-month period and a group
 * type, and the form then either reloads an existing bill for that combination or fills in the
 * standard amount dekcbzje. People are added through a selection dialog, whose JSON result becomes
 * detail rows; each row's deductible amounts are prorated from dekcbzje by month counts. A second
 * entry, entryentity1, holds one summary row per type code 1 to 3, and header total fields mirror
 * those sums through the two key maps. Adding rows, deleting rows and changing amounts all rerun
 * updateSumData.
 */
package kd.taxc.tdm.formplugin.yhgl;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FieldTip;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.orm.query.QFilter;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.helper.bos.perm.PermDataServiceHelper;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.json.JsonUtil;
import kd.taxc.tdm.business.yhgl.TsqtReductService;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

public class TsqtReductPlugin extends AbstractBillPlugIn implements BeforeF7SelectListener {

    /**
     * Key of the detail entry, which holds one row per selected person; the summary entry is
     * entryentity1.
     */
    private static final String ENTRYENTITY = "entryentity";
    /**
     * Maps a type code to the header field that holds that type's period total; HJ_TYPE_MAP is its
     * exact inverse, so the two must be changed together.
     */
    private static final Map<String, String> TYPE_HJ_MAP = new HashMap<String, String>() {{
        put("1", "zzjytysb");
        put("2", "jdlkpkrk");
        put("3", "djsybnysry");
    }};
    /**
     * Lets propertyChanged recognise an edit to a header total field and find the type whose
     * summary row it feeds.
     */
    private static final Map<String, String> HJ_TYPE_MAP = new HashMap<String, String>() {{
        put("zzjytysb", "1");
        put("jdlkpkrk", "2");
        put("djsybnysry", "3");
    }};

    private TsqtReductService service = new TsqtReductService();

    @Override
    public void registerListener(EventObject e) {
        // Both pickers share this plugin as their listener, and beforeF7Select tells them apart by
        // property name; a missing control is skipped.
        super.registerListener(e);
        BasedataEdit base = this.getView().getControl("org");
        if (Objects.nonNull(base)) {
            base.addBeforeF7SelectListener(this);
        }
        BasedataEdit sjgzyfs = this.getView().getControl("sjgzyfs");
        if (Objects.nonNull(sjgzyfs)) {
            sjgzyfs.addBeforeF7SelectListener(this);
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // Adding and deleting rows stays disabled until org, period and type are all set;
        // propertyChanged enables them again.
        this.getView().setEnable(Boolean.FALSE, "tb_new", "tb_del");

        IFormView view = this.getView();
        Long orgId = RequestContext.get().getOrgId();
        // The page-cache flag means the default org is set only on the first call for this page;
        // later calls keep whatever org is current.
        String inited = getPageCache().get("inited");
        if (StringUtils.isBlank(inited)) {
            long userId = RequestContext.get().getCurrUserId();
            String entityid = view.getEntityId();
            String appid = view.getFormShowParameter().getAppId();
            this.getModel().setValue("org", service.defualtOrg(orgId, userId, appid, entityid));
            this.getPageCache().put("inited", "true");
        }

        Date now = new Date();
        Date startDate = DateUtils.getFirstDateOfMonth(now);
        Date endDate = DateUtils.getLastDateOfMonth2(now);
        // Defaults the period to the first and last day of the current month, then pushes both
        // fields to the view explicitly.
        this.getModel().beginInit();
        this.getModel().setValue("startdate", startDate);
        this.getModel().setValue("enddate", endDate);
        this.getModel().endInit();
        this.getModel().updateCache();
        this.getView().updateView("startdate");
        this.getView().updateView("enddate");

        // When a default org was found, the org field gets a success tip.
        if (this.getModel().getValue("org") != null) {
            FieldTip fieldTip = new FieldTip(FieldTip.FieldTipsLevel.Info, FieldTip.FieldTipsTypes.others, "org", "");
            fieldTip.setSuccess(true);
            this.getView().showFieldTip(fieldTip);
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String name = e.getProperty().getName();
        IDataModel model = this.getModel();
        //纳税人
        if (model.getValue("org") == null || model.getValue("startdate") == null
                || model.getValue("enddate") == null || model.getValue("tsqttype") == null) {
            this.getView().setEnable(Boolean.FALSE, "tb_new", "tb_del");
        } else {
            // Only a change to the period or the type re-validates and looks up data; an org
            // change alone leaves the toolbar as it was.
            if ("startdate".equals(name) || "enddate".equals(name) || "tsqttype".equals(name)) {
                this.getView().setEnable(Boolean.TRUE, "tb_new", "tb_del");
                // A non-blank message from checkData clears the detail rows, empties the summary,
                // disables the toolbar and ends all handling of this change, including the
                // full-month check below.
                String msg = service.checkData(model.getDataEntity());
                if (StringUtils.isNotBlank(msg)) {
                    this.getModel().deleteEntryData(ENTRYENTITY);
                    this.getView().setEnable(Boolean.FALSE, "tb_new", "tb_del");
                    this.updateSumData();
                    this.getView().showErrorNotification(msg);
                    return;
                }

                long orgId = ((DynamicObject) model.getValue("org")).getLong("id");
                Date startdate = (Date) model.getValue("startdate");
                Date enddate = (Date) model.getValue("enddate");
                String tsqttype = (String) model.getValue("tsqttype");
                // An existing bill for the same org, period and type is loaded in place of this
                // new one, and handling ends there; only when none exists is the standard amount
                // fetched.
                Long pkid = service.queryTsqtReductId(orgId, startdate, enddate, tsqttype);
                this.showBill(pkid);
                if (pkid != null) {
                    return;
                }

                // The standard amount is looked up by org, start date and type; the end date plays
                // no part.
                BigDecimal dekcbzje = service.queryDekcbzje(orgId, startdate, tsqttype);
                this.getModel().setValue("dekcbzje", dekcbzje);
            }
        }

        if ("startdate".equals(name) || "enddate".equals(name)) {
            Date startdate = (Date) model.getValue("startdate");
            Date enddate = (Date) model.getValue("enddate");
            if (startdate != null && enddate != null) {
                // Only warns when the period is not one whole month; the entered dates are kept.
                if (!service.validDate(startdate, enddate)) {
                    this.getView().showErrorNotification(ResManager.loadKDString("请选择一个完整月份", "TsqtReductPlugin_0", "taxc-tdm-formplugin", new Object[0]));
                }
            }
        }

        // A new standard amount, or a changed month count on any row, recomputes every detail row
        // with the header dekcbzje; the grid and the summary are then refreshed once.
        if ("dekcbzje".equals(name) || "sjgzyfs".equals(name)) {
            int count = this.getModel().getEntryRowCount(ENTRYENTITY);
            this.getModel().beginInit();
            for (int i = 0; i < count; i++) {
                this.updateEntryJmed((BigDecimal) this.getModel().getValue("dekcbzje"), i);
            }
            this.getModel().endInit();
            this.getView().updateView(ENTRYENTITY);
            this.updateSumData();
        } else if (HJ_TYPE_MAP.containsKey(name)) {
            String type = HJ_TYPE_MAP.get(name);
            int sumEntryIndex = this.findSumEntryIndex(type, false);
            if (sumEntryIndex != -1) {
                this.getModel().setValue("bqcjjmed", this.getModel().getValue(name), sumEntryIndex);
            }
        } else if ("tsqttype".equals(name)) {
            // Changing the type discards all detail rows and empties the summary; this is skipped
            // when checkData failed or an existing bill was loaded above.
            this.getModel().deleteEntryData(ENTRYENTITY);
            this.updateSumData();
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate opt = (FormOperate) args.getSource();
        String operateKey = opt.getOperateKey();
        if ("newentry".equals(operateKey)) {
            // The standard add-row is always cancelled; rows come only from the selection dialog,
            // which closedCallBack handles.
            args.setCancel(true);
            DynamicObject org = (DynamicObject) getModel().getValue("org");
            if (org == null) {
                return;
            }
            long orgId = org.getLong("id");
            long currUserId = RequestContext.get().getCurrUserId();
            String appId = this.getView().getFormShowParameter().getAppId();
            // 添加权限控制
            TaxResult<Boolean> rs = PermDataServiceHelper.checkPermission(currUserId, orgId, appId, "tdm_tsqt_reduct", "1/P6D+PRBN4Z");
            // A null permission result counts as denied, and the add is then dropped with no
            // message.
            if (rs.getData() == null || !rs.getData()) {
                return;
            }


            FormShowParameter parameter = new FormShowParameter();
            Map<String, Object> customParams = new HashMap<>();
            customParams.put("orgId", org.getString("id"));
            customParams.put("tsqttype", getModel().getValue("tsqttype"));
            customParams.put("startdate", DateUtils.format((Date) getModel().getValue("startdate"), "yyyy-MM-dd"));
            // Passes the special ids already in the grid as one comma-joined string; for example,
            // rows with ids 11 and 12 give "11,12".
            customParams.put("selectIds", getModel().getEntryEntity("entryentity").stream().map(row -> row.getString("specialid")).collect(Collectors.joining(",")));
            customParams.put("mainId", getModel().getDataEntity().getString("id"));
            // The action id tdm_tsqtxx_dialog is what closedCallBack matches to take the returned
            // rows.
            CloseCallBack sbbSelect = new CloseCallBack(this, "tdm_tsqtxx_dialog");
            parameter.setCloseCallBack(sbbSelect);
            parameter.setCustomParams(customParams);
            //特殊群体信息选择对话框
            parameter.setFormId("tdm_tsqtxx_dialog");
            parameter.getOpenStyle().setShowType(ShowType.NonModal);

            this.getView().showForm(parameter);
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        String name = evt.getProperty().getName();
        if ("org".equals(name)) {
            long userId = RequestContext.get().getCurrUserId();
            String entityid = this.getView().getEntityId();
            String appid = this.getView().getFormShowParameter().getAppId();
            List<Long> orgList = service.queryOrgIdsWithPermWithoutSubOrg(userId, appid, entityid);
            // The org picker is limited to the ids queryOrgIdsWithPermWithoutSubOrg returns for
            // this user, app and entity.
            evt.getCustomQFilters().add(new QFilter("id", "in", orgList));
        } else if ("sjgzyfs".equals(name)) {
            int rowIndex = this.getModel().getEntryCurrentRowIndex(ENTRYENTITY);
            int bndkcjyfs = (int) getModel().getValue("bndkcjyfs", rowIndex);
            String maxBndycjyfsStr = service.queryMaxBndycjyfs((Long) this.getModel().getValue("specialid", rowIndex), this.getModel().getDataEntity().getLong("id"));
            int maxBndycjyfs = Integer.parseInt(maxBndycjyfsStr);
            // Offers only month counts above the value queryMaxBndycjyfs returns for this person
            // and bill, up to this row's full-year count. For example, a maximum of 2 and
            // bndkcjyfs of 7 give ids 3 to 7; a maximum of 7 or more gives an empty array.
            evt.getCustomQFilters().add(new QFilter("id", "in", IntStream.range(maxBndycjyfs + 1, bndkcjyfs + 1).toArray()));
        }
    }

    @Override
    public void afterDeleteRow(AfterDeleteRowEventArgs e) {
        // Deleting a detail row rebuilds the per-type summary; deletions in other entries are
        // ignored.
        if (ENTRYENTITY.equals(e.getEntryProp().getName())) {
            this.updateSumData();
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);
        String actionId = evt.getActionId();
        if ("tdm_tsqtxx_dialog".equals(actionId)) {
            // The dialog returns a JSON list of objects with id and bndsykcjyfs. For example,
            // [{"id":5,"bndsykcjyfs":3}] gives ids [5] and the map {5=3}; a blank result adds
            // nothing.
            String idsStr = (String) evt.getReturnData();
            if (StringUtils.isNotBlank(idsStr)) {
                List<Map> ret = JsonUtil.fromJsonList(idsStr, Map.class);
                List<Long> ids = new ArrayList<>(ret.size());
                // peek fills ids during the collect, so ids keeps every entry in order, while the
                // map keeps only the first bndsykcjyfs for a repeated id.
                Map<Long, Integer> bndsykcjyfsMap = ret.stream()
                        .peek(o -> ids.add(Long.valueOf(o.get("id").toString())))
                        .collect(Collectors.toMap(o -> Long.valueOf(o.get("id").toString()),
                                o -> Integer.valueOf(o.get("bndsykcjyfs").toString()),
                                (v1, v2) -> v1));
                DynamicObject[] data = service.loadSpecialGroupData(ids);
                this.setEntryData(data, bndsykcjyfsMap);
            }
        }
    }

    /**
     * Given an id, points the form at that stored bill in edit status and refreshes so the bill
     * loads; a null id changes nothing.
     */
    private void showBill(Object pkId) {
        BillShowParameter billShowParameter = (BillShowParameter) this.getView().getFormShowParameter();
        if (pkId != null) {
            //设置单据pkId和对应的数据状态
            billShowParameter.setPkId(pkId);
            this.getModel().setValue("id", pkId);
            billShowParameter.setBillStatus(BillOperationStatus.EDIT);
            billShowParameter.setStatus(OperationStatus.EDIT);
            this.getView().invokeOperation("refresh");
        }
    }

    /**
     * Appends one detail row per loaded record and keeps existing rows; startdate and dekcbzje are
     * read once and applied to every new row.
     */
    private void setEntryData(DynamicObject[] data, Map<Long, Integer> bndsykcjyfsMap) {
        this.getModel().beginInit();
        Date startdate = (Date) getModel().getValue("startdate");
        int collectYear = DateUtils.getYearOfDate(startdate);
        BigDecimal dekcbzje = (BigDecimal) getModel().getValue("dekcbzje");
        long id = getModel().getDataEntity().getLong("id");
        for (DynamicObject datum : data) {
            Date ssstartmonth = datum.getDate("ssstartmonth");
            Date leavedate = datum.getDate("leavedate");

            int index = this.getModel().createNewEntryRow(ENTRYENTITY);
            long specialId = datum.getLong("id");
            getModel().setValue("specialid", specialId, index);
            // An id missing from the dialog's map gets 0 remaining months.
            getModel().setValue("bndsykcjyfs", bndsykcjyfsMap.getOrDefault(specialId, 0), index);

            getModel().setValue("taxorg", datum.get("org"), index);
            String staffname = datum.getString("staffname");
            getModel().setValue("staffname", staffname, index);
            getModel().setValue("idnumber", datum.get("idnumber"), index);
            getModel().setValue("type", datum.get("type"), index);
            getModel().setValue("certcode", datum.get("certcode"), index);

            getModel().setValue("ssstartmonth", ssstartmonth, index);
            String nd = ResManager.loadKDString("年度", "TsqtReductPlugin_1", "taxc-tdm-formplugin", new Object[0]);
            // The work year is the start date's year followed by the localized year word.
            String workyear = collectYear + nd;
            getModel().setValue("workyear", workyear, index);

            getModel().setValue("leavedate", leavedate, index);

            // The full-year count depends on the year only, while the actual count uses the period
            // start date; both also use the person's start month and leave date.
            int bndkcjyfs = service.getBndkcjyfs(collectYear, ssstartmonth, leavedate);
            getModel().setValue("bndkcjyfs", bndkcjyfs, index);

            int sjgzyfs = service.getSjgzyfs(startdate, ssstartmonth, leavedate);
            getModel().setValue("sjgzyfs", sjgzyfs, index);

            // The month-count field is locked on a row when sjgzyfsEditCheck returns true for that
            // name, work year, count and bill id.
            this.getView().setEnable(!service.sjgzyfsEditCheck(staffname, workyear, sjgzyfs, id), index, "sjgzyfs");

            this.updateEntryJmed(dekcbzje, index);
        }
        this.getModel().endInit();
        this.getView().updateView(ENTRYENTITY);
        this.updateSumData();
    }

    /**
     * Reads the row's stored month counts, work year and special id, so these must be set before
     * it runs; the already-deducted amount comes from queryYcjjmed.
     */
    private void updateEntryJmed(BigDecimal dekcbzje, int index) {
        String workyear = (String) getModel().getValue("workyear", index);
        int bndkcjyfs = (int) getModel().getValue("bndkcjyfs", index);
        // The month count is read back as a selected base-data record whose id is the number of
        // months; no selection counts as 0.
        DynamicObject sjgzyfsObj = (DynamicObject) getModel().getValue("sjgzyfs", index);
        int sjgzyfs = 0;
        if (sjgzyfsObj != null) {
            sjgzyfs = sjgzyfsObj.getInt("id");
        }

        Long specialId = (Long) getModel().getValue("specialid", index);
        long id = getModel().getDataEntity().getLong("id");

        // Full-year deductible is dekcbzje × bndkcjyfs / 12, rounded half-up to 2 places; for
        // example, 6000 × 7 / 12 = 3500.00.
        BigDecimal bnkjmed = dekcbzje.multiply(new BigDecimal(bndkcjyfs)).divide(new BigDecimal("12"), 2, RoundingMode.HALF_UP);
        getModel().setValue("bnkjmed", bnkjmed, index);
        BigDecimal ycjjmed = service.queryYcjjmed(specialId, workyear, id);
        getModel().setValue("ycjjmed", ycjjmed, index);
        // Current amount is dekcbzje × sjgzyfs / 12, minus the already-deducted ycjjmed; for
        // example, 6000 × 5 / 12 − 1000 = 1500.00. The result is negative when ycjjmed exceeds the
        // prorated figure.
        BigDecimal bqkcjjmed = dekcbzje.multiply(new BigDecimal(sjgzyfs)).divide(new BigDecimal("12"), 2, RoundingMode.HALF_UP).subtract(ycjjmed);
        getModel().setValue("bqkcjjmed", bqkcjjmed, index);
        // Remaining is full-year minus already deducted minus current; for example, 3500.00 − 1000
        // − 1500.00 = 1000.00.
        getModel().setValue("sykcjjmed", bnkjmed.subtract(ycjjmed).subtract(bqkcjjmed), index);
    }

    private void updateSumData() {
        DynamicObjectCollection entryData = this.getModel().getEntryEntity(ENTRYENTITY);
        // Rows are grouped by type, and only codes 1, 2 and 3 are summarized, so rows of any other
        // type enter no total; a code with no rows still goes through setSum, which removes its
        // row.
        Map<String, List<DynamicObject>> typeDataMap = entryData.stream()
                .collect(Collectors.groupingBy(o -> o.getString("type")));
        List<DynamicObject> zzjysb = typeDataMap.get("1");
        this.setSum(zzjysb, "1");
        List<DynamicObject> jdlkpkrk = typeDataMap.get("2");
        this.setSum(jdlkpkrk, "2");
        List<DynamicObject> djsybnysry = typeDataMap.get("3");
        this.setSum(djsybnysry, "3");
    }

    private void setSum(List<DynamicObject> collection, String type) {
        // Finds the type's summary row or creates one; in the empty case below, that row is
        // deleted again, so an absent type leaves no row behind.
        int index = this.findSumEntryIndex(type, true);
        String sumKey = TYPE_HJ_MAP.get(type);
        if (CollectionUtils.isNotEmpty(collection)) {
            BigDecimal jmedSum = BigDecimal.ZERO;
            this.getModel().beginInit();
            this.getModel().setValue("type1", type, index);
            this.getModel().setValue("cjrs", collection.size(), index);
            BigDecimal bndsykcjyfs = BigDecimal.ZERO;
            for (DynamicObject obj : collection) {
                // Sums the current-period amounts and the remaining months over the type's rows.
                jmedSum = jmedSum.add(obj.getBigDecimal("bqkcjjmed"));
                bndsykcjyfs = bndsykcjyfs.add(obj.getBigDecimal("bndsykcjyfs"));
            }
            this.getModel().setValue(sumKey, jmedSum);
            this.getModel().setValue("bqcjjmed", jmedSum, index);
            // The remaining-amount total is the summed months × dekcbzje / 12; for example, 10
            // months at 6000 give 5000.00.
            this.getModel().setValue("sywcjjmed", bndsykcjyfs.multiply((BigDecimal) this.getModel().getValue("dekcbzje")).divide(new BigDecimal("12"), 2, RoundingMode.HALF_UP), index);
            this.getModel().endInit();
            this.getModel().updateCache();
            this.getView().updateView(sumKey);
            this.getView().updateView("entryentity1");
        } else {
            // With no rows of this type, its header total becomes zero and its summary row is
            // removed.
            this.getModel().setValue(sumKey, BigDecimal.ZERO);
            this.getModel().deleteEntryRow("entryentity1", index);
        }
    }

    /**
     * Returns the first summary row whose type1 equals the code, or -1 if there is none; with
     * needCreate, a new blank row is appended and its index is returned instead of -1.
     */
    private int findSumEntryIndex(String type, boolean needCreate) {
        int count = this.getModel().getEntryRowCount("entryentity1");
        int index = -1;
        for (int i = 0; i < count; i++) {
            String type1 = (String) this.getModel().getValue("type1", i);
            if (type.equals(type1)) {
                index = i;
                break;
            }
        }
        if (needCreate && index == -1) {
            index = this.getModel().createNewEntryRow("entryentity1");
        }
        return index;
    }
}
