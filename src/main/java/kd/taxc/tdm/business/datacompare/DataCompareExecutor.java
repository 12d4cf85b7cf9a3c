/*
 * Compares one data comparison result across every combination of org, period and book type in its
 * stored range. Orgs run in number order, periods by begin date and book types in number order.
 * For each combination, the scheme's reader supplies source and target lines; the code keeps those
 * under the chosen root accounts, pairs them by key, and saves summary rows, detail rows and one
 * log row. A failing combination is logged as failed and its error kept while the loop goes on.
 * The result ends as success only when no combination and no setup step failed.
 */
package kd.taxc.tdm.business.datacompare;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.tdm.business.datacompare.DataCompareLineReader.Line;
import kd.taxc.tdm.business.datacompare.DataCompareLineReader.Scope;
import kd.taxc.tdm.business.datacompare.enums.DataCompareSchemeConfig;
import kd.taxc.tdm.business.datacompare.enums.DataCompareSchemeEnum;
import kd.taxc.tdm.business.datacompare.enums.DataCompareStateEnum;
import kd.taxc.tdm.business.datacompare.enums.ResultLogStateEnum;
import kd.taxc.tdm.business.datacompare.enums.ResultStateEnum;

/**
 * Runs the compare of a result: for each org, period and book type of its data range, the source
 * lines against the target lines, written as detail rows grouped into one summary row per root
 * account, and a log row; then the result's state and error message.
 */
public class DataCompareExecutor {

    private static final Log logger = LogFactory.getLog(DataCompareExecutor.class);

    /** 差异类型：金额不一致 */
    private static final String DIFF_AMOUNT = "1";
    /** 差异类型：采集数据缺失（只有源数据） */
    private static final String DIFF_NO_TARGET = "2";
    /** 差异类型：源数据缺失（只有采集数据） */
    private static final String DIFF_NO_SOURCE = "3";

    /** Compares the result's range and returns the result's final state. */
    @SuppressWarnings("unchecked")
    public static String execute(Long resultId) {
        DynamicObject result = BusinessDataServiceHelper.loadSingle(resultId, DataCompareDataBusiness.RESULT);
        // A linked set keeps the errors in first-seen order and lists a message repeated by
        // several combinations only once.
        Set<String> errors = new LinkedHashSet<>();
        try {
            // Everything from here to the end of the loop sits in one catch, so a setup failure,
            // such as a result without a range, ends the run with its message instead of escaping.
            DataCompareSchemeConfig config = DataCompareSchemeEnum.getEnum(result.getLong("scheme.id")).getConfig();
            Map<String, Object> range = DataCompareDataBusiness.getDataRange(resultId);
            List<String> roots = (List<String>) range.get("rootAccountNumbers");
            // Periods are read by id and ordered by begin date, so the compare runs through them
            // in time order whatever order the range lists them in.
            List<DynamicObject> periods = QueryServiceHelper.query("bd_period", "id,begindate",
                    new QFilter[]{new QFilter("id", "in", range.get("periodIds"))}, "begindate");
            Map<Long, DynamicObject> bookTypes = DataCompareDataBusiness.getAccountbookstypes((List<Long>) range.get("bookTypeIds"));
            for (DynamicObject org : DataCompareDataBusiness.queryOrgList((List<Long>) range.get("orgIds"))) {
                for (DynamicObject period : periods) {
                    for (DynamicObject bookType : bookTypes.values()) {
                        // compare catches its own runtime exceptions, so one failing combination
                        // does not stop the others.
                        String error = compare(resultId, config, new Scope(org, period, bookType), roots);
                        if (error != null) {
                            errors.add(error);
                        }
                    }
                }
            }
        } catch (RuntimeException e) {
            logger.error("【涉税数据比对】数据比对失败", e);
            errors.add(message(e));
        }
        // For example, two distinct errors give FAIL and an error text with the two messages on
        // separate lines; no errors give SUCCESS with the message cleared.
        result.set("state", errors.isEmpty() ? ResultStateEnum.SUCCESS.getValue() : ResultStateEnum.FAIL.getValue());
        result.set("errormsg_tag", errors.isEmpty() ? null : String.join("\n", errors));
        result.set("endtime", new Date());
        SaveServiceHelper.save(new DynamicObject[]{result});
        return result.getString("state");
    }

    /** Compares one org, period and book type and logs it; returns the error that stopped it, or null. */
    private static String compare(Long resultId, DataCompareSchemeConfig config, Scope scope, List<String> roots) {
        DynamicObject log = BusinessDataServiceHelper.newDynamicObject(DataCompareDataBusiness.RESULT_LOG);
        // The log keeps readable names and the period number rather than ids.
        Map<String, Object> logRange = new LinkedHashMap<>();
        logRange.put("orgName", scope.orgName);
        logRange.put("periodNumber", String.valueOf(scope.getPeriodNumber()));
        logRange.put("bookTypeName", scope.bookTypeName);
        log.set("resultid", resultId);
        log.set("datarange_tag", SerializationUtils.toJsonString(logRange));
        log.set("starttime", new Date());
        String error = null;
        try {
            // The counts are taken after the root filter, so they show the lines that were
            // compared, not all the lines read.
            List<Line> source = within(config.getReader().readSource(scope), roots);
            List<Line> target = within(config.getReader().readTarget(scope), roots);
            write(resultId, config, scope, source, target);
            log.set("source_count", source.size());
            log.set("tar_count", target.size());
            log.set("state", ResultLogStateEnum.SUCCESS.getValue());
        } catch (RuntimeException e) {
            error = message(e);
            log.set("state", ResultLogStateEnum.FAIL.getValue());
        }
        log.set("endtime", new Date());
        SaveServiceHelper.save(new DynamicObject[]{log});
        return error;
    }

