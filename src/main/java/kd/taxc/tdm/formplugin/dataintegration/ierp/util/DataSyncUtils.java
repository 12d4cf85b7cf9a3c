/*
 * Static helpers for the asset data sync forms. They fill the depreciation-use combo and choose
 * its default, resolve organizations, periods and main asset books for a query, check that a query
 * filter can run, and package form parameters. prepareDepreuseComboItems and
 * isMatchExecuteConditions read the same distributed cache entry, keyed by getCacheKey on form,
 * current org and current user. The id lists that prepareDepreuseComboItems fills belong to the
 * caller, which can later pass them to isMatchExecuteConditions. The organization list from
 * prepareOrgList is in the shape that prepareAssetBookMapping takes.
 */
package kd.taxc.tdm.formplugin.dataintegration.ierp.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.Tips;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.tdm.common.util.DateUtils;
import kd.taxc.tdm.common.util.EmptyCheckUtils;
import kd.taxc.tdm.common.util.StringUtil;
import kd.taxc.tdm.formplugin.dataintegration.ierp.cache.DistributeCacheHelper;
import kd.taxc.tdm.formplugin.dataintegration.ierp.entity.DataSyncTypeEnum;
import kd.taxc.tdm.formplugin.dataintegration.ierp.entity.FrontEndTypeEnum;
import kd.taxc.tdm.formplugin.dataintegration.ierp.entity.FrontEndTypeForEasEnum;
import kd.taxc.tdm.formplugin.dataintegration.ierp.entity.InputQueryFilterModel;

public class DataSyncUtils {

    private static Log logger = LogFactory.getLog(DataSyncUtils.class);
    private static final String FBASEDATAID ="fbasedataid";
    private static final String ID ="id";
    private static final String ORG ="org";
    private static final String NUMBER ="number";
    private static final String DEPREUSE ="depreuse";
    private static final String NAME ="name";
    private static final String BILLSTATUS ="billstatus";
    private static final String ISMAINBOOK ="ismainbook";
    private static final String BEGINDATE ="begindate";
    private static final String ENDDATE ="enddate";
    private static final String PERIODTYPE_NUMBER ="periodtype.number";

    /**
     * Used both as the format of the month string and as the period number that preparePeriodList
     * matches.
     */
    private static final String DATE_FORMAT ="yyyyMM";

    /**
     * Only financial cards whose billstatus equals this value supply fallback organizations in
     * prepareOrgList.
     */
    private static final String BILL_STATUS_AUDITED = "C";
    private static final String MAINBOOK_VALUE = "1";
    private static final String FA_DEPREUSE_SELECT_FIELDS = "id,number,name";
    private static final String FA_CARD_FIN_SELECT_FIELDS = "org";
    private static final String BD_PERIOD_SELECT_FIELDS = "id,number";
    private static final String FA_ASSETBOOK_SELECT_FIELDS = "id,org,depreuse";
    private static final String ASSETBOOK = "assetbook";
    private static final String PERIOD = "bizperiod";
    /**
     * Display time passed to showTipNotification when a filter check fails.
     */
    private static final Integer DURATION = 5000;

    /**
     * Queries every fa_depreuse row with no filter and turns each row into a combo item whose id
     * and value are both the row id. As a side effect, it appends every id to depreuseList and
     * each id whose number is "01" to accountDepreuseList, so the caller must pass mutable lists.
     * If the query returns nothing, the combo, the lists and the model are left unchanged.
     */
    public static void prepareDepreuseComboItems(IDataModel model, ComboEdit comboEdit, List<Long> depreuseList, List<Long> accountDepreuseList, String formId) {
        DynamicObjectCollection depreuseObjects = QueryServiceHelper.query("fa_depreuse", FA_DEPREUSE_SELECT_FIELDS, null);
        if (EmptyCheckUtils.isNotEmpty(depreuseObjects)) {
            List<ComboItem> comboItems = depreuseObjects.stream().map(depreuseObject -> {
                ComboItem item = new ComboItem();
                item.setId(String.valueOf(depreuseObject.getString("id")));
                // Ids are parsed back to Long, so a row id that is not numeric makes this throw.
                depreuseList.add(Long.parseLong(item.getId()));
                item.setCaption(new LocaleString(depreuseObject.getString(NAME)));
                item.setValue(String.valueOf(depreuseObject.getString("id")));
                if ("01".equals(depreuseObject.getString(NUMBER))) {
                    accountDepreuseList.add(Long.parseLong(item.getId()));
                }
                return item;
            }).collect(Collectors.toList());
            comboEdit.setComboItems(comboItems);
            Tips tips = new Tips("text", new LocaleString(FrontEndTypeEnum.getTipTitleByForm(formId)), new LocaleString(FrontEndTypeEnum.getTipMessageByForm(formId)), false, null);
            comboEdit.addTips(tips);
            //资产数据同步默认选中会计折旧
            if (StringUtils.equals("tdm_asset_data", formId) && accountDepreuseList.size() > 0) {
                model.setValue("depreuse", accountDepreuseList.get(0));
            } else {
                // For other forms, this restores the value last cached for the same form, org and
                // user; the model is set only when such a value exists.
                String value = (String) DistributeCacheHelper.getDistributeSessionlessCache().get(getCacheKey(formId));
                if (EmptyCheckUtils.isNotEmpty(value)) {
                    model.setValue("depreuse", value);
                }
            }
        }
    }

