// Stand-in for the host platform's common error codes (kd.bos.exception.BosErrorCode).
package kd.bos.exception;

public class BosErrorCode {

    public static final ErrorCode paramError = new ErrorCode("bos.paramError", "参数错误：%s");
}
