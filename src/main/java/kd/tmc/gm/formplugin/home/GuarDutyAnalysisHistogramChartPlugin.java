/*
 * Builds a horizontal bar chart of guarantee duty amounts, converted to the current organization's
 * base currency and grouped by guaranteed company, and shows the largest fifteen. When new form
 * data is created, refreshChart calls selectData. selectData joins audited, unclosed guarantee
 * contracts in authorized orgs with the summed amounts of their audited use bills, converts each
 * contract's amount by today's rate, and sums per company into a name-keyed map. refreshChart
 * sorts that map by amount and trims it, then styles the chart and builds the category Y axis, the
 * value X axis and one bar series, in that order, before binding. The Qing data provider in this
 * package also calls selectData, after giving the plugin a view.
 */
package kd.tmc.gm.formplugin.home;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.chart.Axis;
import kd.bos.form.chart.AxisType;
import kd.bos.form.chart.BarSeries;
import kd.bos.form.chart.HistogramChart;
import kd.bos.form.chart.Position;
import kd.bos.form.chart.XAlign;
import kd.bos.form.chart.YAlign;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.helper.TmcBusinessBaseHelper;
import kd.tmc.fbp.common.helper.TmcOrgDataHelper;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * @Description：提供担保责任金额前15
 */
public class GuarDutyAnalysisHistogramChartPlugin extends AbstractFormPlugin {
    private static final Log logger = LogFactory.getLog(GuarDutyAnalysisHistogramChartPlugin.class);
    /**
     * Key of the histogram control looked up in the form view; it must match the control key on
     * the form.
     */
    private static final String CHART_PROP = "histogramchartap"; // 图表容器
    /**
     * Columns read from each contract; the same list, split at commas, names the output columns of
     * both joins in selectData, so a field added here is carried through to the grouping step.
     */
    private static final String GUARANTEE_CONTRACT_PROPS = "id,guaranteedorg,guaranteedorgtext,currency"; // 担保合同字段
    /**
     * Per use bill, the duty amount is the debt balance times the bill's own rate, e.g. balance
     * 1000 at rate 6.5 gives 6500; contractId is what links it back to the contract id.
     */
    private static final String GUARANTEE_CONTRACT_DUTY_PROPS = "gcontract.id as contractId,gdebtbalance,gexchrate,gdebtbalance*gexchrate as dutyamount";
    private static final int SIZE = 15;// 展示条数

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // 加载数据
        refreshChart();
    }

    // 刷新图表
    private void refreshChart() {
        // 查询数据
        Map<String, BigDecimal> map = selectData();
        // A missing base currency, a failed rate conversion or having no contract data all end
        // here, leaving the chart untouched.
        if (map == null || map.isEmpty()) {
            return;
        }

        // 排序
        List<Map.Entry<String, BigDecimal>> list = new ArrayList<>(map.entrySet());
        // Ascending by amount; the sort is stable and the map is a TreeMap, so companies with
        // equal amounts stay in name order.
        Collections.sort(list, new Comparator<Map.Entry<String, BigDecimal>>() {
            @Override
            public int compare(Map.Entry<String, BigDecimal> o1, Map.Entry<String, BigDecimal> o2) {
                return o1.getValue().compareTo(o2.getValue());
            }

        });

        // Keeps the tail of the ascending list, i.e. the largest amounts: with 20 companies,
        // entries 5 to 19 remain, and the smallest of the kept fifteen comes first.
        if (list.size() > SIZE) {
            // 截取部分数据
            list = list.subList(list.size() - SIZE, list.size());
        }

        HistogramChart chart = this.getControl(CHART_PROP);
        // 样式
        setStyle(chart);
        // 数据
        chart.clearData();
        // Companies are the categories on the Y axis, so the bars run horizontally; the category
        // order is the same order setData uses for the values, which is what pairs each bar with
        // its company.
        createYAxis(chart, list.stream()
                .map(entry -> entry.getKey()).collect(Collectors.toList()));
        createXAxis(chart);
        setData(chart, list);
    }

    // 设置样式
    private void setStyle(HistogramChart chart) {
        chart.setName(new LocaleString(ResManager.loadKDString("提供担保 责任金额前15",
                "GuarDutyAnalysisHistogramChartPlugin_1", "tmc-gm-formplugin")));
        chart.setMargin(Position.left, "30px");
        // The right margin is wider than the others, next to the legend placed at the top right
        // below.
        chart.setMargin(Position.right, "120px");
        chart.setMargin(Position.top, "30px");
        chart.setMargin(Position.bottom, "30px");

        chart.setShowLegend(true);
        // 图例项的标记的宽度
        chart.setLegendPropValue("itemWidth", 10);
        // 图例项的标记的高度
        chart.setLegendPropValue("itemHeight", 10);
        // 图例项是否竖着放，默认为false
        chart.setLegendVertical(true);
        // 图例的位置
        chart.setLegendAlign(XAlign.right, YAlign.top);
        // 鼠标移到上面是否有浮动操作的提示，默认为true
        chart.setShowTooltip(true);
    }

    // 配置Y轴
    private void createYAxis(HistogramChart chart, List<String> guaranteedOrg) {
        // 创建一根Y轴
        Axis yAxis = chart.createYAxis("", AxisType.category);
        yAxis.setCategorys(guaranteedOrg);
        // 坐标轴位置
        yAxis.setPosition(Position.bottom);
        // 坐标轴名称与轴线之间的距离
        yAxis.setPropValue("nameGap", "5");
        // 坐标轴上的名称
        Map<String, Object> map = new HashMap<>();
        map.put("padding", new int[]{0, 55, 0, 0});
        yAxis.setPropValue("nameTextStyle", map);
        // 不显示刻度
        Map<String, Object> axisTick = new HashMap<>();
        // 强制设置坐标轴分割间隔
        axisTick.put("interval", 0);
        axisTick.put("show", false);
        yAxis.setPropValue("axisTick", axisTick);
        // 设置坐标轴线条的颜色
        setLineColor(yAxis);
    }

    // 配置X轴
    private void createXAxis(HistogramChart chart) {
        // 创建一根X轴
        Axis xAxis = chart.createXAxis("", AxisType.value);
        // 轴名称与刻度的距离
        xAxis.setPropValue("nameGap", "5");

        // 坐标轴上的名称
        Map<String, Object> map = new HashMap<>();
        map.put("padding", new int[]{0, 0, 5, -45});
        xAxis.setPropValue("nameTextStyle", map);

        // 不显示刻度
        Map<String, Object> axisTick = new HashMap<>();
        axisTick.put("show", false);
        xAxis.setPropValue("axisTick", axisTick);
        // 坐标轴在‘grid’区域中的分割线
        Map<String, Object> splitLine = new HashMap<>();
        Map<String, Object> lineStyle = new HashMap<>();
        lineStyle.put("type", "dotted");
        lineStyle.put("color", "#E2E2E2");
        splitLine.put("lineStyle", lineStyle);
        xAxis.setPropValue("splitLine", splitLine);
        // 设置坐标轴线条的颜色
        setLineColor(xAxis);

        // 坐标轴刻度标签的相关设置
        Map<String, Object> axisLabel = new HashMap<>();
        // 旋转角度
        axisLabel.put("rotate", "-15");
        // 是否在轴线内部
        axisLabel.put("inside", false);
        // 刻度标签与轴线之间的距离
        axisLabel.put("margin", "6");
        xAxis.setPropValue("axisLabel", axisLabel);
    }

    // 绑定条形图数据
    private void setData(HistogramChart chart, List<Map.Entry<String, BigDecimal>> list) {
        // 创建直方图series
        BarSeries barSeries = createBarSeries(chart,
                ResManager.loadKDString("担保责任金额", "GuarDutyAnalysisHistogramChartPlugin_0", "tmc-gm-formplugin"), "#20A7F0",
                list.stream().map(entry -> entry.getKey()).collect(Collectors.toList()));
        // Values go in the same order as the categories: element i of the array is the bar for
        // category i.
        barSeries.setData(list.stream().map(entry -> entry.getValue()).collect(Collectors.toList()).toArray(new BigDecimal[0]));
        // 绑定数据
        chart.bindData(null);
    }

    // 创建条形图
    private BarSeries createBarSeries(HistogramChart chart, String name, String color, List<String> guaranteedOrg) {
        // 创建一个Series
        BarSeries barSeries = chart.createBarSeries(name);
        // 条状柱的宽度
        if (guaranteedOrg.size() <= 2) {
            // Two or fewer companies get wider bars (15px); three or more get 10px.
            barSeries.setBarWidth("15px");
        } else {
            barSeries.setBarWidth("10px");
        }
        // 初始动画时长
        barSeries.setAnimationDuration(1500);
        // 柱形颜色
        Map<String, Object> map = new HashMap<>();
        Map<String, Object> itemStyle = new HashMap<>();
        // The color is a gradient constructor expression with the same color at both stops, so
        // each bar renders as one flat color.
        map.put("color", String.format("new echarts.graphic.LinearGradient("
                + "0, 0, 0, 1, [{\"offset\": 0,\"color\": '%s'}, {\"offset\": 1, \"color\": '%s'}])", color, color));
        itemStyle.put("normal", map);
        barSeries.setPropValue("itemStyle", itemStyle);
        ArrayList<Object> list = new ArrayList<>();
        list.add("itemStyle");
        list.add("normal");
        list.add("color");
        // Registers the itemStyle, normal, color path so the gradient string above is treated as
        // an expression and not as a literal color; the path must mirror the nested maps built
        // above.
        barSeries.addFuncPath(list);
        // 标签显示设置
        barSeries.setLabel(null);
        return barSeries;
    }

    // 设置坐标轴线颜色
    private void setLineColor(Axis axis) {
        // Shared by both axes so that they draw the same grey axis line.
        Map<String, Object> axisLineMap = new HashMap<>();
        Map<String, Object> lineStyleMap = new HashMap<>();
        lineStyleMap.put("color", "#999999");
        axisLineMap.put("lineStyle", lineStyleMap);
        axis.setPropValue("axisLine", axisLineMap);
    }

    /**
     * Package-private so the Qing data provider in this package can reuse it. It reads the app id
     * from the form view, so a view must be set before the call. It returns null when the org has
     * no base currency or when any step in the try throws; otherwise it returns a map from company
     * text to amount, which may be empty.
     */
    Map<String, BigDecimal> selectData() {
        // 获取当前组织
        long currentOrgId = TmcOrgDataHelper.getCurrentOrgId();
        // 获取组织本位币
        DynamicObject baseCurrency = TmcBusinessBaseHelper.getBaseCurrency(currentOrgId);
        if (EmptyUtil.isEmpty(baseCurrency)) {
            return null;
        }
        long baseCurrencyId = baseCurrency.getLong("id");
        // 担保合同
        DataSet guaranteeContractDs = selectGuaranteeContractBillList();
        // 合同责任金额
        DataSet contractDutyDs = selectContractDutyAmt();
        // 聚合数据
        guaranteeContractDs = guaranteeContractDs.copy()
                .leftJoin(contractDutyDs)
                .on("id", "contractId")
                .select(GUARANTEE_CONTRACT_PROPS.split(","), new String[]{"dutyamount"})
                .finish();
        try {
            // 查询汇率
            List<Long> currencyIdList = new ArrayList<>(10);
            // 币别
            guaranteeContractDs.copy().iterator().forEachRemaining(row -> {
                currencyIdList.add(row.getLong("currency"));
            });
            // 获取汇率
            DataSet exchangeRateDS = TmcBusinessBaseHelper.getExChangeDataSet(currencyIdList, baseCurrencyId, currentOrgId, DateUtils.getCurrentDate(), true);
            // 汇率
            exchangeRateDS = exchangeRateDS.addField("rate", "exchrate");

            // 转换本位币金额
            String columnStr = String.join(",", GUARANTEE_CONTRACT_PROPS, "dutyamount, exchrate");
            // 汇率换算
            DataSet resultDS = guaranteeContractDs.leftJoin(exchangeRateDS)
                    .on("currency", "tarcurrency")
                    .select(columnStr.split(","))
                    .finish();
            // Converts in place, e.g. 6500 at rate 0.14 becomes 910 in the base currency.
            resultDS = resultDS.updateField("dutyamount", "dutyamount*exchrate");

            // 按被担保公司分组
            resultDS = resultDS.copy().groupBy(new String[]{"guaranteedorgtext"})
                    .sum("dutyamount").finish();

            // 组装结果
            Map<String, BigDecimal> map = new TreeMap<>();
            for (Row contractDatum : resultDS.copy()) {
                BigDecimal dutyAmount = contractDatum.getBigDecimal("dutyamount");
                // A null sum is stored as zero; other sums are rounded half up to six places, e.g.
                // 12.3456785 becomes 12.345679.
                map.put(contractDatum.getString("guaranteedorgtext"),
                        EmptyUtil.isEmpty(dutyAmount) ? BigDecimal.ZERO : dutyAmount.setScale(6, BigDecimal.ROUND_HALF_UP));
            }

            return map;
        } catch (Exception e) {
            // Any failure is logged, and the method then falls through to return null.
            logger.error("获取汇率转换异常:", e);
        }

        return null;
    }

    /**
     * Selects audited contracts that are not closed and whose guarantor entry org is among the
     * orgs the current user may access in this app for the contract entity.
     */
    private DataSet selectGuaranteeContractBillList() {
        QFilter qFilter = new QFilter("billstatus", "=", BillStatusEnum.AUDIT.getValue());
        qFilter.and(new QFilter("bizstatus", "!=", "closed"));
        // Needs the form view, which is why the Qing plugin calls setView before selectData.
        String appId = getView().getFormShowParameter().getAppId();
        // 获取授权的组织
        List<Long> orgIds = TmcOrgDataHelper.getAuthorizedBankOrgId(RequestContext.get().getCurrUserId(), appId,
                "gm_guaranteecontract", "47150e89000000ac");
        qFilter.and(new QFilter("entry_guaranteeorg.a_guaranteeorg", "in", orgIds));

        // 查询数据
        return QueryServiceHelper.queryDataSet("guaranteeContract", "gm_guaranteecontract",
                GUARANTEE_CONTRACT_PROPS, qFilter.toArray(), null);
    }

    /**
     * Totals the duty per contract over audited use bills, leaving out bills whose source bill
     * type is cfm_creditlimit; the result columns are contractId and dutyamount.
     */
    public DataSet selectContractDutyAmt() {
        QFilter gcFilter = new QFilter("billstatus", "=", BillStatusEnum.AUDIT.getValue());
        gcFilter.and(new QFilter("gsrcbilltype", "!=", "cfm_creditlimit"));

        // 查询使用单
        DataSet guaranteeUseDs = QueryServiceHelper.queryDataSet("guaranteeUse",
                "gm_guaranteeuse",
                GUARANTEE_CONTRACT_DUTY_PROPS,
                gcFilter.toArray(), null);
        return guaranteeUseDs.copy()
                .groupBy(new String[]{"contractId"})
                .sum("dutyamount")
                .finish();
    }


}
