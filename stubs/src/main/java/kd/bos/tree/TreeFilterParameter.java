// Stand-in for the business platform (kd.bos), not the real one.
package kd.bos.tree;

import java.util.ArrayList;
import java.util.List;

import kd.bos.orm.query.QFilter;

/** Filters the tree of a tree list (or tree picker) shows its nodes by. */
public class TreeFilterParameter {

    private List<QFilter> qFilters = new ArrayList<>();

    /** The live list: filters a plug-in adds to it apply. */
    public List<QFilter> getQFilters() {
        return qFilters;
    }

    /** Keeps the given list itself, so filters added to it later apply too. */
    public void setQFilters(List<QFilter> qFilters) {
        this.qFilters = qFilters == null ? new ArrayList<>() : qFilters;
    }
}
