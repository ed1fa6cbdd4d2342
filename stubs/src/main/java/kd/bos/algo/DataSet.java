// Stand-in for the host platform's query data set (kd.bos.algo.DataSet): rows of a query, iterated once or more.
package kd.bos.algo;

public interface DataSet extends Iterable<Row> {
}
