package kd.macc.aca.algox.utils;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 期间
 **/
public class PeriodHelper {

    /**
     * The period before the given one; 0 when there is none.
     */
    public static Long getPrePeriodId(Long periodId) {
        DynamicObject previous = kd.macc.cad.common.helper.PeriodHelper.getPreviousPeriod(periodId);
        // 0, not null, when there is no earlier period; callers must test for 0.
        return previous == null ? 0L : previous.getLong("id");
    }

    /**
     * The begin date of the period; null when it is unknown.
     */
    public static Date getPeriodBeginDate(Long periodId) {
        DynamicObject period = BusinessDataServiceHelper.loadSingle(periodId, "bd_period");
        // Null also when no period has this id.
        return period == null ? null : period.getDate("begindate");
    }
}
