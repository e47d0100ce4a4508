/*
 * Draws a stacked bar chart of unit cost per material, split by cost element, inside a card whose
 * org, cost book and cost center come from the parent view's data. Any change to the period or
 * material range triggers query, which gets rows from queryData and groups them per element and
 * material. It then picks which materials to show, turns amount over quantity into one price per
 * material and element, and passes the result to drawChart. drawChart builds one series per
 * element group through getData, which lines each series up with the material order of the shared
 * dataMap. The two lookup pickers are narrowed in beforeF7Select from the same parent data.
 */
package kd.macc.aca.formplugin.card;

import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.chart.Axis;
import kd.bos.form.chart.AxisType;
import kd.bos.form.chart.BarSeries;
import kd.bos.form.chart.ChartType;
import kd.bos.form.chart.HistogramChart;
import kd.bos.form.chart.Label;
import kd.bos.form.chart.Position;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.cad.common.helper.StartCostHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;

/**
 * @Description 单位成本柱状图
 */
public class UnitCostCardPlugin extends BaseCostCardPlugin implements BeforeF7SelectListener {

    protected final static Log logger = LogFactory.getLog(TotalCostCardPlugin.class);

    @Override
    public void initialize() {
        super.initialize();
    }

    /**
     * Both lookup fields route their picker-opening event back to this class, so beforeF7Select
     * must handle each field name registered here.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        BasedataEdit materialRange = this.getControl("materialrange");
        materialRange.addBeforeF7SelectListener(this);

        BasedataEdit period = this.getControl("periodunitcost");
        period.addBeforeF7SelectListener(this);
    }


    /**
     * Only the period and material range lookups are narrowed; any other field falls through
     * unchanged.
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        String name = beforeF7SelectEvent.getProperty().getName();
        ListShowParameter listShowParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
        switch (name) {
            case "periodunitcost":
                // Org and cost book are read from the parent view, not this card, so the card
                // depends on being opened inside a parent form.
                DynamicObject parentData = this.getView().getParentView().getModel().getDataEntity();
                DynamicObject org = parentData.getDynamicObject("org");
                if (CadEmptyUtils.isEmpty(org)) {
                    this.getView().showTipNotification(ResManager.loadKDString("请先选择核算组织。", "UnitCostCardPlugin_0", "macc-aca-formplugin", new Object[0]));
                    beforeF7SelectEvent.setCancel(true);
                    return;
                }
                DynamicObject acct = parentData.getDynamicObject("costaccount");
                if (CadEmptyUtils.isEmpty(acct)) {
                    this.getView().showTipNotification(ResManager.loadKDString("请先选择成本账簿。", "UnitCostCardPlugin_1", "macc-aca-formplugin", new Object[0]));
                    beforeF7SelectEvent.setCancel(true);
                    return;
                }
                // The period list is limited by StartCostHelper to the periods it allows for this
                // org and cost book pair.
                listShowParameter.getListFilterParameter().getQFilters().add(StartCostHelper.getUsePeriodFilter(org.getLong("id"), acct.getLong("id")));
                break;

            case "materialrange":
                List<QFilter> filters = new ArrayList<>();
                // Reuses the org, book and optional cost center conditions, then also requires a
                // material id above zero, so only materials present in calculation results are
                // offered.
                List<QFilter> orgFilter = this.getOrgFilter();
                orgFilter.add(new QFilter("entryentity.material.masterid", ">", 0));

                DynamicObjectCollection matRows = QueryServiceHelper.query("aca_calcresult", "entryentity.material.masterid material", orgFilter.toArray(new QFilter[0]));

                // Type 0 reads the "material" alias given to entryentity.material.masterid in the
                // query above.
                List<Long> matIds = getMaterialId(matRows, 0);

                // The list is filtered on masterid, matching the master ids collected from the
                // results rather than the material row ids.
                filters.add(new QFilter("masterid", "in", matIds));

                listShowParameter.getListFilterParameter().getQFilters().addAll(filters);
                break;
            default:
                break;
        }
    }

    /**
     * 获取组织查询条件
     *
     * @return
     */
    protected List<QFilter> getOrgFilter() {
        // Builds the shared org, cost book and cost center conditions from the parent view;
        // queryData and the material lookup both start from this list and append to it.
        List<QFilter> filters = new ArrayList<>();
        try {
            DynamicObject parentData = this.getView().getParentView().getModel().getDataEntity();
            DynamicObject org = parentData.getDynamicObject("org");
            if (!CadEmptyUtils.isEmpty(org)) {
                filters.add(new QFilter("org", "=", org.getPkValue()));
            } else {
                // When no org is chosen, the condition is kept with -1 rather than dropped, so the
                // query is still restricted on org instead of spanning every org.
                filters.add(new QFilter("org", "=", -1L));
            }
            DynamicObject acct = parentData.getDynamicObject("costaccount");
            // 成本账簿
            if (!CadEmptyUtils.isEmpty(acct)) {
                filters.add(new QFilter("costaccount", "=", acct.getPkValue()));
            } else {
                filters.add(new QFilter("costaccount", "=", -1L));
            }
            // 成本中心
            DynamicObject cc = parentData.getDynamicObject("costcenter");
            // Cost center is optional: with none chosen, no condition is added and all cost
            // centers under the org and book are included.
            if (!CadEmptyUtils.isEmpty(cc)) {
                filters.add(new QFilter("costcenter", "=", cc.getPkValue()));
            }
        } catch (Exception e) {
            // On failure the error is only logged, and the conditions added so far are returned,
            // so callers may receive a partial list.
            logger.error(e);
        }
        return filters;
    }

