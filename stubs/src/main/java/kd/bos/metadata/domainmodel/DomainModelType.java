// Stand-in for the business platform (kd.bos), not the real one.
package kd.bos.metadata.domainmodel;

/** A kind of form model (e.g. "DynamicFormModel") that a serializer binds types by. */
public class DomainModelType {

    private final String name;

    private DomainModelType(String name) {
        this.name = name;
    }

    /** The model type of this name; the flag of the platform's signature is not modelled. */
    public static DomainModelType getDomainModelType(String name, boolean flag) {
        return new DomainModelType(name);
    }

    public String getName() {
        return name;
    }
}
