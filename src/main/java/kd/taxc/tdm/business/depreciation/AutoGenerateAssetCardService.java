/*
 * Identifies the tax depreciation policy of asset tax cards and generates missing cards from the
 * asset list. Identification loads the chosen cards, checks each one, saves only those whose
 * policy it could set, and returns error messages and a success count that the
 * get...OperationResult methods turn into a summary and an error list. The general and accelerated
 * variants differ only in which mapped class field they read and how periods and the value limit
 * apply. Generation resolves the default tax org and its first taxation entry once, then builds
 * and saves a card for each asset without one.
 */
package kd.taxc.tdm.business.depreciation;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.helper.bos.orgrelation.OrgRelationDataServiceHelper;
import kd.taxc.bdtaxr.common.helper.tctb.taxcmain.TaxcMainDataServiceHelper;
import kd.taxc.tdm.common.util.DateUtils;

/**
 * Asset tax cards (tdm_asset_taxc_card): their tax depreciation policy, identified from the asset
 * class mapping (tdm_assettype_mapping) of the card's taxation system and its asset's class, and
 * their generation from the asset list (tdm_asset_data).
 */
public class AutoGenerateAssetCardService {

    private static final String CARD = "tdm_asset_taxc_card";
    /**
     * Module name passed to every ResManager message lookup in this class.
     */
    private static final String MODULE = "taxc-tdm-business";

    /**
     * General policy: the mapped general class, its method, and at least its minimum periods. The
     * map holds "errorMsgList" (one message per card that was not identified) and "successCount".
     */
    public static Map<String, Object> identifyGeneralPolicy(List<Object> pkIds) {
        return identify(pkIds, false);
    }

    /** Accelerated policy: the mapped accelerated class, its method and its periods, within its value limit. */
    public static Map<String, Object> identifyAccelerationPolicy(List<Object> pkIds) {
        return identify(pkIds, true);
    }

    /**
     * Failures are counted as total minus successes, so if total is the number of requested ids,
     * an id that loads no card counts as failed without adding a message.
     */
    public static OperationResult getGeneralOperationResult(int total, Map<String, Object> validateMap) {
        return result(ResManager.loadKDString("一般政策识别：共%1$s条，成功%2$s条，失败%3$s条。", "AutoGenerateAssetCardService_0", MODULE, new Object[0]), total, validateMap);
    }

    public static OperationResult getAccelerationOperationResult(int total, Map<String, Object> validateMap) {
        return result(ResManager.loadKDString("加速折旧政策识别：共%1$s条，成功%2$s条，失败%3$s条。", "AutoGenerateAssetCardService_1", MODULE, new Object[0]), total, validateMap);
    }

    @SuppressWarnings("unchecked")
    private static OperationResult result(String pattern, int total, Map<String, Object> validateMap) {
        // Expects the map built by identify: without its two keys the cast or the int unboxing
        // throws.
        List<String> errorMsgList = (List<String>) validateMap.get("errorMsgList");
        int successCount = (int) validateMap.get("successCount");
        OperationResult result = new OperationResult();
        // One failing card marks the whole operation failed even though the identified cards were
        // already saved.
        result.setSuccess(errorMsgList.isEmpty());
        // With total 5 and successCount 3 the three placeholders read 5, 3 and 2.
        result.setMessage(String.format(pattern, total, successCount, total - successCount));
        errorMsgList.forEach(message -> result.addErrorInfo(new OperateErrorInfo(message, "Error", null)));
        return result;
    }

    private static Map<String, Object> identify(List<Object> pkIds, boolean acceleration) {
        List<String> errorMsgList = new ArrayList<>();
        List<DynamicObject> identified = new ArrayList<>();
        // Full card objects are loaded through the entity's metadata so their fields can be set
        // and saved.
        for (DynamicObject card : BusinessDataServiceHelper.load(pkIds.toArray(), EntityMetadataCache.getDataEntityType(CARD))) {
            String error = identify(card, acceleration);
            if (error == null) {
                identified.add(card);
            } else {
                errorMsgList.add(error);
            }
        }
        // Only identified cards are saved; a card with an error keeps its previous values.
        SaveServiceHelper.save(identified.toArray(new DynamicObject[0]));
        Map<String, Object> validateMap = new HashMap<>(4);
        validateMap.put("errorMsgList", errorMsgList);
        // successCount is the number of saved cards, not of requested ids.
        validateMap.put("successCount", identified.size());
        return validateMap;
    }

