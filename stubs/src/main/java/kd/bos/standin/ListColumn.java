// Stand-in for the host platform: a column of a list's grid.
package kd.bos.standin;

import kd.bos.list.IListColumn;

public class ListColumn implements IListColumn {
    private final String key;
    private boolean visible = true;
    private boolean fixed;

    ListColumn(String key) {
        this.key = key;
    }

    @Override
    public String getListFieldKey() {
        return key;
    }

    @Override
    public void setVisible(int visible) {
        this.visible = visible != 0;
    }

    @Override
    public void setFixed(boolean fixed) {
        this.fixed = fixed;
    }

    @Override
    public String toString() {
        return key + (visible ? "" : " (hidden)") + (fixed ? " (fixed)" : "");
    }
}
