/*
 * Builds a pie chart of audited received-letter amounts per financial institution, converted into
 * the current organization's base currency. When new data is created, refreshChart calls
 * selectData. selectData queries bills through selectReceiveLetterBillList, joins them to today's
 * exchange rates, sums the converted amounts per institution label and returns a label-to-amount
 * map. refreshChart sorts that map by amount, keeps the largest SIZE entries as slices and folds
 * the rest into an 'other' slice, then styles and binds the chart. selectData is package-visible
 * so the Qing data provider can call it under its own view.
 */
package kd.tmc.gm.formplugin.home;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.chart.ChartType;
import kd.bos.form.chart.ItemValue;
import kd.bos.form.chart.Label;
import kd.bos.form.chart.PieChart;
import kd.bos.form.chart.PieSeries;
import kd.bos.form.chart.Position;
import kd.bos.form.chart.XAlign;
import kd.bos.form.chart.YAlign;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.constant.Constants;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.helper.TmcBusinessBaseHelper;
import kd.tmc.fbp.common.helper.TmcOrgDataHelper;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 收函分布情况-图表
 */
public class ReceiveLetterAnalysisHistogramChartPlugin extends AbstractFormPlugin {

    private static final Log logger = LogFactory.getLog(ReceiveLetterAnalysisHistogramChartPlugin.class);
    private static final String CHART_PROP = "piechartap";
    /**
     * Selects the institution label as finorginfomain: the bank category name when that name is
     * present and the institution type number is 'FI-014', and otherwise the institution's own
     * name.
     */
    private static final String RECEIVE_LETTER_PROPS = "case when finorginfo.bank_cate.name is not null and finorginfo.finorgtype.number = 'FI-014' then finorginfo.bank_cate.name else finorginfo.name end as finorginfomain,amount,currency";
    private static final String RECEIVE_LETTER_COLUMNS = "finorginfomain,amount,currency,exchrate";
    /**
     * Number of largest institutions given their own slice; with 12 institutions, the top 8 are
     * shown and the other 4 are summed into one slice.
     */
    private static final int SIZE = 8;

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        //渲染数据
        refreshChart();
    }

    private void refreshChart() {
        Map<String, BigDecimal> map = selectData();
        // Null means no base currency or a failed query, and empty means no matching bills; either
        // way the chart stays without data.
        if (map == null || map.isEmpty()) {
            return ;
        }
        List<Map.Entry<String, BigDecimal>> list = new ArrayList<>(map.entrySet());
        // Sorts by descending amount; the sort is stable, so ties keep the ascending label order
        // from the TreeMap.
        Collections.sort(list, new Comparator<Map.Entry<String, BigDecimal>>() {
            @Override
            public int compare(Map.Entry<String, BigDecimal> o1, Map.Entry<String, BigDecimal> o2) {
                return o2.getValue().compareTo(o1.getValue());
            }
        });
        List<ItemValue> sortList = new ArrayList<>(SIZE + 1);
        BigDecimal otherTotal = Constants.ZERO;
        for (int rowIdx = 0; rowIdx < list.size(); rowIdx++) {
            Map.Entry<String, BigDecimal> entry = list.get(rowIdx);
            if (rowIdx < SIZE) {
                sortList.add(new ItemValue(entry.getKey(), entry.getValue()));
            } else {
                otherTotal = otherTotal.add(entry.getValue());
            }
        }
        // The 'other' slice is always added, with a zero total when there are SIZE entries or
        // fewer.
        sortList.add(new ItemValue(ResManager.loadKDString("其它", "ReceiveLetterAnalysisHistogramChartPlugin_1",
                "tmc-gm-formplugin"), otherTotal));
        PieChart chart = this.getControl(CHART_PROP);
        this.setTitle(chart);
        chart.clearData();
        this.setData(chart, sortList);
    }

    private void setTitle(PieChart chart) {
        chart.setMargin(Position.left, "30px");
        chart.setMargin(Position.right, "120px");
        chart.setMargin(Position.top, "30px");
        chart.setMargin(Position.bottom, "30px");
        chart.setShowLegend(true);
        chart.setLegendPropValue("type", "scroll");
        chart.setLegendPropValue("orient","vertical");
        chart.setLegendPropValue("right",10);
        chart.setLegendPropValue("top", 20);
        chart.setLegendPropValue("bottom", 20);
        chart.setLegendVertical(true);
        chart.setLegendAlign(XAlign.right, YAlign.top);
        chart.setShowTooltip(true);
    }

    private void setData(PieChart chart, List<ItemValue> itemList) {
        PieSeries pieSeries = this.createPieSeries(chart, ResManager.loadKDString("保函金额", "ReceiveLetterAnalysisHistogramChartPlugin_0",
                "tmc-gm-formplugin"));
        pieSeries.setData(itemList.toArray(new ItemValue[0]));
        chart.bindData(null);
    }

    private PieSeries createPieSeries(PieChart chart, String name) {
        PieSeries pieSeries = chart.createSeries(name);
        pieSeries.setType(ChartType.pie);
        pieSeries.setRadius("70%");
        // Places the pie left of center, leaving room on the right for the vertical legend aligned
        // there in setTitle.
        pieSeries.setCenter("40%", "50%");
        pieSeries.setAnimationDuration(1500);
        Map<String, Object> itemStyle = new HashMap<>();
        itemStyle.put("shadowBlur", 10);
        itemStyle.put("shadowOffsetX", 0);
        itemStyle.put("shadowColor", "rgba(0, 0, 0, 0.5)");
        pieSeries.setPropValue("itemStyle", itemStyle);
        ArrayList<Object> list = new ArrayList<>();
        list.add("itemStyle");
        list.add("normal");
        list.add("color");
        pieSeries.addFuncPath(list);
        Label label = new Label();
        label.setShow(false);
        pieSeries.setLabel(label);
        return pieSeries;
    }

    /**
     * Returns null when the organization has no base currency to convert into, or when any step of
     * the query, join or aggregation throws.
     */
    Map<String,BigDecimal> selectData(){
        //汇率转换
        long currentOrgId = TmcOrgDataHelper.getCurrentOrgId();
        DynamicObject baseCurrency = TmcBusinessBaseHelper.getBaseCurrency(currentOrgId);
        //本位币为空时，不能获取汇率转换信息
        if(EmptyUtil.isEmpty(baseCurrency)){
            return null;
        }
        long baseCurrencyId = baseCurrency.getLong("id");
        DataSet receiveLetterDs = this.selectReceiveLetterBillList();
        try {
            List<Long> currencyIdList = new ArrayList<>(10);
            // Reads a copy so receiveLetterDs is still available for the join; the list gets one
            // currency id per bill, repeats included.
            receiveLetterDs.copy().iterator().forEachRemaining(v -> {
                currencyIdList.add(v.getLong("currency"));
            });
            DataSet exchangeRateDS = TmcBusinessBaseHelper.getExChangeDataSet(currencyIdList, baseCurrencyId,
                    currentOrgId, DateUtils.getCurrentDate(), true);
            exchangeRateDS = exchangeRateDS.addField("rate", "exchrate");
            // The left join keeps bills without a rate row for their currency; their exchrate and
            // gamount are empty.
            DataSet resultDS = receiveLetterDs.leftJoin(exchangeRateDS.copy()).on("currency", "tarcurrency")
                    .select(RECEIVE_LETTER_COLUMNS.split(",")).finish();
            //汇率转换
            resultDS = resultDS.addField("amount*exchrate", "gamount");
            //分组重排
            resultDS = resultDS.copy().groupBy(new String[]{"finorginfomain"}).sum("gamount").finish();
            Iterator<Row> iterator = resultDS.copy().iterator();
            Map<String,BigDecimal> map = new TreeMap<>();
            while (iterator.hasNext()){
                Row receiveDatum = iterator.next();
                BigDecimal gAmount = receiveDatum.getBigDecimal("gamount");
                // An empty sum becomes zero; others are rounded half-up to six places, so
                // 80.0000005 becomes 80.000001.
                map.put(receiveDatum.getString("finorginfomain"), EmptyUtil.isEmpty(gAmount) ? BigDecimal.ZERO : gAmount.setScale(6, BigDecimal.ROUND_HALF_UP));
            }
            return map;
        } catch (Exception e) {
            logger.error("获取汇率转换异常:",e);
            return null;
        }
    }

    /**
     * 获取收函单据列表
     * @return 收函单据信息
     */
    private DataSet selectReceiveLetterBillList() {
        // Selects only audited bills whose org is among the organizations authorized for the
        // current user.
        QFilter qFilter = new QFilter("billstatus", QCP.equals, BillStatusEnum.AUDIT.getValue());
        String appId = this.getView().getFormShowParameter().getAppId();
        // Authorized organizations for gm_receiveletter within the form's app; the app id comes
        // from the view, so a view must be set first.
        List<Long> orgIds = TmcOrgDataHelper.getAuthorizedBankOrgId(RequestContext.get().getCurrUserId(),
                appId, "gm_receiveletter", "47150e89000000ac");
        qFilter.and(new QFilter("org",QCP.in,orgIds));
        return QueryServiceHelper.queryDataSet("receiveLetter",
                "gm_receiveletter",
                RECEIVE_LETTER_PROPS,
                qFilter.toArray(), null);
    }
}