    /**
     * Returns one row per detail line with its fee type, amount, quantity, material and element,
     * ready for query to group and sum.
     */
    protected DataSet queryData() {
        // 期间
        DynamicObject period = (DynamicObject) this.getModel().getValue("periodunitcost");
        List<QFilter> filters = getOrgFilter();
        // Without a period, results from every period matching the org filters are included.
        if (!CadEmptyUtils.isEmpty(period)) {
            filters.add(new QFilter("period", "=", period.getPkValue()));
        }

        String selectFields = "id," +
                "entryentity.feetype feetype," +
                "entryentity.type type," +
                "entryentity.pdcurramount amount," +
                "entryentity.pdcurrqty qty," +
                "entryentity.material.masterid material," +
                "entryentity.material.name matname," +
                "entryentity.element element";
        DataSet dataSetQuery = QueryServiceHelper.queryDataSet("TotalCostCardPlugin.queryData", "aca_calcresult", selectFields,
                filters.toArray(new QFilter[0]), null);

        // Each calculation result id carries a finalResult row whose quantity is joined onto that
        // id's detail rows as calqty.
        DataSet dataSetFinal = dataSetQuery.filter("type = 'finalResult'").select("id,qty as calqty");
        DataSet dataSetDetail = dataSetQuery.filter("type = 'detail'")
                .select("id,feetype,type,amount,qty,material,matname,element");

        // The join is matched on id, so detail rows whose id has no finalResult row do not appear
        // in the output.
        DataSet dataSet = dataSetDetail.join(dataSetFinal).on("id", "id")
                .select(new String[]{"feetype", "amount", "qty", "material", "matname", "element"}, new String[]{"calqty"})
                .finish()
                .filter("material>0 and element>0");

        // Manufacturing fee rows take the finalResult quantity instead of their own; for example,
        // an mfgFee detail with qty 0 but calqty 40 keeps quantity 40 and passes the zero filter.
        dataSet = dataSet.select(new String[]{"feetype", "amount", "case when feetype='mfgFee' then calqty else qty end as qty", "material", "matname", "element"})
                .filter("qty != 0 and amount != 0");

        return dataSet;
    }

