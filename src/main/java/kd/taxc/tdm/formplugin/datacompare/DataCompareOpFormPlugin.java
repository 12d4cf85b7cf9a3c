/*
 * Drives the modal form where a user picks organisations, periods, book types and top-level
 * accounts, then launches a data comparison job. Defaults are filled when the form is created, and
 * beforeF7Select filters the account and org pickers. beforeDoOperation blocks docompare when the
 * custom parameter formid maps to no comparison form, or when the start period is after the end
 * period. After a successful docompare, getCompareParams builds the data range and
 * checkDuplicateTask tests it against in-progress results of the same scheme. Either a
 * confirmation answered in confirmCallBack or a direct call then leads to submitDataCompareJob.
 */
package kd.taxc.tdm.formplugin.datacompare;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.util.ExceptionUtils;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.helper.TaxcCombineDataServiceHelper;
import kd.taxc.tdm.business.datacompare.DataCompareBizBusiness;
import kd.taxc.tdm.business.datacompare.DataCompareDataBusiness;
import kd.taxc.tdm.business.datacompare.enums.DataCompareFormEnum;
import kd.taxc.tdm.common.util.DateUtils;
import kd.taxc.tdm.common.util.ObjectUtils;
import kd.taxc.tdm.formplugin.datacompare.utils.DataComparePluginHelper;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * 数据比对表单插件
 */
public class DataCompareOpFormPlugin extends AbstractFormPlugin implements BeforeF7SelectListener {

    private static final Log logger = LogFactory.getLog(DataCompareOpFormPlugin.class);

    /**
     * Permission item passed to the org permission query in getPermOrg. Only the org ids returned
     * for it are offered in the picker or used as the default.
     */
    private static final String DOCOMPARE_PERMITEM = "3S1UP25WBS4E";

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // getDefaultOrg returns null when the user has no permitted org, and in that case the org
        // field is left empty.
        Long orgId = this.getDefaultOrg();
        if (!ObjectUtils.isEmpty(orgId)) {
            // The org field holds several values, so the single id is passed as an array.
            this.getModel().setValue("org", Collections.singleton(orgId).toArray());
        }
        // Both period bounds default to one month before now, so a new form compares a single
        // month.
        this.getModel().setValue("startperiod", DateUtils.addMonth(new Date(), -1));
        this.getModel().setValue("endperiod", DateUtils.addMonth(new Date(), -1));

