// Stand-in for the host platform: the runner. It reads a script, one command a line, does what the
// host would do for a user, and prints what the views and the store hold. See the README for the commands.
package kd.bos.standin;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.bill.BillShowParameter;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.ext.fi.ai.Voucher;
import kd.bos.ext.fi.ai.VoucherOperation;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.chart.HistogramChart;
import kd.bos.form.control.EntryGrid;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;

/**
 * Replays a script against the in-memory host. Run resets Host, skips blank lines and lines
 * starting with #, splits each command on whitespace and dispatches it in exec against the current
 * view. It collects the echoed command plus whatever Host printed. A command that throws a runtime
 * exception prints an error line, and the script goes on with the next command.
 */
public class Runner {
    private final Path baseDir;

    public Runner(Path baseDir) {
        this.baseDir = baseDir;
    }

    public static void main(String[] args) throws IOException {
        Path script = Path.of(args[0]);
        Runner runner = new Runner(script.toAbsolutePath().getParent());
        runner.run(Files.readAllLines(script, StandardCharsets.UTF_8)).forEach(System.out::println);
    }

    /** Runs the script's lines; returns each command (behind "> ") and what it printed. */
    public List<String> run(List<String> lines) throws IOException {
        Host.reset();
        List<String> out = new ArrayList<>();
        for (String line : lines) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            out.add("> " + line);
            try {
                exec(line.split("\\s+"));
            } catch (KDBizException e) {
                Host.print("error: " + e.getMessage());
            } catch (RuntimeException e) {
                Host.print("error: " + e);
            }
            out.addAll(Host.drain());
        }
        return out;
    }

    private void exec(String[] words) throws IOException {
        View view = Host.current();
        switch (words[0]) {
            case "seed":
                Store.seed(Files.readString(baseDir.resolve(words[1]), StandardCharsets.UTF_8));
                break;
            case "user":
                RequestContext.get().setUser(Long.parseLong(words[1]));
                break;
            case "org":
                RequestContext.get().setOrg(Long.parseLong(words[1]));
                break;
            case "open":
                BillShowParameter parameter = new BillShowParameter();
                parameter.setFormId(words[1]);
                for (int i = 2; i < words.length; i++) {
                    String[] pair = words[i].split("=", 2);
                    if ("pk".equals(pair[0])) {
                        parameter.setPkId(value(pair[1]));
                    } else if ("app".equals(pair[0])) {
                        parameter.setAppId(pair[1]);
                    } else {
                        parameter.setCustomParam(pair[0], value(pair[1]));
                    }
                }
                Host.open(parameter, null);
                break;
            case "list":
                ListShowParameter listParameter = new ListShowParameter();
                listParameter.setFormId("bos_list");
                listParameter.setBillFormId(words[1]);
                for (int i = 2; i < words.length; i++) {
                    String[] pair = words[i].split("=", 2);
                    if ("app".equals(pair[0])) {
                        listParameter.setAppId(pair[1]);
                    } else {
                        listParameter.setCustomParam(pair[0], value(pair[1]));
                    }
                }
                Host.open(listParameter, null);
                break;
            case "filter":
                List<Object> picked = new ArrayList<>();
                for (int i = 2; i < words.length; i++) {
                    picked.add(words[i]);
                }
                ((ListView) view).search(words[1], picked);
                break;
            case "columns":
                ((ListView) view).columns().forEach(Host::print);
                break;
            case "f7filter":
                ListView listView = (ListView) view;
                List<QFilter> columnFilters = listView.f7Filter(words[1]).getQfilters();
                Host.print("f7 " + words[1] + " filters: " + columnFilters);
                printRows(words[1], listView.refEntity(words[1]), columnFilters);
                break;
            case "openbill":
                ((ListView) view).showBill(words.length > 1 ? value(words[1]) : null);
                break;
            case "addrow":
                Host.print(words[1] + " row " + ((Model) view.getModel()).createNewEntryRow(words[1]));
                break;
            case "row":
                ((Model) view.getModel()).setEntryCurrentRowIndex(words[1], Integer.parseInt(words[2]));
                if (words.length > 3) {
                    ((EntryGrid) view.getControl(words[1])).getEntryState().setFocusField(words[3]);
                }
                break;
            case "button":
                view.clickButton(words[1]);
                break;
            case "text":
                for (int i = 1; i < words.length; i++) {
                    Host.print(view.text(words[i]));
                }
                break;
            case "link":
                ((EntryGrid) view.getControl(words[1])).clickHyperLink(words[2], Integer.parseInt(words[3]));
                break;
            case "rowclick":
                ((Model) view.getModel()).setEntryCurrentRowIndex(words[1], Integer.parseInt(words[2]));
                ((EntryGrid) view.getControl(words[1])).clickRow(Integer.parseInt(words[2]));
                break;
            case "select":
                List<Object> pks = new ArrayList<>();
                for (int i = 1; i < words.length; i++) {
                    String[] ids = words[i].split(":");
                    pks.add(ids.length == 1 ? value(ids[0]) : new kd.bos.entity.datamodel.ListSelectedRow(value(ids[0]), value(ids[1])));
                }
                ((ListView) view).select(pks);
                break;
            case "confirm":
                view.answerConfirm(MessageBoxResult.valueOf(words[1].substring(0, 1).toUpperCase() + words[1].substring(1).toLowerCase()));
                break;
            case "status":
                Host.print("status = " + view.getStatus());
                break;
            case "listcolumns":
                Host.print(((ListView) view).listColumns());
                break;
            case "child":
                FormShowParameter childParameter = new FormShowParameter();
                childParameter.setFormId(words[1]);
                for (int i = 2; i < words.length; i++) {
                    String[] pair = words[i].split("=", 2);
                    childParameter.setCustomParam(pair[0], value(pair[1]));
                }
                Host.open(childParameter, view);
                break;
            case "chart":
                Host.print(view.state(words[1]));
                ((HistogramChart) view.getControl(words[1])).describe().forEach(Host::print);
                break;
            case "selectrows":
                int[] selected = new int[words.length - 2];
                for (int i = 2; i < words.length; i++) {
                    selected[i - 2] = Integer.parseInt(words[i]);
                }
                ((EntryGrid) view.getControl(words[1])).selectRows(selected, 0);
                break;
            case "voucher":
                Map<Long, Voucher> vouchers = new LinkedHashMap<>();
                for (int i = 3; i < words.length; i++) {
                    String[] parts = words[i].split(":");
                    vouchers.put(Long.valueOf(parts[0]), new Voucher(parts.length > 2 ? Long.valueOf(parts[2]) : null, parts[1]));
                }
                Host.voucher(VoucherOperation.valueOf(words[1]), words[2], vouchers);
                break;
            case "set":
                view.getModel().setValue(words[1], words.length > 2 ? value(words[2]) : null);
                break;
            case "state":
                for (int i = 1; i < words.length; i++) {
                    Host.print(view.state(words[i]));
                }
                break;
            case "cache":
                for (int i = 1; i < words.length; i++) {
                    Host.print("cache " + words[i] + " = " + view.getPageCache().get(words[i]));
                }
                break;
            case "restart":
                Host.restart();
                break;
            case "wait":
                try {
                    Host.waitBackground(words.length > 1 && "ticking".equals(words[1]));
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                break;
            case "entries":
                DynamicObject shown = Store.get().loadSingle(words[1], value(words[2]));
                if (shown == null) {
                    throw new IllegalArgumentException(words[1] + " " + words[2] + " not found");
                }
                for (DynamicObject row : shown.getDynamicObjectCollection(words[3])) {
                    Host.print(words[3] + " " + Host.format(row.values()));
                }
                break;
            case "grid":
                for (DynamicObject row : view.getModel().getEntryEntity(words[1])) {
                    Host.print(words[1] + " " + Host.format(row.values()));
                }
                break;
            case "show":
                for (DynamicObject obj : Query.load(words[1], null)) {
                    Host.print(words[1] + " " + Host.format(obj.values()));
                }
                break;
            case "click":
                view.clickItem(words[1]);
                break;
            case "op":
                OperationResult result = view.invokeOperation(words[1]);
                Host.print("op " + words[1] + ": " + (result.isSuccess() ? "ok" : "failed: " + result.getMessage()));
                break;
            case "f7":
                ListShowParameter list = view.f7(words[1]);
                if (list == null) {
                    Host.print("f7 " + words[1] + " cancelled");
                    break;
                }
                List<QFilter> filters = list.getListFilterParameter().all();
                Host.print("f7 " + words[1] + " filters: " + filters);
                printRows(words[1], list.getBillFormId(), filters);
                break;
            case "print":
                for (int i = 1; i < words.length; i++) {
                    Host.print(words[i] + " = " + Host.format(view.getModel().getValue(words[i])));
                }
                break;
            case "close":
                view.close();
                break;
            case "return":
                List<DynamicObject> returned = new ArrayList<>();
                for (int i = 1; i < words.length; i++) {
                    returned.add(Store.get().loadSingle(view.getFormShowParameter().getFormId(), value(words[i])));
                }
                view.returnDataToParent(returned);
                view.close();
                break;
            case "importbill":
                importBill(words);
                break;
            default:
                throw new IllegalArgumentException("unknown command: " + words[0]);
        }
    }

    private static void printRows(String field, String entity, List<QFilter> filters) {
        Host.print("f7 " + field + " rows: " + Query.load(entity, filters.toArray(new QFilter[0]))
                .stream().map(o -> String.valueOf(o.getPkValue())).collect(Collectors.joining(",")));
    }

    /** A script value: a whole number is a Long, yyyy-MM-dd a date, anything else text. */
    /**
     * Imports a bill as the host's import does: a new bill of the form gets the values, the
     * plug-ins hear afterImportData, and it is saved unless one cancels it.
     */
    private static void importBill(String[] words) {
        BillShowParameter parameter = new BillShowParameter();
        parameter.setFormId(words[1]);
        View view = Host.open(parameter, null);
        Model model = (Model) view.getModel();
        model.beginInit();
        for (int i = 2; i < words.length; i++) {
            String[] pair = words[i].split("=", 2);
            model.setValue(pair[0], value(pair[1]));
        }
        model.endInit();
        kd.bos.entity.datamodel.events.ImportDataEventArgs args = new kd.bos.entity.datamodel.events.ImportDataEventArgs();
        view.fire(p -> p.afterImportData(args));
        if (args.isCancel()) {
            args.getCancelMessages().forEach(m -> Host.print("import cancelled: " + m));
        } else {
            Store.get().put(model.getDataEntity());
            Host.print("imported " + model.getDataEntity().getPkValue());
        }
        view.close();
    }

    private static Object value(String text) {
        if (text.matches("-?\\d+")) {
            return Long.parseLong(text);
        }
        if (text.matches("\\d{4}-\\d{2}-\\d{2}")) {
            return Store.parseDate(text);
        }
        return text;
    }
}
