/*
 * Fills and recalculates a 25-row land appreciation tax return grid. Its rows are keyed by item
 * formulas and its amounts sit in three house-type columns plus a total column. When the project
 * or the period changes, propertyChanged validates the period and copies two area figures from the
 * newest matching record. initData then seeds the grid from the prior period's record, and calc
 * derives the opening values, keeping intermediate results in dataMap under row&column keys. Later
 * edits to an amount cell rewrite the dependent formula rows by row index; each such write
 * re-enters propertyChanged, so changes cascade down the table. A second entry, jmentry, links
 * house types to deduction types, and setJmse copies the payable tax into the relief row for
 * columns whose house type has a deduction of type 1.
 */
package kd.taxc.tdm.formplugin.landAppreciation;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.Donothing;
import kd.bos.entity.operate.Save;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.tdm.common.license.ExtendAbstractBillPlugin;
import kd.taxc.tdm.common.util.DateUtils;

import org.apache.commons.collections.CollectionUtils;

/**
 * Bill plugin that also registers itself as the F7 listener, so beforeF7Select can narrow the
 * project and deduction lookups.
 */
public class WpxssyxxFormPlugin extends ExtendAbstractBillPlugin implements BeforeF7SelectListener {

    private static String STARTDATE = "startdate";
    private static String ENDDATE = "enddate";
    private static String TDM_TDZZS_WPXSSWDJ = "tdm_tdzzs_wpxsswdj";
    private static final String TDZZSXM = "tdzzsxm";
    private static final String SBLIMIT = "sblimit";
    private static final String TAXDEDUCTION = "taxdeduction";
    private static final String ORG = "org";
    private static final String ENTRYENTITY = "entryentity";
    private static final String RELAC = "relac";

    private static final String PTZZ = "ptzz";
    private static final String FPTZZ = "fptzz";
    private static final String QTLXFC = "qtlxfc";
    private static final String HJ = "hj";

    /**
     * 表格行项目。
     */
    public static final List<String> ITEMTYPES = Lists.newArrayList("1=4", "2", "3", "4=2+3", "5", "6", "7", "8=11×12+13", "9",
            "10", "11=9+10", "12", "13=14+15+16+17", "14", "15", "16", "17", "18=1-8", "19=18÷8", "20", "21",
            "22=18×20-8×21", "23", "24", "25=22-23-24");

    /**
     * 需要计算的项目。
     */
    public static final List<String> CALACITEMTYPES = Lists.newArrayList("2", "3", "4=2+3", "1=4", "5", "6", "7","9", "10",
            "11=9+10", "12", "14", "15", "16", "17", "13=14+15+16+17", "8=11×12+13", "18=1-8", "19=18÷8", "20", "21",
            "22=18×20-8×21", "23", "24", "25=22-23-24");

    /**
     * 用于存储计算过程的中间结果。
     */
    private Map<String, BigDecimal> dataMap = new HashMap<>();

    /**
     * Row labels keyed by the itemno strings of ITEMTYPES, loaded through ResManager once when the
     * class is initialised; initData writes them into the project column, so each key in ITEMTYPES
     * needs an entry here or that row's label is null.
     */
    private static final Map<String, String> CcTypeMap = new HashMap<String, String>() {
        {
            put("1=4", ResManager.loadKDString("一、转让房地产收入总额", "WpxssyxxFormPlugin_33", "taxc-tdm-formplugin", new Object[0]));
            put("2", ResManager.loadKDString("1.清算后上期末累计转让收入", "WpxssyxxFormPlugin_34", "taxc-tdm-formplugin", new Object[0]));
            put("3", ResManager.loadKDString("2.本期转让收入", "WpxssyxxFormPlugin_35", "taxc-tdm-formplugin", new Object[0]));
            put("4=2+3", ResManager.loadKDString("3.清算后本期末累计转让收入", "WpxssyxxFormPlugin_36", "taxc-tdm-formplugin", new Object[0]));
            put("5", ResManager.loadKDString("其中：货币收入", "WpxssyxxFormPlugin_37", "taxc-tdm-formplugin", new Object[0]));
            put("6", ResManager.loadKDString("      实物收入及其他收入", "WpxssyxxFormPlugin_38", "taxc-tdm-formplugin", new Object[0]));
            put("7", ResManager.loadKDString("      视同销售收入", "WpxssyxxFormPlugin_39", "taxc-tdm-formplugin", new Object[0]));
            put("8=11×12+13", ResManager.loadKDString("二、扣除项目金额合计", "WpxssyxxFormPlugin_40", "taxc-tdm-formplugin", new Object[0]));
            put("9", ResManager.loadKDString("1.清算后上期末累计转让面积", "WpxssyxxFormPlugin_41", "taxc-tdm-formplugin", new Object[0]));
            put("10", ResManager.loadKDString("2.本期转让面积", "WpxssyxxFormPlugin_42", "taxc-tdm-formplugin", new Object[0]));
            put("11=9+10", ResManager.loadKDString("3.清算后本期末累计转让面积", "WpxssyxxFormPlugin_43", "taxc-tdm-formplugin", new Object[0]));
            put("12", ResManager.loadKDString("4.单位成本费用\u00a0", "WpxssyxxFormPlugin_44", "taxc-tdm-formplugin", new Object[0]));
            put("13=14+15+16+17", ResManager.loadKDString("5.本次与转让房地产有关的税金", "WpxssyxxFormPlugin_45", "taxc-tdm-formplugin", new Object[0]));
            put("14", ResManager.loadKDString("其中：营业税", "WpxssyxxFormPlugin_46", "taxc-tdm-formplugin", new Object[0]));
            put("15", ResManager.loadKDString("      城市维护建设税", "WpxssyxxFormPlugin_47", "taxc-tdm-formplugin", new Object[0]));
            put("16", ResManager.loadKDString("      教育费附加", "WpxssyxxFormPlugin_48", "taxc-tdm-formplugin", new Object[0]));
            put("17", ResManager.loadKDString("      地方教育费附加", "WpxssyxxFormPlugin_49", "taxc-tdm-formplugin", new Object[0]));
            put("18=1-8", ResManager.loadKDString("三、增值额", "WpxssyxxFormPlugin_50", "taxc-tdm-formplugin", new Object[0]));
            put("19=18÷8", ResManager.loadKDString("四、增值额与扣除项目金额之比（%）", "WpxssyxxFormPlugin_51", "taxc-tdm-formplugin", new Object[0]));
            put("20", ResManager.loadKDString("五、适用税率（核定征收率）（%）", "WpxssyxxFormPlugin_52", "taxc-tdm-formplugin", new Object[0]));
            put("21", ResManager.loadKDString("六、速算扣除系数（%）", "WpxssyxxFormPlugin_53", "taxc-tdm-formplugin", new Object[0]));
            put("22=18×20-8×21", ResManager.loadKDString("七、应缴土地增值税税额", "WpxssyxxFormPlugin_54", "taxc-tdm-formplugin", new Object[0]));
            put("23", ResManager.loadKDString("八、减免税额", "WpxssyxxFormPlugin_55", "taxc-tdm-formplugin", new Object[0]));
            put("24", ResManager.loadKDString("九、已缴土地增值税税额", "WpxssyxxFormPlugin_56", "taxc-tdm-formplugin", new Object[0]));
            put("25=22-23-24", ResManager.loadKDString("十、应补（退）土地增值税税额", "WpxssyxxFormPlugin_57", "taxc-tdm-formplugin", new Object[0]));
        }
    };
    /**
     * Zero-based row indexes of the formula rows (items 1, 4, 8, 11, 13, 18, 19, 22 and 25), whose
     * three amount cells are locked because code fills them.
     */
    private static final List<Integer> CANNOTEDIT = Lists.newArrayList(0, 3, 7, 10, 12, 17, 18, 21, 24);
    /**
     * The three amount columns; a change to any of them triggers the linked recalculation, and the
     * same keys are the house-type values stored in jmentry's houtype field.
     */
    public static final List<String> NEEDLD = Lists.newArrayList(PTZZ, FPTZZ, QTLXFC);

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // The project lookup and the deduction lookup both route their beforeF7Select to this
        // plugin.
        BasedataEdit contract = (BasedataEdit) this.getControl(TDZZSXM);
        contract.addBeforeF7SelectListener(this);

