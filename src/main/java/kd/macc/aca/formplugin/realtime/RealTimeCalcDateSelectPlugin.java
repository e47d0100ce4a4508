/*
 * Runs a modal date-range picker. Before data binding it fills startdate and enddate with the
 * begin and end dates of the current period of the account passed as custom parameter costaccount.
 * On confirm it hands both dates back to the parent form in a map and closes; cancel closes
 * without returning data.
 */
package kd.macc.aca.formplugin.realtime;

import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.macc.cad.common.helper.PeriodHelper;

public class RealTimeCalcDateSelectPlugin extends AbstractBillPlugIn {

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs e) {
        super.beforeDoOperation(e);
        FormOperate operate = (FormOperate)e.getSource();
        String operateKey = operate.getOperateKey();
        switch (operateKey) {
        case "confirm":
            //获取日期框的值
            Date startDate = (Date)getModel().getValue("startdate");
            Date endDate = (Date)getModel().getValue("enddate");
            // startDate and endDate are the keys RealTimeCalcLogListPlugin.closedCallBack reads;
            // either value is null when its field is empty.
            Map<String,Date> returnData = new HashMap<>(2);
            returnData.put("startDate", startDate);
            returnData.put("endDate", endDate);
            this.getView().returnDataToParent(returnData);
            this.getView().close();
            break;
        case "cancel":
            this.getView().close();
            break;
        default:
            break;
        }
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        FormShowParameter fsp = getView().getFormShowParameter();
        Object costAccountId = fsp.getCustomParam("costaccount");
        if(costAccountId != null) {
            // The parameter is parsed from its text form, so a Long or a numeric string both work;
            // without a current period both fields keep their defaults.
            DynamicObject currentPeriod = PeriodHelper.getCurrentPeriod(Long.parseLong(String.valueOf(costAccountId)));
            if(currentPeriod != null) {
                getModel().setValue("startdate", currentPeriod.getDate("begindate"));
                getModel().setValue("enddate", currentPeriod.getDate("enddate"));
            }
        }
    }

}
