/*
 * Static helpers shared by aca form plugins. Two of them open modal forms with custom parameters.
 * Others run queries: the sub-elements flagged supmaterielcount, a sub-element to cost element map
 * built from cad_element, cad_elementdetail and cad_subelement, and a sub-element to standard rate
 * map for one cost type. The rest work on the view: they set the enabled and visible state of the
 * material version and auxiliary property fields from the chosen material, build combo items for
 * accounting organisations and cost centres, and mark list columns as fixed or hidden. Each method
 * is static and keeps no state between calls, even though the class extends AbstractFormPlugin.
 */
package kd.macc.aca.formplugin.utils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.field.ComboItem;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.IListColumn;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;

public class AcaUtil  extends AbstractFormPlugin {


    /**
     * 打开同步成本类型界面
     * @param view 视图
     * @param entityName 实体标识
     * @param selectedRows 选中行数据集合
     */
    public static void openSyncCostTypeView(IFormView view,String entityName,ListSelectedRowCollection selectedRows){
        // An empty selection only shows a tip; no form is opened.
        if (CadEmptyUtils.isEmpty(selectedRows)){
            view.showTipNotification(ResManager.loadKDString("请选择要同步成本类型的数据。", "AcaUtil_0", "macc-aca-formplugin", new Object[0]));
            return;
        }
        FormShowParameter fsp = new FormShowParameter();
        fsp.setFormId("cad_synccosttype");
        fsp.getOpenStyle().setShowType(ShowType.Modal);
        fsp.setCustomParam("entityname", entityName);
        // The selected rows' primary keys travel as a list under the custom parameter "costtype",
        // next to the entity name, for cad_synccosttype to read.
        fsp.setCustomParam("costtype", Arrays.asList(selectedRows.getPrimaryKeyValues()));
        view.showForm(fsp);
    }


    /**
     * 打开表单
     * @param view 视图
     * @param entityName 实体名称
     * @param costtypeId 自定义参数数据
     */
    public static void showForm(IFormView view,String entityName,String costtypeId){
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId(entityName);
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        // The id is passed as a String, unlike the list used by openSyncCostTypeView.
        formShowParameter.setCustomParam("costtype",costtypeId);
        view.showForm(formShowParameter);

    }

    /**
     * 获取成本子要素中开启记主料的子要素
     * @param subElementIds 子要素ID
     * @return 主料子要素
     */
    public static Set<Long> getSubElemnetSupCal(Long[] subElementIds){
        // Narrows the given ids to those with supmaterielcount set; ids without the flag, or
        // unknown ids, are simply absent from the returned set.
        QFilter qfSubElement = new QFilter("id","in",subElementIds);
        QFilter qfSupCal = new QFilter("supmaterielcount","=",true);
        DynamicObjectCollection subElements = QueryServiceHelper.query("cad_subelement", "id", new QFilter[]{qfSubElement, qfSupCal});
        Set<Long> subIds = new HashSet<>();
        subElements.forEach(p->subIds.add(p.getLong("id")));
        return subIds;
    }


