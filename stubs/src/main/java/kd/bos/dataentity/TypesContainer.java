// Stand-in for the business platform (kd.bos), not the real one.
package kd.bos.dataentity;

/**
 * Creates objects by class name.
 */
public class TypesContainer {

    public static Object createInstance(String className) {
        try {
            return Class.forName(className).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot create " + className, e);
        }
    }
}
