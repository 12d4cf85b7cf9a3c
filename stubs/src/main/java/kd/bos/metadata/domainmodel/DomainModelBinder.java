// Stand-in for the business platform (kd.bos), not the real one.
package kd.bos.metadata.domainmodel;

/** Binds a serializer to the types of a form model. */
public class DomainModelBinder {

    private final DomainModelType domainModelType;

    public DomainModelBinder(DomainModelType domainModelType) {
        this.domainModelType = domainModelType;
    }

    public DomainModelType getDomainModelType() {
        return domainModelType;
    }
}
