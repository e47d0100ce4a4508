/*
 * Sets up the real-time parameter bill form. Each time the org F7 opens, it is limited to the
 * accounting orgs that OrgHelper returns for this bill entity and the current app. A new bill is
 * given the org passed in the "orgId" custom parameter, when one is present.
 */
package kd.macc.aca.formplugin.realtime;

import java.util.EventObject;
import java.util.List;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.form.FormShowParameter;
import kd.bos.form.field.BasedataEdit;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.macc.cad.common.helper.AppIdHelper;
import kd.macc.cad.common.helper.OrgHelper;

/**
 * 实时参数编辑 表单插件
 **/
public class RealTimeParamEditPlugin extends AbstractBillPlugIn {

    @Override
    public void registerListener(EventObject e) {
        BasedataEdit org = this.getControl("org");
        // The lambda runs on every F7 open, so the allowed org list is looked up fresh each time.
        org.addBeforeF7SelectListener(evt -> {
                    ListShowParameter param = (ListShowParameter) evt.getFormShowParameter();
                    ListFilterParameter filterParameter = param.getListFilterParameter();
                    List<QFilter> qFilters = filterParameter.getQFilters();
                    List<Long> currAccountOrg = OrgHelper.getCurrAccountOrg(this.getBillEntityId(), AppIdHelper.getCurAppNum(this.getView()));
                    // The filter is added to the lookup list's own filter list, so only the listed
                    // org ids can be chosen.
                    qFilters.add(new QFilter("id", "in", currAccountOrg));

                }
        );
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        FormShowParameter fsp = this.getView().getFormShowParameter();
        Object orgId = fsp.getCustomParam("orgId");
        // Without the parameter, org is left at whatever default the new bill already has.
        if (orgId != null) {
            this.getModel().setValue("org", orgId);
        }
    }

    /**
     * The data entity type name serves as the entity id passed to OrgHelper.
     */
    protected String getBillEntityId() {
        return this.getView().getModel().getDataEntityType().getName();
    }
}
