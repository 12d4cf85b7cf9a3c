// Stand-in for the business platform (kd.bos), not the real one.
package kd.bos.entity.list.column;

public class ColumnDesc extends AbstractColumnDesc {

    public ColumnDesc(String key) {
        super(key);
    }
}
