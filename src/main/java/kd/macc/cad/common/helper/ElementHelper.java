/*
 * Wires the cost element and sub-element pickers on an entry grid and keeps them consistent
 * through the cad_elementdetail relation rows. Opening the sub-element F7 narrows it to the row's
 * chosen element, and choosing a sub-element writes its element back into the same row. A third
 * method fetches per-material default element and sub-element pairs from a remote business
 * service.
 */
package kd.macc.cad.common.helper;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IFormView;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 成本要素、子要素
 **/
public class ElementHelper {

    /**
     * Limits the entry's element F7 to enabled elements, and its sub-element F7 to the row
     * element's sub-elements, leaving out the given ones.
     */
    public static void elementAndSubEleF7Setting(IDataModel model, AbstractFormPlugin plugin, Set<Long> excludedSubElementIds) {
        // The listeners registered here run each time the F7 opens, so the filters are rebuilt on
        // every click rather than fixed once.
        BasedataEdit elementEdit = plugin.getControl("element");
        elementEdit.addBeforeF7SelectListener(evt -> ((ListShowParameter) evt.getFormShowParameter()).getListFilterParameter()
                .getQFilters().add(new QFilter("enable", "=", true)));
        BasedataEdit subElementEdit = plugin.getControl("subelement");
        subElementEdit.addBeforeF7SelectListener(evt -> {
            List<QFilter> qFilters = ((ListShowParameter) evt.getFormShowParameter()).getListFilterParameter().getQFilters();
            // The element is read from the row the F7 was opened on, so each row's list follows
            // that row's own element. When no element is chosen, the relation filter is skipped
            // and only the exclusions apply.
            DynamicObject element = (DynamicObject) model.getValue("element", evt.getRow());
            if (element != null) {
                List<Long> subElementIds = new ArrayList<>();
                for (DynamicObject detail : QueryServiceHelper.query("cad_elementdetail", "subelement",
                        new QFilter[]{new QFilter("element", "=", element.getPkValue())})) {
                    subElementIds.add(detail.getLong("subelement"));
                }
                qFilters.add(new QFilter("id", "in", subElementIds));
            }
            // Exclusions apply whether or not an element is set. An empty set adds no filter, and
            // the set must not be null.
            if (!excludedSubElementIds.isEmpty()) {
                qFilters.add(new QFilter("id", "not in", excludedSubElementIds));
            }
        });
    }

    /**
     * Fills the changed row's element from its new sub-element.
     */
    public static void setElement(PropertyChangedArgs e, IFormView view) {
        // Only the first entry of the change set is read, so only that one row gets its element
        // filled.
        ChangeData change = e.getChangeSet()[0];
        DynamicObject subElement = (DynamicObject) change.getNewValue();
        // A cleared sub-element leaves the row's element as it was.
        if (subElement == null) {
            return;
        }
        DynamicObject detail = QueryServiceHelper.queryOne("cad_elementdetail", "element",
                new QFilter[]{new QFilter("subelement", "=", subElement.getPkValue())});
        // A sub-element with no relation row also leaves the element untouched.
        if (detail != null) {
            view.getModel().setValue("element", detail.getLong("element"), change.getRowIndex());
        }
    }

    /**
     * The default element and sub-element of each material, from the org's sub-element to material
     * mappings in effect today (SubElementAndMatService): material id to {element id, sub-element id}.
     */
    @SuppressWarnings("unchecked")
    public static java.util.Map<Long, Long[]> getDefSubEles(Long orgId, Set<Long> materialIds) {
        // The generic cast is unchecked, so a result of another shape fails only where its keys or
        // values are read.
        return (java.util.Map<Long, Long[]>) DispatchServiceHelper.invokeBizService("macc", "cad", "SubElementAndMatService",
                "getSubElementByOrg", orgId, materialIds, new java.util.Date(), Boolean.TRUE);
    }
}
