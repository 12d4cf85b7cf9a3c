// Stand-in for the business platform (kd.bos), not the real one.
package kd.bos.filter;

/** A column of the common (always shown) filter row. */
public class CommonFilterColumn extends FilterColumn {

    public CommonFilterColumn(String fieldName, String caption) {
        super(fieldName, caption);
    }
}
