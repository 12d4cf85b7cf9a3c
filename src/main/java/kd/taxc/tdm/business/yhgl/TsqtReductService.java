package kd.taxc.tdm.business.yhgl;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.tctb.common.util.PermissionUtils;
import kd.taxc.bdtaxr.common.util.date.DateUtils;

/**
 * Special groups tax reduction (tdm_tsqt_reduct): the people of the groups (tdm_tsqtxx), the
 * deduction standards (tdm_tsqt_dekcbz) and the months and amounts already collected by the bills.
 * A person is eligible from the month of ssstartmonth for 36 months, up to the month they leave.
 */
public class TsqtReductService {

    private static final String ENTITY = "tdm_tsqt_reduct";
    private static final String PEOPLE = "tdm_tsqtxx";
    private static final String STANDARD = "tdm_tsqt_dekcbz";
    private static final String TAX_ORG = "bastax_taxorg";
    private static final int POLICY_MONTHS = 36;
    private static final String DAY = "yyyy-MM-dd";

    /** The context org when the user may use it, else the first permitted org; null when there is none. */
    public Long defualtOrg(Long orgId, long userId, String appId, String entityId) {
        List<Long> orgIds = queryOrgIdsWithPermWithoutSubOrg(userId, appId, entityId);
        if (orgId != null && orgIds.contains(orgId)) {
            return orgId;
        }
        return orgIds.isEmpty() ? null : orgIds.get(0);
    }

    /** The enabled tax orgs where the user holds the entity's permission itself (not through a parent org). */
    public List<Long> queryOrgIdsWithPermWithoutSubOrg(long userId, String appId, String entityId) {
        Set<Long> taxOrgIds = QueryServiceHelper.query(TAX_ORG, "id", new QFilter[]{new QFilter("enable", "=", "1")}).stream()
                .map(row -> row.getLong("id")).collect(Collectors.toSet());
        return PermissionUtils.getAllPermOrgsByUserId(appId, entityId, null, userId).getHasPermOrgs().stream()
                .filter(taxOrgIds::contains).collect(Collectors.toList());
    }

    /** Why the bill's header cannot be used (no type, no deduction standard for the month); null when it can. */
    public String checkData(DynamicObject bill) {
        String tsqttype = bill.getString("tsqttype");
        if (StringUtils.isBlank(tsqttype)) {
            return ResManager.loadKDString("请选择特殊群体类型。", "TsqtReductService_0", "taxc-tdm-business", new Object[0]);
        }
        DynamicObject org = bill.getDynamicObject("org");
        if (org == null || queryDekcbzje(org.getLong("id"), bill.getDate("startdate"), tsqttype) == null) {
            return ResManager.loadKDString("未找到该组织本期适用的定额扣除标准，请先维护特殊群体定额扣除标准。", "TsqtReductService_1",
                    "taxc-tdm-business", new Object[0]);
        }
        return null;
    }

    /** True when start is the first and end the last day of one month. */
    public boolean validDate(Date start, Date end) {
        return DateUtils.format(start, DAY).equals(DateUtils.format(DateUtils.getFirstDateOfMonth(start), DAY))
                && DateUtils.format(end, DAY).equals(DateUtils.format(DateUtils.getLastDateOfMonth2(start), DAY));
    }

    /** The id of the bill with this org, period and type; null when there is none. */
    public Long queryTsqtReductId(long orgId, Date start, Date end, String tsqttype) {
        DynamicObject bill = QueryServiceHelper.queryOne(ENTITY, "id", new QFilter[]{new QFilter("org", "=", orgId),
                new QFilter("startdate", "=", start), new QFilter("enddate", "=", end), new QFilter("tsqttype", "=", tsqttype)});
        return bill == null ? null : bill.getLong("id");
    }

    /** The org's deduction standard (per person and year) of the type in force on the date; null when none is. */
    public BigDecimal queryDekcbzje(long orgId, Date start, String tsqttype) {
        DynamicObjectCollection rows = QueryServiceHelper.query(STANDARD, "dekcbzje", new QFilter[]{new QFilter("org", "=", orgId),
                new QFilter("tsqttype", "=", tsqttype), new QFilter("effectdate", "<=", start)}, "effectdate desc", 1);
        return rows.isEmpty() ? null : rows.get(0).getBigDecimal("dekcbzje");
    }

    /** The people of the org and type eligible in the year up to the start's month, less those already chosen ("101,102"). */
    public List<Long> queryTsqtxxDialogIds(String orgId, Date start, String selectIds, String tsqttype) {
        int year = DateUtils.getYearOfDate(start);
        List<Long> chosen = StringUtils.isBlank(selectIds) ? new ArrayList<>()
                : Arrays.stream(selectIds.split(",")).map(String::trim).map(Long::valueOf).collect(Collectors.toList());
        Date yearStart = DateUtils.stringToDate2(year + "-01-01", DAY);
        QFilter[] filters = {new QFilter("org", "=", Long.valueOf(orgId)), new QFilter("type", "=", tsqttype),
                new QFilter("ssstartmonth", "<=", DateUtils.getLastDateOfMonth(start)),
                new QFilter("ssstartmonth", ">=", DateUtils.addMonth(yearStart, 1 - POLICY_MONTHS)),
                new QFilter("leavedate", "is null", null).or(new QFilter("leavedate", ">=", yearStart)),
                new QFilter("id", "not in", chosen)};
        return QueryServiceHelper.query(PEOPLE, "id", filters, "id").stream()
                .map(row -> row.getLong("id")).collect(Collectors.toList());
    }

