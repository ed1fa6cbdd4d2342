// Stand-in for the host platform's data set scope (kd.bos.algo.AlgoContext); data sets here hold their rows in
// memory, so closing releases nothing.
package kd.bos.algo;

public interface AlgoContext extends AutoCloseable {

    @Override
    void close();
}
