package kd.macc.cad.common.check;

import java.util.LinkedHashSet;
import java.util.Set;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.macc.cad.common.helper.ImportServiceHelper;

/**
 * 核算检查
 **/
public class CalcCheckHelper {

    /**
     * The production orgs a check on the entity covers for the accounting org: those the user may
     * view when the org keeps several factories, else all of the org's.
     */
    public static Set<Long> getManuOrgIdsByEntity(IDataModel model, Long accountOrgId, String entityId, Boolean isMulFactory, String appNum) {
        // A null isMulFactory counts as false.
        if (Boolean.TRUE.equals(isMulFactory)) {
            return new LinkedHashSet<>(ImportServiceHelper.getUserHasPermProOrgsByAccOrg(accountOrgId, entityId, appNum));
        }
        // The LinkedHashSet keeps the order the helper returns and drops repeated ids.
        return new LinkedHashSet<>(OrgUnitServiceHelper.getAllToOrg("10", "04", accountOrgId, true));
    }
}
