/*
 * Builds one material filter by OR-ing the base-data filter of each org.
 */
package kd.macc.aca.common.helper;

import java.util.List;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;

/**
 * 物料基础资料过滤
 **/
public class MatBaseDataFilterHelper {

    /**
     * The materials any of the orgs may use.
     */
    public static QFilter getBaseFilter(List<Long> orgIds) {
        QFilter filter = null;
        for (Long orgId : orgIds) {
            QFilter orgFilter = BaseDataServiceHelper.getBaseDataFilter("bd_material", orgId);
            filter = filter == null ? orgFilter : filter.or(orgFilter);
        }
        // An empty list yields id = 0 instead of null, so callers always receive a filter.
        return filter == null ? new QFilter("id", "=", 0L) : filter;
    }
}
