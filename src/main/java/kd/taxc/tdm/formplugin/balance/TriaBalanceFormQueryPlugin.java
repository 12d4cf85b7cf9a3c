/*
 * Builds the report data set for balance records of tdm_balance_new. query passes the report
 * filter to getFilters, which turns the organisation, selected balances, book type, period and
 * adjustment choices into query filters. collectDateSet then runs a header query ordered by
 * billno. When auxiliary dimensions are to be shown, it also runs an entry-level query with the
 * same filters. dealDataSet has buildMainData turn each header into one 15-column row that splits
 * opening and closing amounts into debit-side and credit-side columns, followed by that record's
 * entry rows, which buildSubData groups and addSubData appends. The rows become an in-memory data
 * set typed by FIELDS and DATA_TYPES.
 */
package kd.taxc.tdm.formplugin.balance;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.RowMetaFactory;
import kd.bos.algo.input.CollectionInput;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.tdm.common.util.DateUtils;

import org.apache.commons.collections.CollectionUtils;

/**
 * Description 三栏式账本查询插件
 */
public class TriaBalanceFormQueryPlugin extends AbstractReportListDataPlugin {
    /**
     * Column names of the output rows. Position i pairs with DATA_TYPES[i], and every Object[]
     * built below must use the same order: index 4 is the dimension, 13 is datasource and 14 is
     * sourcesys.
     */
    private static String[] FIELDS = {
            "orgname",
            "accounttype",
            "billno",
            "balancename",
            "accountdimension",
            "openinglocalcurrency1",
            "openinglocalcurrency2",
            "debitlocalcurrency",
            "creditlocalcurrency",
            "sumdebitlocalcurrency",
            "sumcreditlocalcurrency",
            "closinglocalcurrency1",
            "closinglocalcurrency2",
            "datasource",
            "sourcesys"
    };
    /**
     * One type per FIELDS entry, in the same order and of the same length. Indices 5 to 12 are the
     * eight amount columns.
     */
    private static DataType[] DATA_TYPES = {
            DataType.StringType,
            DataType.StringType,
            DataType.StringType,
            DataType.StringType,
            DataType.StringType,
            DataType.BigDecimalType,
            DataType.BigDecimalType,
            DataType.BigDecimalType,
            DataType.BigDecimalType,
            DataType.BigDecimalType,
            DataType.BigDecimalType,
            DataType.BigDecimalType,
            DataType.BigDecimalType,
            DataType.StringType,
            DataType.StringType
    };
    /**
     * Header fields. The two balance-type fields decide which side the opening and closing amounts
     * land on, and id links each header to its entry rows.
     */
    private static String QUERY_FIELDS = "id,org.name,accountbookstype,billno,balance.name,debitlocalcurrency,creditlocalcurrency"
            + ",debitlocalcurrencyi,creditlocalcurrencyi,openinglocalcurrency,closinglocalcurrency,datasource,sourcesys,openingbalancetype,closingbalancetype";

    /**
     * Entry-level fields. Each row carries the header id, which buildSubData uses to group entries
     * under their record.
     */
    private static String SUB_QUERY_FIELDS = "id,entryentity.accountdimension,entryentity.subopeninglocalcurrency"
            + ",entryentity.debitcurrentamount,entryentity.creditcurrentamount,entryentity.sumdebitamount,entryentity.sumcreditamount"
            + ",entryentity.subclosinglocalcurrency";

    /**
     * 科目-余额表报表新
     */
    private static final String BALANCE_TABLE_NAME = "tdm_balance_new";

    /**
     * 获取显示数据源
     *
     * @param reportQueryParam
     * @param o
     * @return DataSet
     */
    @Override
    public DataSet query(ReportQueryParam reportQueryParam, Object o) {
        FilterInfo filterInfo = reportQueryParam.getFilter();

        return collectDateSet(filterInfo);
    }

