/*
 * Validates and saves house property source records. A custom validator checks the tax
 * organization, the territorial management setting, the tax time fields and the linked asset, and
 * four shared validators add their own checks. Inside the save transaction, every rental info
 * record that points at a saved house is refreshed from that house and saved too. The dataflag
 * value "byFront" lets a record pass without territorial management, and the validator clears it
 * once it has been checked.
 */
package kd.taxc.tdm.formplugin.taxSourceInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.constant.BaseTaxCategory;
import kd.taxc.bdtaxr.common.helper.tctb.orgtakerelation.TaxOrgTakeRelationServiceHelper;
import kd.taxc.bdtaxr.common.helper.tctb.taxcmain.TaxcMainDataServiceHelper;
import kd.taxc.bdtaxr.common.opplugin.validator.SourceInfoDimensionSaveValidator;
import kd.taxc.tdm.common.util.StringUtil;
import kd.taxc.tdm.formplugin.taxSourceInfo.constant.SourceInfoChangeValidator;
import kd.taxc.tdm.formplugin.taxSourceInfo.constant.SourceInfoDateValidator;
import kd.taxc.tdm.formplugin.taxSourceInfo.constant.SourceInfoSaveValidator;

public class FcsSourceInfoSaveOp extends AbstractOperationServicePlugIn {
    private static final String NAME = "name";
    private static final String ID = "id";
    private static final String APANAGE = "basedatafield";
    private static final String FCS_BY_PRICE = "fcsbyprice";
    private static final String ACQUIRE_DATE = "acquiredate";//家财取得时间
    private static final String HOUSE_RENTAL_INFO_ENTITY_NAME = "tdm_house_rental_info";
    private static final String DATA_FLAG = "dataflag";
    private static final String BY_FRONT = "byFront";
    /**
     * 房产租赁信息：所属组织 房产基础信息：家财组织
     */
    private final static String FCS_BASIC_INFO = "fcsbasicinfo";
    private final static String ORG = "org";
    private final static String FCS_APANAGE = "fcsapanage";
    private final static String BUILDING_NAME = "buildingname";
    private final static String TAX_AUTHORITY = "taxauthority";
    private final static String BUILDING_USAGE = "buildingusage";
    private final static String LOCATION = "location";
    private final static String DETAIL_ADDR = "detailaddr";
    private static final String SELECTED_FIELDS = "org,fcsapanage,buildingname,taxauthority,buildingusage,location,detailaddr";

    /**
     * Maps each field key to the localized label used in the "please fill in" message. These keys
     * become required when the territorial setting has fcsbyprice on, or when no territorial
     * setting is given.
     */
    private final static Map<String, String> items = new HashMap<>();

