/*
 * Drives the noise source-data bill form: it validates save and row-add operations, picks and
 * checks the tax organization when data is bound, and limits the source-number lookup to the
 * organization and month. Field edits feed a chain. A change to zyproduction may clear the noise
 * rows after the user confirms. A change to a day or night standard recomputes cbfbs for the rows
 * of that period. Formula fields are recalculated through NoiseCalcService, and each new cbfbs
 * value refreshes the row's sm label from tax-assist records valid in the chosen month.
 */
package kd.taxc.tdm.formplugin.noise;

import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.Save;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.operate.formop.NewEntry;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.helper.tctb.taxcmain.TaxcMainDataServiceHelper;
import kd.taxc.bdtaxr.common.utils.EmptyCheckUtils;
import kd.taxc.tdm.business.noise.NoiseCalcService;
import kd.taxc.tdm.common.helper.LicenseCheckServiceHelper;
import kd.taxc.tdm.common.helper.OrgCheckServiceHelper;
import kd.taxc.tdm.common.util.DateUtils;
import kd.taxc.tdm.common.util.PermissionUtils;
import kd.taxc.tdm.formplugin.utils.TreeUtils;

/**
 *
 * 源数据
 *
 */
public class NoiseBaseDataBillPlugin extends AbstractBillPlugIn implements BeforeF7SelectListener {
    private static final String ORG="org";//税务组织
    private static final String MONTH="month";//所属期间
    private static final String ENTRYENTITY="entryentity";//噪声信息分录
    /**
     * Compared as the strings "0" and "1"; the value sets how many noise rows may be added (one or
     * two).
     */
    private static final String ZYPRODUCTION="zyproduction";

    /**
     * Routes the sourcenumber F7 lookup to beforeF7Select below, so the lookup is filtered before
     * it opens.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        BasedataEdit type = this.getControl("sourcenumber");
        type.addBeforeF7SelectListener(this);
    }

    /**
     * Runs before any operation; either check cancels the operation and returns, so nothing later
     * in the method runs.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        // Save is blocked only when an organization is set and fails the tax-main check; with no
        // organization the save goes ahead.
        if (args.getSource() instanceof Save) {
            DynamicObject org = (DynamicObject)this.getModel().getValue(ORG);
            if (org != null && !TaxcMainDataServiceHelper.isTaxcMainByOrgId(org.getLong("id")).isSuccess()) {
                this.getView().showErrorNotification(ResManager.loadKDString("当前税务组织未审核或不可用，无法执行当前操作。", "NoiseBaseDataBillPlugin_0", "taxc-tdm-formplugin", new Object[0]));
                args.setCancel(true);
                return;
            }
        }
        // New rows need a month first, because the row formulas in propertyChanged are skipped
        // while the month is empty.
        if (args.getSource() instanceof NewEntry){
            AbstractOperate newEntry = (AbstractOperate)args.getSource();
            String operateKey = newEntry.getOperateKey();
            if ("newentry".equals(operateKey) && getModel().getValue(MONTH) == null){
                this.getView().showTipNotification(ResManager.loadKDString("请先选择税款所属月份", "NoiseBaseDataBillPlugin_13", "taxc-tdm-formplugin", new Object[0]));
                args.setCancel(true);
                return;
            }
        }
    }

    /**
     * Caps the row count after each row is added by disabling both newentry and deleteentry.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        if ("newentry".equals(args.getOperateKey())){
            String zyproduction = (String)getModel().getValue(ZYPRODUCTION);
            int entryEntity = getModel().getEntryRowCount(ENTRYENTITY);
            // For example, with zyproduction "1", adding the second row gives a count of 2, so
            // both buttons are disabled; only confirmCallBack turns them back on.
            if ( ("0".equals(zyproduction) && entryEntity == 1) || ( "1".equals(zyproduction) && entryEntity == 2)){
                this.getView().setEnable(Boolean.FALSE, new String[]{"newentry","deleteentry"});
            }
        }
    }





    @Override
    public void afterCreateNewData(EventObject e) {
        // Every new bill starts with datasource set to "1".
        this.getModel().setValue("datasource", "1");
    }

    /**
     * Settles the organization shown on the form, in steps whose order matters.
     */
    @Override
    public void afterBindData(EventObject e) {
        DynamicObject org = (DynamicObject)this.getModel().getValue(ORG);
        Long orgid;
        if ((null != org)){
            orgid = org.getLong("id");
            boolean notAuthorize = LicenseCheckServiceHelper.check(orgid,getView(),"tcret");
            // When the license check fails, the organization is cleared and the method returns, so
            // the defaulting below is skipped.
            if (notAuthorize){
                this.getModel().setValue(ORG,null);
                return;
            }
        }
        HasPermOrgResult hasPermOrgs = PermissionUtils.getAllPermOrgs(this.getView());
        // 获取有权限的组织
        DynamicObjectCollection col = TreeUtils.queryOrgListHasPermission(hasPermOrgs,true);
        Object object = this.getModel().getValue(ORG);
        // The default comes from the permitted organizations and the request's organization; it is
        // replaced below only when the bill's own organization exists in bastax_taxorg.
        orgid = OrgCheckServiceHelper.setDefaultOrg(this.getView(), RequestContext.get().getOrgId(), col);
        if ((null != object) && isTaxAccount(((DynamicObject)object).getLong("id"))){
            orgid = ((DynamicObject)object).getLong("id");
        }
        TaxResult<Boolean> hbsCard = TaxcMainDataServiceHelper.isTaxcMainHjbhsEnableByOrgId(orgid);
        // The organization is written to the model only when its environmental tax card is
        // enabled; otherwise the field is cleared after the error is shown.
        if (hbsCard !=null && hbsCard.getData()){
            this.getModel().setValue(ORG, orgid);
            DynamicObject sbb = (DynamicObject)this.getModel().getValue("sbbid");
            if (sbb != null){
                String billstatus = sbb.getString("billstatus");
                // A linked sbbid record in status B or C locks the rows, the base-info panel, save
                // and the row buttons.
                if (Objects.equals("B",billstatus) || Objects.equals("C",billstatus)){
                    this.getView().setEnable(Boolean.FALSE,new String[] {"entryentity","fs_baseinfo","bar_save","newentry","deleteentry"});

                }
            }
        }else {
            this.getView().showErrorNotification(ResManager.loadKDString("当前税务组织尚未启用环境保护税税种卡片，请前往“基础设置>税务组织管理>纳税主体信息”中的“税种信息”启用税种卡片。","NoiseBaseDataBillPlugin_14",
                "taxc-tdm-formplugin",new Object[] {}));
            this.getModel().setValue(ORG, null);
        }

    }

