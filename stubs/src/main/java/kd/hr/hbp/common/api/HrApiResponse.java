// Stand-in for the HR base layer's service response (kd.hr.hbp.common.api.HrApiResponse):
// success flag with data, or an error message.
package kd.hr.hbp.common.api;

/**
 * Wraps a service result: success(data) sets the flag and data, while fail(message) sets the flag
 * false and stores the message.
 */
public class HrApiResponse<T> {

    private boolean success;

    private String errorMessage;

    private T data;

    public HrApiResponse() {
    }

    public static <T> HrApiResponse<T> success(T data) {
        HrApiResponse<T> response = new HrApiResponse<>();
        response.setSuccess(true);
        response.setData(data);
        return response;
    }

    public static <T> HrApiResponse<T> fail(String errorMessage) {
        HrApiResponse<T> response = new HrApiResponse<>();
        response.setSuccess(false);
        response.setErrorMessage(errorMessage);
        return response;
    }

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    public T getData() {
        return data;
    }

    public void setData(T data) {
        this.data = data;
    }
}
