// Stand-in for the host platform: a data set being grouped: the aggregates to compute, then finish.
package kd.bos.algo;

public interface GroupbyDataSet {
    GroupbyDataSet sum(String field);

    GroupbyDataSet max(String field);

    DataSet finish();
}
