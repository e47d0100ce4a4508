/*
 * Hides chosen columns of a list while it builds them, by matching each column's field key against
 * the given set.
 */
package kd.macc.cad.common.utils;

import java.util.Set;

import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.list.IListColumn;

/**
 * 列表
 **/
public class ListViewUtils {

    /**
     * Hides the list columns with these keys.
     */
    public static void hiddenListColumn(BeforeCreateListColumnsArgs args, Set<String> keys) {
        for (IListColumn column : args.getListColumns()) {
            if (keys.contains(column.getListFieldKey())) {
                // Visibility 0 hides the column; columns whose key is not in the set keep their
                // setting.
                column.setVisible(0);
            }
        }
    }
}