    /** Sets the card's policy and gives null, or gives why the card's policy cannot be identified. */
    private static String identify(DynamicObject card, boolean acceleration) {
        String billno = card.getString("billno");
        // A non-blank booktaxdifferent marks a confirmed policy; such a card is rejected before
        // any lookup.
        if (StringUtils.isNotBlank(card.getString("booktaxdifferent"))) {
            return String.format(ResManager.loadKDString("资产税务卡片“%s”已确认政策，请先取消政策确认。", "AutoGenerateAssetCardService_2", MODULE, new Object[0]), billno);
        }
        DynamicObject asset = card.getDynamicObject("assetdata");
        DynamicObject taxationsys = card.getDynamicObject("taxationsys");
        if (asset == null || taxationsys == null) {
            return String.format(ResManager.loadKDString("资产税务卡片“%s”未录入资产或税收制度。", "AutoGenerateAssetCardService_3", MODULE, new Object[0]), billno);
        }
        // The same field name serves as the mapping column queried and as the card field set
        // later.
        String classField = acceleration ? "quicktaxassetclass" : "taxassetclass";
        // One mapping row is taken: enabled, of the card's taxation system, and whose assettype
        // equals the asset's assettype string.
        DynamicObject mapping = QueryServiceHelper.queryOne("tdm_assettype_mapping", classField, new QFilter[]{
            new QFilter("taxationsys", "=", taxationsys.getPkValue()), new QFilter("assettype", "=", asset.getString("assettype")),
            new QFilter("enable", "=", "1")});
        // A missing mapping and a mapping whose class field is 0 both count as unmapped.
        DynamicObject taxAssetClass = mapping == null || mapping.getLong(classField) == 0L ? null
            : BusinessDataServiceHelper.loadSingle(mapping.getLong(classField), "tdm_tax_assetclass");
        if (taxAssetClass == null) {
            return String.format(ResManager.loadKDString("资产“%1$s”的资产类别“%2$s”未映射%3$s资产类别。", "AutoGenerateAssetCardService_4", MODULE, new Object[0]),
                asset.getString("assetcode"), asset.getString("assettype"), acceleration ? ResManager.loadKDString("加速折旧", "AutoGenerateAssetCardService_5", MODULE, new Object[0])
                    : ResManager.loadKDString("一般折旧", "AutoGenerateAssetCardService_6", MODULE, new Object[0]));
        }
        // A zero tax base falls back to the asset value: taxbase 0 and assetsvalue 8000 use 8000,
        // which is also written back to the card.
        BigDecimal taxbase = card.getBigDecimal("taxbase").signum() == 0 ? card.getBigDecimal("assetsvalue") : card.getBigDecimal("taxbase");
        BigDecimal valueLimit = taxAssetClass.getBigDecimal("valuelimit");
        // The limit applies only to the accelerated policy and only when positive; with limit 5000
        // a base of 6000 is rejected while 5000 passes, as the test is strictly greater, and
        // 5000.00 prints as 5000.
        if (acceleration && valueLimit != null && valueLimit.signum() > 0 && taxbase.compareTo(valueLimit) > 0) {
            return String.format(ResManager.loadKDString("资产税务卡片“%1$s”的计税基础超过%2$s，不适用加速折旧政策。", "AutoGenerateAssetCardService_7", MODULE, new Object[0]),
                billno, valueLimit.stripTrailingZeros().toPlainString());
        }
        int minPeriods = taxAssetClass.getInt("minperiods");
        card.set(classField, taxAssetClass);
        card.set("taxbase", taxbase);
        card.set("taxdepreciation", taxAssetClass.getDynamicObject("taxdepreciation"));
        // An accelerated class gives the periods; a general class gives the least periods the tax allows.
        card.set("taxamortizationperiods", acceleration ? minPeriods : Math.max(minPeriods, card.getInt("accamortizationperiods")));
        // Null tells the caller loop the card was identified and should be saved.
        return null;
    }

