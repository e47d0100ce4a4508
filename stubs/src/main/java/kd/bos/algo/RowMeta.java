// Stand-in for the host platform: the fields of a data set.
package kd.bos.algo;

public interface RowMeta {
    String[] getFieldNames();
}
