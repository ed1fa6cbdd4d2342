// Stand-in for the host platform's data set engine entry (kd.bos.algo.Algo).
package kd.bos.algo;

public class Algo {

    public static AlgoContext newContext() {
        return () -> {
        };
    }
}
