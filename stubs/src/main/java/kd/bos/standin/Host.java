// Stand-in for the host platform: opens forms with their plug-ins in the platform's event order,
// keeps the open views, and collects the lines the runner prints.
package kd.bos.standin;

import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Deque;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Collectors;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.ext.fi.ai.AbstractDapWriteBackImpl;
import kd.bos.ext.fi.ai.Voucher;
import kd.bos.ext.fi.ai.VoucherOperation;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.operate.MutexHelper;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;

public class Host {
    private static final Deque<View> VIEWS = new ArrayDeque<>();
    private static final List<String> OUT = new ArrayList<>();
    private static final List<Thread> BACKGROUND = new ArrayList<>();
    /** The background task `wait ticking` runs now. */
    private static volatile Thread running;

    public static synchronized void print(String line) {
        OUT.add(line);
    }

    /** The lines printed since the last call. */
    public static synchronized List<String> drain() {
        List<String> lines = new ArrayList<>(OUT);
        OUT.clear();
        return lines;
    }

    /**
     * Queues a task for a background thread; its failure is printed. Queued tasks start when the
     * runner waits, so that a script decides what happens while they are pending.
     */
    public static synchronized void background(String name, Runnable task) {
        BACKGROUND.add(new Thread(() -> {
            try {
                task.run();
            } catch (RuntimeException e) {
                print("error: " + name + ": " + e);
            }
        }, name));
    }

    /**
     * The voucher service's call back to the bill's write-back class (the metadata's "writeback"):
     * validate, whose refusals stop it, then writeBack.
     */
    public static void voucher(VoucherOperation op, String billFormId, Map<Long, Voucher> vouchers) {
        AbstractDapWriteBackImpl writeBack;
        try {
            writeBack = (AbstractDapWriteBackImpl) Class.forName(Meta.writeBack(billFormId)).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException | NullPointerException e) {
            throw new IllegalStateException("no voucher write-back for " + billFormId, e);
        }
        Map<Long, String> refused = writeBack.validate(op, billFormId, vouchers);
        if (refused != null && !refused.isEmpty()) {
            print("voucher " + op + " refused: " + format(refused));
            return;
        }
        writeBack.writeBack(op, billFormId, vouchers);
        print("voucher " + op + " written back");
    }

    /** The process restarts as a new instance: background tasks not yet run are lost with it. */
    public static synchronized void restart() {
        BACKGROUND.clear();
        Store.get().setInstanceId(Store.get().instanceId() + "-restarted");
    }

    /**
     * Starts the queued background tasks and waits until every one has ended (ticking: the bars also
     * tick at each save the task makes); then ticks the started progress bars of the open forms,
     * printing each one's progress. Ticks may queue more tasks; this goes on until none is queued
     * and no open form has a started bar (at most 20 rounds).
     */
    public static void waitBackground(boolean ticking) throws InterruptedException {
        for (int round = 0; round < 20; round++) {
            while (true) {
                Thread next;
                synchronized (Host.class) {
                    if (BACKGROUND.isEmpty()) {
                        break;
                    }
                    next = BACKGROUND.remove(0);
                }
                running = ticking ? next : null;
                next.start();
                next.join();
                running = null;
            }
            boolean ticked = tick();
            synchronized (Host.class) {
                if (!ticked && BACKGROUND.isEmpty()) {
                    return;
                }
            }
        }
    }

    /** Ticks the started progress bars of the open forms, printing each one's progress; whether any was. */
    private static boolean tick() {
        boolean ticked = false;
        for (View view : new ArrayList<>(VIEWS)) {
            for (ProgressBar bar : view.progressBars()) {
                if (!view.isClosed()) {
                    ticked = true;
                    print("progress " + bar.getKey() + ": " + bar.tick() + "%");
                }
            }
        }
        return ticked;
    }

    /** A save to the store: from the task that `wait ticking` runs, the bars tick meanwhile, as the host's polling does. */
    public static void saved() {
        if (running != null && Thread.currentThread() == running) {
            tick();
        }
    }

    public static View current() {
        return VIEWS.peek();
    }

    public static synchronized void reset() {
        VIEWS.clear();
        BACKGROUND.clear();
        drain();
    }

    /**
     * Opens a form: its plug-ins from the metadata, initialize (which may still name the object to
     * load), new data or the stored object, registerListener, afterCreateNewData, beforeBindData,
     * afterBindData. A list also sets up its columns and filter panel and shows its rows.
     */
    public static View open(FormShowParameter parameter, View parent) {
        return open(parameter, parent, null);
    }