    /** The people with these ids, in the order of the ids (each once). */
    public DynamicObject[] loadSpecialGroupData(List<Long> ids) {
        Map<Long, DynamicObject> byId = new LinkedHashMap<>();
        for (DynamicObject person : BusinessDataServiceHelper.load(PEOPLE, "id,org,staffname,idnumber,type,certcode,ssstartmonth,leavedate",
                new QFilter[]{new QFilter("id", "in", ids)})) {
            byId.put(person.getLong("id"), person);
        }
        return ids.stream().distinct().map(byId::get).filter(p -> p != null).toArray(DynamicObject[]::new);
    }

    /** The months of the year the person may be deducted for (e.g. from May on, not leaving: 8). */
    public int getBndkcjyfs(int year, Date ssstartmonth, Date leavedate) {
        return eligibleMonths(year, ssstartmonth, leavedate, year * 12 + 11);
    }

    /** The months of the start's year up to the start's month that the person worked while eligible. */
    public int getSjgzyfs(Date startdate, Date ssstartmonth, Date leavedate) {
        return eligibleMonths(DateUtils.getYearOfDate(startdate), ssstartmonth, leavedate, monthIndex(startdate));
    }

    /**
     * The months of the work year already collected for the person: the most actual months
     * (sjgzyfs counts from January) on the other bills of that year; the bill may be null.
     */
    public int queryMaxBndycjyfs(long specialId, String workyear, Long billId) {
        return collected(specialId, billId).stream().filter(row -> workyear.equals(row.getString("workyear")))
                .mapToInt(row -> row.getInt("sjgzyfs")).max().orElse(0);
    }

    /** As above, for the latest work year the person was collected in on the other bills. */
    public String queryMaxBndycjyfs(Long specialId, long billId) {
        List<DynamicObject> rows = collected(specialId, billId);
        String latest = rows.stream().map(row -> row.getString("workyear")).max(String::compareTo).orElse(null);
        return latest == null ? "0" : String.valueOf(queryMaxBndycjyfs(specialId, latest, billId));
    }

    /** True when another bill of the work year already collected the person up to these months or further. */
    public boolean sjgzyfsEditCheck(String staffname, String workyear, int sjgzyfs, long billId) {
        return QueryServiceHelper.query(ENTITY, "entryentity.sjgzyfs sjgzyfs", new QFilter[]{new QFilter("id", "!=", billId),
                new QFilter("entryentity.staffname", "=", staffname), new QFilter("entryentity.workyear", "=", workyear)})
                .stream().anyMatch(row -> row.getInt("sjgzyfs") >= sjgzyfs);
    }

    /** The amount already deducted for the person in the work year on the other bills. */
    public BigDecimal queryYcjjmed(Long specialId, String workyear, long billId) {
        return QueryServiceHelper.query(ENTITY, "entryentity.bqkcjjmed bqkcjjmed", new QFilter[]{new QFilter("id", "!=", billId),
                new QFilter("entryentity.specialid", "=", specialId), new QFilter("entryentity.workyear", "=", workyear)})
                .stream().map(row -> row.getBigDecimal("bqkcjjmed")).reduce(BigDecimal.ZERO, BigDecimal::add);
    }

    private List<DynamicObject> collected(Long specialId, Long billId) {
        List<QFilter> filters = new ArrayList<>();
        filters.add(new QFilter("entryentity.specialid", "=", specialId));
        if (billId != null) {
            filters.add(new QFilter("id", "!=", billId));
        }
        return QueryServiceHelper.query(ENTITY, "entryentity.workyear workyear, entryentity.sjgzyfs sjgzyfs", filters.toArray(new QFilter[0]));
    }

    /** Eligible months of the year up to the month index (year × 12 + month − 1). */
    private static int eligibleMonths(int year, Date ssstartmonth, Date leavedate, int lastIndex) {
        if (ssstartmonth == null) {
            return 0;
        }
        int start = monthIndex(ssstartmonth);
        int first = Math.max(start, year * 12);
        int last = Math.min(Math.min(lastIndex, year * 12 + 11), start + POLICY_MONTHS - 1);
        if (leavedate != null) {
            last = Math.min(last, monthIndex(leavedate));
        }
        return Math.max(0, last - first + 1);
    }

    private static int monthIndex(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        return calendar.get(Calendar.YEAR) * 12 + calendar.get(Calendar.MONTH);
    }
}