    /**
     *  获取成本要素配置套中默认值及主料相关的成本子要素与成本要素对应关系
     * @return key: 成本子要素  value: 成本要素
     */
    public static Map<Long,Long> getDefaulSupCalInfo(){

        // Built in three stages. Sub-elements of qualifying element-detail rows that also have
        // defaultvalue set come first. Then every sub-element flagged supmaterielcount is added,
        // overwriting earlier entries. The last stage re-queries the detail rows and rebuilds the
        // map from them.
        Map<Long,Long> result = new HashMap<>();
        // 获取生产要素品目为001  启用 已审核数据  成本要素
        QFilter qfType= new QFilter("type","=","001");
        QFilter qfEnable= new QFilter("enable","=",true);
        QFilter  qfStatu = new QFilter("status","=", "C");
        // Elements with type "001", enable true and status "C"; both their ids and their element
        // types feed the next query.
        DynamicObjectCollection dycElement = QueryServiceHelper.query("cad_element", "id,elementtype", new QFilter[]{qfType,qfEnable,qfStatu});
        Set<Long> elementType = new HashSet<>();
        Set<Long> element = new HashSet<>();
        for(DynamicObject ele:dycElement){
            elementType.add(ele.getLong("elementtype"));
            element.add(ele.getLong("id"));
        }

        // 获取成本要素配置套 过滤所有该成本要素类型的数据
        QFilter qfElement = new QFilter("element","in",element.toArray());
        QFilter qfElementType = new QFilter("elementtype","in",elementType.toArray());
        // The element and element-type conditions are applied independently, so a detail row
        // passes when each value is found in its own set.
        DynamicObjectCollection detail = QueryServiceHelper.query("cad_elementdetail", "element,subelement", new QFilter[]{qfElement,qfElementType});
        Set<Long> subElementIds = new HashSet<>();
        detail.forEach(p->{
            subElementIds.add(p.getLong("subelement"));
        });

        //获取成本子要素中开启默认值复选框的数据
        QFilter qfSubElement = new QFilter("id","in",subElementIds.toArray());
        QFilter qfDefault = new QFilter("defaultvalue","=",true);
        DynamicObjectCollection dycSubElement = QueryServiceHelper.query("cad_subelement", "id", new QFilter[]{qfSubElement,qfDefault});
        Set<Long> subEle = new HashSet<>();
        dycSubElement.forEach(p->subEle.add(p.getLong("id")));

        //记录开启默认值的成本子要素与其所在配置套的成本要素
        for (DynamicObject de:detail){
            Long sub = de.getLong("subelement");
            if(subEle.contains(sub)){
                // When a sub-element appears in several qualifying detail rows, the last row
                // iterated sets its element.
                result.put(sub,de.getLong("element"));
            }
        }

        //获取开启主料开关的子要素，获取子要素对应的成本要素配置套
        QFilter qfSupCal = new QFilter("supmaterielcount","=",true);
        // This query has no id restriction: every sub-element with supmaterielcount set is
        // included, whether or not it passed the earlier stages.
        dycSubElement = QueryServiceHelper.query("cad_subelement","id", new QFilter[]{qfSupCal});
        Set<Long> subElement = new HashSet<>();
        dycSubElement.forEach(p->subElement.add(p.getLong("id")));

        //获取包含这些子要素的成本要素配置套
        qfSubElement = new QFilter("subelement","in",subElement.toArray());
        detail = QueryServiceHelper.query("cad_elementdetail", "element,subelement", new QFilter[]{qfSubElement});

        //结构为 ：成本子要素：成本要素
        for(DynamicObject de:detail){
            // Overwrites any default-value entry for the same sub-element; here too the last row
            // iterated wins.
            result.put(de.getLong("subelement"),de.getLong("element"));
        }
        //按已收集的成本要素与成本子要素重新查询配置套，按名称排序后重建结果
        qfElement = new QFilter("element","in",result.values());
        qfSubElement = new QFilter("subelement","in",result.keySet());
        // Sorted by sub-element name and then element name, so among rows for one sub-element the
        // sorted order decides which is read last.
        detail = QueryServiceHelper.query("cad_elementdetail", "element,subelement", new QFilter[]{qfElement,qfSubElement},"subelement.name,element.name");
        // The two in-filters also match pairs that were not collected; only collected pairs are kept.
        Map<Long,Long> collected = result;
        result = new HashMap<>();
        for(DynamicObject de:detail){
            // Example: collected {S1→E1, S2→E2}. The in-filters also return (S1,E2), but
            // collected.get(S1) is E1, so only (S1,E1) and (S2,E2) are kept. A sub-element missing
            // from collected gives null, and the pair is dropped.
            if(Long.valueOf(de.getLong("element")).equals(collected.get(de.getLong("subelement")))){
                result.put(de.getLong("subelement"),de.getLong("element"));
            }
        }



        return result;

    }

    /**
     * 获取标准成本率
     * @param costTypeId 成本类型ID
     * @return 结构为： 成本子要素：标准成本率
     */
    public static  Map<Long,BigDecimal> getRateInfo(Long costTypeId){
        Map<Long,BigDecimal> result = new HashMap<>();
        QFilter qfCostType = new QFilter("costtype","=",costTypeId);
        // Queries entry-level fields, so each entry row of every setting for the cost type comes
        // back as its own record.
        DynamicObjectCollection stdRate = QueryServiceHelper.query("cad_stdratesetting", "entryentity.subelement,entryentity.stdrate", new QFilter[]{qfCostType});
        for(DynamicObject rate:stdRate){
            // A sub-element found in more than one entry keeps the rate from the last record read.
            result.put(rate.getLong("entryentity.subelement"),rate.getBigDecimal("entryentity.stdrate"));
        }
        return result;
    }

    /**
     *  根据物料控制物料版本和辅助属性字段的可用性与可见性
     * @param view 视图
     */
    public static void ctrlVerAndAuxpty(IFormView view){
        // 获取物料，添加根据物料控制版本和辅助属性
        DynamicObject material = (DynamicObject) view.getModel().getValue("material");
        // With no material both fields are disabled, and their visibility is left as it was.
        if (material == null) {
            // 当无选中物料控制版本字段和辅助属性字段都设置为不可用
            view.setEnable(false, "matversion", "auxpty");
            return;
        }
        // Fields are re-enabled first so that a later material choice undoes the disabled state.
        view.setEnable(true, "matversion", "auxpty");

        //  获取物料-是否启用物料版本  获取物料-uaxpty  是否启用辅助属性
        Boolean isenablematerialversion = material.getBoolean("isenablematerialversion");
        Boolean isUseAuxpty = material.getBoolean("isuseauxpty");
        // 启用物料版本时显示版本字段
        view.setVisible(isenablematerialversion,"matversion");
        // 使用辅助属性用法同上
        view.setVisible(isUseAuxpty,"auxpty");
    }