    /**
     * True when at least one bastax_taxorg record has this organization id.
     */
    private boolean isTaxAccount(Long orgid) {
        QFilter orgFilter = new QFilter("org","=",orgid);
        return QueryServiceHelper.exists("bastax_taxorg",new QFilter[]{orgFilter});
    }


    /**
     * Filters the source-number list so that only records valid for the selected organization and
     * month can be chosen.
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        String name = evt.getProperty().getName();
        ListShowParameter formShowParameter = (ListShowParameter) evt.getFormShowParameter();

        // Either missing value cancels the lookup, so the filter below can assume both the
        // organization and the month are set.
        if("sourcenumber".equals(name)){
            Object org = getModel().getValue(ORG);
            if (org == null){
                getView().showTipNotification(ResManager.loadKDString("请先选择税务组织。", "NoiseBaseDataBillPlugin_2", "taxc-tdm-formplugin", new Object[]{}));
                evt.setCancel(true);
                return;
            }
            if (null == getModel().getValue(MONTH)){
                getView().showTipNotification(ResManager.loadKDString("请先选择税源所属期。", "NoiseBaseDataBillPlugin_3", "taxc-tdm-formplugin", new Object[]{}));
                evt.setCancel(true);
                return;
            }
            ListFilterParameter listFilterParameter = formShowParameter.getListFilterParameter();
            List<QFilter> qFilters = listFilterParameter.getQFilters();
            Date effectDate = (Date) getModel().getValue(MONTH);
            qFilters.add(new QFilter(ORG, "=", ((DynamicObject)getModel().getValue(ORG)).getLong("id")));
            // This is an overlap test rather than containment: for a March month the record needs
            // startdate on or before 31 March and enddate on or after 1 March.
            qFilters.add(new QFilter("startdate", "<=", DateUtils.getLastDateOfMonth(effectDate)).and(
                new QFilter("enddate", ">=", DateUtils.getFirstDateOfMonth(effectDate))));
            // Restricts the list further to records whose entry wrwlb equals this fixed id.
            qFilters.add(new QFilter("entryentity.wrwlb","=",1215008151309769730L));
            formShowParameter.setCaption(ResManager.loadKDString("税源编号",
                "NoiseBaseDataBillPlugin_4", "taxc-tdm-formplugin", new Object[]{}));
        }
    }

    /**
     * Protected, so a subclass can supply its own prompt text for the zyproduction change.
     */
    protected String getMsg(){
        return ResManager.loadKDString("修改【昼夜产生】将清空噪声信息中已填写的所有数据，请确认？",
            "NoiseBaseDataBillPlugin_10", "taxc-tdm-formplugin", new Object[]{});
    }

