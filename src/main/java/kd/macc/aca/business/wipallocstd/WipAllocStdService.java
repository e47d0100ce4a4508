package kd.macc.aca.business.wipallocstd;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 在产品分配标准：明细分配标准“组件清单”的校验
 **/
public class WipAllocStdService {

    /**
     * Why the component list can't be the detail driver of a sub-element of this type for the
     * cost center of the org: the sub-element is not of material type, or no cost object of the
     * cost center has a component list (bomversion); empty when it can.
     */
    public static String isAllowAssemblyByOrgCc(Long orgId, Long costCenterId, String costCenterName, String subElementType) {
        // Only type "001" passes; any other value, null included, is refused.
        if (!"001".equals(subElementType)) {
            return ResManager.loadKDString("成本子要素类型不为物料。", "WipAllocStdService_2", "macc-aca-business");
        }
        QFilter filter = new QFilter("org", "=", orgId);
        filter.and("costcenter", "=", costCenterId);
        // A bomversion above 0 means the cost object has a component list.
        filter.and("bomversion", ">", 0L);
        if (!QueryServiceHelper.exists("cad_costobject", filter.toArray())) {
            return String.format(ResManager.loadKDString("成本中心“%s”下的成本核算对象没有组件清单。", "WipAllocStdService_0", "macc-aca-business"),
                    costCenterName);
        }
        // Empty, not null, means allowed; callers test for an empty string.
        return "";
    }

    /**
     * The same check for all the cost objects of the org.
     */
    public static String isAllowAssemblyByOrgCc(Long orgId, String subElementType) {
        // Same rule as the cost-center variant.
        if (!"001".equals(subElementType)) {
            return ResManager.loadKDString("成本子要素类型不为物料。", "WipAllocStdService_2", "macc-aca-business");
        }
        QFilter filter = new QFilter("org", "=", orgId);
        // No cost-center filter: any cost object of the org with a component list is enough.
        filter.and("bomversion", ">", 0L);
        if (!QueryServiceHelper.exists("cad_costobject", filter.toArray())) {
            return ResManager.loadKDString("核算组织下的成本核算对象没有组件清单。", "WipAllocStdService_1", "macc-aca-business");
        }
        return "";
    }
}
