// Stand-in for the host platform: a form's view, holding its model, controls and plug-ins, and
// running operations, item clicks and F7 selections the way the host does.
package kd.bos.standin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;

public class View implements IFormView {
    private final FormShowParameter parameter;
    private final View parent;
    private final Model model;
    private final List<AbstractFormPlugin> plugins = new ArrayList<>();
    private final Map<String, Control> controls = new HashMap<>();
    private Object returnData;
    private boolean closed;

    View(FormShowParameter parameter, View parent, DynamicObject data) {
        this.parameter = parameter;
        this.parent = parent;
        this.model = new Model(data);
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

    @Override
    public IFormView getParentView() {
        return parent;
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> T getControl(String key) {
        return (T) controls.computeIfAbsent(key, k -> model.getDataEntityType().refEntity(k) != null ? new BasedataEdit(k) : new Control(k));
    }

    @Override
    public void showTipNotification(String message) {
        Host.print("tip: " + message);
    }

    @Override
    public void showForm(FormShowParameter shown) {
        Host.print("shown " + shown);
        if (!Meta.plugins(shown.getFormId()).isEmpty()) {
            Host.open(shown, this);
        }
    }

    @Override
    public void returnDataToParent(Object data) {
        returnData = data;
        Host.print("returned " + Host.format(data));
    }

    /** Closes the form; the parent's plug-in named in the close callback gets what was returned. */
    @Override
    public void close() {
        if (closed) {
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

    public boolean isClosed() {
        return closed;
    }

    /** Runs an operation: beforeDoOperation (which may cancel), its effect on the store, afterDoOperation. */
    @Override
    public OperationResult invokeOperation(String operateKey) {
        FormOperate operate = new FormOperate(operateKey);
        BeforeDoOperationEventArgs before = new BeforeDoOperationEventArgs(operate);
        fire(p -> p.beforeDoOperation(before));
        if (before.isCancel()) {
            return new OperationResult(false, "cancelled");
        }
        OperationResult result = Operations.execute(operateKey, model);
        fire(p -> p.afterDoOperation(new AfterDoOperationEventArgs(operate, operateKey, result)));
        return result;
    }

    public void clickItem(String itemKey) {
        ItemClickEvent event = new ItemClickEvent(this, itemKey);
        fire(p -> p.itemClick(event));
    }

    /** Opens the F7 selection of a reference field: its listeners shape the list's filters. */
    public ListShowParameter f7(String field) {
        BasedataEdit edit = getControl(field);
        ListShowParameter list = new ListShowParameter();
        list.setFormId("bos_listf7");
        list.setBillFormId(model.getDataEntityType().refEntity(field));
        BeforeF7SelectEvent event = new BeforeF7SelectEvent(edit, list);
        edit.f7Listeners().forEach(l -> l.beforeF7Select(event));
        return list;
    }
}
