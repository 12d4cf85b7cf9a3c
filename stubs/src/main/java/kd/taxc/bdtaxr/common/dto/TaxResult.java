// Replacement of the shared tax base module (kd.taxc.bdtaxr), not the real one.
package kd.taxc.bdtaxr.common.dto;

/**
 * The answer of a tax base service: whether it succeeded, its data and, on failure, why.
 */
public class TaxResult<T> {

    private final boolean success;
    private final T data;
    private final String message;

    public TaxResult(boolean success, T data, String message) {
        this.success = success;
        this.data = data;
        this.message = message;
    }

    public static <T> TaxResult<T> success(T data) {
        return new TaxResult<>(true, data, null);
    }

    /** A failed answer; the data is what the service could still give (an empty list, false ...). */
    public static <T> TaxResult<T> fail(String message, T data) {
        return new TaxResult<>(false, data, message);
    }

    public boolean isSuccess() {
        return success;
    }

    public T getData() {
        return data;
    }

    public String getMessage() {
        return message;
    }
}