    /** The lines under the root accounts; all lines when no root account is named. */
    private static List<Line> within(List<Line> lines, List<String> roots) {
        if (roots == null || roots.isEmpty()) {
            return lines;
        }
        List<Line> kept = new ArrayList<>();
        for (Line line : lines) {
            // A line is kept only when its root account number exactly matches one of the chosen
            // roots.
            if (roots.contains(line.rootNumber)) {
                kept.add(line);
            }
        }
        return kept;
    }

    /** Matches the lines by key and writes the detail rows under one summary row per root account. */
    private static void write(Long resultId, DataCompareSchemeConfig config, Scope scope, List<Line> source, List<Line> target) {
        // Each key gets a two-slot pair, with the source in slot 0 and the target in slot 1; a
        // second line with the same key on the same side replaces the first. The linked map keeps
        // the source lines' order, followed by the target-only keys.
        Map<String, Line[]> pairs = new LinkedHashMap<>();
        for (Line line : source) {
            pairs.computeIfAbsent(line.key(), k -> new Line[2])[0] = line;
        }
        for (Line line : target) {
            pairs.computeIfAbsent(line.key(), k -> new Line[2])[1] = line;
        }
        // The tree map orders the summary rows by root account number.
        Map<String, DynamicObject> sums = new TreeMap<>();
        List<DynamicObject> details = new ArrayList<>();
        List<String> detailRoots = new ArrayList<>();
        for (Line[] pair : pairs.values()) {
            // The source line, when present, supplies the account, root and voucher of the detail.
            Line any = pair[0] != null ? pair[0] : pair[1];
            DynamicObject sum = sums.computeIfAbsent(any.rootNumber, k -> row(config.getSummaryEntityId(), resultId, scope, any.rootNumber, any.rootName));
            DynamicObject detail = row(config.getDetailEntityId(), resultId, scope, any.accountNumber, any.accountName);
            if (config.getReader().isVoucher()) {
                detail.set("vouchercode", any.voucherCode);
                detail.set("voucherrow", any.voucherRow);
            }
            // No source gives type 3, no target gives type 2, and a different debit or credit
            // gives type 1. compareTo ignores scale, so 100.0 against 100.00 agrees and the type
            // stays null.
            String diffType = pair[0] == null ? DIFF_NO_SOURCE : pair[1] == null ? DIFF_NO_TARGET
                    : pair[0].debit.compareTo(pair[1].debit) != 0 || pair[0].credit.compareTo(pair[1].credit) != 0 ? DIFF_AMOUNT : null;
            detail.set("difftype", diffType);
            // Each pair adds to its own detail and to its root's summary, so a summary holds the
            // totals of its details and turns DIFFERENT once any one of them differs; e.g. two
            // details under root 1001 with source debits 50 and 70 leave 120 on the summary.
            for (DynamicObject row : new DynamicObject[]{detail, sum}) {
                add(row, "_src", "source_count", pair[0]);
                add(row, "_dest", "tar_count", pair[1]);
                if (diffType != null) {
                    row.set("state", DataCompareStateEnum.DIFFERENT.getValue());
                }
            }
            details.add(detail);
            detailRoots.add(any.rootNumber);
        }
        // Summaries are saved first so that each detail can then take its summary's pk value as
        // totalid; detailRoots holds each detail's root at the same index.
        SaveServiceHelper.save(sums.values().toArray(new DynamicObject[0]));
        for (int i = 0; i < details.size(); i++) {
            details.get(i).set("totalid", sums.get(detailRoots.get(i)).getPkValue());
        }
        SaveServiceHelper.save(details.toArray(new DynamicObject[0]));
    }

    /** A new summary or detail row of the scope and account, agreeing until a difference is added. */
    private static DynamicObject row(String entityId, Long resultId, Scope scope, String accountNumber, String accountName) {
        DynamicObject row = BusinessDataServiceHelper.newDynamicObject(entityId);
        row.set("resultid", resultId);
        row.set("org", scope.orgId);
        row.set("periodnumber", scope.getPeriodNumber());
        row.set("accountbookstype", scope.bookTypeName);
        row.set("accountnumber", accountNumber);
        row.set("accountname", accountName);
        row.set("state", DataCompareStateEnum.SAME.getValue());
        // Only the fields the entity has are zeroed, counts as 0 and amounts as zero, so add can
        // sum onto them without null values.
        for (String field : new String[]{"debitbegin_src", "creditbegin_src", "debitbegin_dest", "creditbegin_dest", "source_count", "tar_count"}) {
            if (row.containsProperty(field)) {
                row.set(field, field.endsWith("count") ? (Object) 0 : BigDecimal.ZERO);
            }
        }
        return row;
    }

    /** Adds a side's line (if any) to the row's amounts of that side and, where the row counts lines, to its count. */
    private static void add(DynamicObject row, String side, String count, Line line) {
        // A side without a line leaves the row as it is.
        if (line == null) {
            return;
        }
        // The side is "_src" or "_dest", giving field names such as debitbegin_src.
        row.set("debitbegin" + side, row.getBigDecimal("debitbegin" + side).add(line.debit));
        row.set("creditbegin" + side, row.getBigDecimal("creditbegin" + side).add(line.credit));
        if (row.containsProperty(count)) {
            row.set(count, row.getInt(count) + 1);
        }
    }

    private static String message(RuntimeException e) {
        // A runtime exception without a message is reported by its toString, e.g. its class name.
        return e.getMessage() != null ? e.getMessage() : e.toString();
    }
}
