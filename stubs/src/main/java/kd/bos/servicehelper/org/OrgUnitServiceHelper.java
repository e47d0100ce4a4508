// Stand-in for the host platform: the org tree (bos_org.parent) and org functions from the seed data.
package kd.bos.servicehelper.org;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.standin.Store;

public class OrgUnitServiceHelper {
    public static boolean checkOrgFunction(Long orgId, String function) {
        return Store.get().orgsWithFunction(function).contains(orgId);
    }

    /** The orgs of the list that have the function. */
    public static List<Long> filterOrgDuty(List<Long> orgIds, String function) {
        List<Long> orgs = new ArrayList<>(orgIds == null ? new ArrayList<>() : orgIds);
        orgs.retainAll(Store.get().orgsWithFunction(function));
        return orgs;
    }

    public static List<Long> getAllOrg(String function) {
        return new ArrayList<>(Store.get().orgsWithFunction(function));
    }

    private static long parent(Long orgId) {
        DynamicObject org = Store.get().loadSingle("bos_org", orgId);
        return org == null ? 0L : org.getLong("parent");
    }

    /** The superiors of an org, nearest first, that have the view's function. */
    public static List<Long> getAllSuperiorOrgs(String viewNumber, Long orgId) {
        List<Long> superiors = new ArrayList<>();
        for (long cur = parent(orgId); cur != 0L && !superiors.contains(cur); cur = parent(cur)) {
            if (checkOrgFunction(cur, viewNumber)) {
                superiors.add(cur);
            }
        }
        return superiors;
    }

    /** Each org's nearest superior with the view's function; 0 for none. */
    public static Map<Long, Long> getDirectSuperiorOrg(String viewNumber, List<Long> orgIds) {
        Map<Long, Long> map = new LinkedHashMap<>();
        for (Long orgId : orgIds) {
            List<Long> superiors = getAllSuperiorOrgs(viewNumber, orgId);
            map.put(orgId, superiors.isEmpty() ? 0L : superiors.get(0));
        }
        return map;
    }

    /**
     * The orgs of the target function under an org of the source function (itself included when
     * asked), short of another org of the source function, which has its own.
     */
    public static List<Long> getAllToOrg(String fromViewNumber, String toViewNumber, Long orgId, boolean includeSelf) {
        List<Long> orgs = new ArrayList<>();
        if (!checkOrgFunction(orgId, fromViewNumber)) {
            return orgs;
        }
        for (Long candidate : Store.get().orgsWithFunction(toViewNumber)) {
            boolean under = includeSelf && candidate.equals(orgId);
            for (long cur = parent(candidate); !under && cur != 0L; cur = parent(cur)) {
                under = cur == orgId;
                if (!under && checkOrgFunction(cur, fromViewNumber)) {
                    break;
                }
            }
            if (under) {
                orgs.add(candidate);
            }
        }
        return orgs;
    }
}
