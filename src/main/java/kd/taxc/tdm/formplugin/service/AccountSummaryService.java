package kd.taxc.tdm.formplugin.service;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * The account summary (tdm_account_summary): one row per account of every org, with the
 * account's id, so the summary tree is the accounts' tree.
 */
public class AccountSummaryService {

    private static final String ACCOUNT = "tdm_account";
    private static final String ACCOUNT_SUMMARY = "tdm_account_summary";

    /**
     * Builds the summary rows from the accounts: a missing row is added, an existing one takes the
     * account's current number, name, org, parent and state. Parents are saved before children.
     */
    public static void insertAccount() {
        List<DynamicObject> rows = new ArrayList<>();
        for (DynamicObject account : QueryServiceHelper.query(ACCOUNT, "id,number,name,org,parent,longnumber,level,enable", new QFilter[0], "level,number")) {
            DynamicObject row = BusinessDataServiceHelper.loadSingle(account.get("id"), ACCOUNT_SUMMARY);
            if (row == null) {
                row = BusinessDataServiceHelper.newDynamicObject(ACCOUNT_SUMMARY);
                row.set("id", account.get("id"));
            }
            for (String field : new String[]{"number", "name", "org", "parent", "longnumber", "level", "enable"}) {
                row.set(field, account.get(field));
            }
            rows.add(row);
        }
        SaveServiceHelper.save(rows.toArray(new DynamicObject[0]));
    }
}
