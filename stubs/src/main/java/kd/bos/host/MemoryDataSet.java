// Stand-in for the business platform (kd.bos), not the real one.
package kd.bos.host;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.property.FieldProp;

/**
 * A DataSet over rows held in memory.
 */
public class MemoryDataSet implements DataSet {

    private final RowMeta rowMeta;
    private final List<Object[]> rows;
    private int position;

    public MemoryDataSet(RowMeta rowMeta, Collection<Object[]> rows) {
        this.rowMeta = rowMeta;
        this.rows = new ArrayList<>(rows);
    }

    /** A DataSet of query rows, one column per key. */
    public static MemoryDataSet of(List<String> keys, List<DynamicObject> records) {
        DataType[] types = new DataType[keys.size()];
        // Every column gets the type AnyType in this stub, whereas a DataSet from a platform query
        // carries each field's own data type in its RowMeta.
        java.util.Arrays.fill(types, DataType.AnyType);
        List<Object[]> rows = new ArrayList<>();
        for (DynamicObject record : records) {
            Object[] row = new Object[keys.size()];
            for (int i = 0; i < row.length; i++) {
                row[i] = record.get(keys.get(i));
            }
            rows.add(row);
        }
        return new MemoryDataSet(new RowMeta(keys.toArray(new String[0]), types), rows);
    }

    public List<Object[]> getRows() {
        return rows;
    }

    @Override
    public RowMeta getRowMeta() {
        return rowMeta;
    }

    @Override
    public boolean hasNext() {
        return position < rows.size();
    }

    @Override
    public Row next() {
        if (!hasNext()) {
            throw new NoSuchElementException();
        }
        return new MemoryRow(rows.get(position++));
    }

    @Override
    public Iterator<Row> iterator() {
        return this;
    }

    @Override
    public DataSet copy() {
        return new MemoryDataSet(rowMeta, rows.subList(position, rows.size()));
    }

    @Override
    public DataSet orderBy(String[] fields) {
        List<Object[]> sorted = new ArrayList<>(rows.subList(position, rows.size()));
        java.util.Comparator<Object[]> order = null;
        for (String field : fields) {
            String[] words = field.trim().split("\\s+");
            int index = rowMeta.getFieldIndex(words[0]);
            java.util.Comparator<Object[]> next = (a, b) -> Query.compare(a[index], b[index]);
            if (words.length > 1 && "desc".equalsIgnoreCase(words[1])) {
                next = next.reversed();
            }
            order = order == null ? next : order.thenComparing(next);
        }
        if (order != null) {
            sorted.sort(order);
        }
        return new MemoryDataSet(rowMeta, sorted);
    }

    @Override
    public int count(String field, boolean distinct) {
        int index = rowMeta.getFieldIndex(field);
        if (!distinct) {
            return rows.size() - position;
        }
        Set<Object> values = new HashSet<>();
        for (Object[] row : rows.subList(position, rows.size())) {
            values.add(row[index]);
        }
        return values.size();
    }

    @Override
    public void close() {
        position = rows.size();
    }

    private final class MemoryRow implements Row {
        private final Object[] values;

        MemoryRow(Object[] values) {
            this.values = values;
        }

        @Override
        public Object get(String field) {
            return values[rowMeta.getFieldIndex(field)];
        }

        @Override
        public Object get(int index) {
            return values[index];
        }

        @Override
        public String getString(String field) {
            Object value = get(field);
            return value == null ? null : value instanceof BigDecimal ? ((BigDecimal) value).toPlainString() : String.valueOf(value);
        }

        @Override
        public Long getLong(String field) {
            Object value = get(field);
            return value == null ? null : value instanceof Number ? ((Number) value).longValue() : Long.valueOf(value.toString().trim());
        }

        @Override
        public Integer getInteger(String field) {
            Object value = get(field);
            return value == null ? null : value instanceof Number ? ((Number) value).intValue() : Integer.valueOf(value.toString().trim());
        }

        @Override
        public BigDecimal getBigDecimal(String field) {
            Object value = get(field);
            return value == null ? null : value instanceof BigDecimal ? (BigDecimal) value : new BigDecimal(value.toString().trim());
        }

        @Override
        public Date getDate(String field) {
            return FieldProp.parseDate(get(field));
        }

        @Override
        public Boolean getBoolean(String field) {
            Object value = get(field);
            return value == null ? null : value instanceof Boolean ? (Boolean) value : "1".equals(value.toString()) || "true".equalsIgnoreCase(value.toString());
        }
    }
}
