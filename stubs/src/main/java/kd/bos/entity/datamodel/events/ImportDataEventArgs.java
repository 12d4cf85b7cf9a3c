// Stand-in for the business platform (kd.bos), not the real one.
package kd.bos.entity.datamodel.events;

/** The import of a row has finished. */
public class ImportDataEventArgs {
}