    /**
     * Rebuilds the whole chart from scratch on each call; it reads the period through queryData
     * and the material range directly from the model.
     */
    private void query() {
        // 物料范围
        DynamicObjectCollection materialrange = (DynamicObjectCollection) this.getModel().getValue("materialrange");
        DataSet dataSet = queryData();
        // Sums amount and quantity per element and material, so each later row is one bar segment
        // for one material.
        dataSet = dataSet.groupBy(new String[]{"element", "material", "matname"}).sum("amount").sum("qty").finish();

        Map<Long, String> matMap = new HashMap<>(16);
        // Totals the grouped rows again per material across all elements to rank or filter
        // materials; the grouped set is read again in the loop below, so this branch is derived
        // from a copy.
        DataSet matDataSet = dataSet.copy().select("material,matname,amount,qty")
                .groupBy(new String[]{"material", "matname"}).sum("amount").sum("qty").finish()
                .filter("qty != 0");
        // With no range chosen, the ten materials with the highest total amount over total
        // quantity are kept. For example, totals of 900 over 30 give a price of 30, which ranks
        // above 500 over 25 at 20.
        if (CadEmptyUtils.isEmpty(materialrange)) {
            // 物料范围(选填)不填默认为空，取该方案内物料集。 按单位成本做降序， 取前10；
            matDataSet = matDataSet.select("material,matname,amount,qty, amount/qty price").orderBy(new String[]{"price desc"}).top(10);
            for (Row row : matDataSet) {
                matMap.put(row.getLong("material"), row.getString("matname"));
            }
        } else {
            // Type 1 reads each range row's fbasedataid master id, so it can be compared with the
            // material master ids in the results.
            List<Long> materialList = getMaterialId(materialrange, 1);
            // With a range chosen there is no top-ten limit, but materials whose summed quantity
            // is zero were already filtered out and never appear.
            for (Row row : matDataSet) {
                if (!materialList.contains(row.getLong("material"))) {
                    continue;
                }
                matMap.put(row.getLong("material"), row.getString("matname"));
            }
        }

        // Walks the per-element rows and keeps only materials selected into matMap. Each known
        // element id fills its own key in the material's entry, and each row also queues a legend
        // group, so groups are added many times and pruned afterwards.
        String elementId = "";
        Map<Long, BigDecimal> otherAmounts = new HashMap<>(16);
        Map<Long, BigDecimal> otherQtys = new HashMap<>(16);
        List<Group> groupList = new ArrayList<>(10);
        Map<Long, Map<String, Object>> dataMap = new HashMap<>(16);
        for (Row row : dataSet) {
            if (!matMap.containsKey(row.getLong("material"))) {
                continue;
            }
            elementId = row.getLong("element") == null ? "" : row.getLong("element").toString();
            // Unit cost is amount over quantity, rounded half up to two places, with an empty
            // quantity treated as 1. For example, 125 over 8 gives 15.625, which becomes 15.63.
            Double value = getNotEmptyBigdecimal(row.getBigDecimal("amount")).divide(CadEmptyUtils.isEmpty(
                    row.getBigDecimal("qty")) ? new BigDecimal(1) : row.getBigDecimal("qty"), 2, RoundingMode.HALF_UP).doubleValue();
            // 单位成本=成本合计金额/产量
            switch (elementId) {
                case "773126985240072192":
                    dataMap.computeIfAbsent(row.getLong("material"), k -> new HashMap<>()).put("material", value);
                    groupList.add(new Group(getGroupName("773126985240072192"), "material", "#40A9FF", ChartType.bar, 0));
                    break;
                case "773141433937984512":
                    dataMap.computeIfAbsent(row.getLong("material"), k -> new HashMap<>()).put("materialFee", value);
                    groupList.add(new Group(getGroupName("773141433937984512"), "materialFee", "#73D13D", ChartType.bar, 0));
                    break;
                case "773177371976173568":
                    dataMap.computeIfAbsent(row.getLong("material"), k -> new HashMap<>()).put("mfgFee", value);
                    groupList.add(new Group(getGroupName("773177371976173568"), "mfgFee", "#FFA940", ChartType.bar, 0));
                    break;
                case "773173188837423104":
                    dataMap.computeIfAbsent(row.getLong("material"), k -> new HashMap<>()).put("resource", value);
                    groupList.add(new Group(getGroupName("773173188837423104"), "resource", "#45DAD1", ChartType.bar, 0));
                    break;
                case "773173574319126528":
                    dataMap.computeIfAbsent(row.getLong("material"), k -> new HashMap<>()).put("outWork", value);
                    groupList.add(new Group(getGroupName("773173574319126528"), "outWork", "#6682F5", ChartType.bar, 0));
                    break;
                default:
                    // Every element not matched above is pooled into "other": amounts and
                    // quantities are summed per material before dividing, and the key is
                    // overwritten on each row. For example, 100 over 10 and 50 over 10 end as 150
                    // over 20, which gives 7.50.
                    BigDecimal sumOtherAmount = otherAmounts.merge(row.getLong("material"), getNotEmptyBigdecimal(row.getBigDecimal("amount")), BigDecimal::add);
                    BigDecimal sumOtherQty = otherQtys.merge(row.getLong("material"), getNotEmptyBigdecimal(row.getBigDecimal("qty")), BigDecimal::add);
                    // The value stored here is a BigDecimal, unlike the Double used by the named
                    // elements; getData converts both through toString.
                    dataMap.computeIfAbsent(row.getLong("material"), k -> new HashMap<>()).put("other", sumOtherAmount.divide(CadEmptyUtils.isEmpty(sumOtherQty) ? new BigDecimal(1) : sumOtherQty, 2, RoundingMode.HALF_UP));
                    groupList.add(new Group(getGroupName("other"), "other", "#FFC53D", ChartType.bar, 0));
                    break;
            }
        }
        // one legend group per key: the first of each
        groupList.removeIf(group -> groupList.get(getGroupSeq(group.groupKey, groupList)) != group);
        // dataMap keys are the materials that produced at least one row, and groupList now holds
        // one group per key in first-seen order.
        drawChart(dataMap, matMap, groupList);
    }

