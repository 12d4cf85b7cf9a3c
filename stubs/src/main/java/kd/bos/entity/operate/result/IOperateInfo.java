// Stand-in for the business platform (kd.bos), not the real one.
package kd.bos.entity.operate.result;

/** One message of an operation: a validation error or a failure. */
public interface IOperateInfo {

    String getMessage();
}
