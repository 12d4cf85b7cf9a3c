/*
 * A bill form plugin that drives the editing of one pollution base-data record. It keeps the org
 * field on a tax org, fills address and tax-office fields from the org's tax master data, narrows
 * each F7 picker by the values already chosen, and sets required flags and default values as
 * fields change. Changing wrwlb or swrwzl on a filled bill asks for confirmation through
 * confirmCallBack. A "cancelFlag" page-cache entry lets the Cancel branch write the old value back
 * without asking again.
 */
package kd.taxc.tdm.formplugin.pollution;

import com.google.common.collect.Lists;

import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.tree.TreeFilterParameter;
import kd.taxc.bdtaxr.common.helper.tctb.taxcmain.TaxcMainDataServiceHelper;
import kd.taxc.tdm.common.constant.PollutionBaseDataConstant;
import kd.taxc.tdm.common.helper.OrgCheckServiceHelper;
import kd.taxc.tdm.common.license.ExtendAbstractBillPlugin;
import kd.taxc.tdm.common.util.DateUtils;
import kd.taxc.tdm.common.util.PermissionUtils;
import kd.taxc.tdm.common.util.PollutionBaseDataUtils;
import kd.taxc.tdm.common.util.StringUtil;
import kd.taxc.tdm.formplugin.utils.TreeUtils;

/**
 * Acts both as the bill plugin and as the BeforeF7SelectListener for the base-data fields it
 * registers, so all picker filtering goes through beforeF7Select.
 */
public class PollutionBaseDataBillPlugin extends ExtendAbstractBillPlugin implements BeforeF7SelectListener, PollutionBaseDataConstant {

    /**
     * Attaches this plugin as the before-F7 listener to each control named in pops; each of those
     * controls is cast to BasedataEdit, so every key there must name a base-data field.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.pops.forEach(s -> {
            BasedataEdit type = (BasedataEdit) this.getControl(s);
            type.addBeforeF7SelectListener(this);
        });
    }

    /**
     * Runs after data is bound, for new and existing bills alike: it normalises the org field
     * first, then seeds the org-derived fields only on a new bill.
     */
    @Override
    public void afterBindData(EventObject e) {
        // 查询有权限的组织
        HasPermOrgResult hasPermOrgs = PermissionUtils.getAllPermOrgs(getView());
        // The orgs the user has permission on are the candidate list from which
        // OrgCheckServiceHelper picks a default org.
        DynamicObjectCollection col = TreeUtils.queryOrgListHasPermission(hasPermOrgs, true);
        Object org = getModel().getValue("org");
        Long orgid = null;
        // The current org is kept only when a bastax_taxorg row exists for it. Otherwise,
        // including when org is empty, a default is chosen from the request's org and the
        // permitted list.
        if (org != null && isTaxAccount(((DynamicObject) org).getLong("id"))) {
            orgid = ((DynamicObject) org).getLong("id");
        } else {
            orgid = OrgCheckServiceHelper.setDefaultOrg(getView(), RequestContext.get().getOrgId(), col);
        }
        getModel().setValue("org", orgid);
        // 新增单据时初始化一些值
        DynamicObject dataEntity = this.getModel().getDataEntity();
        long id = dataEntity.getLong("id");
        // An id of 0 means the bill has not been saved yet. Saved bills keep their stored scjyszx
        // and pfksszgswjg instead of being refreshed from the tax master data.
        if (id == 0) {
            getModel().setValue("scjyszx", getScjyszx(orgid));
            getModel().setValue("pfksszgswjg", getPfksszgswjg(orgid));
        }
    }

