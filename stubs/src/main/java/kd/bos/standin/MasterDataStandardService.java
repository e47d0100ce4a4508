// Stand-in for the host platform: the master-data service ("bd", "bd", "IMasterDataStandardService").
// A material group serves the orgs named as its use org, or every org when it names none.
package kd.bos.standin;

import java.util.ArrayList;
import java.util.List;

import kd.bos.orm.query.QFilter;

public class MasterDataStandardService {
    public QFilter getGroupByOrgs(String entity, List<Long> orgIds, Object standard, Boolean includeShared) {
        List<Long> orgs = new ArrayList<>(orgIds);
        if (Boolean.TRUE.equals(includeShared)) {
            orgs.add(0L);
        }
        return new QFilter("useorg", "in", orgs);
    }
}
