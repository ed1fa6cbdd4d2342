// Stand-in for the host platform's operation result (kd.bos.entity.operate.result.OperationResult): success flag
// and message, filled by the service that ran the operation.
package kd.bos.entity.operate.result;

public class OperationResult {

    private boolean success = true;
    private String message;

    public boolean isSuccess() {
        return success;
    }
}
