// Stand-in for the host platform: two data sets being joined: the keys to match, the fields to keep, then finish.
package kd.bos.algo;

public interface JoinDataSet {
    JoinDataSet on(String leftField, String rightField);

    JoinDataSet select(String[] leftFields, String[] rightFields);

    /** The fields to keep, as expressions over the fields of both sides. */
    JoinDataSet select(String[] fields);

    DataSet finish();
}
