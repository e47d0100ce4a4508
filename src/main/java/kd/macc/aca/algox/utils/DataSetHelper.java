package kd.macc.aca.algox.utils;

import kd.bos.algo.DataSet;

/**
 * 数据集
 **/
public class DataSetHelper {

    /**
     * The rows of both data sets, which have the same fields.
     */
    public static DataSet union(DataSet first, DataSet second) {
        // A new data set is returned; neither input is closed here.
        return first.union(second);
    }
}
