// Stand-in for the business platform (kd.bos), not the real one.
package kd.bos.entity.operate.result;

/** A message that a validator or the operation gave for one record. */
public class OperateErrorInfo implements IOperateInfo {

    private String message;
    private String level;
    private Object pkValue;

    public OperateErrorInfo() {
    }

    public OperateErrorInfo(String message, String level, Object pkValue) {
        this.message = message;
        this.level = level;
        this.pkValue = pkValue;
    }

    @Override
    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    /** "Error" or "FatalError". */
    public String getLevel() {
        return level;
    }

    public void setLevel(String level) {
        this.level = level;
    }

    public Object getPkValue() {
        return pkValue;
    }

    public void setPkValue(Object pkValue) {
        this.pkValue = pkValue;
    }

    @Override
    public String toString() {
        return message;
    }
}
