// Stand-in for the business platform (kd.bos), not the real one.
package kd.bos.entity.filter;

import java.util.ArrayList;
import java.util.List;

/**
 * One condition of a filter grid: a field (path), a compare type (an operator of QFilter such as
 * "=", ">=", "like", "in", "is null"), its values, brackets, and the logic ("0" and, "1" or) that
 * joins it to the next condition.
 */
public class SimpleFilterRow {

    private String fieldName;
    private String compareType;
    private List<Object> value = new ArrayList<>();
    private String leftBracket = "";
    private String rightBracket = "";
    private String logic = "0";

    public SimpleFilterRow() {
    }

    public SimpleFilterRow(String fieldName, String compareType, List<Object> value) {
        this.fieldName = fieldName;
        this.compareType = compareType;
        setValue(value);
    }

    public String getFieldName() {
        return fieldName;
    }

    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }

    public String getCompareType() {
        return compareType;
    }

    public void setCompareType(String compareType) {
        this.compareType = compareType;
    }

    public List<Object> getValue() {
        return value;
    }

    public void setValue(List<Object> value) {
        this.value = value == null ? new ArrayList<>() : value;
    }

    public String getLeftBracket() {
        return leftBracket;
    }

    public void setLeftBracket(String leftBracket) {
        this.leftBracket = leftBracket == null ? "" : leftBracket;
    }

    public String getRightBracket() {
        return rightBracket;
    }

    public void setRightBracket(String rightBracket) {
        this.rightBracket = rightBracket == null ? "" : rightBracket;
    }

    public String getLogic() {
        return logic;
    }

    public void setLogic(String logic) {
        this.logic = logic;
    }

    @Override
    public String toString() {
        return leftBracket + fieldName + " " + compareType + " " + value + rightBracket;
    }
}
