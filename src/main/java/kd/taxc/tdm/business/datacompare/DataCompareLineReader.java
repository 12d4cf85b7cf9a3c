package kd.taxc.tdm.business.datacompare;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.tdm.common.util.DateUtils;

/**
 * Reads what a scheme compares for one org, period and book type: the lines of the source (the
 * general ledger's account book) and those collected into tax data management (the target).
 */
public abstract class DataCompareLineReader {

    /** One org, period and book type of a data range. */
    public static class Scope {

        final long orgId;
        final String orgName;
        final long periodId;
        final Date periodBegin;
        final long bookTypeId;
        final String bookTypeName;

        public Scope(DynamicObject org, DynamicObject period, DynamicObject bookType) {
            this.orgId = org.getLong("id");
            this.orgName = org.getString("name");
            this.periodId = period.getLong("id");
            this.periodBegin = period.getDate("begindate");
            this.bookTypeId = bookType.getLong("id");
            this.bookTypeName = bookType.getString("name");
        }

        /** The period as yyyyMM, e.g. 202403. */
        public int getPeriodNumber() {
            return Integer.parseInt(DateUtils.format(periodBegin, DateUtils.YYYYMM));
        }

        /** Filters of the collected data of the org, book type and period: accountperiod is "3" or "03". */
        QFilter[] targetFilters() {
            int month = getPeriodNumber() % 100;
            return new QFilter[]{new QFilter("org", "=", orgId), new QFilter("accountbookstype", "=", bookTypeName),
                    new QFilter("accountyear", "=", String.valueOf(getPeriodNumber() / 100)),
                    new QFilter("accountperiod", "in", new String[]{String.valueOf(month), String.format("%02d", month)})};
        }
    }

    /** A compared line: a voucher row, or an account's balance; its account and root account. */
    public static class Line {

        String voucherCode;
        int voucherRow;
        String accountNumber;
        String accountName;
        String rootNumber;
        String rootName;
        BigDecimal debit;
        BigDecimal credit;

        /** What a source and a target line match on: voucher code, row and account, or the account. */
        String key() {
            return voucherCode == null ? accountNumber : voucherCode + "#" + voucherRow + "#" + accountNumber;
        }
    }

    public abstract List<Line> readSource(Scope scope);

    public abstract List<Line> readTarget(Scope scope);

    /** Whether the lines are voucher rows, counted on both sides. */
    public abstract boolean isVoucher();

    /** The general ledger's account book of the org and book type; without one there is no source. */
    protected static long accountBook(Scope scope) {
        DynamicObject book = QueryServiceHelper.queryOne("gl_accountbook", "id",
                new QFilter[]{new QFilter("org", "=", scope.orgId), new QFilter("booktype", "=", scope.bookTypeId)});
        if (book == null) {
            throw new KDBizException(String.format(ResManager.loadKDString("核算组织%1$s没有账簿类型为%2$s的总账账簿。",
                    "DataCompareLineReader_0", "taxc-tdm-business", new Object[0]), scope.orgName, scope.bookTypeName));
        }
        return book.getLong("id");
    }

    /** A line of the account, with the number and name of its root account (itself when it has no parent). */
    protected static Line line(DynamicObject account, String voucherCode, int voucherRow, BigDecimal debit, BigDecimal credit) {
        DynamicObject root = account;
        while (root.getDynamicObject("parent") != null) {
            root = root.getDynamicObject("parent");
        }
        Line line = new Line();
        line.voucherCode = voucherCode;
        line.voucherRow = voucherRow;
        line.accountNumber = account.getString("number");
        line.accountName = account.getString("name");
        line.rootNumber = root.getString("number");
        line.rootName = root.getString("name");
        line.debit = debit == null ? BigDecimal.ZERO : debit;
        line.credit = credit == null ? BigDecimal.ZERO : credit;
        return line;
    }
}
