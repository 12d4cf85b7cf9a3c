// Stand-in for the business platform (kd.bos), not the real one.
package kd.bos.form;

/**
 * Calls a method of a control on the client side.
 */
public interface IClientViewProxy {

    void invokeControlMethod(String key, String methodName, Object... args);
}
