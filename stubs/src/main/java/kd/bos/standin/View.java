// Stand-in for the host platform: a form's view, holding its model, controls and plug-ins, and
// running operations, item clicks and F7 selections the way the host does.
package kd.bos.standin;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.IFormView;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.container.FormRoot;
import kd.bos.form.chart.HistogramChart;
import kd.bos.form.control.Button;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.list.IListView;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;

/**
 * Keeps all form state in memory and prints tips, messages, confirm boxes, titles and shown forms
 * through Host instead of sending them to a client page. A confirm box only records its callback
 * id and custom value, and its answer comes only from answerConfirm. Operations, button clicks,
 * item clicks and F7 openings call the registered plug-ins in order, and then the store changes
 * through Operations.
 */
public class View implements IListView {
    private final FormShowParameter parameter;
    private final View parent;
    private final Model model;
    private final List<AbstractFormPlugin> plugins = new ArrayList<>();
    private final Map<String, Control> controls = new HashMap<>();
    private final Map<String, Boolean> visible = new HashMap<>();
    private final Map<String, Boolean> enabled = new HashMap<>();
    private final PageCache pageCache = new PageCache();
    private Object returnData;
    private boolean closed;
    private OperationStatus status;
    /** The confirm box waiting for an answer: its callback id and custom value. */
    private String[] pendingConfirm;

    View(FormShowParameter parameter, View parent, DynamicObject data) {
        this.parameter = parameter;
        this.parent = parent;
        this.model = new Model(this, data);
        this.status = parameter.getStatus();
    }

    void addPlugin(AbstractFormPlugin plugin) {
        plugin.setView(this);
        plugins.add(plugin);
    }

    void fire(Consumer<AbstractFormPlugin> event) {
        for (AbstractFormPlugin plugin : new ArrayList<>(plugins)) {
            event.accept(plugin);
        }
    }

    @Override
    public FormShowParameter getFormShowParameter() {
        return parameter;
    }

    @Override
    public IDataModel getModel() {
        return model;
    }

    /** Forms have a list model too: their own model. */
    @Override
    public IDataModel getListModel() {
        return model;
    }

    @Override
    public IFormView getParentView() {
        return parent;
    }

    @Override
    public String getEntityId() {
        return model.getDataEntityType().getName();
    }

