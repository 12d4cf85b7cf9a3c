// Stand-in for the business platform (kd.bos), not the real one.
package kd.bos.entity.list.column;

/** A column of a list, known by its field key. */
public abstract class AbstractColumnDesc {

    private final String key;

    protected AbstractColumnDesc(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }
}
