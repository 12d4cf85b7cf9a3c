// Stand-in for the business platform (kd.bos), not the real one.
package kd.bos.entity.report;

/** The look of one grid cell, found by row and field. */
public class CellStyle {

    private int row;
    private String fieldKey;
    private String backColor;

    public int getRow() {
        return row;
    }

    public void setRow(int row) {
        this.row = row;
    }

    public String getFieldKey() {
        return fieldKey;
    }

    public void setFieldKey(String fieldKey) {
        this.fieldKey = fieldKey;
    }

    public String getBackColor() {
        return backColor;
    }

    public void setBackColor(String backColor) {
        this.backColor = backColor;
    }

    @Override
    public String toString() {
        return "row " + row + " " + fieldKey + " " + backColor;
    }
}
