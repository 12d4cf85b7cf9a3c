// Stand-in for the business platform (kd.bos), not the real one.
package kd.bos.form.chart;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.form.control.Control;

/** A point-line chart: the axes and series a plug-in builds, shown when it calls refresh(). */
public class PointLineChart extends Control {

    private final List<Axis> xAxes = new ArrayList<>();
    private final List<Axis> yAxes = new ArrayList<>();
    private final List<LineSeries> series = new ArrayList<>();
    private final Map<Position, String> margins = new EnumMap<>(Position.class);
    private XAlign legendXAlign;
    private YAlign legendYAlign;
    private boolean legendVertical;
    private boolean showLegend;
    private boolean showTooltip;

    public Axis createXAxis(String name, AxisType type) {
        Axis axis = new Axis(name, type);
        xAxes.add(axis);
        return axis;
    }

    public Axis createYAxis(String name, AxisType type) {
        Axis axis = new Axis(name, type);
        yAxes.add(axis);
        return axis;
    }

    public LineSeries createLineSeries(String name) {
        LineSeries line = new LineSeries(name);
        series.add(line);
        return line;
    }

    /** Drops the axes and series of an earlier draw. */
    public void clearData() {
        xAxes.clear();
        yAxes.clear();
        series.clear();
    }

    public void setLegendAlign(XAlign xAlign, YAlign yAlign) {
        this.legendXAlign = xAlign;
        this.legendYAlign = yAlign;
    }

    public void setLegendVertical(boolean legendVertical) {
        this.legendVertical = legendVertical;
    }

    public void setShowLegend(boolean showLegend) {
        this.showLegend = showLegend;
    }

    public void setShowTooltip(boolean showTooltip) {
        this.showTooltip = showTooltip;
    }

    public void setMargin(Position position, String value) {
        margins.put(position, value);
    }

    public List<Axis> getXAxes() {
        return xAxes;
    }

    public List<Axis> getYAxes() {
        return yAxes;
    }

    public List<LineSeries> getSeries() {
        return series;
    }

    /**
     * In this stub refresh only prints describe() through record, and the legend, margin and
     * tooltip settings are stored but never shown; the platform's chart control draws the chart on
     * the page instead.
     */
    public void refresh() {
        record("chart", describe());
    }

    /** What the chart shows, e.g. "x=月份 y=元 categories=[2024-01] series: 销项=[1.00]; 可抵扣进项=[2.00]". */
    public String describe() {
        StringBuilder text = new StringBuilder();
        if (!xAxes.isEmpty()) {
            text.append("x=").append(xAxes.stream().map(Axis::getName).collect(Collectors.joining(","))).append(' ');
        }
        if (!yAxes.isEmpty()) {
            text.append("y=").append(yAxes.stream().map(Axis::getName).collect(Collectors.joining(","))).append(' ');
        }
        List<String> categories = new ArrayList<>();
        for (Axis axis : xAxes) {
            categories.addAll(axis.getCategorys());
        }
        text.append("categories=").append(categories).append(" series: ");
        text.append(series.stream().map(LineSeries::toString).collect(Collectors.joining("; ")));
        return text.toString();
    }
}
