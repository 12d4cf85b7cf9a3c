// Stand-in for the business platform (kd.bos), not the real one.
package kd.bos.form.chart;

public enum AxisType {
    category, value
}
