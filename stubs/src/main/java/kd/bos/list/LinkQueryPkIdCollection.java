// Stand-in for the host platform: the ids a list is opened on by a link query.
package kd.bos.list;

import java.util.ArrayList;

public class LinkQueryPkIdCollection extends ArrayList<Object> {
    public void addLinkQueryPkId(Object pk) {
        add(pk);
    }
}