    static {
        items.put("endmonth", ResManager.loadKDString("终了前月份数", "FcsSourceInfoSaveOp_0", "taxc-tdm-formplugin", new Object[0]));
        items.put("taxpaylimit", ResManager.loadKDString("纳税期限", "FcsSourceInfoSaveOp_1", "taxc-tdm-formplugin", new Object[0]));
        items.put("taxtimepoint", ResManager.loadKDString("纳税时点", "FcsSourceInfoSaveOp_2", "taxc-tdm-formplugin", new Object[0]));
    }


    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        // Each record stops at its first failing group of checks through continue, so it reports
        // one group of problems. The tax time fields are the exception: all the missing ones are
        // reported together.
        e.getValidators().add(new AbstractValidator() {
            @Override
            public void validate() {
                for (ExtendedDataEntity dataEntity : dataEntities) {
                    DynamicObject currentObj = dataEntity.getDataEntity();

                    DynamicObject org = currentObj.getDynamicObject("org");
                    if (org != null) {
                        // A record whose tax organization is not an approved and usable main
                        // entity is rejected before any other check runs.
                        if (!TaxcMainDataServiceHelper.isTaxcMainByOrgId(org.getLong("id")).isSuccess()) {
                            this.addErrorMessage(dataEntity, ResManager.loadKDString("当前税务组织未审核或不可用，无法执行当前操作。", "FcsSourceInfoSaveOp_3", "taxc-tdm-formplugin", new Object[0]));
                            continue;
                        }
                    }
                    DynamicObject apanageObj = currentObj.getDynamicObject(APANAGE);
                    // A missing territorial setting is allowed only when dataflag holds the
                    // byFront marker.
                    if (null == apanageObj && !BY_FRONT.equals(currentObj.getString(DATA_FLAG))) {
                        this.addErrorMessage(dataEntity, getErrorInfo(getFcsApanageCn()));
                        continue;
                    }
                    // The marker is cleared after the check, so it does not stay on the saved
                    // record.
                    currentObj.set(DATA_FLAG, null);
                    // The tax time fields are checked when no territorial setting is present,
                    // which can only happen with byFront, or when that setting has fcsbyprice on.
                    if (null == apanageObj ||
                            apanageObj.getBoolean(FCS_BY_PRICE)) {
                        List<String> errors = new ArrayList<>(items.size());

                        for (Map.Entry<String, String> item : items.entrySet()) {
                            if (checkIsNull(item, currentObj)) {
                                errors.add(getErrorInfo(item.getValue()));
                            }
                        }

                        if (errors.size() != 0) {
                            errors.stream().forEach(s -> this.addErrorMessage(dataEntity, s));
                            continue;
                        }
                    }

                    DynamicObject assetdata = currentObj.getDynamicObject("assetdata");
                    DynamicObject accountorg = currentObj.getDynamicObject("accountorg");
                    // The asset checks need both the asset and the org; if either is missing they
                    // are skipped.
                    if (assetdata != null && org != null) {
                        if (checkAssetdata(assetdata, accountorg, org)) {
                            this.addErrorMessage(dataEntity, String.format(ResManager.loadKDString("“资产编码”数据不存在：编码%s。", "FcsSourceInfoSaveOp_6", "taxc-tdm-formplugin", new Object[0]), assetdata.getString("assetcode")));
                            continue;
                        }
                        // The asset's own id is used to find any house basic info record already
                        // bound to the same asset.
                        long basicInfoId = assetdata.getLong("id");
                        DynamicObject object = QueryServiceHelper.queryOne("tdm_fcs_basic_info", "number", new QFilter[]{new QFilter("assetdata", "=", basicInfoId)});
                        // A match with the same number is this record being saved again, so only a
                        // different number counts as a conflict. For example, if the asset is
                        // bound to house H001, saving H002 with that asset fails.
                        if (object != null && !object.getString("number").equals(currentObj.getString("number"))) {
                            this.addFatalErrorMessage(dataEntity, String.format(ResManager.loadKDString("“资产编码”已被房产编号“%s”使用，请修改。", "FcsSourceInfoSaveOp_7", "taxc-tdm-formplugin", new Object[0]), object.getString("number")));
                            continue;
                        }
                        Date acquiredate = currentObj.getDate("acquiredate");
                        Date changedate = currentObj.getDate("changedate");
                        // Both dates must be present to compare. Equal dates pass, because only
                        // compareTo greater than zero fails.
                        if (changedate != null && acquiredate != null) {
                            if (acquiredate.compareTo(changedate) > 0) {
                                this.addFatalErrorMessage(dataEntity, ResManager.loadKDString("纳税义务终止时间不得早于房产取得时间。", "FcsSourceInfoSaveOp_8", "taxc-tdm-formplugin", new Object[0]));
                            }
                        }
                    }
                }
            }
        });