    /** The form's root: an editor for each header field. */
    @Override
    public Control getRootControl() {
        FormRoot root = new FormRoot(getEntityId());
        model.getDataEntityType().getProperties().forEach(p -> root.getItems().add(getControl(p.getName())));
        return root;
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> T getControl(String key) {
        Control control = controls.get(key);
        if (control == null) {
            control = newControl(key);
            controls.put(key, control);
        }
        return (T) control;
    }

    /** A control as the metadata names it ("controls"), an entry's grid, or a field's editor. */
    Control newControl(String key) {
        String kind = Meta.controls(getEntityId()).get(key);
        if (kind != null) {
            switch (kind) {
                case "button":
                    return new Button(key);
                case "label":
                    return new Label(key);
                case "progressbar":
                    return new ProgressBar(key);
                case "toolbar":
                    return new Toolbar(key);
                case "chart":
                    return new HistogramChart(key);
                default:
                    return new CustomControl(key);
            }
        }
        kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType entry = model.getDataEntityType().entryType(key);
        if (entry != null) {
            EntryGrid grid = model.getDataEntityType().parentEntryOf(key) == null ? new EntryGrid(key, model) : new kd.bos.form.control.SubEntryGrid(key, model);
            entry.getProperties().forEach(p -> grid.getItems().add(getControl(p.getName())));
            return grid;
        }
        if (isRef(key)) {
            return new BasedataEdit(key);
        }
        String owner = model.getDataEntityType().entryOf(key);
        return (owner == null ? model.getDataEntityType() : model.getDataEntityType().entryType(owner)).getProperties().containsKey(key)
                ? (model.getDataEntityType().decimalField(key) ? new kd.bos.form.field.DecimalEdit(key) : new FieldEdit(key)) : new Control(key);
    }

    private boolean isRef(String field) {
        return refEntity(field) != null;
    }

    /** The entity a reference (or multi-reference) field of the header or an entry points to. */
    private String refEntity(String field) {
        String entry = model.getDataEntityType().entryOf(field);
        kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType owner = entry == null ? model.getDataEntityType()
                : model.getDataEntityType().entryType(entry);
        return owner.mulref(field) != null ? owner.mulref(field).refEntity("fbasedataid") : owner.refEntity(field);
    }

    @Override
    public PageCache getPageCache() {
        return pageCache;
    }

    /**
     * Prints the text through Host with a prefix, while the platform shows the notification on the
     * client page. The other show methods below work the same way.
     */
    @Override
    public void showTipNotification(String message) {
        Host.print("tip: " + message);
    }

    @Override
    public void showErrorNotification(String message) {
        Host.print("error tip: " + message);
    }

    @Override
    public void showSuccessNotification(String message) {
        Host.print("success tip: " + message);
    }

    @Override
    public void showMessage(String message) {
        Host.print("message: " + message);
    }

    @Override
    public void showOperationResult(OperationResult result) {
        Host.print("operation result: " + (result.isSuccess() ? "success" : "failed: " + result.getMessage()));
    }

    @Override
    public void setFormTitle(kd.bos.dataentity.entity.LocaleString title) {
        Host.print("title: " + title);
    }

    @Override
    public void showConfirm(String message, MessageBoxOptions options, ConfirmCallBackListener callBack) {
        showConfirm(message, null, options, ConfirmTypes.Default, callBack, null, null);
    }

    @Override
    public void showConfirm(String message, MessageBoxOptions options, ConfirmTypes confirmType, ConfirmCallBackListener callBack) {
        showConfirm(message, null, options, confirmType, callBack, null, null);
    }

    @Override
    public void showConfirm(String message, String detail, MessageBoxOptions options, ConfirmTypes confirmType,
            ConfirmCallBackListener callBack, Map<Integer, String> buttonCaptions) {
        showConfirm(message, detail, options, confirmType, callBack, buttonCaptions, null);
    }

    @Override
    public void showConfirm(String message, String detail, MessageBoxOptions options, ConfirmTypes confirmType,
            ConfirmCallBackListener callBack, Map<Integer, String> buttonCaptions, String customValue) {
        // Keeps only the callback id and custom value and prints the message and options. The
        // detail, confirm type and button captions are ignored, though the platform shows them in
        // the box. A second call replaces an unanswered box.
        pendingConfirm = new String[]{callBack.getCallBackId(), customValue};
        Host.print("confirm (" + options + "): " + message);
    }

    /** Answers the confirm box shown last: every plug-in's confirmCallBack hears the answer. */
    public void answerConfirm(MessageBoxResult result) {
        if (pendingConfirm == null) {
            throw new IllegalStateException("no confirm box is shown");
        }
        MessageBoxClosedEvent event = new MessageBoxClosedEvent(this, pendingConfirm[0], result, pendingConfirm[1]);
        pendingConfirm = null;
        fire(p -> p.confirmCallBack(event));
    }

    @Override
    public void setStatus(OperationStatus status) {
        this.status = status;
    }

    public boolean isClosed() {
        return closed;
    }

    public OperationStatus getStatus() {
        return status;
    }

    @Override
    public void setEnable(Boolean enable, int rowIndex, String... keys) {
        for (String key : keys) {
            enabled.put(key + "#" + rowIndex, enable);
        }
    }

    /**
     * Does nothing in this stub, whereas the platform's updateView refreshes the control's value
     * on the client page. The same holds for the overload below.
     */
    @Override
    public void updateView(String key, int rowIndex) {
    }

    @Override
    public void setVisible(Boolean visible, String... keys) {
        for (String key : keys) {
            this.visible.put(key, visible);
        }
    }

    @Override
    public void setEnable(Boolean enable, String... keys) {
        for (String key : keys) {
            enabled.put(key, enable);
        }
    }

    @Override
    public void updateView(String key) {
    }

    /** A control's state as the runner prints it: visible, enabled and, for a field editor, must-input. */
    public String state(String key) {
        int hash = key.indexOf('#');
        Control control = getControl(hash < 0 ? key : key.substring(0, hash));
        return key + " visible=" + visible.getOrDefault(key, true) + " enabled=" + enabled.getOrDefault(key, true)
                + (control instanceof FieldEdit ? " mustinput=" + ((FieldEdit) control).isMustInput() : "");
    }

    @Override
    public void showForm(FormShowParameter shown) {
        // Prints the parameter, and opens the form only when it has plug-ins in the metadata, or
        // when it has a close callback and the metadata knows it. Otherwise nothing opens, unlike
        // the platform, which opens any form it is given.
        Host.print("shown " + shown);
        if (!Meta.plugins(shown.getFormId()).isEmpty() || shown.getCloseCallBack() != null && Meta.known(shown.getFormId())) {
            Host.open(shown, this);
        }
    }

    @Override
    public void returnDataToParent(Object data) {
        returnData = data;
        Host.print("returned " + Host.format(data));
    }

    /**
     * Closes the form unless a plug-in's beforeClosed cancels it; the parent's plug-in named in the
     * close callback gets what was returned.
     */
    @Override
    public void close() {
        if (closed) {
            return;
        }
        BeforeClosedEvent beforeClosed = new BeforeClosedEvent(this);
        fire(p -> p.beforeClosed(beforeClosed));
        if (beforeClosed.isCancel()) {
            return;
        }
        closed = true;
        Host.closed(this);
        if (parent != null && parameter.getCloseCallBack() != null) {
            String className = parameter.getCloseCallBack().getClassName();
            ClosedCallBackEvent event = new ClosedCallBackEvent(this, parameter.getCloseCallBack().getActionId(), returnData);
            parent.fire(p -> {
                if (p.getClass().getName().equals(className)) {
                    p.closedCallBack(event);
                }
            });
        }
    }

    /** Runs an operation: beforeDoOperation (which may cancel), its effect on the store, afterDoOperation. */
    @Override
    public OperationResult invokeOperation(String operateKey) {
        FormOperate operate = new FormOperate(operateKey);
        BeforeDoOperationEventArgs before = new BeforeDoOperationEventArgs(operate);
        before.setListSelectedData(selectedData());
        fire(p -> p.beforeDoOperation(before));
        if (before.isCancel()) {
            return new OperationResult(false, "cancelled");
        }
        OperationResult result = execute(operateKey);
        fire(p -> p.afterDoOperation(new AfterDoOperationEventArgs(operate, operateKey, result)));
        return result;
    }

    /**
     * The OperateOption is ignored, so options the platform would pass on to the operation have no
     * effect here.
     */
    @Override
    public OperationResult invokeOperation(String operateKey, kd.bos.dataentity.OperateOption option) {
        return invokeOperation(operateKey);
    }

    /** The rows an operation runs on: none on a form. */
    kd.bos.entity.datamodel.ListSelectedRowCollection selectedData() {
        return new kd.bos.entity.datamodel.ListSelectedRowCollection();
    }

    /** The operation's effect. */
    OperationResult execute(String operateKey) {
        return Operations.execute(operateKey, model, this);
    }

    void fireList(Consumer<AbstractListPlugin> event) {
        fire(p -> {
            if (p instanceof AbstractListPlugin) {
                event.accept((AbstractListPlugin) p);
            }
        });
    }

    /** Clicks a button: beforeClick (which may cancel it), then click, to the plug-ins and the button's listeners. */
    public void clickButton(String key) {
        Control button = getControl(key);
        List<ClickListener> listeners = new ArrayList<>(plugins);
        if (button instanceof Button) {
            ((Button) button).clickListeners().stream().filter(l -> !listeners.contains(l)).forEach(listeners::add);
        }
        BeforeClickEvent before = new BeforeClickEvent(button);
        listeners.forEach(l -> l.beforeClick(before));
        if (!before.isCancel()) {
            EventObject event = new EventObject(button);
            listeners.forEach(l -> l.click(event));
        }
    }

    /** The data is bound to the form: beforeBindData, afterBindData, then the entry grids bind their rows. */
    void bindData() {
        EventObject event = new EventObject(this);
        fire(p -> p.beforeBindData(event));
        fire(p -> p.afterBindData(event));
        controls.values().stream().filter(c -> c instanceof EntryGrid).forEach(c -> ((EntryGrid) c).bindData());
    }

    /** The started progress bars of the form. */
    List<ProgressBar> progressBars() {
        List<ProgressBar> bars = new ArrayList<>();
        controls.values().stream().filter(c -> c instanceof ProgressBar && ((ProgressBar) c).isStarted())
                .forEach(c -> bars.add((ProgressBar) c));
        return bars;
    }

    /** A control's text as the runner prints it: a label's text, a custom control's data, a bar's progress. */
    public String text(String key) {
        Control control = getControl(key);
        Object text = control instanceof Label ? ((Label) control).getText()
                : control instanceof CustomControl ? ((CustomControl) control).getData() : control;
        return key + " = " + text;
    }

    /**
     * Clicks a toolbar item: beforeItemClick, which may cancel it, then itemClick, then the operation the
     * item is bound to in the metadata; false when cancelled.
     */
    public boolean clickItem(String itemKey) {
        List<ItemClickListener> listeners = new ArrayList<>(plugins);
        for (Control control : controls.values()) {
            if (control instanceof Toolbar) {
                ((Toolbar) control).itemClickListeners().stream().filter(l -> !listeners.contains(l)).forEach(listeners::add);
            }
        }
        BeforeItemClickEvent before = new BeforeItemClickEvent(this, itemKey, Meta.item(getEntityId(), itemKey));
        listeners.forEach(l -> l.beforeItemClick(before));
        if (before.isCancel()) {
            return false;
        }
        ItemClickEvent event = new ItemClickEvent(this, itemKey);
        listeners.forEach(l -> l.itemClick(event));
        if (!before.getOperationKey().isEmpty()) {
            invokeOperation(before.getOperationKey());
        }
        return true;
    }

    /**
     * Opens the F7 selection of a reference field (on the focused row for an entry field): its
     * listeners shape the list's filters; null when one cancels it.
     */
    public ListShowParameter f7(String field) {
        BasedataEdit edit = getControl(field);
        String entry = model.getDataEntityType().entryOf(field);
        ListShowParameter list = new ListShowParameter();
        list.setFormId("bos_listf7");
        list.setBillFormId(refEntity(field));
        BeforeF7SelectEvent event = new BeforeF7SelectEvent(edit, list, entry == null ? -1 : model.getEntryCurrentRowIndex(entry));
        for (BeforeF7SelectListener listener : edit.f7Listeners()) {
            listener.beforeF7Select(event);
            if (event.isCancel()) {
                return null;
            }
        }
        return list;
    }
}