    /**
     * 获取核算组织
     * @return 核算组织集合
     */
    public static List<ComboItem> getAccountOrg(){
        List<ComboItem> orgItems = new ArrayList<>();
        // Converted to String so it can be compared with the combo item values, which are string
        // ids.
        String orgId = RequestContext.get().getOrgId()+"";
        List<Long> permOrgIds = PermissionServiceHelper
                .getUserHasPermOrgs(Long.parseLong(RequestContext.get().getUserId()))
                .getHasPermOrgs();
        // Keeps only the permitted orgs that have org duty "10".
        List<Long> orgIds = OrgUnitServiceHelper.filterOrgDuty(permOrgIds,"10");

        // Falls back to all duty "10" orgs only when both the permitted list and the filtered list
        // are empty.
        if(CadEmptyUtils.isEmpty(permOrgIds) && CadEmptyUtils.isEmpty(orgIds)){
            orgIds = OrgUnitServiceHelper.getAllOrg("10");
        }

        QFilter qfId = new QFilter("id","in",orgIds);
        DynamicObjectCollection org = QueryServiceHelper.query("bos_org", "id,name", new QFilter[]{qfId});
        if(!CadEmptyUtils.isEmpty(org)){
            for(DynamicObject acctOrg:org){
                ComboItem item = new ComboItem();
                item.setCaption(new LocaleString(acctOrg.getString("name")));
                item.setValue(acctOrg.getString("id"));
                // The duplicate check relies on ComboItem equality between items built from the
                // same query.
                if(!orgItems.contains(item)) {
                    // The request's current org is inserted at index 0, so it heads the list.
                    // Example: orgs A, B, C with current org B gives B, A, C.
                    if (orgId.equals(item.getValue())) {
                        orgItems.add(0, item);
                    } else {
                        orgItems.add(item);
                    }
                }
            }
        }

        return orgItems;
    }

    /**
     * 获取成本中心
     * @param orgId 核算组织ID
     * @param isProduct 是否只获取生产型成本中心 true为只获取
     * @return 成本中心集合
     */
    public static List<ComboItem> getCostCenterByAccoutOrg(String orgId, Boolean isProduct) {
        // 有核算组织时按核算组织过滤成本中心
        List<QFilter> filters = new ArrayList<>();
        // A null or empty orgId leaves out the accounting-org condition, so cost centres of every
        // org that pass the other filters are returned.
        if (!StringUtils.isEmpty(orgId)) {
            filters.add(new QFilter("accountorg", "=", Long.valueOf(orgId)));
        }
        filters.add(new QFilter("status", "=", "C"));
        filters.add(new QFilter("enable", "=", true));
        if (isProduct) {
            // With isProduct true, only cost centres whose org duty number is "4" are kept.
            filters.add(new QFilter("orgduty.number", "=", "4"));
        }
        DynamicObject[] costCenter = BusinessDataServiceHelper.load("bos_costcenter", "id,name", filters.toArray(new QFilter[0]));
        if (CadEmptyUtils.isEmpty(costCenter)) {
            // Returns null, not an empty list, when no cost centre matches, so callers need a null
            // check.
            return null;
        }
        List<ComboItem> centerItems = new ArrayList<>();
        for (DynamicObject center : costCenter) {
            ComboItem item = new ComboItem();
            item.setCaption(new LocaleString(center.getString("name")));
            item.setValue(center.getString("id"));
            if (!centerItems.contains(item)) {
                centerItems.add(item);
            }
        }
        return centerItems;
    }

    /**
     *  默认设置列表固定指定列和隐藏指定列
     * @param listColumns 所有列
     * @param toFixedColList 需固定的列字段标识
     * @param toHiddenColList 需隐藏的列字段标识
     */
    public static void setDefaultFixedAndVisibleColumes(List<IListColumn> listColumns, List<String> toFixedColList, List<String> toHiddenColList) {

        // Each column is checked against both lists. A null list is skipped, and a column named in
        // both lists ends up both fixed and hidden.
        listColumns.forEach(e ->{
            String fieldKey = e.getListFieldKey();
            if (toFixedColList != null && toFixedColList.contains(fieldKey)) {
                    e.setFixed(true);
            }
            if (toHiddenColList != null && toHiddenColList.contains(fieldKey)) {
                e.setVisible(0);
            }

        });
    }




}
