// Stand-in for the host platform: a list of a bill's entity, with its filter panel and its grid.
// The values chosen in the panel become the list's filters ("field.id" = value; the main org's column
// becomes the main-org filter); its rows are the stored objects that pass what setFilter leaves.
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
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.control.Control;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.field.ComboItem;
import kd.bos.list.BillList;
import kd.bos.list.IListColumn;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

public class ListView extends View {
    private final String billFormId;
    private final List<FilterColumn> columns = new ArrayList<>();
    private final List<IListColumn> listColumns = new ArrayList<>();
    private FilterContainerInitArgs initArgs;

    ListView(ListShowParameter parameter, View parent, DynamicObject data) {
        super(parameter, parent, data);
        billFormId = parameter.getBillFormId();
        for (String field : Meta.filters(billFormId)) {
            CommonFilterColumn column = new CommonFilterColumn(field);
            String ref = refEntity(field);
            if (ref != null) {
                for (DynamicObject row : Query.query(ref, "id,name", null, null)) {
                    column.getComboItems().add(new ComboItem(new LocaleString(row.getString("name")), row.getString("id")));
                }
            }
            columns.add(column);
        }
        Meta.listColumns(billFormId).forEach(key -> listColumns.add(new ListColumn(key)));
    }

    @Override
    Control newControl(String key) {
        return "billlistap".equals(key) ? new BillList(key, this) : super.newControl(key);
    }

    /** The list's columns, as beforeCreateListColumns left them. */
    void createColumns() {
        BeforeCreateListColumnsArgs args = new BeforeCreateListColumnsArgs(listColumns);
        fireList(p -> p.beforeCreateListColumns(args));
    }

    public String listColumns() {
        return "list columns: " + listColumns;
    }