    /**
     * Collects material master ids from either a query result (type 0, "material" column) or a
     * multi-select field's rows (type 1, fbasedataid.masterid).
     */
    private List<Long> getMaterialId(DynamicObjectCollection materialrange, int type) {
        List<Long> resultList = new ArrayList<>();

        for (DynamicObject mat : materialrange) {
            if (type == 1) {
                resultList.add(mat.getDynamicObject("fbasedataid").getLong("masterid"));
            } else {
                resultList.add(mat.getLong("material"));
            }
        }

        return resultList;
    }

    /**
     * 获取分组名称
     *
     * @param elementId
     * @return
     */
    private String getGroupName(String elementId) {
        // Maps an element id to the series label shown in the legend; anything unmatched,
        // including "other", gets the shared "other" label.
        switch (elementId) {
            case "773126985240072192":
                return ResManager.loadKDString("物料", "UnitCostCardPlugin_2", "macc-aca-formplugin", new Object[0]);
            case "773141433937984512":
                return ResManager.loadKDString("物料费用", "UnitCostCardPlugin_3", "macc-aca-formplugin", new Object[0]);
            case "773177371976173568":
                return ResManager.loadKDString("制造费用", "UnitCostCardPlugin_4", "macc-aca-formplugin", new Object[0]);
            case "773173188837423104":
                return ResManager.loadKDString("资源", "UnitCostCardPlugin_5", "macc-aca-formplugin", new Object[0]);
            case "773173574319126528":
                return ResManager.loadKDString("外协加工费", "UnitCostCardPlugin_6", "macc-aca-formplugin", new Object[0]);
            default:
                return ResManager.loadKDString("其他", "UnitCostCardPlugin_7", "macc-aca-formplugin", new Object[0]);
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // Either of the two card fields reloads and redraws the chart; the org and book come from
        // the parent and are not watched here.
        String name = e.getProperty().getName();
        switch (name) {
            case "periodunitcost":
            case "materialrange":
                query();
                break;
            default:
                break;
        }

    }

    public void drawChart(Map<Long, Map<String, Object>> dataMap, Map<Long, String> matMap, List<Group> groupList) {
        // With no data the chart control is hidden rather than drawn empty, and it is shown again
        // on the next non-empty query.
        if (CadEmptyUtils.isEmpty(dataMap)) {
            this.getView().setVisible(Boolean.FALSE, new String[]{"histogramchartap"});
            return;
        }
        this.getView().setVisible(Boolean.TRUE, new String[]{"histogramchartap"});
        HistogramChart customchart = this.getMainChart();
        // Old series and axes are cleared first because query reruns on each field change and
        // would otherwise stack new series on the old ones.
        customchart.clearData();

        // 基础设置
        customchart.setShowLegend(true);
        customchart.setShowTitle(false);
        customchart.setMargin(Position.right, "80");
        customchart.setMargin(Position.top, "5");
        customchart.setMargin(Position.bottom, "100");
        customchart.setShowLegend(true);// 是否显示图例
        customchart.setLegendPropValue("right", 0);
        customchart.setLegendPropValue("top", 20);
        customchart.setLegendPropValue("itemWidth", 8);
        customchart.setLegendPropValue("itemHeight", 8);
        customchart.setLegendVertical(true);

        // Category names and series values both iterate the same dataMap, so the i-th name lines
        // up with the i-th value of every series. The bar order follows the map's iteration order,
        // not the price ranking.
        List<String> materialNames = new ArrayList<>(10);
        for (Map.Entry<Long, Map<String, Object>> entry : dataMap.entrySet()) {
            materialNames.add(matMap.get(entry.getKey()));
        }

        // The LinkedHashMap keeps the groups in groupList order, so series, colors and legend
        // entries follow the order in which elements were first met.
        Map<Group, List<Double>> sortedData = getData(dataMap, groupList);
        sortedData.forEach((group, data) -> createBarSeries(group, data));

        Axis xAxis = createCategoryAxis("", true);
        xAxis.setCategorys(materialNames);
        // 设置x轴指示器
        Map<String, Object> xAxisPointer = Maps.newHashMap();
        xAxisPointer.put("show", Boolean.TRUE);
        xAxisPointer.put("type", "shadow");
        // 拖影样式
        Label xAxisLabel = new Label();
        xAxisLabel.setShow(true);
        xAxisPointer.put("label", xAxisLabel);

        xAxis.setName(ResManager.loadKDString("物料名称", "UnitCostCardPlugin_8", "macc-aca-formplugin", new Object[0]));
        xAxis.setPropValue("axisPointer", xAxisPointer);

        // y轴设置
        Axis yAxis = createValueAxis(ResManager.loadKDString("单位成本", "UnitCostCardPlugin_9", "macc-aca-formplugin", new Object[0]), false);
        Map<String, Object> axisLabel = Maps.newHashMap();
        axisLabel.put("formatter", "{value}");
        yAxis.setPropValue("axisLabel", axisLabel);
        // A minimum interval of 1 keeps the value axis from showing steps smaller than one unit.
        yAxis.setPropValue("minInterval", 1);
        // 设置y轴指示器
        Map<String, Object> yAxisPointer = Maps.newHashMap();
        yAxisPointer.put("show", Boolean.TRUE);
        yAxisPointer.put("type", "line");
        // 拖影样式
        Label yAxisLabel = new Label();
        yAxisLabel.setShow(true);
        yAxisLabel.setBackgroundColor("black");
        yAxisPointer.put("label", yAxisLabel);
        // 指示线
        Map<String, Object> lineStyle = Maps.newHashMap();
        lineStyle.put("type", "dotted");
        yAxisPointer.put("lineStyle", lineStyle);
        // 是否显示提示框
        yAxisPointer.put("triggerTooltip", Boolean.FALSE);
        yAxis.setPropValue("axisPointer", yAxisPointer);

        // refresh sends all series and axis settings built above to the client in one step.
        customchart.refresh();
    }

    private void createBarSeries(Group group, List<Double> data) {
        // The group name becomes the series name shown in the legend.
        BarSeries barSeries = getMainChart().createBarSeries(group.groupName);
        Label label = new Label();
        label.setBackgroundColor("#0000FF");
        label.setShow(false);// 不显示柱上金额
        label.setPosition(Position.insideRight);
        barSeries.setLabel(label);

        barSeries.setColor(group.color);
        barSeries.setType(group.chartType);
        barSeries.setAnimationDuration(2000);
        // All series share one stack name, so each material's element costs pile into a single bar
        // whose height is the sum of its unit costs.
        barSeries.setStack("stack");
        barSeries.setPropValue("yAxisIndex", group.yAxisIndex);
        barSeries.setData(data.toArray(new Double[0]));
    }

    /**
     * 从页面查询的SQL  ，根据原先的dataMap进行转换
     * {
     * M1={material=2, mfgFee=4, resource=5},
     * M2={material=3, mfgFee=2, materialFee=3, resource=6, outWork=1, other=4},
     * M3={materialFee=3, mfgFee=4, resource=1, outWork=3, other=3},
     * M4={material=3, mfgFee=2, resource=3, outWork=4, other=5},
     * M5={material=3, resource=4, outWork=2, other=2},
     * M6={materialFee=5, resource=3, outWork=0, other=4},
     * M7={material=1, materialFee=3, resource=2, outWork=3, other=3},
     * M8={materialFee=3, mfgFee=2, resource=2, other=1},
     * M9={resource=3, outWork=5, other=4},
     * M10={material=2, other=1}
     * }
     * 每个分组一条曲线，无数据的位置为null
     *
     * @param dataMap
     * @param groupList
     * @return 返回key为group(曲线名称和颜色，下标)，value为每条曲线的坐标数值
     * {
     * 物料:[null,3,1,3,null,null,1,null,null,null],
     * 外协加工费:[null,1,3,4,2,null,3,null,5,null]
     * }
     */
    private Map<Group, List<Double>> getData(Map<Long, Map<String, Object>> dataMap, List<Group> groupList) {
        // Produces one list per group with one slot per material, left null where that material
        // has no value for the group.
        Map<Group, List<Double>> summaryResult = new LinkedHashMap<>(16);

        for (Group group : groupList) {
            List<Double> list = new ArrayList<>(10);
            // 初始化数据为null
            for (int i = 0; i < dataMap.size(); i++) {
                list.add(null);
            }
            // Lists are sized to dataMap.size() up front so that set(index, ...) below can address
            // any material position.
            summaryResult.put(group, list);
        }

        int index = 0;
        for (Map.Entry<Long, Map<String, Object>> matEntry : dataMap.entrySet()) {
            for (Map.Entry<String, Object> priceEntry : matEntry.getValue().entrySet()) {
                // The group is found through getGroupSeq, which returns the first group in
                // groupList with that key, the same instance used as the summaryResult key. Group
                // has no equals override, so the lookup depends on that same instance. Double and
                // BigDecimal values both go through toString before parsing.
                summaryResult.get(groupList.get(getGroupSeq(priceEntry.getKey(), groupList))).set(index, Double.parseDouble(priceEntry.getValue().toString()));
            }
            // index advances once per material, in the same entrySet order used for the category
            // names in drawChart.
            index++;
        }

        return summaryResult;
    }

    private int getGroupSeq(String key, List<Group> groupList) {
        // Returns the position of the first group whose key matches, or 0 when none does.
        for (int i = 0; i < groupList.size(); i++) {
            if (key.equals(groupList.get(i).groupKey)) {
                return i;
            }
        }
        return 0;
    }

    private Axis createCategoryAxis(String name, boolean isX) {
        // Builds a category axis on the main chart with gray axis lines; drawChart uses it for the
        // material names on x.
        Axis axis = null;
        if (isX) {
            axis = getMainChart().createXAxis(name, AxisType.category);
        } else {
            axis = getMainChart().createYAxis(name, AxisType.category);
        }
        Map<String, Object> axisTick = new HashMap<>();
        axisTick.put("interval", 0);
        axis.setPropValue("axisTick", axisTick);
        setLineColor(axis, "#999999");
        return axis;
    }

    private Axis createValueAxis(String name, boolean isX) {
        // Builds a value axis with dotted light gray split lines and turns on tooltips for the
        // whole chart as a side effect.
        Axis axis = null;
        if (isX) {
            axis = getMainChart().createXAxis(name, AxisType.value);
        } else {
            axis = getMainChart().createYAxis(name, AxisType.value);
        }
        Map<String, Object> axisTick = new HashMap<>();
        axis.setPropValue("axisTick", axisTick);
        // 分隔线样式
        Map<String, Object> splitLine = new HashMap<>();
        Map<String, Object> lineStyle = new HashMap<>();
        lineStyle.put("type", "dotted");
        lineStyle.put("color", "#E2E2E2");
        splitLine.put("lineStyle", lineStyle);
        axis.setPropValue("splitLine", splitLine);
        setLineColor(axis, "#999999");
        getMainChart().setShowTooltip(true);
        return axis;
    }

    private void setLineColor(Axis axis, String color) {
        // Sets only the axis line color, nested as axisLine.lineStyle.color in the axis
        // properties.
        Map<String, Object> axisLineMap = new HashMap<>();
        Map<String, Object> lineStyleMap = new HashMap<>();
        lineStyleMap.put("color", color);
        axisLineMap.put("lineStyle", lineStyleMap);
        axis.setPropValue("axisLine", axisLineMap);
    }

    /**
     * Holds a series' legend name, lookup key, color, chart type and y-axis index. Equality is by
     * instance, so maps keyed by Group rely on reusing the same objects.
     */
    static class Group {
        /**
         * 曲线名称，
         */
        private String groupName;
        /**
         * 查询数据时的分法
         */
        private String groupKey;
        /**
         * 颜色
         */
        private String color;
        private ChartType chartType;
        /**
         * 0 左起第一根y轴，1 左起第二根y轴，...
         */
        private Integer yAxisIndex;

        public Group(String groupName, String groupkey, String color, ChartType chartType, Integer yAxisIndex) {
            this.groupName = groupName;
            this.groupKey = groupkey;
            this.color = color;
            this.chartType = chartType;
            this.yAxisIndex = yAxisIndex;
        }
    }

    /**
     * 获取主图表
     *
     * @return
     */
    private HistogramChart getMainChart() {
        // Every chart call goes through this lookup of the histogramchartap control, the same key
        // whose visibility drawChart toggles.
        return this.getControl("histogramchartap");
    }

    /**
     * 新增初始化
     *
     * @param e 事件
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        // On creation the period defaults to the one before the parent's current period, and the
        // chart is then drawn once.
        DynamicObject parentData = this.getView().getParentView().getModel().getDataEntity();
        DynamicObject org = parentData.getDynamicObject("org");
        DynamicObject costAccount = parentData.getDynamicObject("costaccount");

        // Both org and cost book are needed to find the current period, so the default is set only
        // when the parent has both.
        if (!CadEmptyUtils.isEmpty(costAccount) && !CadEmptyUtils.isEmpty(org)) {
            this.getModel().setValue("periodunitcost", getLastPeriod(org.getPkValue(), costAccount.getPkValue()));
            this.getView().updateView("periodunitcost");

        }


        // Runs even when no default period was set, in which case queryData applies no period
        // condition.
        this.query();
    }

    /**
     * 根据期间启用表中的当前期间，查找其上一期间
     *
     * @param org
     * @param costAccount
     * @return
     */
    public static Long getLastPeriod(Object org, Object costAccount) {
        // Reads the current period number from the period control record for this org and cost
        // book, then looks up the period one step earlier with the same period type.
        QFilter orgQF = new QFilter("org", "=", org);
        QFilter costaccountQF = new QFilter("entry.costaccount", "=", costAccount);

        DynamicObjectCollection res = QueryServiceHelper.query("cal_sysctrlentity", "id, entry.currentperiod.number AS number, entry.currentperiod.periodtype AS periodtype",
                new QFilter[]{orgQF, costaccountQF});

        // Only the first matching record is used when more than one is returned.
        if (CadEmptyUtils.isEmpty(res)) {
            return null;
        }

        String number = res.get(0).getString("number");
        if (CadEmptyUtils.isEmpty(number)) {
            return null;
        }

        String lastNumber = number;
        // Numbers are read as a four-digit year followed by a month. For example, "202401" rolls
        // back to "202312" and "202405" becomes "202404".
        if (number.endsWith("01")) {
            String yearNum = number.substring(0, 4);
            long year = Long.parseLong(yearNum) - 1;
            lastNumber = String.valueOf(year).concat("12");
        } else {
            lastNumber = String.valueOf(Long.parseLong(number) - 1);
        }

        QFilter qfNumber = new QFilter("number", "=", lastNumber);
        // The previous period is of the current period's type.
        QFilter qfPeriodType = new QFilter("periodtype", "=", res.get(0).getLong("periodtype"));
        // null is returned when no period with that number and type exists, and the caller then
        // sets the field to null.
        DynamicObject lastPeriod = QueryServiceHelper.queryOne("bd_period", "id", new QFilter[]{qfNumber, qfPeriodType});

        return lastPeriod == null ? null : lastPeriod.getLong("id");
    }

}