        DataComparePluginHelper.initBookTypeControl(this.getView(), "booktype", "id");
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        BasedataEdit account = this.getView().getControl("account");
        // This plugin handles both pickers in beforeF7Select, so it must be registered on each
        // control here.
        account.addBeforeF7SelectListener(this);
        BasedataEdit org = this.getView().getControl("org");
        org.addBeforeF7SelectListener(this);

    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        String key = evt.getProperty().getName();
        // Only accounts whose parent id is a single space or null are listed, which means
        // top-level accounts. Their numbers later become rootAccountNumbers in getCompareParams.
        if ("account".equalsIgnoreCase(key)) {
            QFilter filter1 = new QFilter("parent.id", "=", " ");
            QFilter filter2 = new QFilter("parent.id", "is null", null);
            QFilter filters = filter1.or(filter2);

            ListShowParameter formShowParameter = (ListShowParameter) evt.getFormShowParameter();
            formShowParameter.setFormId("bos_listf7");
            formShowParameter.getListFilterParameter().setFilter(filters);

        } else if ("org".equalsIgnoreCase(key)) {
            // 数据权限
            List<Long> orgIds = this.getPermOrg();
            // Limits the org picker to the ids from getPermOrg, the same source that getDefaultOrg
            // draws from.
            QFilter filters = new QFilter("id", "in", orgIds);
            ListShowParameter formShowParameter = (ListShowParameter) evt.getFormShowParameter();
            formShowParameter.getListFilterParameter().setFilter(filters);
        }
    }

    @SuppressWarnings("unchecked")
    protected Long getDefaultOrg() {
        // The request's current org wins if it is permitted. Otherwise the first permitted id is
        // taken, and with no permitted org the result stays null. Example: permitted [5, 9] with
        // current org 9 gives 9, while current org 7 gives 5.
        Long orgid = null;
        List<Long> orgIds = this.getPermOrg();
        if (orgIds.size() > 0) {
            // 如果当前组织有权限，优先
            if (orgIds.contains(RequestContext.get().getOrgId())) {
                orgid = RequestContext.get().getOrgId();
            } else {
                // 默认取第一个
                orgid =  orgIds.get(0);
            }
        }
        return orgid;
    }

    @SuppressWarnings("unchecked")
    protected List<Long> getPermOrg() {
        long userId = RequestContext.get().getCurrUserId();
        // The parent view, the page that opened this form, supplies the app and entity for the
        // permission check. Without a parent, an empty list is returned, so no org is defaulted.
        IFormView view = this.getView().getParentView();

        if(view != null) {
            String appNumber = view.getFormShowParameter().getAppId();
            String appId = null;

            String entityid = view.getEntityId();
            // For a list view, the entity checked is the bill form it lists rather than the list's
            // own entity.
            if (view instanceof ListView) {
                // 基础资料详情页面
                entityid = ((ListView) view).getBillFormId();
            }
            if (!StringUtils.isBlank(appNumber)) {
                // If resolving the app by its number throws, the app id is read from the entity's
                // metadata instead. A blank app number leaves appId null.
                try {
                    appId = AppMetadataCache.getAppInfo(appNumber).getId();
                } catch (Exception ex) {
                    MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(entityid);
                    appId = mainEntityType.getAppId();
                }
            }

            TaxResult<List<Long>> result = TaxcCombineDataServiceHelper
                    .queryOrgIdByViewWithPerm(userId, appId, entityid, DOCOMPARE_PERMITEM, "10");
            // Empty or missing result data becomes an empty list, so this method does not return
            // null.
            return CollectionUtils.isNotEmpty((Collection) result.getData()) ? (List) result.getData() : new ArrayList<>(0);
        } else {
            return new ArrayList<>(0);
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);

        FormOperate operate = (FormOperate) args.getSource();
        // getCompareParams later depends on formid resolving to a DataCompareFormEnum, so this
        // check must stay ahead of it for docompare.
        if (operate.getOperateKey().equals("docompare")) {
            String formid = (String) this.getView().getFormShowParameter().getCustomParam("formid");
            if (StringUtils.isEmpty(formid) || DataCompareFormEnum.getEnum(formid) == null) {
                this.getView().showTipNotification(ResManager.loadKDString("数据比对失败，数据比对方案获取失败", "DataCompareOpFormPlugin_0", "taxc-tdm-formplugin", new Object[0]));
                args.setCancel(true);
                return;
            }
            Date startPeriod = (Date) this.getModel().getValue("startperiod");
            Date endPeriod = (Date) this.getModel().getValue("endperiod");
            // The order check runs only when both dates are set. Equal dates pass because after is
            // strict.
            if (!ObjectUtils.isEmpty(startPeriod) && !ObjectUtils.isEmpty(endPeriod)) {
                if (startPeriod.after(endPeriod)) {
                    this.getView().showTipNotification(ResManager.loadKDString("会计期间起不能大于会计期间止", "DataCompareOpFormPlugin_1", "taxc-tdm-formplugin", new Object[0]));
                    args.setCancel(true);
                    return;
                }
            }
        }

    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        // A docompare cancelled in beforeDoOperation, or one that failed, returns here and never
        // reaches job submission.
        if (args.getOperationResult() == null || !args.getOperationResult().isSuccess()) {
            return;
        }
        if (args.getOperateKey().equals("docompare")) {
            // An overlapping in-progress task only asks for confirmation. The job is then
            // submitted from confirmCallBack.
            if (this.checkDuplicateTask()) {
                ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("docompare", this);
                String msg = ResManager.loadKDString("已存在相同数据范围的执行中任务，确认继续执行当前数据比对任务？", "DataCompareOpFormPlugin_2", "taxc-tdm-formplugin", new Object[0]);
                this.getView()
                        .showConfirm(msg, "", MessageBoxOptions.OKCancel, ConfirmTypes.Default, confirmCallBacks);
            } else {
                this.submitDataCompareJob();
            }

        }
    }

    private void submitDataCompareJob() {
        try {
            // On success, the message goes back to the opener through both return paths and the
            // form closes, and the opener's close callback shows the message. On any exception,
            // the failure is logged, an error tip is shown and the form stays open.
            Map<String, Object> params = this.getCompareParams();
            DataCompareBizBusiness.submitDataCompareJob(params);
            String msg = ResManager.loadKDString("已生成数据比对任务，点击数据比对结果按钮查看任务状态。", "DataCompareOpFormPlugin_3", "taxc-tdm-formplugin", new Object[0]);
            this.getView().returnDataToParent(msg);
            this.getView().setReturnData(msg);
            this.getView().close();
        } catch (Exception e) {
            logger.error("【涉税数据比对】生成数据比对任务失败。", ExceptionUtils.getExceptionStackTraceMessage(e));
            String msg = ResManager.loadKDString("生成数据比对任务失败。", "DataCompareOpFormPlugin_4", "taxc-tdm-formplugin", new Object[0]);
            this.getView().showErrorNotification(msg);
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {
        super.confirmCallBack(e);
        // Only a Yes result on the docompare callback submits the job. Any other answer leaves the
        // form open with nothing submitted.
        boolean isOK = Objects.equals(MessageBoxResult.Yes, e.getResult());

        if ("docompare".equalsIgnoreCase(e.getCallBackId()) && isOK) {
            this.submitDataCompareJob();
        }

    }

    /**
     * 判断是否有重复的任务
     * @return
     */
    private boolean checkDuplicateTask() {
        // Builds the current range once and tests it against the stored range of each in-progress
        // result of the same scheme, stopping at the first overlap. Results whose datarange_tag is
        // blank are skipped.
        Map<String, Object> params = this.getCompareParams();
        Long schemeid = (Long) params.get("schemeid");
        DynamicObjectCollection coll = DataCompareDataBusiness.getOnTheWayResult(schemeid);
        String dataRangeText = null;
        for (DynamicObject result : coll) {
            dataRangeText = result.getString("datarange_tag");
            if (StringUtils.isNotBlank(dataRangeText)) {
                @SuppressWarnings("rawtypes")
                Map<String, Object> dataRange =
                        (Map) SerializationUtils.fromJsonString(dataRangeText, HashMap.class);
                if (this.hasDuplicateDataRange(dataRange, params)) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * 存在相同的数据范围
     * @param dataRange  待比较的范围
     * @param params 当前的数据范围
     * @return
     */
    @SuppressWarnings("unchecked")
    private boolean hasDuplicateDataRange(Map<String, Object> dataRange, Map<String, Object> params) {
        // 复制当前范围，避免求交集时修改参数，影响后续任务的比较
        List<Long> orgIds = ObjectUtils.toLongList((List) params.get("orgIds"));
        List<Long> bookTypeIds = ObjectUtils.toLongList((List) params.get("bookTypeIds"));
        List<Long> periodIds = new ArrayList<>((List<Long>) params.get("periodIds"));
        List<String> rootAccountNumbers = (List<String>) params.get("rootAccountNumbers");

        // Two ranges overlap only when they share at least one org, one book type and one period.
        // Example: current orgs [1, 2] against stored [2, 3] keeps [2]. If the book types and
        // periods also intersect, the accounts decide.
        List<Long> orgIds_db = ObjectUtils.toLongList((List) dataRange.get("orgIds"));
        List<Long> bookTypeIds_db = ObjectUtils.toLongList((List) dataRange.get("bookTypeIds"));
        List<Long> periodIds_db = ObjectUtils.toLongList((List) dataRange.get("periodIds"));
        List<String> rootAccountNumbers_db = (List<String>) dataRange.get("rootAccountNumbers");

        orgIds.retainAll(orgIds_db);
        bookTypeIds.retainAll(bookTypeIds_db);
        periodIds.retainAll(periodIds_db);
        if (orgIds.size() > 0 && bookTypeIds.size() > 0 && periodIds.size() > 0) {
            // An empty account list on either side means no account restriction, so the org, book
            // type and period overlap alone makes a duplicate. Otherwise the root account numbers
            // must share an entry; for example, [1001, 2221] against [2221] overlaps.
            if (CollectionUtils.isEmpty(rootAccountNumbers) || CollectionUtils.isEmpty(rootAccountNumbers_db)) {
                return true;
            }
            rootAccountNumbers = new ArrayList<>(rootAccountNumbers);
            rootAccountNumbers.retainAll(rootAccountNumbers_db);
            if (rootAccountNumbers.size() > 0) {
                return true;
            }
        }

        return false;
    }

    /**
     * 获取比对参数
     * @return  schemeid、orgIds、startPeriod、endPeriod、periodIds、bookTypeIds、rootAccountNumbers
     */
    protected Map<String, Object> getCompareParams() {
        Map<String, Object> compareParams = new HashMap<>();
        String entityid = (String)this.getView().getFormShowParameter().getCustomParam("formid");
        // Relies on beforeDoOperation having rejected a missing or unknown formid.
        compareParams.put("schemeid", DataCompareFormEnum.getEnum(entityid).getScheme().getId());

        @SuppressWarnings("unchecked")
        List<DynamicObject> orgs = (List<DynamicObject>) this.getModel().getValue("org");
        // orgIds, bookTypeIds and rootAccountNumbers are added only when something is selected, so
        // an absent key means nothing was chosen. periodIds and both period strings are always
        // added.
        if (CollectionUtils.isNotEmpty(orgs)) {
            List<Long> orgIds = orgs.stream().map(v -> v.getLong("fbasedataid.id")).collect(Collectors.toList());
            compareParams.put("orgIds", orgIds);
        }

        Date startPeriodDate = this.getModel().getDataEntity().getDate("startperiod");
        // Periods become text of the year followed by a two-digit month. getPeriods turns that
        // span into the period ids that the duplicate check intersects.
        String startPeriod = DateUtils.format(startPeriodDate, "yyyyMM");
        compareParams.put("startPeriod", startPeriod);
        Date endPeriodDate = this.getModel().getDataEntity().getDate("endperiod");
        String endPeriod = DateUtils.format(endPeriodDate, "yyyyMM");
        compareParams.put("endPeriod", endPeriod);
        DynamicObjectCollection periods =DataCompareDataBusiness.getPeriods(startPeriod, endPeriod);
        List<Long> periodIds = periods.stream().map(v -> v.getLong("id")).collect(Collectors.toList());
        compareParams.put("periodIds", periodIds);

        String bookTypes = this.getModel().getDataEntity().getString("booktype");
        if (StringUtils.isNotEmpty(bookTypes)) {
            // The booktype value is a comma-separated id string, and empty pieces are dropped, so
            // "12,,34" yields [12, 34].
            List<String> idList = Arrays.asList(bookTypes.split(","));
            List<Long> bookTypeIds = idList.stream().filter(v -> StringUtils.isNotEmpty(v)).map(v -> Long.valueOf(v)).collect(Collectors.toList());
            compareParams.put("bookTypeIds", bookTypeIds);
        }

        @SuppressWarnings("unchecked")
        List<DynamicObject> accounts = (List<DynamicObject>) this.getModel().getValue("account");
        if (CollectionUtils.isNotEmpty(accounts)) {
            // Account numbers are kept rather than ids, matching the rootAccountNumbers stored in
            // earlier ranges and compared in hasDuplicateDataRange.
            List<String> rootAccountNumbers = accounts.stream().map(v -> v.getString("fbasedataid.number")).collect(Collectors.toList());
            compareParams.put("rootAccountNumbers", rootAccountNumbers);
        }

        return compareParams;
    }

}