        // The shared validators run after the one above. The change validator is given acquiredate
        // and changedate together with the localized house label.
        e.getValidators().add(new SourceInfoSaveValidator());
        e.getValidators().add(new SourceInfoDateValidator());
        e.getValidators().add(new SourceInfoChangeValidator(ACQUIRE_DATE, "changedate", ResManager.loadKDString("房产", "FcsSourceInfoSaveOp_9", "taxc-tdm-formplugin", new Object[0])));
        e.getValidators().add(new SourceInfoDimensionSaveValidator(BaseTaxCategory.FCS));
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        for (DynamicObject currentObj : e.getDataEntities()) {
            Object id = currentObj.get(ID);
            QFilter filter = new QFilter(FCS_BASIC_INFO, "=", id);

            // Rental info records link to this house through fcsbasicinfo. They are
            // overwritten and saved with the house, once all the validators passed it.
            DynamicObject[] genericObjects = BusinessDataServiceHelper.load(HOUSE_RENTAL_INFO_ENTITY_NAME, SELECTED_FIELDS, new QFilter[]{filter});
            // A house with no linked rental records causes no extra save.
            if (null != genericObjects && genericObjects.length != 0) {
                updateFcsHireInfo(genericObjects, currentObj);
            }
        }
    }

    /**
     * Returns true when the asset cannot be used for this record. An asset with status "clean"
     * always fails. With no account org, the asset's tax org must be among the orgs related to the
     * record's org right now. Otherwise the asset's tax org must equal the account org; for
     * example, account org 10 against asset tax org 12 returns true and an error is reported.
     */
    private boolean checkAssetdata(DynamicObject assetdata, DynamicObject accountorg, DynamicObject org) {
        String assetstatus = assetdata.getString("assetstatus");
        Long assetOrgId = assetdata.getDynamicObject("taxorg").getLong("id");
        Long orgId = org.getLong("id");
        if ("clean".equals(assetstatus)) {
            return true;
        } else if (accountorg == null) {
            //结账组织为空时，按组织业务关系校验
            Date now = new Date();
            // Passing the same instant as both bounds asks for the relations valid at this moment.
            // An empty result makes the asset invalid.
            List<Long> orgids = TaxOrgTakeRelationServiceHelper.getOrgTakeRelation(Collections.singletonList(orgId), now, now);
            if (!CollectionUtils.isEmpty(orgids))
                return !orgids.contains(assetOrgId);
            else
                return true;
        } else {
            Long accountorgId = accountorg.getLong("id");
            if (!accountorgId.equals(assetOrgId)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Called from beginOperationTransaction. It copies the house's org, territorial setting, name,
     * tax authority, usage, location and address onto each rental record, with basedatafield going
     * to fcsapanage and name to buildingname. It then saves all of them in a single call.
     */
    private void updateFcsHireInfo(DynamicObject[] genericObjects, DynamicObject dynamicObject) {
        for (DynamicObject object : genericObjects) {
            object.set(ORG, dynamicObject.get(ORG));
            object.set(FCS_APANAGE, dynamicObject.get("basedatafield"));
            object.set(BUILDING_NAME, dynamicObject.get("name"));
            object.set(TAX_AUTHORITY, dynamicObject.get(TAX_AUTHORITY));
            object.set(BUILDING_USAGE, dynamicObject.get(BUILDING_USAGE));
            object.set(LOCATION, dynamicObject.get(LOCATION));
            object.set(DETAIL_ADDR, dynamicObject.get(DETAIL_ADDR));
        }
        SaveServiceHelper.save(genericObjects);
    }

    /**
     * Decides whether one required item is missing. taxpaylimit and taxtimepoint are missing when
     * blank. endmonth is missing only when taxtimepoint is yearbefore, so seasonbefore with a
     * blank endmonth passes. Any key not handled here counts as present.
     */
    private boolean checkIsNull(Map.Entry<String, String> item, DynamicObject currentObj) {
        if (item.getKey().equals(ACQUIRE_DATE)) {
            return null == currentObj.get(item.getKey());
        } else if (item.getKey().equals("endmonth")) {
            return "yearbefore".equals(currentObj.getString("taxtimepoint"))
                    && StringUtil.isBlank(currentObj.getString(item.getKey()));
        } else if (item.getKey().equals("taxpaylimit")) {
            return StringUtil.isBlank(currentObj.getString(item.getKey()));
        } else if (item.getKey().equals("taxtimepoint")) {
            return StringUtil.isBlank(currentObj.getString(item.getKey()));
        } else {
            return false;
        }
    }

    /**
     * Wraps a field label in the localized "please fill in" template. It is used for both the
     * territorial setting and the tax time fields.
     */
    private String getErrorInfo(String value) {
        return String.format(ResManager.loadKDString("请填写： \"%s\"。", "FcsSourceInfoSaveOp_4", "taxc-tdm-formplugin", new Object[0]), value);
    }

    private String getFcsApanageCn() {
        return ResManager.loadKDString("房产属地管理", "FcsSourceInfoSaveOp_5", "taxc-tdm-formplugin", new Object[0]);
    }

}
