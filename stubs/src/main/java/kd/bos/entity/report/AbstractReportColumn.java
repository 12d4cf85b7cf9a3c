// Stand-in for the business platform (kd.bos), not the real one.
package kd.bos.entity.report;

/** A column of a report list. */
public abstract class AbstractReportColumn {
}