        BasedataEdit taxdeduction = (BasedataEdit) this.getControl(TAXDEDUCTION);
        taxdeduction.addBeforeF7SelectListener(this);

        // Clicks on this toolbar's items reach itemClick.
        this.addItemClickListeners(new String[]{"advcontoolbarap1"});
    }

    private void setCannotEdit() {
        // Disables the ptzz, fptzz and qtlxfc cells of each locked row; it is called after data
        // binding and again at the end of initData, once the rebuilt rows exist.
        CANNOTEDIT.forEach(s -> this.getView().setEnable(false, s, PTZZ, FPTZZ, QTLXFC));
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        DynamicObjectCollection entryentity = this.getModel().getEntryEntity(ENTRYENTITY);

        // Only these two toolbar items trigger a relief recalculation, and only when the grid has
        // rows, since setJmse reads row 21 of each column.
        if (("advconbaritemap11".equals(evt.getItemKey()) || "advconbaritemap2".equals(evt.getItemKey()))
                && CollectionUtils.isNotEmpty(entryentity)) {
            this.setJmse();
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        // Reapplies the formula-row locks whenever data is bound to the view.
        this.setCannotEdit();
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String name = e.getProperty().getName();
        // 所属期变更时校验日期，带出面积并重新初始化分录
        if (STARTDATE.equals(name) || ENDDATE.equals(name)) {
            Date startDate = (Date) this.getModel().getValue(STARTDATE);
            Date enddate = (Date) this.getModel().getValue(ENDDATE);

            // Comparing the start date with the first day of its own month rejects any other day;
            // each failed check returns before the lookup and initData, so the grid is left as it
            // was.
            if (startDate != null && DateUtils.getFirstDateOfMonth(startDate).compareTo(startDate) != 0) {
                this.getView()
                        .showErrorNotification(ResManager.loadKDString("所属税期起必须是月初1号。",
                                "WpxssyxxFormPlugin_25", "taxc-tdm-formplugin", new Object[0]));
                return;
            }
            // The end date is compared as formatted text with the last day of its month, so any
            // other day fails.
            if (enddate != null && !DateUtils.format(enddate)
                    .equals(DateUtils.format(DateUtils.getLastDateOfMonth(enddate)))) {
                this.getView()
                        .showErrorNotification(ResManager.loadKDString("所属税期止必须是月末最后1天。",
                                "WpxssyxxFormPlugin_26", "taxc-tdm-formplugin", new Object[0]));
                return;
            }
            // With both dates set, the span must pass either the month check or the season check
            // in DateUtils.
            if (startDate != null && enddate != null && !DateUtils.validDateRange("month", startDate, enddate)
                    && !DateUtils.validDateRange("season", startDate, enddate)) {
                this.getView()
                        .showErrorNotification(ResManager.loadKDString("所属税期起止需为一个月或者一个季度。",
                                "WpxssyxxFormPlugin_27", "taxc-tdm-formplugin", new Object[0]));
                return;
            }

            DynamicObject org = (DynamicObject) this.getModel().getValue(ORG);
            DynamicObject tdzzsxm = (DynamicObject) this.getModel().getValue(TDZZSXM);

            // The area lookup and the rebuild need the period, the project and the organisation;
            // while any is missing, the area fields and the grid stay unchanged.
            if (startDate != null && enddate != null && tdzzsxm != null && org != null) {
                QFilter tdzzsxmFilter = new QFilter(TDZZSXM, "=", tdzzsxm.get("id"));
                // Month numbers are subtracted directly, so a one-month period gives 0 and a
                // quarter gives 2, which selects the filing cycle of the record; any other
                // difference leaves the cycle filter null.
                int monthDiff = Math.abs(DateUtils.getMonthOfDate(enddate) - DateUtils.getMonthOfDate(startDate));
                QFilter sblimitFilter = null;
                if (monthDiff == 0) {
                    sblimitFilter = new QFilter(SBLIMIT, "=", "month");
                } else if (monthDiff == 2) {
                    sblimitFilter = new QFilter(SBLIMIT, "=", "season");
                }
                // Records of this project ending no later than the end of the chosen month, newest
                // first and limited to one, so a record for the current period itself also
                // qualifies.
                QFilter endDateFilter = new QFilter(ENDDATE, "<=", DateUtils.getLastDateOfMonth(enddate));

                DynamicObjectCollection dynamicObjects = QueryServiceHelper.query(TDM_TDZZS_WPXSSWDJ, "zksmj,qssysmj",
                        new QFilter[]{tdzzsxmFilter, sblimitFilter, endDateFilter}, "enddate desc", 1);
                // Copies zksmj and qssysmj from that record, or zeroes both when none is found.
                if (CollectionUtils.isNotEmpty(dynamicObjects)) {
                    this.getModel().setValue("zksmj", dynamicObjects.get(0).get("zksmj"));
                    this.getModel().setValue("qssysmj", dynamicObjects.get(0).get("qssysmj"));
                } else {
                    this.getModel().setValue("zksmj", BigDecimal.ZERO);
                    this.getModel().setValue("qssysmj", BigDecimal.ZERO);
                }

                // Rebuilds the grid from the previous period, which discards any values typed into
                // it.
                this.initData(startDate, enddate,
                        org, tdzzsxm);
            }
        }
        // 项目变更，按其缴税期限重置所属期
        if (TDZZSXM.equals(name)) {
            DynamicObject tdzzsxm = (DynamicObject) this.getModel().getValue(TDZZSXM);
            // Clearing the project clears both dates and all grid rows.
            if (tdzzsxm == null) {
                this.getModel().setValue(STARTDATE, null);
                this.getModel().setValue(ENDDATE, null);
                this.getModel().getEntryEntity(ENTRYENTITY).clear();
            } else {
                Date startdate;
                Date enddate;
                String paymentdeadline = tdzzsxm.getString("paymentdeadline");
                // A season filing cycle defaults the period to the season containing the date
                // three months before today; any other value defaults to the month before today.
                if ("season".equals(paymentdeadline)) {
                    Date beforeDate = DateUtils.addMonth(new Date(), -3);
                    startdate = DateUtils.getFirstDateOfSeason(beforeDate);
                    enddate = DateUtils.getLastDateOfMonth2(DateUtils.getLastDateOfSeason(beforeDate));
                } else {
                    Date beforeDate = DateUtils.addMonth(new Date(), -1);
                    startdate = DateUtils.getFirstDateOfMonth(beforeDate);
                    enddate = DateUtils.getLastDateOfMonth2(beforeDate);
                }
                // The end date is cleared before the start date is set. Each setValue re-enters
                // propertyChanged, so the start-date change sees no end date and skips the end
                // check, the range check and the rebuild. Only the final end-date change validates
                // and rebuilds, using both new dates; otherwise the new start would be checked
                // against the old end.
                this.getModel().setValue(ENDDATE, null);
                this.getModel().setValue(STARTDATE, startdate);
                this.getModel().setValue(ENDDATE, enddate);
            }
        }

        // 修改分录金额列时，联动计算相关行
        if (NEEDLD.contains(name)) {
            // Only the first change in the set is used; its row index equals the item number minus
            // one, and its new value feeds the formulas below.
            ChangeData changeData = e.getChangeSet()[0];
            int rowIndex = changeData.getRowIndex();
            BigDecimal newValue = (BigDecimal) changeData.getNewValue();

            // 4=2+3
            if (rowIndex == 1) {
                BigDecimal ptzz = (BigDecimal) this.getModel().getValue(name, 2);
                this.getModel().setValue(name, newValue.add(ptzz), 3);
            }
            if (rowIndex == 2) {
                BigDecimal ptzz = (BigDecimal) this.getModel().getValue(name, 1);
                this.getModel().setValue(name, newValue.add(ptzz), 3);
            }
            // The write to row 3 raises its own change, which copies item 4 into item 1; that
            // write in turn drives the item 18 and ratio updates below.
            if (rowIndex == 3) {
                this.getModel().setValue(name, newValue, 0);
            }
            // Rows 8 and 9 (items 9 and 10) feed row 10 (item 11); that write re-enters and
            // updates item 8.
            if (rowIndex == 8) {// 本期末累计转让面积
                BigDecimal ptzz = (BigDecimal) this.getModel().getValue(name, 9);
                this.getModel().setValue(name, newValue.add(ptzz), 10);
            }
            if (rowIndex == 9) {// 本期末累计转让面积
                BigDecimal ptzz = (BigDecimal) this.getModel().getValue(name, 8);
                this.getModel().setValue(name, newValue.add(ptzz), 10);
            }
            // All four tax rows are read back from the model rather than taken from newValue, so
            // the edited row's value is included through the model.
            if (rowIndex == 13 || rowIndex == 14 || rowIndex == 15 || rowIndex == 16) {// 与转让房地产有关的税金
                BigDecimal ptzz13 = (BigDecimal) this.getModel().getValue(name, 13);
                BigDecimal ptzz14 = (BigDecimal) this.getModel().getValue(name, 14);
                BigDecimal ptzz15 = (BigDecimal) this.getModel().getValue(name, 15);
                BigDecimal ptzz16 = (BigDecimal) this.getModel().getValue(name, 16);
                this.getModel().setValue(name, ptzz13.add(ptzz14).add(ptzz15).add(ptzz16), 12);
            }
            // Item 8 is item 11 times item 12 plus item 13, covering a change to any of the three;
            // the write to row 7 then re-enters for the item 18, ratio and tax updates.
            if (rowIndex == 10 || rowIndex == 11 || rowIndex == 12) {// 扣除项目金额合计
                BigDecimal ptzz10 = (BigDecimal) this.getModel().getValue(name, 10);
                BigDecimal ptzz11 = (BigDecimal) this.getModel().getValue(name, 11);
                BigDecimal ptzz12 = (BigDecimal) this.getModel().getValue(name, 12);
                this.getModel().setValue(name, ptzz10.multiply(ptzz11).add(ptzz12), 7);
            }
            // Item 18 is item 1 minus item 8.
            if (rowIndex == 0 || rowIndex == 7) {// 增值额
                BigDecimal ptzz0 = (BigDecimal) this.getModel().getValue(name, 0);
                BigDecimal ptzz7 = (BigDecimal) this.getModel().getValue(name, 7);
                this.getModel().setValue(name, ptzz0.subtract(ptzz7), 17);
            }
            // Item 19 is item 18 over item 8 as a percentage: divided at scale 6, times 100,
            // rounded to scale 4. The result picks the rate (row 19) and the quick deduction (row
            // 20) by band; for example, 300 over 200 gives 150.0000, which falls in the 100-to-200
            // band and yields 50 and 15. A zero item 8 sets only the ratio to zero and leaves the
            // rate and deduction as they were.
            if (rowIndex == 17 || rowIndex == 7) {// 增值额与扣除项目金额之比（%）
                BigDecimal ptzz7 = (BigDecimal) this.getModel().getValue(name, 7);
                BigDecimal ptzz17 = (BigDecimal) this.getModel().getValue(name, 17);
                if (BigDecimal.ZERO.compareTo(ptzz7) != 0) {
                    BigDecimal rate =
                            ptzz17.divide(ptzz7, 6, BigDecimal.ROUND_HALF_UP).multiply(BigDecimal.valueOf(100))
                                    .setScale(4, BigDecimal.ROUND_HALF_UP);
                    if (rate.compareTo(BigDecimal.valueOf(50)) <= 0) {
                        this.getModel().setValue(name, BigDecimal.valueOf(30), 19);
                        this.getModel().setValue(name, BigDecimal.ZERO, 20);
                    } else if (rate.compareTo(BigDecimal.valueOf(100)) <= 0) {
                        this.getModel().setValue(name, BigDecimal.valueOf(40), 19);
                        this.getModel().setValue(name, BigDecimal.valueOf(5), 20);
                    } else if (rate.compareTo(BigDecimal.valueOf(200)) <= 0) {
                        this.getModel().setValue(name, BigDecimal.valueOf(50), 19);
                        this.getModel().setValue(name, BigDecimal.valueOf(15), 20);
                    } else {
                        this.getModel().setValue(name, BigDecimal.valueOf(60), 19);
                        this.getModel().setValue(name, BigDecimal.valueOf(35), 20);
                    }
                    this.getModel().setValue(name, rate, 18);
                } else {
                    this.getModel().setValue(name, BigDecimal.ZERO, 18);
                }
            }
            // Item 22 is (item 18 × item 20 − item 8 × item 21) ÷ 100, rounded to 2 places; with
            // the figures above, (300 × 50 − 200 × 15) ÷ 100 = 120.00. Here a negative result is
            // kept as it is.
            if (rowIndex == 17 || rowIndex == 19 || rowIndex == 7 || rowIndex == 20) {
                // 应缴土地增值税税额
                BigDecimal ptzz17 = (BigDecimal) this.getModel().getValue(name, 17);
                BigDecimal ptzz7 = (BigDecimal) this.getModel().getValue(name, 7);
                BigDecimal ptzz19 = (BigDecimal) this.getModel().getValue(name, 19);
                BigDecimal ptzz20 = (BigDecimal) this.getModel().getValue(name, 20);
                BigDecimal ptzz21 = ptzz17.multiply(ptzz19).subtract(ptzz7.multiply(ptzz20))
                        .divide(BigDecimal.valueOf(100)).setScale(2, BigDecimal.ROUND_HALF_UP);
                this.getModel().setValue(name, ptzz21, 21);
            }

            // Item 25 is item 22 minus items 23 and 24.
            if (rowIndex == 21 || rowIndex == 22 || rowIndex == 23) {
                BigDecimal ptzz21 = (BigDecimal) this.getModel().getValue(name, 21);
                BigDecimal ptzz22 = (BigDecimal) this.getModel().getValue(name, 22);
                BigDecimal ptzz23 = (BigDecimal) this.getModel().getValue(name, 23);
                BigDecimal ptzz25 = ptzz21.subtract(ptzz22).subtract(ptzz23);
                this.getModel().setValue(name, ptzz25, 24);
            }

            // 应缴税额变更时，按减免类型重置减免税额
            if (rowIndex == 21) {
                DynamicObjectCollection jmentry = this.getModel().getEntryEntity("jmentry");
                Optional<DynamicObject> houtype =
                        jmentry.stream().filter(s -> name.equals(s.get("houtype"))).findFirst();
                if (houtype.isPresent()) {
                    DynamicObject taxdeduction = houtype.get().getDynamicObject(TAXDEDUCTION);
                    if (taxdeduction != null && "1".equals(taxdeduction.get("deductiontype"))) {
                        if (BigDecimal.ZERO.compareTo(newValue) < 0) {
                            this.getModel().setValue(name, newValue, 22);
                        } else {
                            this.getModel().setValue(name, BigDecimal.ZERO, 22);
                        }

                    }
                }
            }

            // 如果不是单位成本费用、增值比例、税率、速算扣除系数 则需要计算合计
            if (rowIndex != 11 && rowIndex != 18 && rowIndex != 19 && rowIndex != 20) {
                // The row total is rounded to 2 places; the four excluded rows keep the "--"
                // written by initData.
                BigDecimal ptzz = (BigDecimal) this.getModel().getValue(PTZZ, rowIndex);
                BigDecimal fptzz = (BigDecimal) this.getModel().getValue(FPTZZ, rowIndex);
                BigDecimal qtlxfc = (BigDecimal) this.getModel().getValue(QTLXFC, rowIndex);
                this.getModel().setValue(HJ, ptzz.add(fptzz).add(qtlxfc).setScale(2, BigDecimal.ROUND_HALF_UP), rowIndex);
            }
        }

        // 如果选择分录的房屋类型或者分录中减免类型，需要重新计算
        if ("houtype".equals(name) || TAXDEDUCTION.equals(name)) {
            this.setJmse();
        }
    }

    /**
     * Recomputes item 23 (row 22) for every amount column from the current jmentry rows and item
     * 22 (row 21). For example, if any jmentry row has houtype ptzz with a type-1 deduction and
     * ptzz item 22 is 120.00, ptzz item 23 becomes 120.00. A zero or negative item 22, or no
     * matching row, sets it to zero; any matching row qualifies, not only the first.
     */
    private void setJmse() {
        DynamicObjectCollection jmentry = this.getModel().getEntryEntity("jmentry");

        for (String fwlx : NEEDLD) {
            // Counts rows of this house type whose deduction is set, reading deductiontype through
            // the taxdeduction.deductiontype property path.
            Integer count = Math.toIntExact(jmentry.stream().filter(s -> fwlx.equals(s.get("houtype")))
                    .filter(b -> b.getDynamicObject(TAXDEDUCTION) != null
                            && "1".equals(b.get("taxdeduction.deductiontype")))
                    .count());
            BigDecimal value = (BigDecimal) this.getModel().getValue(fwlx, 21);
            // Writing row 22 re-enters propertyChanged, which updates item 25 and the row total.
            if (count.intValue() > 0 && BigDecimal.ZERO.compareTo(value) < 0) {
                this.getModel().setValue(fwlx, value, 22);
            } else {
                this.getModel().setValue(fwlx, BigDecimal.ZERO, 22);
            }
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        String name = beforeF7SelectEvent.getProperty().getName();
        // Projects are limited to the selected organisation through their taxorg field; without an
        // organisation the lookup is cancelled with a tip.
        if (TDZZSXM.equals(name)) {
            DynamicObject org = (DynamicObject) this.getModel().getValue(ORG);
            if (org != null) {
                beforeF7SelectEvent
                        .addCustomQFilter(new QFilter("taxorg", "=", org.getLong("id")));
            } else {
                beforeF7SelectEvent.setCancel(true);
                this.getView()
                        .showTipNotification(ResManager.loadKDString("请选择税务组织。",
                                "WpxssyxxFormPlugin_28", "taxc-tdm-formplugin", new Object[0]));
            }
        }

        // Deductions are offered only when their validity covers the whole period: they must start
        // on or before the period start and either have no end or end on or after the period end.
        if (TAXDEDUCTION.equals(name)) {

            Date startDate = (Date) this.getModel().getValue(STARTDATE);
            Date endDate = (Date) this.getModel().getValue(ENDDATE);
            if (startDate != null && endDate != null) {
                beforeF7SelectEvent
                        .addCustomQFilter(new QFilter(STARTDATE, "<=", startDate));
                beforeF7SelectEvent.addCustomQFilter(
                        new QFilter(ENDDATE, "is null", null).or(new QFilter(ENDDATE, ">=", endDate)));
            } else {
                beforeF7SelectEvent.setCancel(true);
                this.getView()
                        .showTipNotification(ResManager.loadKDString("请先填写所属期",
                                "WpxssyxxFormPlugin_29", "taxc-tdm-formplugin", new Object[0]));
            }

        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        // Before each save, every one of the 25 rows gets updaco set to 1.
        if (args.getSource() instanceof Save) {
            for (int i = 0; i < ITEMTYPES.size(); i++) {
                this.getModel().setValue("updaco", "1", i);
            }
        }
        if (args.getSource() instanceof Donothing) {
            Donothing source = (Donothing) args.getSource();
            // The recalculate operation changes nothing itself; it only asks for confirmation, and
            // the rebuild runs in confirmCallBack under the relac callback id.
            if (RELAC.equals(source.getOperateKey())) {
                ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener(RELAC, this);
                // Button captions are keyed by MessageBoxResult value, so the Yes and No buttons
                // show localised labels.
                Map<Integer, String> btnNameMaps = new HashMap<>(2);
                btnNameMaps.put(MessageBoxResult.No.getValue(),
                        ResManager.loadKDString("取消", "WpxssyxxFormPlugin_30", "taxc-tdm-formplugin", new Object[0]));
                btnNameMaps.put(MessageBoxResult.Yes.getValue(),
                        ResManager.loadKDString("确定", "WpxssyxxFormPlugin_31", "taxc-tdm-formplugin", new Object[0]));
                MessageBoxOptions options = MessageBoxOptions.YesNo;
                String msg = ResManager.loadKDString("重新计算将导致原有数据（包括手工调整的数据）被清空且重新计算，是否要执行此操作？",
                        "WpxssyxxFormPlugin_32", "taxc-tdm-formplugin", new Object[0]);
                this.getView().showConfirm(msg, "", options, ConfirmTypes.Save, confirmCallBacks, btnNameMaps);
            }
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {
        String callBackId = e.getCallBackId();

        // Only a Yes answer to the relac prompt rebuilds; the relief entry is emptied first, then
        // the grid is reseeded from the current period, organisation and project, discarding
        // manual edits.
        if (RELAC.equals(callBackId) && e.getResult() == MessageBoxResult.Yes) {

            IDataModel model = this.getModel();
            model.deleteEntryData("jmentry");

            this.initData((Date) model.getValue(STARTDATE), (Date) model.getValue(ENDDATE),
                    (DynamicObject) model.getValue(ORG), (DynamicObject) model.getValue(TDZZSXM));
        }
    }

    /**
     * Reseeds the grid. It clears dataMap, fetches the newest earlier record of the same project,
     * organisation and filing cycle, derives opening values with calc, then rewrites all 25 rows.
     * If any argument is null or no earlier record exists, every amount starts at zero.
     */
    private void initData(Date startdate, Date enddate, DynamicObject org,
                          DynamicObject tdzzsxm) {
        dataMap.clear();

        DynamicObjectCollection entryentity = new DynamicObjectCollection();

        if (org != null && startdate != null && enddate != null && tdzzsxm != null) {
            // 根据项目、组织、期限取 enddate 之前的最近一期
            QFilter limitFilter = new QFilter(SBLIMIT, "=", tdzzsxm.get("paymentdeadline"));

            QFilter orgFilter = new QFilter(ORG, "=", org.get("id"));
            QFilter endDateFilter = new QFilter(ENDDATE, "<", enddate);
            QFilter tdzzsxmFilter = new QFilter(TDZZSXM, "=", tdzzsxm.get("id"));
            DynamicObjectCollection dynamicObjects = QueryServiceHelper.query(TDM_TDZZS_WPXSSWDJ, "id",
                    new QFilter[]{limitFilter, orgFilter, endDateFilter, tdzzsxmFilter}, "enddate desc", 1);

            if (CollectionUtils.isNotEmpty(dynamicObjects)) {
                // The query returns only the id, so the full record is loaded to reach its grid
                // rows.
                DynamicObject object = BusinessDataServiceHelper.loadSingle(dynamicObjects.get(0).get("id"),
                        TDM_TDZZS_WPXSSWDJ);
                entryentity = object.getDynamicObjectCollection(ENTRYENTITY);
                calc(entryentity);
            }
        }

        IDataModel model = this.getModel();
        // The rows are rebuilt between beginInit and endInit, so the values written here do not
        // raise the linked recalculation in propertyChanged; updateView then refreshes the grid.
        this.getModel().beginInit();
        model.deleteEntryData(ENTRYENTITY);
        // One row per item in ITEMTYPES order, so row index i holds item i+1; CALACITEMTYPES lists
        // the same items, so its size matches.
        model.batchCreateNewEntryRow(ENTRYENTITY, CALACITEMTYPES.size());
        String hj;
        // 初始化数据
        for (int i = 0; i < ITEMTYPES.size(); i++) {
            // project gets the localised label and itemno the formula key, which calc matches by
            // text when this record later serves as the prior period.
            model.setValue("project", CcTypeMap.get(ITEMTYPES.get(i)), i);
            model.setValue("itemno", ITEMTYPES.get(i), i);
            BigDecimal ptzz = BigDecimal.ZERO;
            BigDecimal fptzz = BigDecimal.ZERO;
            BigDecimal qtlxfc = BigDecimal.ZERO;
            // Without an earlier grid, dataMap is empty, so the zeros are kept instead of reading
            // missing keys.
            if (CollectionUtils.isNotEmpty(entryentity)) {
                ptzz = dataMap.get(this.getKey(i, PTZZ));
                fptzz = dataMap.get(this.getKey(i, FPTZZ));
                qtlxfc = dataMap.get(this.getKey(i, QTLXFC));
            }
            // Unit cost, ratio, rate and quick deduction are not summed across columns, so their
            // total shows "--".
            if (i != 11 && i != 18 && i != 19 && i != 20) {
                hj = ptzz.add(fptzz).add(qtlxfc).setScale(2, BigDecimal.ROUND_HALF_UP).toString();
            } else {
                hj = "--";
            }
            model.setValue(PTZZ, ptzz, i);
            model.setValue(FPTZZ, fptzz, i);
            model.setValue(QTLXFC, qtlxfc, i);
            model.setValue(HJ, hj, i);
        }
        this.getModel().endInit();
        this.getView().updateView(ENTRYENTITY);

        // The newly created rows need their formula cells locked again.
        this.setCannotEdit();
    }

    /**
     * Fills dataMap for every item from the prior period's rows. Items are visited in
     * CALACITEMTYPES order so each formula finds its inputs already stored; moving an item ahead
     * of its inputs makes dataMap.get return null. Items 3, 5 to 7, 10, 13 to 17 and 23 are not
     * handled below.
     */
    private void calc(DynamicObjectCollection entryentity) {
        for (String item : CALACITEMTYPES) {
            // 按计算顺序由上一期分录推算本期初始值，未处理的项目为零
            int i = ITEMTYPES.indexOf(item);
            BigDecimal ptzz = BigDecimal.ZERO;
            BigDecimal fptzz = BigDecimal.ZERO;
            BigDecimal qtlxfc = BigDecimal.ZERO;

            // 2 4 1 取上期 4=2+3 行
            if ("2".equals(item) || "4=2+3".equals(item) || "1=4".equals(item)) {
                // Items 1, 2 and 4 all open at the prior period's item 4; for example, a prior
                // ptzz of 1000 puts 1000 in all three rows. findFirst().get() needs the prior grid
                // to contain that itemno, otherwise it throws NoSuchElementException.
                DynamicObject object = entryentity.stream().filter(s -> s.get("itemno").equals("4=2+3")).findFirst()
                        .get();
                ptzz = object.getBigDecimal(PTZZ);
                fptzz = object.getBigDecimal(FPTZZ);
                qtlxfc = object.getBigDecimal(QTLXFC);
            }

            // 9 11 取上期 11=9+10 行
            if ("9".equals(item) || "11=9+10".equals(item)) {
                // The prior cumulative area (item 11) opens both item 9 and item 11.
                DynamicObject object =
                        entryentity.stream().filter(s -> s.get("itemno").equals("11=9+10")).findFirst().get();
                ptzz = object.getBigDecimal(PTZZ);
                fptzz = object.getBigDecimal(FPTZZ);
                qtlxfc = object.getBigDecimal(QTLXFC);
            }

            // 12 取上期数据
            if ("12".equals(item)) {
                // The unit cost carries over from the prior period unchanged.
                DynamicObject object = entryentity.stream().filter(s -> s.get("itemno").equals("12")).findFirst().get();
                ptzz = object.getBigDecimal(PTZZ);
                fptzz = object.getBigDecimal(FPTZZ);
                qtlxfc = object.getBigDecimal(QTLXFC);

            }

            // 8 等于 11×12（13 此处为零）
            if ("8=11×12+13".equals(item)) {
                // Row 10 is item 11 and row 11 is item 12, both stored earlier in this loop.
                ptzz = dataMap.get(this.getKey(10, PTZZ)).multiply(dataMap.get(this.getKey(11, PTZZ)));
                fptzz = dataMap.get(this.getKey(10, FPTZZ)).multiply(dataMap.get(this.getKey(11, FPTZZ)));
                qtlxfc = dataMap.get(this.getKey(10, QTLXFC)).multiply(dataMap.get(this.getKey(11, QTLXFC)));
            }

            // 18 =1-8
            if ("18=1-8".equals(item)) {
                // Rows 0 and 7 hold items 1 and 8.
                ptzz = dataMap.get(this.getKey(0, PTZZ)).subtract(dataMap.get(this.getKey(7, PTZZ)));
                fptzz = dataMap.get(this.getKey(0, FPTZZ)).subtract(dataMap.get(this.getKey(7, FPTZZ)));
                qtlxfc = dataMap.get(this.getKey(0, QTLXFC)).subtract(dataMap.get(this.getKey(7, QTLXFC)));
            }

            // 19 =18÷8
            if ("19=18÷8".equals(item)) {
                // A zero item 8 gives a zero ratio instead of dividing. Only the ptzz ratio is
                // rounded to scale 4; the other two columns keep the scale of the multiplied
                // quotient.
                BigDecimal ptzz18 = dataMap.get(this.getKey(17, PTZZ));
                BigDecimal ptzz8 = dataMap.get(this.getKey(7, PTZZ));
                ptzz = BigDecimal.ZERO.compareTo(ptzz8) == 0 ? BigDecimal.ZERO
                        : ptzz18.divide(ptzz8, 6, BigDecimal.ROUND_HALF_UP).multiply(BigDecimal.valueOf(100))
                        .setScale(4, BigDecimal.ROUND_HALF_UP);
                BigDecimal fptzz18 = dataMap.get(this.getKey(17, FPTZZ));
                BigDecimal fptzz8 = dataMap.get(this.getKey(7, FPTZZ));
                fptzz = BigDecimal.ZERO.compareTo(fptzz8) == 0 ? BigDecimal.ZERO
                        : fptzz18.divide(fptzz8, 6, BigDecimal.ROUND_HALF_UP).multiply(BigDecimal.valueOf(100));
                BigDecimal qtlxfc18 = dataMap.get(this.getKey(17, QTLXFC));
                BigDecimal qtlxfc8 = dataMap.get(this.getKey(7, QTLXFC));
                qtlxfc = BigDecimal.ZERO.compareTo(qtlxfc8) == 0 ? BigDecimal.ZERO
                        : qtlxfc18.divide(qtlxfc8, 6, BigDecimal.ROUND_HALF_UP).multiply(BigDecimal.valueOf(100));
            }

            // 20 21 按增值额比例确定税率和速算扣除系数
            if ("20".equals(item) || "21".equals(item)) {
                // Both items read this column's ratio from row 18, which was stored just before
                // them.
                ptzz = getRate(PTZZ, item);
                fptzz = getRate(FPTZZ, item);
                qtlxfc = getRate(QTLXFC, item);

            }
            // 22等于18*20-8*21，小于零取零
            if ("22=18×20-8×21".equals(item)) {
                BigDecimal ptzz17 = dataMap.get(this.getKey(17, PTZZ));
                BigDecimal ptzz7 = dataMap.get(this.getKey(7, PTZZ));
                BigDecimal ptzz19 = dataMap.get(this.getKey(19, PTZZ));
                BigDecimal ptzz20 = dataMap.get(this.getKey(20, PTZZ));
                // The negative floor differs from propertyChanged: for example, an item 18 of −100
                // with rate 30 and deduction 0 gives −30.00, which is stored as 0.
                BigDecimal ptzzresult = ptzz17.multiply(ptzz19).subtract(ptzz7.multiply(ptzz20))
                        .divide(BigDecimal.valueOf(100)).setScale(2, BigDecimal.ROUND_HALF_UP);
                ptzz = BigDecimal.ZERO.compareTo(ptzzresult) > 0 ? BigDecimal.ZERO : ptzzresult;
                BigDecimal fptzz17 = dataMap.get(this.getKey(17, FPTZZ));
                BigDecimal fptzz7 = dataMap.get(this.getKey(7, FPTZZ));
                BigDecimal fptzz19 = dataMap.get(this.getKey(19, FPTZZ));
                BigDecimal fptzz20 = dataMap.get(this.getKey(20, FPTZZ));
                BigDecimal fptzzresult = fptzz17.multiply(fptzz19).subtract(fptzz7.multiply(fptzz20))
                        .divide(BigDecimal.valueOf(100)).setScale(2, BigDecimal.ROUND_HALF_UP);
                fptzz = BigDecimal.ZERO.compareTo(fptzzresult) > 0 ? BigDecimal.ZERO : fptzzresult;
                BigDecimal qtlxfc17 = dataMap.get(this.getKey(17, QTLXFC));
                BigDecimal qtlxfc7 = dataMap.get(this.getKey(7, QTLXFC));
                BigDecimal qtlxfc19 = dataMap.get(this.getKey(19, QTLXFC));
                BigDecimal qtlxfc20 = dataMap.get(this.getKey(20, QTLXFC));
                BigDecimal qtlxfcresult = qtlxfc17.multiply(qtlxfc19).subtract(qtlxfc7.multiply(qtlxfc20))
                        .divide(BigDecimal.valueOf(100)).setScale(2, BigDecimal.ROUND_HALF_UP);
                qtlxfc = BigDecimal.ZERO.compareTo(qtlxfcresult) > 0 ? BigDecimal.ZERO : qtlxfcresult;
            }

            // 24 上期s25小于零时取上期s24，否则取上期s24+s25
            if ("24".equals(item)) {
                // The prior items 24 and 25 are found by itemno; for example, a prior item 24 of
                // 200 with a prior item 25 of −50 gives 200, and with 30 gives 230.
                DynamicObject object = entryentity.stream().filter(s -> s.get("itemno").equals("25=22-23-24")).findFirst()
                        .get();
                DynamicObject object2 = entryentity.stream().filter(s -> s.get("itemno").equals("24")).findFirst().get();
                // 上期s25小于零时取上期s24，否则取上期s24+s25
                ptzz = BigDecimal.ZERO.compareTo(object.getBigDecimal(PTZZ)) > 0 ? object2.getBigDecimal(PTZZ)
                        : object2.getBigDecimal(PTZZ).add(object.getBigDecimal(PTZZ));
                fptzz = BigDecimal.ZERO.compareTo(object.getBigDecimal(FPTZZ)) > 0 ? object2.getBigDecimal(FPTZZ)
                        : object2.getBigDecimal(FPTZZ).add(object.getBigDecimal(FPTZZ));
                qtlxfc = BigDecimal.ZERO.compareTo(object.getBigDecimal(QTLXFC)) > 0 ? object2.getBigDecimal(QTLXFC)
                        : object2.getBigDecimal(QTLXFC).add(object.getBigDecimal(QTLXFC));
            }

            // 25 等于 22-24（23 此处为零）
            if ("25=22-23-24".equals(item)) {
                // Row 21 is item 22 and row 23 is item 24.
                ptzz = dataMap.get(this.getKey(21, PTZZ)).subtract(dataMap.get(this.getKey(23, PTZZ)));
                fptzz = dataMap.get(this.getKey(21, FPTZZ)).subtract(dataMap.get(this.getKey(23, FPTZZ)));
                qtlxfc = dataMap.get(this.getKey(21, QTLXFC)).subtract(dataMap.get(this.getKey(23, QTLXFC)));
            }

            // Each column is stored under its getKey key, for use by later items in this loop and
            // by initData.
            dataMap.put(this.getKey(i, PTZZ), ptzz);
            dataMap.put(this.getKey(i, FPTZZ), fptzz);
            dataMap.put(this.getKey(i, QTLXFC), qtlxfc);

        }

    }

    /**
     * Builds the dataMap key from the row index and the column key; for example, row 10 of ptzz
     * gives "10&ptzz".
     */
    private String getKey(Integer rowType, String columnType) {
        return rowType + "&" + columnType;
    }

    /**
     * Returns the rate (item "20") or the quick deduction (any other item) for one column, banded
     * on that column's item 19 ratio stored at row 18. Each upper bound is inclusive, so a ratio
     * of exactly 100 falls in the 40/5 band. Row 18 must already be in dataMap.
     */
    private BigDecimal getRate(String column, String item) {
        BigDecimal ptzzBig = dataMap.get(this.getKey(18, column));
        BigDecimal rate;
        // 如果s19不超过50% 20:30%,21:0
        // s19为超过50%不超过100% 20:40%,21:5%
        // s19为超过100%不超过200% 20:50%,21:15%
        // s19超过200% 20:60%,21:35%
        if (ptzzBig.compareTo(BigDecimal.valueOf(50)) <= 0) {
            rate = "20".equals(item) ? BigDecimal.valueOf(30) : BigDecimal.ZERO;
        } else if (ptzzBig.compareTo(BigDecimal.valueOf(100)) <= 0) {
            rate = "20".equals(item) ? BigDecimal.valueOf(40) : BigDecimal.valueOf(5);
        } else if (ptzzBig.compareTo(BigDecimal.valueOf(200)) <= 0) {
            rate = "20".equals(item) ? BigDecimal.valueOf(50) : BigDecimal.valueOf(15);
        } else {
            rate = "20".equals(item) ? BigDecimal.valueOf(60) : BigDecimal.valueOf(35);
        }
        return rate;
    }

}
