// Stand-in for the host platform's data set row (kd.bos.algo.Row).
package kd.bos.algo;

public interface Row {

    /**
     * The value of a selected field by its selector (case ignored).
     */
    Object get(String field);
}