    /*
     * @Description 获取过滤条件
     * @param filterInfo
     * @return java.util.List<kd.bos.orm.query.QFilter>
     */
    private List<QFilter> getFilters(FilterInfo filterInfo) {
        // Each filter item is optional except isadjust, which is added on every call. The same
        // list filters both the header query and the entry query.
        DynamicObject org = (DynamicObject) filterInfo.getFilterItem("org").getValue();
        // 账簿
        List<DynamicObject> bills = (List<DynamicObject>) filterInfo.getFilterItem("balance").getValue();
        List<QFilter> qFilters = new ArrayList<>();
        if (org != null) {
            qFilters.add(new QFilter("org", QCP.equals, org.getLong("id")));
        }
        if (CollectionUtils.isNotEmpty(bills)) {
            // Selected balances are matched by their number against the record's billno.
            List<String> billNos = bills.stream().map(o -> o.getString("number")).collect(Collectors.toList());
            qFilters.add(new QFilter("billno", QCP.in, billNos));
        }

        // 账簿类型
        String accountbookstype = (String) filterInfo.getFilterItem("accountbookstype").getValue();
        if (StringUtils.isNotBlank(accountbookstype)) {
            qFilters.add(new QFilter("accountbookstype", QCP.equals, accountbookstype));
        }

        // 会计期间
        Date periodDate = (Date) filterInfo.getFilterItem("period").getValue();
        if (periodDate != null) {
            String yearOfDate = String.valueOf(DateUtils.getYearOfDate(periodDate));
            // Year and month are matched as strings, with the month padded to two digits. A March
            // period, for example, gives accountperiod "03".
            String monthOfDate = String.format("%02d", DateUtils.getMonthOfDate(periodDate));
            qFilters.add(new QFilter("accountyear", QCP.equals, yearOfDate));
            qFilters.add(new QFilter("accountperiod", QCP.equals, monthOfDate));
        }

        // 调整期
        String isAdjust = (String) filterInfo.getFilterItem("isadjust").getValue();
        // Unlike the other items, this filter is added even when the value is empty.
        qFilters.add(new QFilter("isadjust", QCP.equals, isAdjust));
        String adjPeri = (String) filterInfo.getFilterItem("adjperi").getValue();
        if (StringUtils.isNotBlank(adjPeri)) {
            qFilters.add(new QFilter("adjperi", QCP.equals, adjPeri));
        }

        return qFilters;
    }