    /** Opens a form whose new data is a copy made by the copy operation (none: new data with its defaults). */
    static View open(FormShowParameter parameter, View parent, DynamicObject copy) {
        boolean isList = parameter instanceof ListShowParameter;
        String formId = isList ? ((ListShowParameter) parameter).getBillFormId() : parameter.getFormId();
        if (parameter.getAppId() == null) {
            parameter.setAppId(parent != null && Meta.app(formId) == null ? parent.getFormShowParameter().getAppId() : Meta.app(formId));
        }
        View view = isList ? new ListView((ListShowParameter) parameter, parent, new DynamicObject(Meta.type(formId)))
                : new View(parameter, parent, new DynamicObject(Meta.type(formId)));
        for (String className : isList ? Meta.listPlugins(formId) : Meta.plugins(formId)) {
            try {
                view.addPlugin((AbstractFormPlugin) Class.forName(className).getDeclaredConstructor().newInstance());
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("plug-in " + className + " can't be made", e);
            }
        }
        kd.bos.form.events.PreOpenFormEventArgs preOpen = new kd.bos.form.events.PreOpenFormEventArgs(parameter);
        view.fire(p -> p.preOpenForm(preOpen));
        view.fire(AbstractFormPlugin::initialize);
        Object pk = parameter instanceof BillShowParameter ? ((BillShowParameter) parameter).getPkId() : null;
        if (pk != null && parameter.getStatus() == OperationStatus.ADDNEW) {
            parameter.setStatus(OperationStatus.EDIT);
        }
        view.setStatus(parameter.getStatus());
        if (pk != null) {
            DynamicObject data = Store.get().loadSingle(formId, pk);
            if (data == null) {
                print("error: " + formId + " " + pk + " not found");
                return null;
            }
            ((Model) view.getModel()).setDataEntity(data);
            MutexHelper.require(formId, pk, "modify", true, new StringBuilder());
        } else if (copy != null) {
            ((Model) view.getModel()).setDataEntity(copy);
        } else {
            view.getModel().getDataEntityType().defaults().forEach(view.getModel().getDataEntity()::set);
            if (Meta.mainOrgDefault(formId) && RequestContext.get().getOrgId() != 0L) {
                view.getModel().getDataEntity().set(Meta.mainOrg(formId), RequestContext.get().getOrgId());
            }
        }
        VIEWS.push(view);
        EventObject event = new EventObject(view);
        view.fire(p -> p.registerListener(event));
        if (pk == null) {
            view.fire(p -> p.afterCreateNewData(event));
        }
        view.bindData();
        view.getModel().setDataChanged(false);
        if (view.isClosed()) {
            return view;
        }
        print("opened " + (isList ? "list " : "") + formId + (parameter.getCaption() == null ? "" : " \"" + parameter.getCaption() + "\""));
        if (isList) {
            ((ListView) view).createColumns();
            ((ListView) view).initFilter();
            ((ListView) view).refresh();
        }
        return view;
    }

    static void closed(View view) {
        VIEWS.remove(view);
        Object pk = view.getFormShowParameter() instanceof BillShowParameter ? ((BillShowParameter) view.getFormShowParameter()).getPkId() : null;
        if (pk != null) {
            MutexHelper.release(view.getFormShowParameter().getFormId(), "modify", String.valueOf(pk));
        }
        print("closed " + view.getFormShowParameter().getFormId());
    }

    /** A value as the runner prints it: dates by day, objects by id, maps sorted by key. */
    public static String format(Object v) {
        if (v instanceof Date) {
            return new SimpleDateFormat("yyyy-MM-dd").format((Date) v);
        }
        if (v instanceof kd.bos.dataentity.entity.LocaleString) {
            return v.toString();
        }
        if (v instanceof DynamicObject) {
            return String.valueOf(((DynamicObject) v).getPkValue());
        }
        if (v instanceof Map) {
            Map<String, String> sorted = new TreeMap<>();
            ((Map<?, ?>) v).forEach((k, x) -> sorted.put(String.valueOf(k), format(x)));
            return sorted.toString();
        }
        if (v instanceof Collection) {
            return ((Collection<?>) v).stream().map(Host::format).collect(Collectors.toList()).toString();
        }
        return String.valueOf(v);
    }
}
