// Stand-in for the host platform: org functions read from the seed data.
package kd.bos.servicehelper.org;

import kd.bos.standin.Store;

public class OrgUnitServiceHelper {
    public static boolean checkOrgFunction(Long orgId, String function) {
        return Store.get().orgsWithFunction(function).contains(orgId);
    }
}
