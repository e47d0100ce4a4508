// Stand-in for the host platform: a list of a bill's entity, with its filter panel. Its rows are the
// stored objects that pass the filters setFilter leaves and the main-org filter.
package kd.bos.standin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.FilterContainerInitEvent;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.events.SearchClickEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

public class ListView extends View {
    private final String billFormId;
    private final List<FilterColumn> columns = new ArrayList<>();
    private FilterContainerInitArgs initArgs;
    private List<Object> rows = new ArrayList<>();

    ListView(ListShowParameter parameter, View parent, DynamicObject data) {
        super(parameter, parent, data);
        billFormId = parameter.getBillFormId();
        Meta.filters(billFormId).forEach(field -> columns.add(new CommonFilterColumn(field)));
    }

    void initFilter() {
        initArgs = new FilterContainerInitArgs(new FilterContainerInitEvent(columns));
        fireList(p -> p.filterContainerInit(initArgs));
    }

    /** The default main-org filter: the orgs where the user may view the entity; none when it may view all. */
    private QFilter mainOrgFilter() {
        String mainOrg = Meta.mainOrg(billFormId);
        if (mainOrg == null) {
            return null;
        }
        HasPermOrgResult perm = PermissionServiceHelper.getAllPermOrgs(RequestContext.get().getCurrUserId(),
                getFormShowParameter().getAppId(), billFormId, "47150e89000000ac");
        return perm.hasAllOrgPerm() ? null : new QFilter(mainOrg, "in", perm.getHasPermOrgs());
    }

    /** Fires setFilter and shows the rows that pass what it leaves. */
    public void refresh() {
        SetFilterEvent event = new SetFilterEvent(mainOrgFilter());
        fireList(p -> p.setFilter(event));
        List<QFilter> filters = new ArrayList<>(event.getQFilters());
        if (event.getMainOrgQFilter() != null) {
            filters.add(event.getMainOrgQFilter());
        }
        rows = Query.load(billFormId, filters.toArray(new QFilter[0])).stream().map(DynamicObject::getPkValue).collect(Collectors.toList());
        Host.print("rows: " + Host.format(rows));
    }

    private CommonFilterColumn column(String field) {
        for (FilterColumn column : columns) {
            if (column.getFieldName().equals(field)) {
                return (CommonFilterColumn) column;
            }
        }
        throw new IllegalArgumentException("no filter column " + field);
    }

    /**
     * Picks values in a filter column, as a user does: the panel is set up again, the search is
     * clicked with every column's values, and the columns keep what the search left (a column the
     * plug-ins took out of the search falls back to its default); then the list refreshes.
     */
    public void search(String field, List<Object> values) {
        column(field).select(values);
        fireList(p -> p.filterContainerInit(initArgs));
        List<Map<String, List<Object>>> customFilter = new ArrayList<>();
        Map<String, List<Object>> current = null;
        for (FilterColumn column : columns) {
            Map<String, List<Object>> map = new HashMap<>();
            map.put("FieldName", new ArrayList<>(List.of(column.getFieldName())));
            map.put("Value", new ArrayList<>(((CommonFilterColumn) column).selected()));
            customFilter.add(map);
            current = column.getFieldName().equals(field) ? map : current;
        }
        Map<String, List<Map<String, List<Object>>>> filterValues = new LinkedHashMap<>();
        filterValues.put("customfilter", customFilter);
        FilterContainerSearchClickArgs args = new FilterContainerSearchClickArgs(new SearchClickEvent(filterValues), current);
        fireList(p -> p.filterContainerSearchClick(args));
        for (FilterColumn column : columns) {
            CommonFilterColumn common = (CommonFilterColumn) column;
            common.select(filterValues.get("customfilter").stream().filter(m -> column.getFieldName().equals(m.get("FieldName").get(0)))
                    .map(m -> m.get("Value")).findFirst().orElse(common.getDefaultValues()));
        }
        refresh();
    }

    /** Every column: its items and its chosen values. */
    public List<String> columns() {
        return columns.stream().map(c -> "column " + c.getFieldName() + " items=" + Host.format(((CommonFilterColumn) c).getComboItems())
                + " value=" + Host.format(((CommonFilterColumn) c).selected())).collect(Collectors.toList());
    }

    /** Opens the F7 of a filter column; returns the entity it lists and the filters the plug-ins gave it. */
    public BeforeFilterF7SelectEvent f7Filter(String field) {
        BeforeFilterF7SelectEvent event = new BeforeFilterF7SelectEvent(field);
        fireList(p -> p.filterContainerBeforeF7Select(event));
        return event;
    }

    public String refEntity(String field) {
        return Meta.type(billFormId).refEntity(field.split("\\.")[0]);
    }

    /** Opens a bill of the list, new or stored, after beforeShowBill. */
    public void showBill(Object pk) {
        BillShowParameter parameter = new BillShowParameter();
        parameter.setFormId(billFormId);
        parameter.setPkId(pk);
        parameter.setStatus(pk == null ? OperationStatus.ADDNEW : OperationStatus.EDIT);
        BeforeShowBillFormEvent event = new BeforeShowBillFormEvent(parameter);
        fireList(p -> p.beforeShowBill(event));
        showForm(parameter);
    }

    /** A list's new operation opens a new bill; refresh shows the rows again. */
    @Override
    OperationResult execute(String operateKey) {
        switch (operateKey) {
            case "new":
                showBill(null);
                return new OperationResult(true, null);
            case "refresh":
                refresh();
                return new OperationResult(true, null);
            default:
                return new OperationResult(true, null);
        }
    }

    /** A toolbar item bound to an operation runs it after itemClick. */
    @Override
    public void clickItem(String itemKey) {
        super.clickItem(itemKey);
        if ("tblnew".equals(itemKey)) {
            invokeOperation("new");
        } else if ("tblrefresh".equals(itemKey)) {
            invokeOperation("refresh");
        }
    }
}
