/*
 * Adjusts the sub-element and material list page, whose entity is aca_subelementandmat. It
 * rewrites the filter panel's "enable" condition into date-range conditions on effectdate and
 * expdate, and it adds an org.id condition when none is present. It blocks the "tblnew" button
 * when the page cache holds no org value. Force delete is split across two events: beforeItemClick
 * stores the selected ids in the page cache under "forcedelete" and asks for confirmation, then
 * confirmCallBack reads those ids, logs the rows' numbers, deletes the rows and refreshes the
 * list. The "new" operation is cancelled when the user lacks new permission on the entity.
 */
package kd.macc.aca.formplugin.subeleandmat;

import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.BillList;
import kd.bos.log.api.ILogService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.macc.aca.formplugin.base.BaseOrgAndCostAccountListPlugin;
import kd.macc.cad.common.helper.AppIdHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.macc.cad.common.utils.WriteLogUtils;

public class SubEleAndMatListPlugin extends BaseOrgAndCostAccountListPlugin {


    private static final Log logger = LogFactory.getLog(SubEleAndMatListPlugin.class);
    /**
     * Operation-log service, used only when writing the force-delete log entry.
     */
    private ILogService logService = ServiceFactory.getService(ILogService.class);

    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        super.filterContainerInit(args);
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        // The rewrite runs after super.setFilter, so it sees every filter the parent has already
        // put into the list.
        super.setFilter(e);
        // 列表的过滤条件
        List<QFilter> filters = e.getQFilters();
        // 去除 过滤面板中的时间过滤
        Map<String, String> dateMap = removeDateFilter(filters);
        // 在filters 中添加 时间过滤
        setEffectDateFilter(filters, dateMap);

    }

    @Override
    public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
        super.beforeCreateListColumns(args);
    }

    /**
     * 去除过滤面板中的时间过滤
     *
     * @param filters
     * @return
     */
    protected Map<String, String> removeDateFilter(List<QFilter> filters) {
        // Holds at most one key, "enable", with value "0" or "1"; an empty map means the panel had
        // no usable enable condition.
        Map<String, String> result = new HashMap<>(1);
        Iterator<QFilter> iter = filters.iterator();
        while (iter.hasNext()) {
            QFilter filter = iter.next();
            String property = filter.getProperty();
            // Substring match, so any property containing "enable" is removed. A value other than
            // "0" or "1" removes the filter but records nothing.
            if (property.contains("enable")) {
                String enable = (String) filter.getValue();
                if ("0".equals(enable)) {
                    result.put("enable", "0");
                } else if ("1".equals(enable)) {
                    result.put("enable", "1");
                }
                // Removal goes through the iterator, so the list is not modified behind the
                // running loop.
                iter.remove();
            }
        }

        return result;
    }

    /**
     * 增加时间过滤
     *
     * @param filters
     * @param dateMap
     */
    protected void setEffectDateFilter(List<QFilter> filters, Map<String, String> dateMap) {

        // 如果过滤列表没有核算组织的 数据过滤，添加一个不存在的核算组织使列表无数据
        Boolean hasOrgFilter = false;
        // Only a property exactly equal to "org.id" counts; it stops at the first match.
        for (QFilter filter : filters) {
            if ("org.id".equals(filter.getProperty())) {
                hasOrgFilter = true;
                break;
            }
        }
        if (!hasOrgFilter) {
            filters.add(new QFilter("org.id", "=", 0L));
        }

        // With no enable condition recorded, only the org guard above applies.
        if (dateMap.isEmpty()) {
            return;
        }

        String enable = dateMap.get("enable");
        if (enable != null) {
            // 构建个日期
            Date date = new Date();
            // Enabled means the effect date is reached and the expiry date is not passed or not set.
            if ("1".equals(enable)) {
                // Example with now as the current date: a row effective last month with no expdate
                // matches; a row whose effectdate is next week does not, whatever its expdate.
                filters.add(new QFilter("effectdate", "<=", date)
                        .and(new QFilter("expdate", ">=", date)
                        .or(new QFilter("expdate", "is null", null))));
            } else if ("0".equals(enable)) {
                // Together these keep only rows whose expiry date is set and already reached. A
                // row with no expdate but a future effectdate matches neither the "1" nor the "0"
                // branch.
                filters.add(new QFilter("expdate", "<=", date));
                filters.add(new QFilter("expdate", "is not null", null));
            }
        }

    }

    @Override
    public void filterContainerSearchClick(FilterContainerSearchClickArgs args) {
        super.filterContainerSearchClick(args);
    }

    @Override
    public void initialize() {
        super.initialize();
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Without this registration beforeItemClick would not be raised for the "tblnew" toolbar
        // item.
        this.addClickListeners("tblnew");
    }


    /**
     * 新增按钮点击前判断核算组织是否存在，如果不存在，提示不能执行新增操作
     *
     * @param evt
     */
    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        String itemkey = evt.getItemKey();
        if ("tblnew".equals(itemkey)) {
            // ORG_FIELD is an inherited key. An empty cached org cancels the click before any new
            // form opens.
            if (StringUtils.isEmpty(this.getPageCache().get(ORG_FIELD))) {
                this.getView().showErrorNotification(ResManager.loadKDString("核算组织为空不能执行新增操作。", "SubEleAndMatListPlugin_0", "macc-aca-formplugin", new Object[0]));
                evt.setCancel(true);
            }
        } else if ("forcedelete".equals(itemkey)) {
            BillList list = this.getView().getControl("billlistap");
            if (list == null) {
                return;
            }
            // Primary keys of the rows currently selected in the "billlistap" list.
            Object[] primaryKeyValues = list.getSelectedRows().getPrimaryKeyValues();
            if (primaryKeyValues == null || primaryKeyValues.length == 0) {
                this.getView().showTipNotification(ResManager.loadKDString("请选中一行进行操作。", "SubEleAndMatListPlugin_1", "macc-aca-formplugin", new Object[0]));
                return;
            }
            // The answer arrives in a separate confirmCallBack event, so the selection is kept as
            // JSON in the page cache under the same key as the callback id.
            this.getView().getPageCache().put("forcedelete", SerializationUtils.toJsonString(primaryKeyValues));
            this.getView().showConfirm(ResManager.loadKDString("此次删除可能会导致有效期间不连续，是否继续？", "SubEleAndMatListPlugin_2", "macc-aca-formplugin", new Object[0]), MessageBoxOptions.OKCancel, ConfirmTypes.Delete, new ConfirmCallBackListener("forcedelete", this));
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {
        super.confirmCallBack(e);
        // Runs only for the "forcedelete" callback and only when the result is Yes; any other
        // answer leaves the cached ids unused.
        if ("forcedelete".equals(e.getCallBackId()) && MessageBoxResult.Yes == e.getResult()) {
            String forcedelete = this.getView().getPageCache().get("forcedelete");
            // The cached JSON array comes back as a List, so its elements may not be the same Java
            // type as the original keys.
            List<Object> deleteIds = (List<Object>) SerializationUtils.fromJsonString(forcedelete, List.class);
            if (CadEmptyUtils.isEmpty(deleteIds)) {
                logger.error("aca_subelementandmat强制删除异常,未获取到选中id");
                return;
            }
            QFilter[] qFilters = {new QFilter("id", "in", deleteIds)};
            // Numbers are read before deletion so the log entry can still name the rows.
            DataSet rows = QueryServiceHelper.queryDataSet("forcedeleteQuery", "aca_subelementandmat", "number", qFilters, null);
            String opType = ResManager.loadKDString("强制删除操作", "SubEleAndMatListPlugin_3", "macc-aca-formplugin", new Object[0]);
            StringBuilder stringBuilder = new StringBuilder();
            while (rows.hasNext()) {
                // Each number is followed by a full-width comma, so two rows give "A01，B02，" with
                // a trailing separator.
                stringBuilder.append(rows.next().getString("number")).append("，");
            }
            String opDescription = String.format(ResManager.loadKDString("成功删除成本子要素“%s”与物料对应表数据。", "SubEleAndMatListPlugin_4", "macc-aca-formplugin", new Object[0]), stringBuilder.toString());
            // The log entry is written before the delete call, using the form's app id.
            WriteLogUtils.writeLog(logService, RequestContext.get(), opType, opDescription, "aca_subelementandmat", this.getView().getFormShowParameter().getAppId());
            // Deletes every aca_subelementandmat row whose id is in the confirmed selection, using
            // the same filter as the number query.
            DeleteServiceHelper.delete("aca_subelementandmat", qFilters);
            BillList list = this.getView().getControl("billlistap");
            if (list != null) {
                list.refresh();
            }

        }
    }

    /**
     * 检查权限
     * @param e
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs e){
        super.beforeDoOperation(e);
        FormOperate operate = (FormOperate) e.getSource();
        // Only the "new" operation is checked; every other operation passes straight through.
        if (!"new".equals(operate.getOperateKey())) {
            return;
        }

        // The check covers the current user, the current app number and the aca_subelementandmat
        // entity.
        boolean flag = PermissionServiceHelper.hasNewPermission(RequestContext.get().getCurrUserId(), AppIdHelper.getCurAppNum(getView()), "aca_subelementandmat");
        if (!(flag)) {
            this.getView().showTipNotification(ResManager.loadKDString("您没有“成本子要素与物料对应表”的“新增”操作的功能权限。", "SubEleAndMatListPlugin_5", "macc-aca-formplugin", new Object[0]));
            e.setCancel(true);
        }
    }
}
