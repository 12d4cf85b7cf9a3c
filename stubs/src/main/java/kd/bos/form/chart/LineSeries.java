// Stand-in for the business platform (kd.bos), not the real one.
package kd.bos.form.chart;

import java.util.Arrays;

/** One line of a point-line chart. */
public class LineSeries {

    private final String name;
    private String itemColor;
    private Number[] data = new Number[0];

    public LineSeries(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public String getItemColor() {
        return itemColor;
    }

    public void setItemColor(String itemColor) {
        this.itemColor = itemColor;
    }

    public Number[] getData() {
        return data;
    }

    public void setData(Number[] data) {
        this.data = data == null ? new Number[0] : data.clone();
    }

    @Override
    public String toString() {
        return name + "=" + Arrays.toString(data);
    }
}
