// Stand-in for the business platform (kd.bos), not the real one.
package kd.bos.entity.filter;

/** What a filter builder built: the filter as readable text. */
public class FilterObject {

    private final String filter;

    public FilterObject(String filter) {
        this.filter = filter;
    }

    public String getFilter() {
        return filter;
    }
}