    /**
     * @Description 汇总数据
     * @param filterInfo
     * @return kd.bos.algo.DataSet
     */
    private DataSet collectDateSet(FilterInfo filterInfo) {
        List<QFilter> qFilters = getFilters(filterInfo);

        // queryDataSet takes an array, so the list is copied into one of matching size.
        QFilter[] qFilter = new QFilter[qFilters.size()];
        qFilters.toArray(qFilter);

        // Header rows come back ordered by billno, which sets the order of the report's header
        // rows.
        DataSet mainDataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), BALANCE_TABLE_NAME, QUERY_FIELDS, qFilter, "billno");

        Boolean isShowAssistDimension = filterInfo.getFilterItem("showaccountdimension").getBoolean();
        DataSet subDataSet = null;
        // The entry query runs only when the show-dimension option is set. Otherwise subDataSet
        // stays null and no entry rows are produced.
        if (isShowAssistDimension) {
            subDataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), BALANCE_TABLE_NAME, SUB_QUERY_FIELDS, qFilter, null);
        }
        return dealDataSet(mainDataSet, subDataSet);
    }

    private DataSet dealDataSet(DataSet mainDataSet, DataSet subDataSet) {

        Collection<Object[]> coll = new ArrayList<>();

        // The finally block closes both queried data sets even if row building throws.
        try {
            buildMainData(mainDataSet, subDataSet, coll);
        } finally {
            mainDataSet.close();
            if (subDataSet != null) {
                subDataSet.close();
            }
        }

        // Every row in coll must have exactly 15 values in FIELDS order for this typed in-memory
        // data set to hold them.
        RowMeta rowMeta = RowMetaFactory.createRowMeta(FIELDS, DATA_TYPES);
        CollectionInput inputs = new CollectionInput(rowMeta, coll);
        DataSet dataSetCount = Algo.create(this.getClass().getName()).createDataSet(inputs);

        return dataSetCount;
    }

    private void buildMainData(DataSet mainDataSet, DataSet subDataSet, Collection<Object[]> coll) {

        // 构造子表
        Map<Long, Collection<Object[]>> entryDataMap = buildSubData(subDataSet);

        // Rows are read from a copy. The copy is closed after the loop, and the original is closed
        // in dealDataSet's finally block.
        DataSet it = mainDataSet.copy();

        while (it.hasNext()) {

            Row row = it.next();

            Long id = row.getLong("id");
            String billNo = row.getString("billno");
            String orgName = row.getString("org.name");
            String accountbookstype = row.getString("accountbookstype");
            String balanceName = row.getString("balance.name");

            String dataSource = row.getString("datasource");
            String sourceSys = row.getString("sourcesys");

            // Column 1 (openingCurrency) receives the debit side and column 2
            // (openingLocalCurrency) the credit side. Each is rounded half-up to two places, and
            // the other side is set to 0.0.
            BigDecimal openingCurrency, openingLocalCurrency = row.getBigDecimal("openinglocalcurrency");
            String openingbalancetype=row.getString("openingbalancetype");
            // The stored type is compared with the localised debit and credit labels (借, 贷). A
            // match puts the rounded value, sign kept, in column 1 or column 2.
            if(StringUtils.isNotBlank(openingbalancetype)&&ResManager.loadKDString("借", "TriaBalanceFormQueryPlugin_0", "taxc-tdm-formplugin", new Object[0]).equals(openingbalancetype)){
                openingCurrency = openingLocalCurrency.setScale(2, BigDecimal.ROUND_HALF_UP);
                openingLocalCurrency = BigDecimal.valueOf(0.0);
            }else if(StringUtils.isNotBlank(openingbalancetype)&&ResManager.loadKDString("贷", "TriaBalanceFormQueryPlugin_1", "taxc-tdm-formplugin", new Object[0]).equals(openingbalancetype)){
                openingLocalCurrency = openingLocalCurrency.setScale(2, BigDecimal.ROUND_HALF_UP);
                openingCurrency = BigDecimal.valueOf(0.0);
            }else{
                // With no recognised type, the sign decides: zero or positive goes to column 1,
                // negative goes to column 2 as its absolute value. For example, -150.456 becomes
                // 150.46 in column 2 and 0.0 in column 1.
                if (BigDecimal.ZERO.compareTo(openingLocalCurrency) <= 0) {
                    openingCurrency = openingLocalCurrency.setScale(2, BigDecimal.ROUND_HALF_UP);
                    openingLocalCurrency = BigDecimal.valueOf(0.0);
                } else {
                    openingLocalCurrency = openingLocalCurrency.setScale(2, BigDecimal.ROUND_HALF_UP).abs();
                    openingCurrency = BigDecimal.valueOf(0.0);
                }
            }


            // Closing amounts follow the same side rules as the opening amounts above.
            BigDecimal closingCurrency, closingLocalCurrency = row.getBigDecimal("closinglocalcurrency");
            String closingbalancetype=row.getString("closingbalancetype");
            if(StringUtils.isNotBlank(closingbalancetype)&&ResManager.loadKDString("借", "TriaBalanceFormQueryPlugin_0", "taxc-tdm-formplugin", new Object[0]).equals(closingbalancetype)){
                closingCurrency = closingLocalCurrency.setScale(2, BigDecimal.ROUND_HALF_UP);
                closingLocalCurrency = BigDecimal.valueOf(0.0);
            }else if(StringUtils.isNotBlank(closingbalancetype)&&ResManager.loadKDString("贷", "TriaBalanceFormQueryPlugin_1", "taxc-tdm-formplugin", new Object[0]).equals(closingbalancetype)){
                closingLocalCurrency = closingLocalCurrency.setScale(2, BigDecimal.ROUND_HALF_UP);
                closingCurrency = BigDecimal.valueOf(0.0);
            }else{
                if (BigDecimal.ZERO.compareTo(closingLocalCurrency) <= 0) {
                    closingCurrency = closingLocalCurrency.setScale(2, BigDecimal.ROUND_HALF_UP);
                    closingLocalCurrency = BigDecimal.valueOf(0.0);
                } else {
                    closingLocalCurrency = closingLocalCurrency.setScale(2, BigDecimal.ROUND_HALF_UP).abs();
                    closingCurrency = BigDecimal.valueOf(0.0);
                }
            }

            // Current debit and credit, and the i-suffixed amounts that fill the sumdebit and
            // sumcredit columns, are all rounded half-up to two places.
            BigDecimal debitCurrentCurrency = row.getBigDecimal("debitlocalcurrency").setScale(2, BigDecimal.ROUND_HALF_UP);
            BigDecimal creditCurrentCurrency = row.getBigDecimal("creditlocalcurrency").setScale(2, BigDecimal.ROUND_HALF_UP);
            BigDecimal debitCurrentCurrencyi = row.getBigDecimal("debitlocalcurrencyi").setScale(2, BigDecimal.ROUND_HALF_UP);
            BigDecimal creditCurrentCurrencyi = row.getBigDecimal("creditlocalcurrencyi").setScale(2, BigDecimal.ROUND_HALF_UP);

            // Values follow FIELDS order. Header rows leave the dimension column as an empty
            // string, and only entry rows fill it.
            Object[] billData = {
                    orgName,
                    accountbookstype,
                    billNo,
                    balanceName,
                    "",
                    openingCurrency,
                    openingLocalCurrency,
                    debitCurrentCurrency,
                    creditCurrentCurrency,
                    debitCurrentCurrencyi,
                    creditCurrentCurrencyi,
                    closingCurrency,
                    closingLocalCurrency,
                    dataSource,
                    sourceSys
            };

            // 主表数据
            coll.add(billData);

            // 子表数据
            addSubData(id, billData, entryDataMap, coll);
        }
        it.close();

    }

    /**
     * Groups entry rows by header id in the order they are read. Returns null when no entry data
     * set was queried, and addSubData treats that as nothing to add.
     */
    protected Map<Long, Collection<Object[]>> buildSubData(DataSet subDataSet) {

        if (subDataSet == null) {
            return null;
        }

        Map<Long, Collection<Object[]>> entryDataMap = new HashMap<>(50);
        DataSet it = subDataSet.copy();
        while (it.hasNext()) {
            Row row = it.next();
            long id = row.getLong("id");
            String accountDimension = row.getString("entryentity.accountdimension");
            // Entries with a blank dimension produce no row.
            if (StringUtils.isBlank(accountDimension)) {
                continue;
            }

            BigDecimal subOpeningCurrency, subOpeningLocalCurrency = row.getBigDecimal("entryentity.subopeninglocalcurrency");
            // Entries have no balance type, so the sign alone splits the amounts: zero or positive
            // goes to column 1, negative goes to column 2 as its absolute value.
            if (BigDecimal.ZERO.compareTo(subOpeningLocalCurrency) <= 0) {
                subOpeningCurrency = subOpeningLocalCurrency.setScale(2, BigDecimal.ROUND_HALF_UP);
                subOpeningLocalCurrency = BigDecimal.valueOf(0.0);
            } else {
                subOpeningLocalCurrency = subOpeningLocalCurrency.setScale(2, BigDecimal.ROUND_HALF_UP).abs();
                subOpeningCurrency = BigDecimal.valueOf(0.0);
            }

            BigDecimal subDebitCurrentAmount = row.getBigDecimal("entryentity.debitcurrentamount").setScale(2, BigDecimal.ROUND_HALF_UP);
            BigDecimal subCreditCurrentAmount = row.getBigDecimal("entryentity.creditcurrentamount").setScale(2, BigDecimal.ROUND_HALF_UP);
            BigDecimal sumDebitAmount = row.getBigDecimal("entryentity.sumdebitamount").setScale(2, BigDecimal.ROUND_HALF_UP);
            BigDecimal sumCreditAmount = row.getBigDecimal("entryentity.sumcreditamount").setScale(2, BigDecimal.ROUND_HALF_UP);

            BigDecimal subClosingCurrency, subClosingLocalCurrency = row.getBigDecimal("entryentity.subclosinglocalcurrency");
            if (BigDecimal.ZERO.compareTo(subClosingLocalCurrency) <= 0) {
                subClosingCurrency = subClosingLocalCurrency.setScale(2, BigDecimal.ROUND_HALF_UP);
                subClosingLocalCurrency = BigDecimal.valueOf(0.0);
            } else {
                subClosingLocalCurrency = subClosingLocalCurrency.setScale(2, BigDecimal.ROUND_HALF_UP).abs();
                subClosingCurrency = BigDecimal.valueOf(0.0);
            }

            // Creates the header's list on its first entry, then appends to it.
            Collection<Object[]> newColl = entryDataMap.get(id);
            if (newColl == null) {
                newColl = new ArrayList<>(16);
                entryDataMap.put(id, newColl);
            }
            // Entry rows leave the four header text columns blank and datasource and sourcesys
            // null. addSubData fills the last two from the parent row.
            newColl.add(new Object[]{
                    "",
                    "",
                    "",
                    "",
                    accountDimension,
                    subOpeningCurrency,
                    subOpeningLocalCurrency,
                    subDebitCurrentAmount,
                    subCreditCurrentAmount,
                    sumDebitAmount,
                    sumCreditAmount,
                    subClosingCurrency,
                    subClosingLocalCurrency,
                    null,
                    null
            });
        }
        it.close();
        return entryDataMap;
    }

    protected void addSubData(Long id, Object[] billData, Map<Long, Collection<Object[]>> entryDataMap, Collection<Object[]> coll) {
        // Returns without adding rows when dimensions are off or the record has no entry with a
        // non-blank dimension.
        if (entryDataMap == null || entryDataMap.get(id) == null) {
            return;
        }

        Collection<Object[]> entryList = entryDataMap.get(id);
        Iterator<Object[]> iterator = entryList.iterator();

        Object[] entry;
        while (iterator.hasNext()) {
            entry = iterator.next();
            // Indices 13 and 14 are datasource and sourcesys. Each entry array is changed in place
            // to show its header's source, then appended right after that header's row.
            entry[13] = billData[13];
            entry[14] = billData[14];

            coll.add(entry);
        }
    }
}
