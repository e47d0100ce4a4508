/*
 * Narrows the production org picker in a list's filter panel to the orgs the user may use under
 * the accounting org cached in the page as "orgId". Pickers for other fields get only the base
 * handling.
 */
package kd.macc.aca.formplugin.base;

import java.util.List;

import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.macc.cad.common.helper.ImportServiceHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;

/**
 * 带制造组织过滤的列表插件基类：制造组织F7只列出所选核算组织（页面缓存orgId）下用户有权限的生产组织
 **/
public abstract class BaseManuorgListPlugin extends AbstractListPlugin {

    protected String getBillEntityId() {
        return ((ListShowParameter) this.getView().getFormShowParameter()).getBillFormId();
    }

    @Override
    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
        super.filterContainerBeforeF7Select(args);
        // Every field whose name starts with "manuorg" is covered, for example "manuorg" and
        // "manuorg.name".
        if (!args.getFieldName().startsWith("manuorg")) {
            return;
        }
        String orgId = this.getPageCache().get("orgId");
        if (CadEmptyUtils.isEmpty(orgId)) {
            // With no accounting org cached, "1=0" matches no row, so the picker shows nothing
            // instead of every org.
            args.getQfilters().add(QFilter.of("1=0"));
            return;
        }
        // The allowed orgs are scoped by the list's bill entity and the form's app.
        List<Long> manuOrgs = ImportServiceHelper.getUserHasPermProOrgsByAccOrg(Long.valueOf(orgId), this.getBillEntityId(),
                this.getView().getFormShowParameter().getAppId());
        args.getQfilters().add(new QFilter("id", "in", manuOrgs));
    }
}
