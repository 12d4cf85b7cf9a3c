// Stand-in for the business platform (kd.bos), not the real one.
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.Date;

/**
 * One row of a DataSet.
 */
public interface Row {

    Object get(String field);

    Object get(int index);

    String getString(String field);

    Long getLong(String field);

    Integer getInteger(String field);

    BigDecimal getBigDecimal(String field);

    Date getDate(String field);

    Boolean getBoolean(String field);
}
