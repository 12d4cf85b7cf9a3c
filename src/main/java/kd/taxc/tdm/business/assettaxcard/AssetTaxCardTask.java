/*
 * Runs as a background task over the asset tax cards named in the parameters. For each card it
 * either calculates the tax depreciation of the card's period or confirms that calculation into a
 * new tax depreciation ledger row. Both calc and confirm return an error text or null, and they
 * change the card only when they return null. The changed cards and the collected ledger rows are
 * then saved in one batch each and reported in an OperationResult. The two steps pass the card
 * between them through depreciationstatus: calc leaves "1", confirm needs "1" and leaves "2", and
 * the next calc after "2" opens the following month.
 */
package kd.taxc.tdm.business.assettaxcard;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDException;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.tdm.common.util.DateUtils;
import kd.taxc.tdm.common.util.ObjectUtils;

/**
 * The background job of the depreciation of asset tax cards (pkIds): method "calc" calculates the
 * tax depreciation of each card's period (depreciationstatus "1"), "confirm" books it into the tax
 * depreciation ledger (tdm_tax_depreciation, status "2"). The result goes back as
 * {"operateResult": the OperationResult as JSON}.
 */
public class AssetTaxCardTask extends AbstractTask {

    private static final String MODULE = "taxc-tdm-business";
    /** The last periods of the double declining balance method are depreciated evenly. */
    private static final int EVEN_LAST_PERIODS = 24;

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        // Any method value other than "confirm", including a missing one, runs the calculation.
        boolean confirm = "confirm".equals(map.get("method"));
        List<String> errors = new ArrayList<>();
        List<DynamicObject> done = new ArrayList<>();
        List<DynamicObject> ledgerRows = new ArrayList<>();
        Object[] pkIds = ObjectUtils.toLongList((List<?>) map.get("pkIds")).toArray();
        for (DynamicObject card : BusinessDataServiceHelper.load(pkIds, EntityMetadataCache.getDataEntityType("tdm_asset_taxc_card"))) {
            // A card that fails is left unchanged, because every check returns before the first
            // card.set, and it is not saved.
            String error = confirm ? confirm(card, ledgerRows) : calc(card);
            if (error == null) {
                done.add(card);
            } else {
                errors.add(error);
            }
        }
        // Cards are saved before the ledger rows that confirm built; a calculation builds no
        // ledger rows, so the second save gets an empty array.
        SaveServiceHelper.save(done.toArray(new DynamicObject[0]));
        SaveServiceHelper.save(ledgerRows.toArray(new DynamicObject[0]));
        OperationResult result = new OperationResult();
        result.setSuccess(errors.isEmpty());
        done.forEach(card -> result.getSuccessPkIds().add(card.getPkValue()));
        errors.forEach(error -> result.addErrorInfo(new OperateErrorInfo(error, "Error", null)));
        String pattern = confirm ? ResManager.loadKDString("确认折旧：成功%1$s条，失败%2$s条。", "AssetTaxCardTask_0", MODULE, new Object[0])
            : ResManager.loadKDString("计算折旧：成功%1$s条，失败%2$s条。", "AssetTaxCardTask_1", MODULE, new Object[0]);
        // For example, three cards done and one failing fill the pattern with 3 and 1 as the
        // success and failure counts.
        result.setMessage(String.format(pattern, done.size(), errors.size()));
        Map<String, Object> data = new HashMap<>(2);
        data.put("operateResult", SerializationUtils.toJsonString(result));
        // Hands the map back as the task's custom data, which is how the serialized result leaves
        // the background job.
        feedbackCustomdata(data);
    }

    /**
     * The depreciation of the card's period from its tax base, less what is depreciated, over the
     * periods left: evenly, or by the double declining balance method. A period calculated before
     * is calculated anew; after a confirmed period the next month is calculated.
     */
    private static String calc(DynamicObject card) {
        String billno = card.getString("billno");
        // A blank booktaxdifferent refuses the card before anything is read or changed.
        if (StringUtils.isBlank(card.getString("booktaxdifferent"))) {
            return String.format(ResManager.loadKDString("资产税务卡片“%s”未确认政策，不能计算折旧。", "AssetTaxCardTask_2", MODULE, new Object[0]), billno);
        }
        DynamicObject method = card.getDynamicObject("taxdepreciation");
        int periods = card.getInt("taxamortizationperiods");
        if (method == null || periods <= 0) {
            return String.format(ResManager.loadKDString("资产税务卡片“%s”未录入税务折旧方法或税务摊销期间。", "AssetTaxCardTask_3", MODULE, new Object[0]), billno);
        }
        String status = card.getString("depreciationstatus");
        BigDecimal current = card.getBigDecimal("taxcurrentdepamount");
        BigDecimal thisYear = card.getBigDecimal("taxthisyeardepamount");
        BigDecimal accumulated = card.getBigDecimal("taxaccumulateddepamount");
        int depreciated = card.getInt("taxdepreciatedperiods");
        Date period = card.getDate("accountingperiod");
        // Status "1" means this period was calculated but not confirmed, so its amount is taken
        // back out of the year and accumulated totals, the period count is lowered, and the same
        // period is calculated again; e.g. accumulated 1200 with current 400 and 4 periods becomes
        // 800 and 3.
        if ("1".equals(status)) {
            thisYear = thisYear.subtract(current);
            accumulated = accumulated.subtract(current);
            depreciated--;
        } else if ("2".equals(status)) {
            period = DateUtils.addMonth(period, 1);
            if (DateUtils.getMonthOfDate(period) == 1) {
                thisYear = BigDecimal.ZERO;
            }
        }
        // For example, 60 periods with 10 depreciated leave 50; zero or fewer left means nothing
        // remains to depreciate.
        int left = periods - depreciated;
        if (left <= 0) {
            return String.format(ResManager.loadKDString("资产税务卡片“%s”已提足折旧。", "AssetTaxCardTask_4", MODULE, new Object[0]), billno);
        }
        BigDecimal net = card.getBigDecimal("taxbase").subtract(accumulated);
        // Double declining takes twice the net value over the total periods while more than 24
        // periods are left, e.g. base 12000, nothing depreciated, 60 periods: 12000 × 2 / 60 =
        // 400.00. In its last 24 periods, and for any other method, the net value is spread
        // evenly, e.g. 4800 / 24 = 200.00. Both round to two decimals, half up.
        BigDecimal amount = "double".equals(method.getString("depretype")) && left > EVEN_LAST_PERIODS
            ? net.multiply(BigDecimal.valueOf(2)).divide(BigDecimal.valueOf(periods), 2, RoundingMode.HALF_UP)
            : net.divide(BigDecimal.valueOf(left), 2, RoundingMode.HALF_UP);
        card.set("accountingperiod", period);
        card.set("taxcurrentdepamount", amount);
        card.set("taxthisyeardepamount", thisYear.add(amount));
        card.set("taxaccumulateddepamount", accumulated.add(amount));
        // Depreciated goes up by one and remaining down by one, so after a calc the two add up to
        // the total periods.
        card.set("taxdepreciatedperiods", depreciated + 1);
        card.set("taxsurplusdepperiods", left - 1);
        card.set("depreciationstatus", "1");
        return null;
    }

    /** Books the calculated depreciation of the card's period into the tax depreciation ledger. */
    private static String confirm(DynamicObject card, List<DynamicObject> ledgerRows) {
        // Only a calculated, unconfirmed card can be confirmed; a confirmed one has to be
        // cancelled, or calculated on to its next period, first.
        if (!"1".equals(card.getString("depreciationstatus"))) {
            return String.format(ResManager.loadKDString("资产税务卡片“%s”未计算折旧，不能确认。", "AssetTaxCardTask_5", MODULE, new Object[0]), card.getString("billno"));
        }
        // The row is only collected here; execute saves all ledger rows after the cards.
        DynamicObject row = BusinessDataServiceHelper.newDynamicObject("tdm_tax_depreciation");
        row.set("org", card.getDynamicObject("accountorg"));
        row.set("assettaxcard", card.getPkValue());
        // A card without asset data gets an empty asset code.
        row.set("assetcode", card.getDynamicObject("assetdata") == null ? "" : card.getDynamicObject("assetdata").getString("assetcode"));
        row.set("accountingperiod", card.getDate("accountingperiod"));
        row.set("taxcurrentamount", card.getBigDecimal("taxcurrentdepamount"));
        ledgerRows.add(row);
        // Status "2" makes the next calc open the following month, and lets CancelDepreciationOp
        // find this row by card and period.
        card.set("depreciationstatus", "2");
        return null;
    }
}