    /**
     * Dispatches on the field key: it sets the picker caption and, for some fields, adds list
     * filters or cancels the picker when a prerequisite field is empty.
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        String name = evt.getProperty().getName();
        ListShowParameter formShowParameter = (ListShowParameter) evt.getFormShowParameter();
        switch (name) {
            case "wrwlb":
                wrwlbF7(evt, formShowParameter);
                break;
            case "swrwzl":
                formShowParameter.setCaption(ResManager.loadKDString("水污染物种类", "PollutionBaseDataBillPlugin_0", "taxc-tdm-formplugin"));
                break;
            case "wrwpfljsff":
                wrwpfljsffF7(formShowParameter);
                break;
            case "wrwmc":
                wrwmcF7(evt, formShowParameter);
                break;
            // 排污许可证编号只取环境保护税卡片中有编号的数据
            case "pwxkznum":
                pwxkznumF7(formShowParameter);
                break;
            default:
                break;
        }
    }

    /**
     * Reads only the first entry of the change set, so it treats each change as a single-value
     * edit. The old value is what the confirm prompts and rollbacks restore.
     */
    public void propertyChanged(PropertyChangedArgs e) {
        String name = e.getProperty().getName();
        final ChangeData[] changeSet = e.getChangeSet();
        final Object newValue = changeSet[0].getNewValue();
        final Object oldValue = changeSet[0].getOldValue();
        switch (name) {
            case "org":
                orgChanged(newValue);
                break;
            case "startdate":
            case "enddate":
                dateChanged(name, (Date) newValue);
                break;
            case "wrwlb":
                wrwlbChanged(newValue, oldValue);
                break;
            case "wrwmc":
                wrwmcChanged(e ,newValue);
                break;
            // An empty swrwzl is ignored, so clearing it (as the wrwlb confirm does) triggers
            // neither a prompt nor defaulting here.
            case "swrwzl":
                if (newValue != null) {
                    swrwzlChanged(newValue, oldValue);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Handles the OK/Cancel prompts raised by wrwlbChanged and swrwzlChanged, keyed by callback
     * id. The custom value carries the old record's id as a string.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        final String callBackId = messageBoxClosedEvent.getCallBackId();
        if ("switchwrwlb".equals(callBackId)) {
            if (MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
                // On confirmation the dependent fields are wiped, swrwzl is cleared, and defaults
                // are then derived from the new wrwlb.
                this.clearData();
                getModel().setValue("swrwzl", null);
                this.setDefaultValue();
            } else if (MessageBoxResult.Cancel.equals(messageBoxClosedEvent.getResult())) {
                // The flag stays "Boolean.TRUE" while the old value is written back, so the change
                // handler fires again without re-prompting and runs setDefaultValue instead. The
                // flag is then reset so later edits are checked again.
                this.getPageCache().put("cancelFlag", "Boolean.TRUE");
                getModel().setValue("wrwlb", messageBoxClosedEvent.getCustomVaule());
                this.getPageCache().put("cancelFlag", "Boolean.FALSE");
            }
        }
        if ("switchswrwzl".equals(callBackId)) {
            if (MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
                this.clearData();
                this.setDefaultValue();
            } else if (MessageBoxResult.Cancel.equals(messageBoxClosedEvent.getResult())) {
                this.getPageCache().put("cancelFlag", "Boolean.TRUE");
                getModel().setValue("swrwzl", messageBoxClosedEvent.getCustomVaule());
                this.getPageCache().put("cancelFlag", "Boolean.FALSE");
            }
        }
    }

    /**
     * True when at least one bastax_taxorg row has this org; a null id simply yields a filter on
     * null.
     */
    private boolean isTaxAccount(Long orgid) {
        QFilter orgFilter = new QFilter("org", "=", orgid);
        return QueryServiceHelper.exists("bastax_taxorg", new QFilter[]{orgFilter});
    }

    /**
     * Limits the permit-number picker to hbsEntity rows of the org that carry a non-blank
     * hjbhs_number, and only when the org's "hjbhs" tax-type card exists and is enabled.
     */
    private void pwxkznumF7(ListShowParameter formShowParameter) {
        formShowParameter.setCaption(ResManager.loadKDString("排污许可证编号", "PollutionBaseDataBillPlugin_1", "taxc-tdm-formplugin"));
        List<QFilter> qFilters = formShowParameter.getListFilterParameter().getQFilters();
        final Object value = getModel().getValue("org");
        // With no org selected, the lookups run with id 0L instead of throwing.
        final DynamicObject taxTypeCard = PollutionBaseDataUtils.getTaxTypeCard(value != null ? ((DynamicObject) value).getLong("id") : 0L, "hjbhs");
        if (taxTypeCard != null && taxTypeCard.getBoolean("enable")) {
            final DynamicObjectCollection hbsEntity = PollutionBaseDataUtils.getHbsEntity(value != null ? ((DynamicObject) value).getLong("id") : 0L);
            if (!CollectionUtils.isEmpty(hbsEntity)) {
                // If every row has a blank hjbhs_number, ids is empty and the "in" filter is built
                // from an empty list.
                final List<Long> ids = hbsEntity.stream().filter(s -> StringUtil.isNotBlank(s.getString("hjbhs_number"))).map(s -> s.getLong("id")).collect(Collectors.toList());
                qFilters.add(new QFilter("id", "in", ids));
            } else {
                // When the org has no rows, the list is narrowed to id 0 instead of to real ids;
                // the same happens at the else branch below when the card is missing or disabled.
                qFilters.add(new QFilter("id", "=", 0L));
            }
        } else {
            qFilters.add(new QFilter("id", "=", 0L));
        }
    }

    /**
     * Requires wrwlb, and for wrwlb number "101" also swrwzl, before the picker opens. Otherwise
     * it shows a tip and cancels the F7 event.
     */
    private void wrwmcF7(BeforeF7SelectEvent evt, ListShowParameter formShowParameter) {
        Object value = getModel().getValue("wrwlb");
        if (value == null) {
            getView().showTipNotification(ResManager.loadKDString("请先选择污染物种类", "PollutionBaseDataBillPlugin_2", "taxc-tdm-formplugin"));
            evt.setCancel(Boolean.TRUE);
            return;
        }
        String wrwlbNumber = ((DynamicObject) value).getString("number");
        Object swrwzl = getModel().getValue("swrwzl");
        if ("101".equals(wrwlbNumber) && swrwzl == null) {
            getView().showTipNotification(ResManager.loadKDString("请先选择水污染物种类。", "PollutionBaseDataBillPlugin_3", "taxc-tdm-formplugin"));
            evt.setCancel(Boolean.TRUE);
            return;
        }
        formShowParameter.setCaption(ResManager.loadKDString("污染物名称", "PollutionBaseDataBillPlugin_4", "taxc-tdm-formplugin"));

        final ListFilterParameter listFilterParameter = formShowParameter.getListFilterParameter();
        // appendFilter adds its number restriction to the list's own filter list in place and
        // returns that same list.
        final List<QFilter> qFilters = appendFilter(listFilterParameter.getQFilters());

        // f7树
        final TreeFilterParameter treeFilterParameter = formShowParameter.getTreeFilterParameter();
        // The tree is given the same list object, before the isleaf and number filters below are
        // appended to it.
        treeFilterParameter.setQFilters(qFilters);

        qFilters.add(new QFilter("isleaf", "=", "1"));
        String swrwzlNum = getF7FieldNum("swrwzl");
        // For swrwzl "303" or "304", names numbered "405", "406" and "407" are excluded; for
        // example, with swrwzl "304" and wrwlb "101" only leaf numbers from appendFilter, minus
        // those three, remain.
        if ("303".equals(swrwzlNum) || "304".equals(swrwzlNum)) {
            qFilters.add(new QFilter("number", "not in", new String[]{"405", "406", "407"}));
        }
    }

    /**
     * Builds the allowed calculation-method numbers from wrwmc, wrwlb and swrwzl; the filters
     * accumulate, so several matching conditions each add their own "in" list.
     */
    private void wrwpfljsffF7(ListShowParameter formShowParameter) {
        final ListFilterParameter listFilterParameter = formShowParameter.getListFilterParameter();
        final List<QFilter> qFilters = listFilterParameter.getQFilters();
        String wrwmcNum = getF7FieldNum("wrwmc");
        String wrwlbNum = getF7FieldNum("wrwlb");
        if ("405".equals(wrwmcNum)) {
            qFilters.add(new QFilter("number", "in", new String[]{"203"}));
        }
        if ("103".equals(wrwlbNum)) {
            qFilters.add(new QFilter("number", "in", new String[]{"201", "202"}));
        }
        if ("406".equals(wrwmcNum) || "304".equals(getF7FieldNum("swrwzl"))) {
            qFilters.add(new QFilter("number", "in", new String[]{"205"}));
        }
        // "206" is excluded from every pick, even though setDefaultValue can still assign it
        // directly for wrwlb "104".
        qFilters.add(new QFilter("number", "!=", "206"));
        formShowParameter.setCaption(ResManager.loadKDString("污染物排放量计算方法", "PollutionBaseDataBillPlugin_5", "taxc-tdm-formplugin"));
    }

    /**
     * Blocks the wrwlb picker until an org is chosen, because wrwlbChanged validates the choice
     * against that org's card.
     */
    private void wrwlbF7(BeforeF7SelectEvent evt, ListShowParameter formShowParameter) {
        Object org = getModel().getValue("org");
        if (org == null) {
            getView().showTipNotification(ResManager.loadKDString("请先选择税务组织。", "PollutionBaseDataBillPlugin_6", "taxc-tdm-formplugin"));
            evt.setCancel(Boolean.TRUE);
            return;
        }
        formShowParameter.setCaption(ResManager.loadKDString("污染物种类", "PollutionBaseDataBillPlugin_7", "taxc-tdm-formplugin"));
    }

    /**
     * Asks before replacing an existing swrwzl with a different one. A first selection, or a
     * rewrite during Cancel handling, goes straight to defaulting.
     */
    private void swrwzlChanged(Object newValue, Object oldValue) {
        String cancelFlag = this.getPageCache().get("cancelFlag");
        // An old value of null means this is a first selection, so nothing can be lost and no
        // prompt is needed.
        boolean modifyExistBill = !"Boolean.TRUE".equals(cancelFlag) && oldValue != null;
        if (modifyExistBill && !newValue.equals(oldValue)) {
            ConfirmCallBackListener confirmCallBackListener = new ConfirmCallBackListener("switchswrwzl", this);
            final String msg = ResManager.loadKDString("当前切换水污染物种类会清空已录入数据，请问是否切换？", "PollutionBaseDataBillPlugin_8", "taxc-tdm-formplugin");
            // The old record's id travels as the prompt's custom value so the Cancel branch can
            // restore it.
            final String old = ((DynamicObject) oldValue).getString("id");
            this.getView().showConfirm(msg, "", MessageBoxOptions.OKCancel, ConfirmTypes.Default, confirmCallBackListener, new HashMap<>(), old);
        } else {
            this.setDefaultValue();
        }
    }

    /**
     * Sets required flags and defaults from the chosen wrwmc number; an empty value gives "",
     * which clears every required flag it handles.
     */
    private void wrwmcChanged(PropertyChangedArgs e, Object newValue) {
        String wrwmcNumber = newValue != null ? ((DynamicObject) newValue).getString("number") : "";
        // 污染物名称为405时cpwxsdwrwmc必填，并默认带出排放量计算方法203
        if ("405".equals(wrwmcNumber)) {
            this.isMustInput(Boolean.TRUE, "cpwxsdwrwmc");
            getModel().setValue("wrwpfljsff", getDefaultValue("WRWPFLJSFF", "203"));
        } else {
            this.isMustInput(Boolean.FALSE, "cpwxsdwrwmc");
        }
        // 污染物名称为406时cycsdwrwmc必填，并默认带出排放量计算方法205
        if ("406".equals(wrwmcNumber)) {
            this.isMustInput(Boolean.TRUE, "cycsdwrwmc");
            getModel().setValue("wrwpfljsff", getDefaultValue("WRWPFLJSFF", "205"));
        } else {
            this.isMustInput(Boolean.FALSE, "cycsdwrwmc");
        }
        // 污染物名称为40403时zszm必填
        this.isMustInput("40403".equals(wrwmcNumber), "zszm");
        // 污染物名称为40404时qtgtfw必填，否则清空
        this.isMustInput("40404".equals(wrwmcNumber), "qtgtfw");
        // Any name other than "40404" clears qtgtfw, so switching away from "40404" drops text
        // entered there.
        if (!"40404".equals(wrwmcNumber)) {
            this.getModel().setValue("qtgtfw", "");
        }
        // 污染物名称为407时，组织须从事海洋工程且污染物种类为101或102，否则回退
        if ("407".equals(wrwmcNumber)) {
            Object value = getModel().getValue("org");
            if (value != null) {
                final Predicate<DynamicObject> predicate = s -> Boolean.valueOf(Boolean.TRUE.equals(s.getBoolean("hjbhs_cshygc")));
                final Boolean ishaiyang = PollutionBaseDataUtils.validHbsEntityBaseData(((DynamicObject) value).getLong("id"), predicate);
                if (!ishaiyang) {
                    this.rollbackPropertyChange(e);
                    getView().showErrorNotification(ResManager.loadKDString("前往“基础设置>税务组织管理>纳税主体信息”，在税种卡片“环境保护税”中确定该组织是否从事海洋工程。", "PollutionBaseDataBillPlugin_9", "taxc-tdm-formplugin"));
                    return;
                }
                Object object = getModel().getValue("wrwlb");
                String wrwlbNumber = object != null ? ((DynamicObject) object).getString("number") : "";
                if (!Lists.newArrayList("101", "102").contains(wrwlbNumber)) {
                    getView().showErrorNotification(ResManager.loadKDString("确认当前选择的污染物种类及污染物名称", "PollutionBaseDataBillPlugin_10", "taxc-tdm-formplugin"));
                    this.rollbackPropertyChange(e);
                    return;
                }
            }
            // This line is also reached when org is empty, because the "407" checks are skipped
            // without an org.
            this.isMustInput(Boolean.TRUE, "hygcpfwrwmc");
        } else {
            this.isMustInput(Boolean.FALSE, "hygcpfwrwmc");
        }
    }

    /**
     * First checks that the chosen wrwlb number appears in some hbsEntity row's comma-separated
     * hjbhs_pollutanttype. For example, "101,102" accepts "102" but not "103". It then applies the
     * same prompt-or-default logic as swrwzlChanged.
     */
    private void wrwlbChanged(Object newValue, Object oldValue) {
        final DynamicObject org = (DynamicObject) getModel().getValue("org");
        final Object value = getModel().getValue("wrwlb");
        final String number = value != null ? ((DynamicObject) value).getString("number") : "";
        Predicate<DynamicObject> predicate = s -> Arrays.stream(s.getString("hjbhs_pollutanttype").split(",")).collect(Collectors.toList()).contains(number);
        if(!PollutionBaseDataUtils.validHbsEntityBaseData(org.getLong("id"),predicate)){
            // Setting wrwlb to null fires this handler again with an empty value before the error
            // is shown.
            getModel().setValue("wrwlb", null);
            getView().showErrorNotification(ResManager.loadKDString("税种卡片中未包含当前选择的污染物类别。", "PollutionBaseDataBillPlugin_11", "taxc-tdm-formplugin"));
            return;
        }
        String cancelFlag = this.getPageCache().get("cancelFlag");
        boolean modifyExistBill = !"Boolean.TRUE".equals(cancelFlag) && oldValue != null;
        if (modifyExistBill && !newValue.equals(oldValue)) {
            ConfirmCallBackListener confirmCallBackListener = new ConfirmCallBackListener("switchwrwlb", this);
            final String msg = ResManager.loadKDString("当前切换污染物类别会清空已录入数据，请问是否切换？", "PollutionBaseDataBillPlugin_12", "taxc-tdm-formplugin");
            final String old = ((DynamicObject) oldValue).getString("id");
            this.getView().showConfirm(msg, "", MessageBoxOptions.OKCancel, ConfirmTypes.Default, confirmCallBackListener, new HashMap<>(), old);
        } else {
            this.setDefaultValue();
        }
    }

    /**
     * The changed date comes from the event and the other from the model, and the pair is then
     * validated together.
     */
    private void dateChanged(String name, Date newValue) {
        Date startdate = "startdate".equals(name) ? newValue: (Date)getModel().getValue("startdate");
        Date enddate = "enddate".equals(name) ? newValue: (Date)getModel().getValue("enddate");
        this.validStartDateOrEndDate(startdate, enddate);
    }

    private void orgChanged(Object newValue) {
        long orgId = newValue != null ? ((DynamicObject) newValue).getLong("id") : 0;
        getModel().setValue("scjyszx", getScjyszx(orgId));
        getModel().setValue("pfksszgswjg", getPfksszgswjg(orgId));
    }

    /**
     * Applies one required flag to each listed control; each key must name a FieldEdit control, or
     * the cast fails.
     */
    private void isMustInput(Boolean must, String... inputs) {
        for (String input : inputs) {
            FieldEdit control = (FieldEdit) this.getControl(input);
            control.setMustInput(must);
        }
    }

    /**
     * Defaults follow the current wrwlb and swrwzl. If wrwlb is "104" and swrwzl is "304", the
     * later "205" assignment overwrites "206".
     */
    private void setDefaultValue() {
        String number = getF7FieldNum("wrwlb");
        // 污染物类别为104时默认带出排放量计算方法206
        if ("104".equals(number)) {
            getModel().setValue("wrwpfljsff", getDefaultValue("WRWPFLJSFF", "206"));
        }
        // 污染物类别为103时默认带出污染物名称408
        if ("103".equals(number)) {
            getModel().setValue("wrwmc", getDefaultValue("NOTMATCH", "408"));
        }
        if ("304".equals(getF7FieldNum("swrwzl"))) {
            getModel().setValue("wrwpfljsff", getDefaultValue("WRWPFLJSFF", "205"));
        }
    }

    /**
     * Returns "" rather than null when the field is empty, so callers can compare numbers with
     * equals directly.
     */
    private String getF7FieldNum(String field) {
        DynamicObject dynamicObject = (DynamicObject) this.getModel().getValue(field);
        return dynamicObject != null ? dynamicObject.getString("number"): "";
    }

    /**
     * Looks up the entry list for the parent and child numbers and returns the first row's
     * entry_detail.id, or null when nothing matches, so the target field is cleared in that case.
     */
    private Long getDefaultValue(String parentNumebr, String number) {
        final DynamicObjectCollection dynamicObjects = PollutionBaseDataUtils.getHbsEntryLists(parentNumebr, Lists.newArrayList(new String[]{number}));
        return !CollectionUtils.isEmpty(dynamicObjects) ? dynamicObjects.get(0).getLong("entry_detail.id") : null;
    }

    /**
     * True when wrwmc "405" is paired with any method other than "203", or "406" with any other
     * than "205". For example, ("405", "205") gives true and ("406", "205") gives false. Empty
     * arguments count as "".
     */
    public boolean valid405or406(Object o1, Object o2) {
        final String wrwmcNumber = o1 != null ? ((DynamicObject) o1).getString("number"): "";
        final String wrwpfljsffNumber = o2 != null ? ((DynamicObject) o2).getString("number"): "";
        final Boolean test1 = "405".equals(wrwmcNumber) && !"203".equals(wrwpfljsffNumber);
        final Boolean test2 = "406".equals(wrwmcNumber) && !"205".equals(wrwpfljsffNumber);
        return test1 || test2;
    }

    /**
     * Shows at most one error, because each failed check returns early. The fields keep their
     * values either way; the checks only notify.
     */
    private void validStartDateOrEndDate(Date startdate, Date enddate) {
        if (startdate != null) {
            int dayOfDate = DateUtils.getDayOfDate(startdate);
            if (dayOfDate != 1) {
                getView().showErrorNotification(ResManager.loadKDString("税款所属期起必须是月初1号。", "PollutionBaseDataBillPlugin_13", "taxc-tdm-formplugin"));
                return;
            }
        }
        if (enddate != null) {
            // The end date is valid only when its day equals the last day of its own month; for
            // example, day 30 in a 31-day month fails.
            int dayOfDate1 = DateUtils.getDayOfDate(DateUtils.getLastDateOfMonth(enddate));
            int dayOfDate2 = DateUtils.getDayOfDate(enddate);
            if (dayOfDate1 != dayOfDate2) {
                getView().showErrorNotification(ResManager.loadKDString("税款所属期止必须是月末最后1天。", "PollutionBaseDataBillPlugin_14", "taxc-tdm-formplugin"));
                return;
            }
        }
        // Order is checked only when both dates are set and each passed its own day check.
        if (startdate != null && enddate != null) {
            if (startdate.after(enddate)) {
                getView().showErrorNotification(ResManager.loadKDString("税源有效期止的时间应晚于税源有效期起的时间。", "PollutionBaseDataBillPlugin_15", "taxc-tdm-formplugin"));
            }
        }
    }

    /**
     * Adds a number "in" filter built from wrwlb and swrwzl. When getNumber yields nothing, no
     * restriction is added and the list is left unchanged.
     */
    private List<QFilter> appendFilter(List<QFilter> qFilters) {
        final List<String> numbers = PollutionBaseDataUtils.getNumber(getF7FieldNum("wrwlb"), getF7FieldNum("swrwzl"));
        if (!CollectionUtils.isEmpty(numbers)) {
            final QFilter filter = new QFilter("number", "in", numbers);
            qFilters.add(filter);
        }
        return qFilters;
    }

    /**
     * Resets the fields that depend on wrwlb or swrwzl. Text fields are set to "" and base-data
     * fields to null; swrwzl itself is left to the caller.
     */
    private void clearData() {
        getModel().setValue("wrwmc", null);
        getModel().setValue("wrwpfljsff", null);
        getModel().setValue("hygcpfwrwmc", "");
        getModel().setValue("qtgtfw", "");
        getModel().setValue("cpwxsdwrwmc", "");
        getModel().setValue("cycsdwrwmc", "");
        getModel().setValue("zszm", "");
        getModel().setValue("mark", "");
    }

    /**
     * Returns the tax master data's actualaddress for the org, or null when no master record is
     * found.
     */
    private String getScjyszx(Long orgid) {
        final DynamicObject taxMain = TaxcMainDataServiceHelper.queryTaxcMainByOrgId(orgid).getData();
        return taxMain != null ? taxMain.getString("actualaddress") : null;
    }

    /**
     * Returns the id of the master data's taxoffice, or null when either the master record or its
     * taxoffice is missing.
     */
    private Long getPfksszgswjg(Long orgid) {
        final DynamicObject taxMain = TaxcMainDataServiceHelper.queryTaxcMainByOrgId(orgid).getData();
        if (taxMain != null) {
            if (taxMain.getDynamicObject("taxoffice") != null) {
                return taxMain.getDynamicObject("taxoffice").getLong("id");
            } else return null;
        } else {
            return null;
        }
    }

    /**
     * Writes the first change's old value back to the same field and row, so the rejected choice
     * is replaced by the previous one; this write fires the change handler again.
     */
    private void rollbackPropertyChange(PropertyChangedArgs args) {
        final String name = args.getProperty().getName();
        final ChangeData[] changeSet = args.getChangeSet();
        final int rowIndex = changeSet[0].getRowIndex();
        final Object oldValue = changeSet[0].getOldValue();
        getModel().setValue(name, oldValue, rowIndex);
    }

}
