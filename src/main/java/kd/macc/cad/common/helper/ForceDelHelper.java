package kd.macc.cad.common.helper;

import kd.bos.entity.EntityType;
import kd.bos.servicehelper.operation.DeleteServiceHelper;

/**
 * 强制删除
 **/
public class ForceDelHelper {

    /**
     * Deletes the objects of the entity whatever their status.
     */
    public static void forceDel(EntityType entityType, Object[] pks, String appId) {
        // The filter is on id alone, so no status or other field narrows which objects are
        // deleted.
        DeleteServiceHelper.delete(entityType.getName(), new kd.bos.orm.query.QFilter[]{new kd.bos.orm.query.QFilter("id", "in", pks)});
    }
}
