// Stand-in for the business platform (kd.bos), not the real one.
package kd.bos.entity.property;

/**
 * An attachment field: a collection of rows whose "fbasedataid" is a bd_attachment row.
 */
public class AttachmentProp extends MulBasedataProp {

    public AttachmentProp(String name) {
        super(name, "attachment", "bd_attachment");
    }
}
