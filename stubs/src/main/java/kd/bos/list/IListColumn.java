// Stand-in for the business platform (kd.bos), not the real one.
package kd.bos.list;

/** A column of a list. */
public interface IListColumn {

    String getListFieldKey();
}