    /**
     * Makes a card for each enabled, uncleaned asset of the accounting org that has none, with the
     * org's default tax org, that tax org's first taxation system and area, and last month as its
     * period.
     */
    public static OperationResult generate(Long orgId) {
        OperationResult result = new OperationResult();
        // A null or zero org returns without setting success, so the caller sees only the message.
        if (orgId == null || orgId == 0L) {
            result.setMessage(ResManager.loadKDString("请选择核算组织。", "AutoGenerateAssetCardService_8", MODULE, new Object[0]));
            return result;
        }
        // Asset ids that already have a card in this org; skipping them lets generate run again
        // without duplicating cards.
        Set<Long> carded = QueryServiceHelper.query(CARD, "assetdata", new QFilter[]{new QFilter("accountorg", "=", orgId)})
            .stream().map(row -> row.getLong("assetdata")).collect(Collectors.toSet());
        // Assets are matched on their taxorg field against the accounting org id and read in asset
        // code order, so cards are built in that order.
        DynamicObjectCollection assets = QueryServiceHelper.query("tdm_asset_data", "id, assetcode, assetsvalue, depremethod, useperiods",
            new QFilter[]{new QFilter("taxorg", "=", orgId), new QFilter("enable", "=", "1"), new QFilter("assetstatus", "!=", "clean")}, "assetcode");
        // Resolved once and shared by every new card; null when the org is no taxpayer, which then
        // leaves taxorg, taxationsys and taxarea empty on every card.
        Long taxOrgId = defaultTaxOrgId(orgId);
        DynamicObject taxOrg = taxOrgId == null ? null : BusinessDataServiceHelper.loadSingle("bastax_taxorg", new QFilter[]{new QFilter("org", "=", taxOrgId)});
        // Only the tax org's first taxation entry is used; no tax org or no entries leaves
        // taxation system and area null.
        DynamicObject taxEntry = taxOrg == null || taxOrg.getDynamicObjectCollection("entryentity").isEmpty() ? null
            : taxOrg.getDynamicObjectCollection("entryentity").get(0);
        DynamicObjectCollection taxAreas = taxEntry == null ? null : taxEntry.getDynamicObjectCollection("entry_taxarea");
        // The first day of the current month moved back one month: a run on any day of month M
        // gives the first day of month M−1.
        Date period = DateUtils.addMonth(DateUtils.getFirstDateOfMonth(new Date()), -1);
        List<DynamicObject> cards = new ArrayList<>();
        for (DynamicObject asset : assets) {
            if (carded.contains(asset.getLong("id"))) {
                continue;
            }
            DynamicObject card = BusinessDataServiceHelper.newDynamicObject(CARD);
            // The card number is copied from the asset code.
            card.set("billno", asset.getString("assetcode"));
            card.set("accountorg", orgId);
            card.set("taxorg", taxOrgId);
            card.set("assetdata", asset.getLong("id"));
            card.set("taxationsys", taxEntry == null ? null : taxEntry.getDynamicObject("entry_taxationsys"));
            // Takes the id of the first tax area of that entry, or null when the entry has none.
            card.set("taxarea", taxAreas == null || taxAreas.isEmpty() ? null : taxAreas.get(0).get("fbasedataid_id"));
            card.set("accountingperiod", period);
            card.set("assetsvalue", asset.getBigDecimal("assetsvalue"));
            // The tax base starts as the asset value; identify later keeps or replaces it.
            card.set("taxbase", asset.getBigDecimal("assetsvalue"));
            card.set("accdepreciationmethod", asset.getString("depremethod"));
            card.set("accamortizationperiods", asset.getInt("useperiods"));
            card.set("depreciationstatus", "0");
            cards.add(card);
        }
        // All new cards are saved in one call, which gets an empty array when every asset already
        // has a card.
        SaveServiceHelper.save(cards.toArray(new DynamicObject[0]));
        result.setSuccess(true);
        // The message count equals the number of cards built, matching the reported ids.
        result.setSuccessPkIds(cards.stream().map(DynamicObject::getPkValue).collect(Collectors.toList()));
        result.setMessage(String.format(ResManager.loadKDString("已生成资产税务卡片%s张。", "AutoGenerateAssetCardService_9", MODULE, new Object[0]), cards.size()));
        return result;
    }

    /** The default (else the first) tax org the accounting org entrusts, else itself; only a taxpayer. */
    @SuppressWarnings("unchecked")
    private static Long defaultTaxOrgId(Long orgId) {
        // The relation service returns, under "data", a list of maps holding orgId and isDefault
        // for each tax org the accounting org entrusts.
        List<Map<String, Object>> orgs = (List<Map<String, Object>>) OrgRelationDataServiceHelper.getOrgRelationAccountToTax(orgId, true).get("data");
        // The first entry flagged default wins; otherwise the first entry; with no entries the
        // accounting org itself.
        Long taxOrgId = orgs.stream().filter(org -> (Boolean) org.get("isDefault")).map(org -> (Long) org.get("orgId")).findFirst()
            .orElse(orgs.isEmpty() ? orgId : (Long) orgs.get(0).get("orgId"));
        TaxResult<Boolean> taxpayer = TaxcMainDataServiceHelper.isTaxcMainByOrgIdAndIsTaxpayer(taxOrgId);
        // The id is kept only when the taxpayer check succeeds and answers TRUE; a failed call or
        // a false answer both give null.
        return taxpayer.isSuccess() && Boolean.TRUE.equals(taxpayer.getData()) ? taxOrgId : null;
    }
}
