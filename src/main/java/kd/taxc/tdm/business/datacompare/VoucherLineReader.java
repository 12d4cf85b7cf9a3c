/*
 * Turns the vouchers on both sides into voucher-row lines for the comparison. Both reads load bill
 * number and entries sorted by bill number and share one conversion; they differ only in entity,
 * filters and the debit and credit field names. The source read first resolves the general ledger
 * account book, so it throws when the org has no book of that type, while the target read needs no
 * book.
 */
package kd.taxc.tdm.business.datacompare;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * Voucher rows: the general ledger's vouchers (gl_voucher) of the account book and period against
 * the collected vouchers (tdm_recording_voucher_new); a row is numbered from 1 within its voucher.
 */
public class VoucherLineReader extends DataCompareLineReader {

    @Override
    public List<Line> readSource(Scope scope) {
        QFilter[] filters = {new QFilter("accountbook", "=", accountBook(scope)), new QFilter("period", "=", scope.periodId)};
        return lines(BusinessDataServiceHelper.load("gl_voucher", "billno,entryentity", filters, "billno"), "debitlocal", "creditlocal");
    }

    @Override
    public List<Line> readTarget(Scope scope) {
        return lines(BusinessDataServiceHelper.load("tdm_recording_voucher_new", "billno,entryentity", scope.targetFilters(), "billno"),
                "debitlocalcurrency", "creditlocalcurrency");
    }

    @Override
    public boolean isVoucher() {
        return true;
    }

    private static List<Line> lines(DynamicObject[] vouchers, String debitField, String creditField) {
        List<Line> lines = new ArrayList<>();
        for (DynamicObject voucher : vouchers) {
            DynamicObjectCollection rows = voucher.getDynamicObjectCollection("entryentity");
            // The row number is the entry's position plus one, so the first entry of voucher V1 on
            // account 1001 keys as V1#1#1001; reordered entries on one side change the keys.
            for (int i = 0; i < rows.size(); i++) {
                DynamicObject row = rows.get(i);
                lines.add(line(row.getDynamicObject("account"), voucher.getString("billno"), i + 1,
                        row.getBigDecimal(debitField), row.getBigDecimal(creditField)));
            }
        }
        return lines;
    }
}
