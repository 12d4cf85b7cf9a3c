/*
 * Holds, for one comparison scheme, the entity ids of its report, summary and detail records
 * together with the reader that loads its source and target lines. The scheme enum builds one per
 * constant and every field is final, so each scheme shares one reader object across all its
 * comparisons.
 */
package kd.taxc.tdm.business.datacompare.enums;

import kd.taxc.tdm.business.datacompare.DataCompareLineReader;

/**
 * 数据比对方案配置：汇总报表、汇总表与明细表，以及读取源数据和采集数据的方式
 */
public class DataCompareSchemeConfig {

    private final String reportFormId;
    private final String summaryEntityId;
    private final String detailEntityId;
    private final DataCompareLineReader reader;

    public DataCompareSchemeConfig(String reportFormId, String summaryEntityId, String detailEntityId, DataCompareLineReader reader) {
        this.reportFormId = reportFormId;
        this.summaryEntityId = summaryEntityId;
        this.detailEntityId = detailEntityId;
        this.reader = reader;
    }

    /** The summary report that shows a result of the scheme. */
    public String getReportFormId() {
        return reportFormId;
    }

    public String getSummaryEntityId() {
        return summaryEntityId;
    }

    public String getDetailEntityId() {
        return detailEntityId;
    }

    public DataCompareLineReader getReader() {
        return reader;
    }
}
