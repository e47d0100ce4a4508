// Stand-in for the host platform: base data control. Base data with a use org serves that org;
// base data with none is shared by every org.
package kd.bos.servicehelper.basedata;

import java.util.Arrays;

import kd.bos.orm.query.QFilter;

public class BaseDataServiceHelper {
    public static QFilter getBaseDataFilter(String entity, Long orgId) {
        return new QFilter("useorg", "in", Arrays.asList(orgId, 0L));
    }
}
