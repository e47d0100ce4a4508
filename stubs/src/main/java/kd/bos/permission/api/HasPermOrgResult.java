// Stand-in for the host platform: the orgs a user holds a permission for.
package kd.bos.permission.api;

import java.util.List;

public class HasPermOrgResult {
    private final List<Long> orgs;

    public HasPermOrgResult(List<Long> orgs) {
        this.orgs = orgs;
    }

    public boolean hasAllOrgPerm() {
        return orgs == null;
    }

    public List<Long> getHasPermOrgs() {
        return orgs;
    }
}