    /** Sets up the filter panel; each column then holds its default values as chosen. */
    void initFilter() {
        initArgs = new FilterContainerInitArgs(new FilterContainerInitEvent(columns));
        fireList(p -> p.filterContainerInit(initArgs));
        columns.forEach(c -> ((CommonFilterColumn) c).select(((CommonFilterColumn) c).selected()));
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

    /** Fires setFilter with the panel's filters and shows the rows that pass what it leaves, in its order. */
    public void refresh() {
        String mainOrg = Meta.mainOrg(billFormId);
        QFilter mainOrgFilter = mainOrgFilter();
        List<QFilter> panelFilters = new ArrayList<>();
        for (FilterColumn column : columns) {
            List<Object> values = ((CommonFilterColumn) column).selected().stream().filter(v -> v != null && !"".equals(v))
                    .collect(Collectors.toList());
            String field = valueField(column.getFieldName());
            if (values.isEmpty()) {
                continue;
            }
            QFilter filter = values.size() == 1 ? new QFilter(field, "=", values.get(0)) : new QFilter(field, "in", values);
            if (field.equals(mainOrg + ".id")) {
                mainOrgFilter = filter;
            } else {
                panelFilters.add(filter);
            }
        }
        SetFilterEvent event = new SetFilterEvent(mainOrgFilter);
        event.getQFilters().addAll(panelFilters);
        fireList(p -> p.setFilter(event));
        List<QFilter> filters = new ArrayList<>(event.getQFilters());
        if (event.getMainOrgQFilter() != null) {
            filters.add(event.getMainOrgQFilter());
        }
        String fields = event.getOrderBy() == null ? "id" : "id," + event.getOrderBy().replaceAll("\\s+(?i)(asc|desc)", "");
        List<Object> rows = Query.query(billFormId, fields, filters.toArray(new QFilter[0]), event.getOrderBy()).stream()
                .map(o -> o.get("id")).distinct().collect(Collectors.toList());
        rowIds = rows;
        Host.print("rows: " + Host.format(rows));
    }

    private List<Object> rowIds = new ArrayList<>();

    /** The ids of the rows the list showed last. */
    public List<Object> rowIds() {
        return rowIds;
    }

    /** The field a column's values are compared on: "org.name" filters on "org.id", a plain field on itself. */
    private String valueField(String columnField) {
        String field = columnField.split("\\.")[0];
        return Meta.type(billFormId).refEntity(field) == null ? field : field + ".id";
    }

    private CommonFilterColumn column(String field) {
        for (FilterColumn column : columns) {
            if (valueField(column.getFieldName()).equals(valueField(field))) {
                return (CommonFilterColumn) column;
            }
        }
        throw new IllegalArgumentException("no filter column " + field);
    }

    /**
     * Picks values in a filter column, as a user does: the panel is set up again, the search is
     * clicked with the values of every column that has some, and the columns keep what the search
     * left (a column the plug-ins took out of the search falls back to its default among its items,
     * one not in the search keeps its choice); then the list refreshes.
     */
    public void search(String field, List<Object> values) {
        column(field).select(values);
        fireList(p -> p.filterContainerInit(initArgs));
        List<Map<String, List<Object>>> customFilter = new ArrayList<>();
        Map<String, List<Object>> current = null;
        for (FilterColumn column : columns) {
            if (((CommonFilterColumn) column).selected().isEmpty()) {
                continue;
            }
            Map<String, List<Object>> map = new HashMap<>();
            map.put("FieldName", new ArrayList<>(List.of(valueField(column.getFieldName()))));
            map.put("Value", new ArrayList<>(((CommonFilterColumn) column).selected()));
            customFilter.add(map);
            current = valueField(column.getFieldName()).equals(valueField(field)) ? map : current;
        }
        Map<String, List<Map<String, List<Object>>>> filterValues = new LinkedHashMap<>();
        filterValues.put("customfilter", customFilter);
        FilterContainerSearchClickArgs args = new FilterContainerSearchClickArgs(new SearchClickEvent(filterValues), current);
        List<Object> searched = customFilter.stream().map(m -> m.get("FieldName").get(0)).collect(Collectors.toList());
        fireList(p -> p.filterContainerSearchClick(args));
        for (FilterColumn column : columns) {
            CommonFilterColumn common = (CommonFilterColumn) column;
            List<Object> fallback = !searched.contains(valueField(column.getFieldName())) ? common.selected() : common.getDefaultValues().stream()
                    .filter(v -> common.getComboItems().stream().anyMatch(i -> String.valueOf(v).equals(i.getValue()))).collect(Collectors.toList());
            common.select(filterValues.get("customfilter").stream().filter(m -> valueField(column.getFieldName()).equals(m.get("FieldName").get(0)))
                    .map(m -> m.get("Value")).findFirst().orElse(fallback));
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

    /**
     * Opens a bill of the list after beforeShowBill, which may cancel it: a new one, or a stored
     * one through the hyperlink on its row.
     */
    public void showBill(Object pk) {
        if (pk != null) {
            this.<BillList>getControl("billlistap").setCurrentSelectedRowInfo(new ListSelectedRow(pk));
            HyperLinkClickArgs link = new HyperLinkClickArgs(getControl("billlistap"), "billno", 0);
            fireList(p -> p.billListHyperLinkClick(link));
        }
        BillShowParameter parameter = new BillShowParameter();
        parameter.setFormId(billFormId);
        parameter.setPkId(pk);
        parameter.setStatus(pk == null ? OperationStatus.ADDNEW : OperationStatus.EDIT);
        BeforeShowBillFormEvent event = new BeforeShowBillFormEvent(parameter);
        fireList(p -> p.beforeShowBill(event));
        if (!event.isCancel()) {
            showForm(parameter);
        }
    }

    /** Selects rows of the grid by primary key. */
    public void select(List<Object> pks) {
        BillList grid = getControl("billlistap");
        grid.getSelectedRows().clear();
        pks.forEach(pk -> grid.getSelectedRows().add(pk instanceof ListSelectedRow ? (ListSelectedRow) pk : new ListSelectedRow(pk)));
    }

    /**
     * A list's new operation opens a new bill; delete deletes the selected rows; refresh shows the rows again;
     * generatevoucher needs every selected bill audited; copy opens a copy of the selected bill.
     */
    @Override
    OperationResult execute(String operateKey) {
        switch (operateKey) {
            case "new":
                showBill(null);
                return new OperationResult(true, null);
            case "delete":
                BillList grid = getControl("billlistap");
                for (Object pk : grid.getSelectedRows().getPrimaryKeyValues()) {
                    Store.get().remove(billFormId, pk);
                }
                grid.getSelectedRows().clear();
                refresh();
                return new OperationResult(true, null);
            case "refresh":
                refresh();
                return new OperationResult(true, null);
            case "submit":
                OperationResult submitted = kd.bos.servicehelper.operation.OperationServiceHelper.executeOperate("submit", billFormId,
                        selectedData().getPrimaryKeyValues(), null);
                refresh();
                return submitted;
            case "generatevoucher":
                return java.util.Arrays.stream(selectedData().getPrimaryKeyValues())
                        .allMatch(pk -> "C".equals(Store.get().loadSingle(billFormId, pk).getString("billstatus")))
                        ? new OperationResult(true, null) : new OperationResult(false, "only a saved and audited bill generates a voucher");
            case "copy":
                Object[] pks = selectedData().getPrimaryKeyValues();
                if (pks.length == 0) {
                    return new OperationResult(false, "select the bill to copy");
                }
                BillShowParameter parameter = new BillShowParameter();
                parameter.setFormId(billFormId);
                Host.open(parameter, this, Operations.copyOf(Store.get().loadSingle(billFormId, pks[0])));
                return new OperationResult(true, null);
            default:
                String[] bound = Meta.operation(billFormId, operateKey);
                if (bound != null && "call".equals(bound[0])) {
                    callOperation(bound[1]);
                } else if (bound != null && "set".equals(bound[0])) {
                    return setField(bound);
                }
                return new OperationResult(true, null);
        }
    }

    /** "set:FIELD:FROM:TO" on each selected bill; refused unless every one holds FROM. */
    private OperationResult setField(String[] bound) {
        List<DynamicObject> bills = new ArrayList<>();
        for (Object pk : selectedData().getPrimaryKeyValues()) {
            bills.add(Store.get().loadSingle(billFormId, pk));
        }
        if (!bills.stream().allMatch(b -> bound[2].equals(b.getString(bound[1])))) {
            return new OperationResult(false, bound[1] + " is not " + bound[2]);
        }
        for (DynamicObject bill : bills) {
            bill.set(bound[1], bound[3]);
            Store.get().put(bill);
        }
        return new OperationResult(true, null);
    }

    /** Updating the list's grid shows its rows again. */
    @Override
    public void updateView(String key) {
        if ("billlistap".equals(key)) {
            refresh();
        }
    }

    /** The rows an operation of the list runs on: the selected ones. */
    @Override
    ListSelectedRowCollection selectedData() {
        return this.<BillList>getControl("billlistap").getSelectedRows();
    }

    /**
     * An operation whose plug-in is own code ("operations": {"op_x": "call:Class.method"}): the
     * static method gets the ids of the selected rows.
     */
    private void callOperation(String target) {
        int dot = target.lastIndexOf('.');
        java.util.Set<Long> ids = new java.util.HashSet<>();
        for (Object pk : selectedData().getPrimaryKeyValues()) {
            ids.add(Long.valueOf(pk.toString()));
        }
        try {
            Class.forName(target.substring(0, dot)).getMethod(target.substring(dot + 1), java.util.Set.class).invoke(null, ids);
        } catch (java.lang.reflect.InvocationTargetException e) {
            throw e.getCause() instanceof RuntimeException ? (RuntimeException) e.getCause() : new IllegalStateException(e.getCause());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("operation " + target + " can't be called", e);
        }
    }

    /** A list's standard toolbar items run their operations after itemClick. */
    @Override
    public boolean clickItem(String itemKey) {
        if (!super.clickItem(itemKey)) {
            return false;
        }
        if ("tblnew".equals(itemKey)) {
            invokeOperation("new");
        } else if ("tbldel".equals(itemKey)) {
            invokeOperation("delete");
        } else if ("tblrefresh".equals(itemKey)) {
            invokeOperation("refresh");
        }
        return true;
    }
}