    /**
     * The callback id ZYPRODUCTION is how confirmCallBack recognises the answer to this prompt.
     */
    private void showConfirm(){
        ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener(ZYPRODUCTION, this);
        final Map<Integer, String> btnNameMaps = new HashMap<>();
        btnNameMaps.put(MessageBoxResult.Cancel.getValue(), ResManager.loadKDString("取消",
            "NoiseBaseDataBillPlugin_11", "taxc-tdm-formplugin", new Object[]{}));
        btnNameMaps.put(MessageBoxResult.Yes.getValue(), ResManager.loadKDString("确认",
            "NoiseBaseDataBillPlugin_12", "taxc-tdm-formplugin", new Object[]{}));
        MessageBoxOptions options = MessageBoxOptions.OKCancel;
        String msg = getMsg();
        // The button map renames the Cancel and Yes results, and confirmCallBack tests for exactly
        // those two results.
        getView().showConfirm(msg, "", options, ConfirmTypes.Save, confirmCallBacks, btnNameMaps);

    }

    /**
     * By the time this runs, the model already holds the new zyproduction value.
     */
    public void confirmCallBack(final MessageBoxClosedEvent e){
        final String callBackId = e.getCallBackId();
        if (ZYPRODUCTION.equals(callBackId)){
            if (e.getResult() == MessageBoxResult.Yes) {
                // Re-enables the row buttons that afterDoOperation may have disabled, because the
                // row cap starts over with an empty grid.
                getView().setEnable(Boolean.TRUE,  new String[]{"newentry","deleteentry"});
                getModel().deleteEntryData(ENTRYENTITY);
                getView().updateView(ENTRYENTITY);
            }else if(e.getResult() == MessageBoxResult.Cancel) {
                String zyproduction = (String)getModel().getValue(ZYPRODUCTION);
                // The switch back happens inside beginInit/endInit so that it does not raise
                // propertyChanged again and show the prompt a second time.
                getModel().beginInit();
                // Only "0" and "1" occur here, so flipping the value restores the one the user had
                // before.
                if("0".equals(zyproduction)){
                    getModel().setValue(ZYPRODUCTION,"1");
                }else {
                    getModel().setValue(ZYPRODUCTION,"0");
                }
                getModel().endInit();
                getView().updateView(ZYPRODUCTION);
            }
        }
    }



