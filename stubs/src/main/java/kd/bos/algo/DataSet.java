// Stand-in for the host platform: rows in memory, read once one after another (copy() reads them again), with the
// relational operations the plug-ins use.
package kd.bos.algo;

public interface DataSet extends Iterable<Row> {
    boolean hasNext();

    Row next();

    boolean isEmpty();

    RowMeta getRowMeta();

    DataSet copy();

    DataSet distinct();

    DataSet union(DataSet other);

    GroupbyDataSet groupBy(String[] fields);

    JoinDataSet join(DataSet right);

    JoinDataSet leftJoin(DataSet right);

    JoinDataSet join(DataSet right, JoinType type);

    DataSet filter(String expression);

    DataSet select(String fields);

    DataSet select(String[] fields);

    DataSet orderBy(String[] fields);

    DataSet top(int count);
}
