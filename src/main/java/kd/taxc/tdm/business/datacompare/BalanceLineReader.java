/*
 * Gives DataCompareExecutor one line per balance row on each side, built from the row's account
 * and its local-currency debit and credit, with no voucher data.
 */
package kd.taxc.tdm.business.datacompare;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * Account balances: the period's debit and credit of each account in the general ledger's balances
 * (gl_balance) against the collected balance sheet (tdm_balance_new).
 */
public class BalanceLineReader extends DataCompareLineReader {

    @Override
    public List<Line> readSource(Scope scope) {
        // The source is limited to the scope's account book and period id; the target uses the
        // scope's own target filters instead.
        QFilter[] filters = {new QFilter("accountbook", "=", accountBook(scope)), new QFilter("period", "=", scope.periodId)};
        List<Line> lines = new ArrayList<>();
        for (DynamicObject balance : BusinessDataServiceHelper.load("gl_balance", "account,debitlocal,creditlocal", filters)) {
            lines.add(line(balance.getDynamicObject("account"), null, 0, balance.getBigDecimal("debitlocal"), balance.getBigDecimal("creditlocal")));
        }
        return lines;
    }

    @Override
    public List<Line> readTarget(Scope scope) {
        List<Line> lines = new ArrayList<>();
        for (DynamicObject balance : BusinessDataServiceHelper.load("tdm_balance_new", "balance,debitlocalcurrency,creditlocalcurrency", scope.targetFilters())) {
            lines.add(line(balance.getDynamicObject("balance"), null, 0,
                    balance.getBigDecimal("debitlocalcurrency"), balance.getBigDecimal("creditlocalcurrency")));
        }
        return lines;
    }

    @Override
    public boolean isVoucher() {
        // False keeps DataCompareExecutor from writing a voucher code and row into this scheme's
        // detail rows.
        return false;
    }
}