    /**
     * Builds a one-item combo whose id and value are the form id itself, captioned with the enum
     * name, and selects it. A blank name leaves the combo and the model untouched.
     */
    public static void prepareDepreuseComboItemsForEas(IDataModel model, ComboEdit comboEdit, String formId) {
        String name = FrontEndTypeForEasEnum.getNameByForm(formId);
        if (StringUtil.isNotBlank(name)) {
            List<ComboItem> depreuses = new ArrayList<>();
            ComboItem item = new ComboItem();
            item.setId(formId);
            item.setCaption(new LocaleString(name));
            item.setValue(formId);
            depreuses.add(item);
            comboEdit.setComboItems(depreuses);
            Tips tips = new Tips("text", new LocaleString(FrontEndTypeForEasEnum.getTipTitleByForm(formId)), new LocaleString(FrontEndTypeForEasEnum.getTipMessageByForm(formId)), false, null);
            comboEdit.addTips(tips);
            model.setValue("depreuse", formId);
        }
    }

    /**
     * Plain concatenation with no separator, for example form "f", org 100 and user 7 give
     * "f1007".
     */
    public static String getCacheKey(String formId) {
        RequestContext requestContext = RequestContext.get();
        return formId + requestContext.getOrgId() + requestContext.getCurrUserId();
    }

    /**
     * Returns a single-entry map from the selected depreciation use to the list passed on as
     * dynamic parameters. If value is empty and accountDepreuseValue holds a JSON list such as
     * "[11,12]", the result is {11=[11,12]}. Otherwise value must be a numeric string, so "11"
     * gives {11=[11]}.
     */
    public static Map<Long, List<Long>> prepareSelectedDepreuseAndDynammicParams(Object value, Object accountDepreuseValue) {
        List<Long> dynamicParams;
        Long selectedDepreuse;
        if (EmptyCheckUtils.isEmpty(value) && EmptyCheckUtils.isNotEmpty(accountDepreuseValue)) {
            dynamicParams = SerializationUtils.fromJsonStringToList((String) accountDepreuseValue, Long.class);
            selectedDepreuse = dynamicParams.get(0);
        } else {
            dynamicParams = Collections.singletonList(Long.parseLong((String) value));
            selectedDepreuse = Long.parseLong((String) value);
        }
        Map<Long, List<Long>> result = new HashMap<>(16);
        result.put(selectedDepreuse, dynamicParams);
        return result;
    }

    /**
     * Uses the organizations the user picked, read from each row's fbasedataid reference. If none
     * are picked, it falls back to every distinct org that appears on an audited fa_card_fin row,
     * which can be an empty list.
     */
    public static List<Long> prepareOrgList(DynamicObjectCollection orgs) {
        List<Long> orgList;
        if (EmptyCheckUtils.isNotEmpty(orgs)) {
            orgList = orgs.stream().map(org -> org.getDynamicObject(FBASEDATAID).getLong(ID)).collect(Collectors.toList());
        } else {
            DynamicObjectCollection collection = QueryServiceHelper.query("fa_card_fin", FA_CARD_FIN_SELECT_FIELDS, new QFilter[]{new QFilter(BILLSTATUS, "=", BILL_STATUS_AUDITED)});
            orgList = collection.stream().map(row -> row.getLong(ORG)).distinct().collect(Collectors.toList());
        }
        return orgList;
    }

    /**
     * Returns null, not an empty list, when period is empty or no period loads. Callers must check
     * for null.
     */
    public static List<Long> preparePeriodList(Date period) {
       List<Long> peridBase = null;
        if (EmptyCheckUtils.isNotEmpty(period)) {
            String periodStr = DateUtils.getFirstDateOfMonthStr(period, DATE_FORMAT);
            Date endDate = DateUtils.getLastDateOfMonth(period);
            // A period matches if it lies between the given date itself (not the first of its
            // month) and the last day of that month, or if its number equals the yyyyMM string.
            QFilter periodFilter = new QFilter(BEGINDATE, ">=", period).and(new QFilter(ENDDATE, "<=", endDate));
            QFilter numberFilter = new QFilter(NUMBER, "=", periodStr);
            periodFilter = periodFilter.or(numberFilter);
            // Both filters in the array apply together, so either date match is further restricted
            // to period type FA001.
            QFilter typeFilter = new QFilter(PERIODTYPE_NUMBER, "=", "FA001");
            DynamicObject[] periods = BusinessDataServiceHelper.load("bd_period", "id,number", new QFilter[]{
                    periodFilter,
                    typeFilter
            });
           if(EmptyCheckUtils.isNotEmpty(periods)){
               // Periods for which ConverterUtils.endsWith reports a number ending in "T" are
               // dropped.
               peridBase = Arrays.stream(periods).filter(p -> !ConverterUtils.endsWith(p.getString(NUMBER),"T")).map(p -> p.getLong(ID)).collect(Collectors.toList());
           }
  
        }
        return peridBase;
    }

