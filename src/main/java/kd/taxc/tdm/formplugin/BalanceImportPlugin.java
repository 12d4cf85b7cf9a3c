package kd.taxc.tdm.formplugin;

import java.util.List;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.form.plugin.impt.BatchImportPlugin;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Import of the account balances (tdm_balance_new) started from the trial balance report. A row's
 * billno is the account number: the row is bound to that account of its organisation, and the
 * month is kept as two digits ("3" becomes "03") as the report queries it.
 */
public class BalanceImportPlugin extends BatchImportPlugin {

    @Override
    protected void beforeSave(List<ImportBillData> billdatas, ImportLogger logger) {
        for (ImportBillData billData : billdatas) {
            JSONObject data = billData.getData();
            JSONObject org = data.getJSONObject("org");
            String number = data.getString("billno");
            DynamicObject account = org == null || org.getLong("id") == null ? null : QueryServiceHelper.queryOne("tdm_account", "id",
                    new QFilter[]{new QFilter("org", "=", org.getLong("id")), new QFilter("number", "=", number)});
            if (account == null) {
                logger.log(billData.getStartIndex(), String.format(ResManager.loadKDString("科目“%s”在核算组织中不存在。",
                        "BalanceImportPlugin_0", "taxc-tdm-formplugin", new Object[0]), number)).fail();
                continue;
            }
            JSONObject balance = new JSONObject();
            balance.put("id", account.getLong("id"));
            data.put("balance", balance);
            String period = data.getString("accountperiod");
            if (period != null && period.trim().matches("\\d")) {
                data.put("accountperiod", "0" + period.trim());
            }
        }
    }
}