    /**
     * Runs the field-specific handling in the switch first, then the formula recalculation for
     * every field that has calc keys.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String name = e.getProperty().getName();
        switch(name){
            case("zyproduction"):
                ChangeData changeData = e.getChangeSet()[0];
                if (!Objects.equals(changeData.getNewValue(), changeData.getOldValue())) {
                    // With no rows there is nothing to clear, so the value changes without a
                    // prompt.
                    if (getModel().getEntryRowCount(ENTRYENTITY)>0){
                        showConfirm();
                    }
                }
                break;
            case("sourcenumber"):
                DynamicObject sourcenumber = (DynamicObject)getModel().getValue("sourcenumber");
                if (sourcenumber != null){
                    // Copies the tax-authority id referenced by the selected source into the
                    // header.
                    getModel().setValue("taxauthority",sourcenumber.get("pfksszgswjg.id"));
                }
                break;
            // A new day standard resets cbfbs and recomputes it from jcfbs for each row whose zysd
            // is "day"; night rows keep their values.
            case("zjstand"):
                int rowCount = getModel().getEntryRowCount(ENTRYENTITY);
                for (int i = 0; i < rowCount; i++) {
                    String noisetime = (String)getModel().getValue("zysd",i);
                    if("day".equals(noisetime)){
                        getModel().setValue("cbfbs",null,i);
                        checkFBMonitor(i);
                    }
                }
                break;
            // Same as the day case, but it uses the night standard on rows whose zysd is "night".
            case("yjstand"):
                 rowCount = getModel().getEntryRowCount(ENTRYENTITY);
                for (int i = 0; i < rowCount; i++) {
                    String noisetime = (String)getModel().getValue("zysd",i);
                    if("night".equals(noisetime)){
                        getModel().setValue("cbfbs",null,i);
                        checkFBMonitor(i);
                    }
                }
                break;
            // Rows built under the old month are discarded, since their values depend on the
            // month.
            case("month"):
                getModel().deleteEntryData(ENTRYENTITY);
                getView().updateView(ENTRYENTITY);
                break;
            default:
                break;
        }
        Object month = getModel().getValue(MONTH);
        // Formulas need the month, so nothing is recalculated until one is chosen.
        if (month == null){
            return;
        }


        //表头分录公式计算
        ArrayList<String> calcKeys = NoiseCalcService.getCalcKeys(name);
        // Fields without calc keys stop here, for example after the sourcenumber case above.
        if (!EmptyCheckUtils.isNotEmpty(calcKeys)){
            return;
        }
        ChangeData changeData = e.getChangeSet()[0];

        Set<String> dependKyes = NoiseCalcService.getCalcDependKeys(calcKeys);
        // A change to a header field can affect every row, so each row is recomputed; a change to
        // a row field recomputes only the row in the change set.
        boolean mainChange = NoiseCalcService.MAIN_FIELDS.contains(name);
        // The map is shared across rows, but each call overwrites every dependency key before
        // calculating, so no value from a previous row is used.
        HashMap<String,Object> valueMap = new HashMap(16);
        if (mainChange) {
            int rowCount = getModel().getEntryRowCount(ENTRYENTITY);
            for (int i = 0; i < rowCount; i++) {
                updEntryValues(calcKeys, dependKyes, valueMap, i);
            }
        } else {
            int rowIndex = changeData.getRowIndex();
            updEntryValues(calcKeys, dependKyes, valueMap, rowIndex);
        }
    }

    /**
     * Gathers the inputs a formula needs for one row, evaluates them and writes the results back.
     */
    private void updEntryValues(ArrayList<String> calcKeys, Set<String> dependKyes, HashMap<String, Object> valueMap,
                                int rowIndex) {
        Date month;
        month = (Date)getModel().getValue(MONTH);;
        for (String dependKey : dependKyes) {
            // Header fields are read without a row index and row fields at rowIndex; results are
            // written back the same way.
            if (NoiseCalcService.MAIN_FIELDS.contains(dependKey)) {
                valueMap.put(dependKey, getModel().getValue(dependKey));
            } else {
                valueMap.put(dependKey, getModel().getValue(dependKey, rowIndex));
            }
        }
        HashMap<String, Object> resultMap = NoiseCalcService.calcExprByValueMap(calcKeys, valueMap, month);
        resultMap.forEach((k, v) -> {
            if (NoiseCalcService.MAIN_FIELDS.contains(k)) {
                getModel().setValue(k, v);
            } else {
                getModel().setValue(k,v , rowIndex);
                // Each recomputed cbfbs also refreshes that row's sm label.
                if("cbfbs".equals(k)){
                    checkFBexc(rowIndex);
                }
            }
        });
    }

    /**
     * Turns a row's cbfbs into the sm label taken from the tax-assist records of the zsse group.
     */
    private void checkFBexc(int rowindex) {
        Object fbexc = getModel().getValue("cbfbs", rowindex);
        if (null == fbexc){
            return;
        }
        // The cast requires cbfbs to be an Integer; an empty value has already returned above.
        int result = (int)fbexc;
        Date month = (Date)getModel().getValue(MONTH);
        QFilter f1 = new QFilter("number", "=", "zsse");
        DynamicObject dynamicObject = QueryServiceHelper.queryOne("tpo_tcvat_assist_trees", "id", new QFilter[]{f1});
        if (null == dynamicObject){
            // zsse不存在
            return;
        }
        QFilter groupid = new QFilter("group", "=", dynamicObject.getLong("id"));
        QFilter startdate = new QFilter("entryentity.startdate", "<=",DateUtils.getLastDateOfMonth(month));
        // A record with no enddate counts as still valid, so open-ended entries match any month
        // after their start.
        QFilter enddate = new QFilter("entryentity.enddate", ">=",DateUtils.getFirstDateOfMonth(month)).or(QFilter.isNull("entryentity.enddate"));
        QFilter fstatus1 = new QFilter("entryentity.fstatus1", "=", "1");
        DynamicObjectCollection coll = QueryServiceHelper.query("tpo_tcvat_assist", "name,number,entryentity.fvalue1 as fvalue1", new QFilter[]{groupid,startdate,enddate,fstatus1});
        // With no valid record the user is told the month is outside the valid period, and sm is
        // left as it was.
        if (coll.size() ==0){
            String monthstr = month == null ? "" : DateUtils.format(month, DateUtils.YYYYMM_CHINESE);
            getView().showTipNotification(String.format(ResManager.loadKDString("税款所属月份%s 不在有效期内，请前往“税务政策运维>其他税费>环保税>税务辅助数据”，在”噪声单位税额”中检查税款所属月份有效期。","NoiseBaseDataBillPlugin_5", "taxc-tdm-formplugin",
                    new Object[] {}),monthstr));
            return;
        }
        // The bands are checked from highest to lowest: 16 and up gives zsse-006, 13–15 gives 005,
        // 10–12 gives 004, 7–9 gives 003, 4–6 gives 002 and 1–3 gives 001; for example, 8 selects
        // zsse-003.
        if (16<=result){
            setValue(coll,"zsse-006",rowindex);
        } else if (13<=result){
            setValue(coll,"zsse-005",rowindex);
        }else if (10<=result){
            setValue(coll,"zsse-004",rowindex);
        }else if (7<=result){
            setValue(coll,"zsse-003",rowindex);
        }else if (4<=result){
            setValue(coll,"zsse-002",rowindex);
        }else if (1<=result){
            setValue(coll,"zsse-001",rowindex);
        }else {
            // Zero or a negative excess sets sm to a single space, not null.
            getModel().setValue("sm"," ",rowindex);
        }
    }