    /**
     * Loads only the main books (ismainbook "1") for the given orgs and the one depreciation use.
     * Each book is keyed by its org and depreuse strings joined together, for example org 100 with
     * depreuse 11 gives key "10011", mapped to the book id.
     */
    public static Map<String, Long> prepareAssetBookMapping(List<Long> orgList, Long selectedDepreuse) {
        DynamicObjectCollection assetBooks = QueryServiceHelper.query("fa_assetbook", FA_ASSETBOOK_SELECT_FIELDS, new QFilter[]{
                new QFilter(ORG, "in", orgList),
                new QFilter(DEPREUSE, "=", selectedDepreuse),
                new QFilter(ISMAINBOOK, "=", MAINBOOK_VALUE)
        });
      
        // When two rows produce the same key, the merge function keeps the later row's id instead
        // of throwing.
        Map<String,Long> collect = assetBooks.stream().collect(Collectors.toMap(book -> book.getString(ORG) + book.getString(DEPREUSE), book -> book.getLong(ID),(oldValue,newValue) -> newValue));

         return  collect;
      
    }

    /**
     * Collects a localized message for an empty org and for an empty depreciation use, and each
     * one makes the result false. The assetbook check does not change the result. The combined
     * text is shown as a tip only when at least one message exists and isNeedShowMessage is true;
     * the flag is returned either way.
     */
    public static boolean checkQueryFilterMeetExecuteConditions(InputQueryFilterModel queryFilterModel, IFormView view, boolean isNeedShowMessage) {
        StringBuilder stringBuilder = new StringBuilder();
        boolean flag = true;
        if (EmptyCheckUtils.isEmpty(queryFilterModel.getOrg())) {
            stringBuilder.append(ResManager.loadKDString("没有满足条件的核算组织，请前往“财务云>固定资产>日常核算>财务卡片”中检查是否存在已审核的数据。", "DataSyncUtils_2", "taxc-tdm-formplugin"));
            flag = false;
        }
        if (EmptyCheckUtils.isEmpty(queryFilterModel.getDepreuse())) {
            stringBuilder.append(ResManager.loadKDString("“财务云>固定资产>折旧用途”中的数据为空，请检查。", "DataSyncUtils_1", "taxc-tdm-formplugin"));
            flag = false;
        }
        if (EmptyCheckUtils.isEmpty(queryFilterModel.getAssetbook())) {

        }
        if (EmptyCheckUtils.isNotEmpty(stringBuilder.toString()) && isNeedShowMessage) {
            view.showTipNotification(stringBuilder.toString(), DURATION);
        }
        return flag;
    }

    /**
     * True only when this user and org have a cached depreciation use for the type's form and that
     * id is in depreuseList. A cached value that is not numeric makes parseLong throw.
     */
    public static boolean isMatchExecuteConditions(DataSyncTypeEnum typeEnum, List<Long> depreuseList) {
        String value = (String) DistributeCacheHelper.getDistributeSessionlessCache().get(getCacheKey(typeEnum.getFormId()));
        return !EmptyCheckUtils.isEmpty(value) && depreuseList.contains(Long.parseLong(value));
    }

    public static List<Long> getResultSetId(InputQueryFilterModel value) {
        return Collections.emptyList();
    }

    private static List<QFilter> parseFilter(InputQueryFilterModel value) {
        return Collections.emptyList();
    }


    /**
     * 打包参数
     *
     * @param formId 表单ID
     */
    public static Map<String, Object> packageParams(String formId, DynamicObjectCollection orgs,Date period) {
        // The orgs argument must not be null, because it is streamed without a check; ids are
        // stored as strings under "org".
        Map<String, Object> paramMap = new HashMap<>();
        List<String> orgList = orgs.stream().map(orgRow -> orgRow.getDynamicObject(FBASEDATAID).getString(ID)).collect(Collectors.toList());
        paramMap.put(ORG,orgList);
        paramMap.put("formid",formId);
        // The value types differ by branch: without a period all three keys hold empty strings.
        // With a period, "period" holds a one-element list with the month's first day as
        // yyyy-MM-dd, and the other two keys hold the month's first and last dates with a time
        // part. Consumers must handle both types.
        if (period == null) {
            paramMap.put("period","");
            paramMap.put("startdate", "");
            paramMap.put("enddate", "");
        } else {
            Date stratDate = DateUtils.getFirstDateOfMonth(period);
            Date endDate = DateUtils.getLastDateOfMonth(period);
            List<String> periodList = new ArrayList<>(1);
            periodList.add(DateUtils.getFirstDateOfMonthStr(period,"yyyy-MM-dd"));

            paramMap.put("period", periodList);
            paramMap.put("startdate", DateUtils.format(stratDate, "yyyy-MM-dd HH:mm:ss"));
            paramMap.put("enddate",  DateUtils.format(endDate, "yyyy-MM-dd HH:mm:ss"));
        }
        return paramMap;
    }
}
