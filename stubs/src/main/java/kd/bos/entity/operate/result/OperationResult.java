// Stand-in for the host platform's operation result (kd.bos.entity.operate.result.OperationResult): the stand-in
// services that return it throw when they fail, so a returned result is a success.
package kd.bos.entity.operate.result;

public class OperationResult {

    /**
     * Always true in this stub, unlike the host's result, which reports whether the operation
     * failed.
     */
    public boolean isSuccess() {
        return true;
    }
}
