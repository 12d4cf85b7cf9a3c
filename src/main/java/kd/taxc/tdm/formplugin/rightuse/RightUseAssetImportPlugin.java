/*
 * Checks imported right-of-use asset rows before the standard batch save. Each row passes these
 * checks in order: the accounting org is an enabled accounting org, the tax org is found, the
 * accounting org delegates to that tax org, the tax system is enabled with status C, and the tax
 * area belongs to the tax system's country. The first failed check logs an error against the row's
 * start index and drops the row. Rows that pass have their period, start and end strings parsed
 * into dates, with the period moved to the first of its month.
 */
package kd.taxc.tdm.formplugin.rightuse;

import com.alibaba.fastjson.JSONObject;

import java.util.Date;
import java.util.Iterator;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.api.ApiResult;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.form.plugin.impt.BatchImportPlugin;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.helper.bos.orgrelation.OrgRelationDataServiceHelper;
import kd.taxc.bdtaxr.common.helper.tctb.taxcmain.TaxcMainDataServiceHelper;
import kd.taxc.bdtaxr.common.util.date.DateUtils;

/**
 * @Description 使用权资产引入插件
 */
public class RightUseAssetImportPlugin extends BatchImportPlugin {
    public String getDefaultKeyFields() {
        return "accountorg,taxorg,billno,lessor";
    }


    @Override
    protected ApiResult save(List<ImportBillData> rowdatas, ImportLogger logger) {
        // An explicit iterator lets failing rows be removed from rowdatas during the loop; only
        // the rows left in the list reach super.save.
        Iterator<ImportBillData> it = rowdatas.iterator();
        while (it.hasNext()) {
            ImportBillData importBillData = it.next();
            JSONObject rowData = importBillData.getData();
            String orgNumber = rowData.getJSONObject("taxorg").getString("number");
            String accountOrgNumber = rowData.getJSONObject("accountorg").getString("number");
            String taxationsysNumber = rowData.getJSONObject("taxationsys").getString("number");
            String taxareaNumber = rowData.getJSONObject("taxarea").getString("number");
            String period = rowData.getString("period");
            String start = rowData.getString("start");
            String end = rowData.getString("end");
            // 校验核算组织是否存在
            DynamicObject accountOrg = getAccountOrg(accountOrgNumber);
            if (accountOrg == null) {
                logger.log(importBillData.getStartIndex(), String.format(ResManager.loadKDString("编码：%s不是核算组织或状态非可用。", "RightUseAssetImportPlugin_1", "taxc-tdm-formplugin", new Object[0]), accountOrgNumber)).fail();
                it.remove();
                continue;
            }
            // 校验税务组织是否存在
            DynamicObject taxOrg = getTaxOrg(orgNumber);
            if (taxOrg == null) {
                logger.log(importBillData.getStartIndex(), String.format(ResManager.loadKDString("编码：%s税务组织未审核或不可用，无法引入数据。", "RightUseAssetImportPlugin_0", "taxc-tdm-formplugin", new Object[0]), orgNumber)).fail();
                it.remove();
                continue;
            }
            TaxResult<List<Long>> taxcOrgIdsRs = OrgRelationDataServiceHelper.getTaxcOrgIdByAccountingOrgId(accountOrg.getLong("id"));
            // The tax record's orgid.id, not its own id, is looked for among the ids that the
            // accounting org delegates to. An empty delegation list also fails the row.
            if (CollectionUtils.isEmpty(taxcOrgIdsRs.getData()) || !taxcOrgIdsRs.getData().contains(taxOrg.getLong("orgid.id"))) {
                logger.log(importBillData.getStartIndex(), ResManager.loadKDString("核算组织与税务组织关系不匹配，请查看业务单元间协作关系后重新维护。", "RightUseAssetImportPlugin_2", "taxc-tdm-formplugin", new Object[0])).fail();
                it.remove();
                continue;
            }

            // Only the country name of the matching tax system is read, for the tax area check
            // below.
            DynamicObject object = QueryServiceHelper.queryOne("bd_taxationsys", "countryid.name as name",
                    new QFilter[]{new QFilter("number", "=", taxationsysNumber), new QFilter("enable", "=", "1"), new QFilter("status", "=", "C")});
            if (object == null) {
                logger.log(importBillData.getStartIndex(), ResManager.loadKDString("税收制度系统不存在。", "RightUseAssetImportPlugin_3", "taxc-tdm-formplugin", new Object[0])).fail();
                it.remove();
                continue;
            }

            // The imported tax area number is compared with the group number of enabled areas in
            // that country, the same group the edit form stores as taxarea.
            boolean exists = QueryServiceHelper.exists("bastax_taxarea",
                    new QFilter[]{new QFilter("country.name", "=", object.getString("name")),
                            new QFilter("enable", "=", "1"),
                            new QFilter("group.number", "=", taxareaNumber)});
            if (!exists) {
                logger.log(importBillData.getStartIndex(), ResManager.loadKDString("税收辖区与税收制度的国家地区不匹配，请重新维护。", "RightUseAssetImportPlugin_4", "taxc-tdm-formplugin", new Object[0])).fail();
                it.remove();
                continue;
            }
            // Parsing runs only for rows that passed every check. A parse failure logs the
            // exception message and drops the row. Parsed values replace the strings in rowData in
            // place, so the save sees Date objects.
            try {
                Date perioddate = DateUtils.stringToDate2(period);
                Date startdate = DateUtils.stringToDate2(start);
                Date enddate = DateUtils.stringToDate2(end);
                rowData.put("period", DateUtils.getFirstDateOfMonth(perioddate));
                rowData.put("start", startdate);
                rowData.put("end", enddate);
            } catch (Exception e) {
                logger.log(importBillData.getStartIndex(), e.getMessage()).fail();
                it.remove();
            }
        }
        return super.save(rowdatas, logger);
    }

    private DynamicObject getAccountOrg(String number) {
        // Matches only an enabled org flagged as an accounting org; otherwise queryOne yields null
        // and the caller rejects the row.
        return QueryServiceHelper.queryOne("bos_org", "id", new QFilter[]{new QFilter("number", "=", number), new QFilter("fisaccounting", "=", true), new QFilter("enable", "=", "1")});
    }

    private DynamicObject getTaxOrg(String number) {
        // A null data result from the tax main service makes the caller reject the row.
        return TaxcMainDataServiceHelper.queryTaxcMainByOrgNum(number).getData();
    }
}
