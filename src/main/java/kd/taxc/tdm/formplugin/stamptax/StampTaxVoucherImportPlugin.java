/*
 * Checks each imported stamp tax voucher row and passes it on to the default import only if every
 * check succeeds. The checks run in order: the tax period must match the tree that holds the
 * voucher type, the "02001" voucher type must come with a subtype, and any subtype that has a
 * number must belong to the chosen voucher type. The first check that fails adds one import log
 * entry and returns an empty list. These checks repeat the rules that StampTaxVoucherPlugin
 * applies on the form.
 */
package kd.taxc.tdm.formplugin.stamptax;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.plugin.IImportPlugin;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.tdm.common.util.DateUtils;

public class StampTaxVoucherImportPlugin implements IImportPlugin {

    @Override
    public List<Object> importData(Map<String, Object> data, Map<String, Object> option, List<ImportLogger.ImportLog> importlogs) {
        // 校验导入的应纳税凭证种类与税款属期是否匹配
        JSONObject vouchertypeMap = (JSONObject) data.get("vouchertype");
        // Stays null when vouchertype is missing; the period check below is skipped when
        // vouchertype or taxmoneyperiod is missing.
        String number = vouchertypeMap != null ? vouchertypeMap.getString("number") : null;
        String taxmoneyperiod = (String) data.get("taxmoneyperiod");
        // The period check runs only when both values are present. A period at or after the
        // cut-off needs the type in the tree whose longnumber starts with "1". An earlier period
        // needs the tree whose longnumber starts with "2".
        if (vouchertypeMap != null && taxmoneyperiod != null) {
            // 税款属期不早于2022-07-01 00:00:00时，应纳税凭证种类须在longnumber以1开头的树中存在，否则须在以2开头的树中存在
            Date taxperiod = DateUtils.stringToDate(taxmoneyperiod);
            Date endDate = DateUtils.stringToDate("2022-07-01 00:00:00");
            boolean exists;
            if (taxperiod.compareTo(endDate) >= 0) {
                // The two filters are joined with and. The number must therefore exist inside the
                // tree prefix chosen for the period, not just anywhere in the entity.
                exists = QueryServiceHelper.exists("tpo_tcsd_taxrateentrytree", new QFilter[]{new QFilter("number", "=", number).and(new QFilter("longnumber", "like", "1%"))});
            } else {
                exists = QueryServiceHelper.exists("tpo_tcsd_taxrateentrytree", new QFilter[]{new QFilter("number", "=", number).and(new QFilter("longnumber", "like", "2%"))});
            }
            if (!exists) {
                importlogs.add(new ImportLogger.ImportLog(String.format(ResManager.loadKDString("税款属期%s与应纳税凭证种类不符，请重新校准数据。", "StampTaxVoucherImportPlugin_0", "taxc-tdm-formplugin", new Object[0]), taxmoneyperiod)));
                // The row returns an empty list instead of reaching the default import. The log
                // entry, which names the rejected period, is then the only result for this row.
                return new ArrayList<>();
            }
        }

        JSONObject subvouchertype = (JSONObject) data.get("subvouchertype");
        // The constant comes first in the equals call, so a null number is handled and does not
        // match. A row with no voucher type therefore never fails this subtype check.
        if ("02001".equals(number) && subvouchertype == null) {
            importlogs.add(new ImportLogger.ImportLog(ResManager.loadKDString("产权转移数据的应税凭证子目不能为空", "StampTaxVoucherImportPlugin_1", "taxc-tdm-formplugin", new Object[0])));
            return new ArrayList<>();
        }
        // A subtype without a number skips the match check entirely.
        if (subvouchertype != null && subvouchertype.get("number") != null) {
            // Both filters in the array must hold. The subtype's own number must match, and its
            // parent's number must equal the row's voucher type number.
            boolean exists = QueryServiceHelper.exists("tpo_tcsd_bizdef_entry", new QFilter[]{new QFilter("number", "=", subvouchertype.getString("number")), new QFilter("parent.number", "=", number)});
            if (!exists) {
                importlogs.add(new ImportLogger.ImportLog(ResManager.loadKDString("应税凭证种类与应税凭证子目不匹配", "StampTaxVoucherImportPlugin_2", "taxc-tdm-formplugin", new Object[0])));
                return new ArrayList<>();
            }
        }
        // Only rows that pass every check above reach the default import.
        return IImportPlugin.super.importData(data, option, importlogs);
    }

}