    /**
     * Sets the row's sm to the name of the first record with the given number; when no record
     * matches, sm keeps its previous value.
     */
    private void setValue(DynamicObjectCollection coll,String number,int rowindex){
        Optional<DynamicObject> assist = coll.stream().filter(c -> number.equals(c.getString("number"))).findFirst();
        if (assist.isPresent()){
            DynamicObject object = assist.get();
            getModel().setValue("sm",object.getString("name"),rowindex);
        }
    }

    /**
     * Computes cbfbs as jcfbs minus the standard for the row's period (zjstand for "day", yjstand
     * for "night").
     */
    private void checkFBMonitor(int rowindex) {
        String noisetime =  (String)getModel().getValue("zysd", rowindex);
        Object monitor = getModel().getValue("jcfbs",rowindex);
        if (ObjectUtils.isEmpty(noisetime)){
            this.getView().showTipNotification(ResManager.loadKDString("请先选择噪声时段。", "NoiseBaseDataBillPlugin_6",
                "taxc-tdm-formplugin", new Object[] {}));
            return;
        }
        // An empty jcfbs returns without a message and leaves cbfbs as the caller left it, which
        // is null after a standard change.
        if(ObjectUtils.isEmpty(monitor)){
            return;
        }
        // jcfbs is parsed from its string form, so any numeric representation is accepted.
        Integer fbmonitor = Integer.valueOf(monitor.toString());
        switch (noisetime) {
            case "day":
                Object standzj = getModel().getValue("zjstand");
                if (ObjectUtils.isEmpty(standzj)){
                    this.getView().showTipNotification(ResManager.loadKDString("请先填写“标准值-昼间”的值。", "NoiseBaseDataBillPlugin_7",
                        "taxc-tdm-formplugin", new Object[] {}));
                    return;
                }
                Integer zjstand = (Integer) standzj;
                // The tip is only a notice; the difference is still written, so a reading at or
                // under the standard gives zero or a negative cbfbs. For example, a reading of 58
                // against a standard of 60 stores -2.
                if(fbmonitor <= zjstand){
                    this.getView().showTipNotification(ResManager.loadKDString("当前噪声源监测噪声未超过规定标准。", "NoiseBaseDataBillPlugin_8",
                        "taxc-tdm-formplugin", new Object[] {}));
                }
                // For example, a reading of 65 against a day standard of 60 stores 5.
                getModel().setValue("cbfbs",fbmonitor-zjstand,rowindex);;
                break;
            case "night":
                Object standyj = getModel().getValue("yjstand");
                if (ObjectUtils.isEmpty(standyj)){
                    this.getView().showTipNotification(ResManager.loadKDString("请先填写“标准值-夜间”的值。", "NoiseBaseDataBillPlugin_9",
                        "taxc-tdm-formplugin", new Object[] {}));
                    return;
                }
                Integer yjstand = (Integer) standyj;
                if(fbmonitor <= yjstand){
                    this.getView().showTipNotification(ResManager.loadKDString("当前噪声源监测噪声未超过规定标准。", "NoiseBaseDataBillPlugin_8",
                        "taxc-tdm-formplugin", new Object[] {}));
                }
                // Night rows are handled like day rows but against yjstand; any other zysd value
                // leaves cbfbs unchanged.
                getModel().setValue("cbfbs",fbmonitor-yjstand,rowindex);;
                break;
            default:
                break;
        }
    }

}
