// Stand-in for the host platform: rows read one after another.
package kd.bos.algo;

public interface DataSet {
    boolean hasNext();

    Row next();
}
