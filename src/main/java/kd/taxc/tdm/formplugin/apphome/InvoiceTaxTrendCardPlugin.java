/*
 * Draws a two-line monthly trend chart that compares output invoice tax with deductible input tax,
 * for the organizations and month range chosen on the parent home form. On creation it reads the
 * org ids and dates from the parent view's page cache. It then builds one zero-filled,
 * month-ordered map per series. The output map is filled from one query on sim_vatinvoice, and the
 * input map from one query per InputInvoiceSelectFieldEnum entity. Both maps then go to the chart
 * drawing, and because they come from the same month list their values line up by position with
 * the x-axis categories.
 */
package kd.taxc.tdm.formplugin.apphome;

import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.IPageCache;
import kd.bos.form.chart.Axis;
import kd.bos.form.chart.AxisType;
import kd.bos.form.chart.LineSeries;
import kd.bos.form.chart.PointLineChart;
import kd.bos.form.chart.Position;
import kd.bos.form.chart.XAlign;
import kd.bos.form.chart.YAlign;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.tdm.common.util.DateUtils;
import kd.taxc.tdm.common.util.StringUtil;
import kd.taxc.tdm.formplugin.constant.InputInvoiceSelectFieldEnum;

/**
 * @description 发票税额趋势(销项VS进项)
 */
public class InvoiceTaxTrendCardPlugin extends AbstractFormPlugin {

    /** 折线图与容器的间隙 */
    private static final String POSITION_VALUE = "40px";

    /**
     * Organization field of the output invoice entity, filtered with "in" against the selected org
     * ids.
     */
    private static final String ORG = "taxorg";

    private static final String TAX_ORG = "tax_org";
    
	/** 公司 */
    private static final String ORGS = "orgs";
    
    /** 结束日期 */
    private static final String END_DATE = "enddate";
    
    /** 起始日期 */
    private static final String START_DATE = "startdate";
    
    /** 发票状态 */
    private static final String INVOICE_STATUS = "invoicestatus";
    
    /** 开票日期 */
    private static final String INVOICE_DATE = "issuetime";
    
    /** 税额 */
    private static final String TAX_AMOUNT = "totaltax";
    
    /** 折线图容器 */
    private static final String POINTLINE_CHARTAP = "pointlinechartap";
    
    //销项发票
    private static final String TDM_INVOICE_OUTPUT = "sim_vatinvoice";
    
    /** 查询输出需要的字段 */
    private static final String OUTPUR_SELECTFIELDS = "id," + TAX_AMOUNT + "," + INVOICE_DATE;

	/** 税额单位 */
	private static final Map<String, String> RMB_UNIT = new HashMap<>();

	static {
		// Unit labels keyed by a code; createLine picks "1" for plain amounts and "2" once values
		// are shown in thousands.
		RMB_UNIT.put("1", ResManager.loadKDString("元", "InvoiceTaxTrendCardPlugin_0", "taxc-tdm-formplugin", new Object[0]));
		RMB_UNIT.put("2", ResManager.loadKDString("千元", "InvoiceTaxTrendCardPlugin_1", "taxc-tdm-formplugin", new Object[0]));
		RMB_UNIT.put("3", ResManager.loadKDString("万元", "InvoiceTaxTrendCardPlugin_2", "taxc-tdm-formplugin", new Object[0]));
	}
	
    /**
     * Filled on first use by getParentPageCache and reused after that.
     */
    private IPageCache parentPageCache;
    
    @Override
	public void registerListener(EventObject e) {
		PointLineChart chart = this.getControl(POINTLINE_CHARTAP);
		chart.addClickListener(this);
	}
    
    @Override
    public void afterCreateNewData(EventObject e) {
        // The keys match those TdmAppHomePlugin.refreshPageCache writes; if any of the three
        // values is blank, the chart is left undrawn.
        String orgs = getParentPageCache().get(ORGS);
        String startDateStr = getParentPageCache().get(START_DATE);
        String endDateStr = getParentPageCache().get(END_DATE);
        if (StringUtil.isNoneBlank(orgs,startDateStr,endDateStr)) {
            List<Long> orgList = SerializationUtils.fromJsonString(orgs, List.class);
            Date startDate = DateUtils.stringToDate(startDateStr);
            Date endDate = DateUtils.stringToDate(endDateStr);

            Map<String,BigDecimal> outputAmountMap = getOutputAmount(orgList,startDate,endDate);
            Map<String,BigDecimal> inputAmountMap = getInputAmount(orgList,startDate,endDate);

            drawChart(outputAmountMap,inputAmountMap);
        }
    }

    /**
     * 获取可抵扣的进项服数额
     * @param orgList
     * @param startDate
     * @param endDate
     * @return
     */
    private Map<String,BigDecimal> getInputAmount(List<Long> orgList, Date startDate, Date endDate) {
        Map<String,BigDecimal> amountMap = initAmountMap(startDate,endDate);

        // Sums every input entity described by InputInvoiceSelectFieldEnum into one map, so a
        // month's value is the total across all those entities; each entity supplies its own org,
        // period and amount field names.
        for (InputInvoiceSelectFieldEnum entry : InputInvoiceSelectFieldEnum.values()) {
            String entityName = entry.getEntityName();
            String periodField = entry.getPeriodField();
            String orgField = entry.getOrgField();

            QFilter orgFilter = new QFilter(orgField,"in",orgList.toArray());
            QFilter startFilter = new QFilter(periodField,">=",startDate);
            // The upper bound is exclusive and one month past endDate, so when endDate is the
            // first day of a month the whole end month is counted; an end on the first of month M
            // keeps rows up to but not including the first of month M+1.
            QFilter endFilter = new QFilter(periodField,"<",DateUtils.addMonth(endDate,1));
            QFilter[] filters = new QFilter[]{orgFilter,startFilter,endFilter};

            DataSet entryCol = QueryServiceHelper.queryDataSet("InvoiceTaxTrendCardPlugin.getInputAmount"+entityName,
                    entityName,InputInvoiceSelectFieldEnum.getSelectField(entityName),filters,null);

            setAmount(amountMap, entryCol, periodField, entry.getAmountField());
            // Closed inside the loop so each entity's data set is released before the next query
            // opens.
            entryCol.close();
        }
        return amountMap;
    }

    /**
     * 汇总金额
     * @param amountMap
     * @param invoiceDataSet
     * @param periodField
     * @param amountField
     */
    private void setAmount(Map<String, BigDecimal> amountMap, DataSet invoiceDataSet, String periodField, String amountField) {
        // Iterates a copy of the data set, leaving the original for the caller to close. Rows
        // whose "yyyy-MM" month is not a key of the map are skipped, so the keys from
        // initAmountMap must use that same pattern or nothing is summed.
        for (Row object: invoiceDataSet.copy()) {
            BigDecimal amount = object.getBigDecimal(amountField);
            Date invoiceDate = object.getDate(periodField);
            String dateStr = DateUtils.format(invoiceDate,"yyyy-MM");

            if (amountMap.containsKey(dateStr)) {
                BigDecimal newAmount = amountMap.get(dateStr).add(amount);
                // The running total is rounded to two places half-up after every addition; for
                // example 0 + 10.005 becomes 10.01, and 10.01 + 5.124 then becomes 15.13.
                amountMap.put(dateStr,newAmount.setScale(2,BigDecimal.ROUND_HALF_UP));
            }
        }
    }


    /**
     * 获取销项发票数额
     * @param orgList
     * @param startDate
     * @param endDate
     * @return
     */
	private Map<String, BigDecimal> getOutputAmount(List<Long> orgList, Date startDate, Date endDate) {
        Map<String,BigDecimal> amountMap = initAmountMap(startDate,endDate);

        QFilter orgFilter = new QFilter(ORG,"in",orgList.toArray());
        QFilter startFilter = new QFilter(INVOICE_DATE,">=",startDate);
        QFilter endFilter = new QFilter(INVOICE_DATE,"<",DateUtils.addMonth(endDate,1));
        // Only output invoices whose status is "0" or "3" are counted.
        QFilter statusFilter = new QFilter(INVOICE_STATUS,"in",new String[]{ "0",
                "3"});
        DataSet invoiceDataSet = QueryServiceHelper.queryDataSet("InvoiceTaxTrendCardPlugin_getOutputAmount", TDM_INVOICE_OUTPUT,
                OUTPUR_SELECTFIELDS,new QFilter[]{orgFilter,startFilter,endFilter,statusFilter},null);

        setAmount(amountMap, invoiceDataSet, INVOICE_DATE, TAX_AMOUNT);
        invoiceDataSet.close();
        return amountMap;
    }

    private Map<String, BigDecimal> initAmountMap(Date startDate, Date endDate) {
        // Keys are the month strings from DateUtils.getMonthBetween in their returned order.
        // LinkedHashMap keeps that order for the x-axis, and every month starts at zero so months
        // without invoices still plot as 0.
        List<String> monthList = DateUtils.getMonthBetween(startDate,endDate);

        Map<String,BigDecimal> amountMap = new LinkedHashMap<>(monthList.size());
        for (String month: monthList) {
            amountMap.put(month,BigDecimal.ZERO);
        }
        return amountMap;
    }


    /**
     * 绘制折线图
     */
    private void drawChart(Map<String,BigDecimal> valueMap1,Map<String,BigDecimal> valueMap2){
        PointLineChart chart = this.getControl(POINTLINE_CHARTAP);
        // Clears previously set chart data before the axis and series are rebuilt, so a redraw
        // does not add to old data.
        chart.clearData();

        // Categories come from the output map only; the input map was built from the same month
        // list, so its values align with these by index.
        List<String> categorys = valueMap1.entrySet().stream().map(e -> e.getKey()).collect(Collectors.toList());

        Axis xAxis = createCategoryAxis(chart,ResManager.loadKDString("月份", "InvoiceTaxTrendCardPlugin_3", "taxc-tdm-formplugin", new Object[0]));
        xAxis.setCategorys(categorys);

        List<BigDecimal> outputValues = valueMap1.entrySet().stream().map(e -> e.getValue()).collect(Collectors.toList());
        List<BigDecimal> inputValues = valueMap2.entrySet().stream().map(e -> e.getValue()).collect(Collectors.toList());


        createLine(chart,outputValues,inputValues);

        chart.setLegendAlign(XAlign.right,YAlign.top);
        chart.setLegendVertical(false);
        chart.setShowLegend(true);
        chart.setMargin(Position.right, POSITION_VALUE);
        chart.setMargin(Position.top, POSITION_VALUE);
        chart.setMargin(Position.left, POSITION_VALUE);
        chart.setMargin(Position.bottom, POSITION_VALUE);


        // Pushes the configured axes, series, legend and margins to the client view.
        chart.refresh();
    }

    private void createLine(PointLineChart chart, List<BigDecimal> outputValues, List<BigDecimal> inputValues) {
        //用于折线图的y轴单位确定
        List<BigDecimal> datas = new ArrayList<>();
        List<BigDecimal> lineData1 = new ArrayList<>();
        List<BigDecimal> lineData2 = new ArrayList<>();

        datas.addAll(outputValues);
        datas.addAll(inputValues);
         //判断按千元展示
        BigDecimal maxValue = Collections.max(datas);
        // The unit is picked from the largest value across both series, so both lines share one
        // scale; Collections.max needs at least one month in the range, since it throws on an
        // empty list.
        BigDecimal midValue = new BigDecimal(1000);
        // Above 1000, every value is divided by 1000 to two places half-up under the thousand-yuan
        // label; for example a maximum of 12345.678 is plotted as 12.35. At exactly 1000 or below,
        // raw values are plotted in yuan.
        if (maxValue.compareTo(midValue)>0) {
            createValueAxis(chart,RMB_UNIT.get("2"));
            outputValues.forEach(output-> lineData1.add(output.divide(midValue,2,BigDecimal.ROUND_HALF_UP)));
            inputValues.forEach(input -> lineData2.add(input.divide(midValue,2,BigDecimal.ROUND_HALF_UP)));

        } else {
            createValueAxis(chart,RMB_UNIT.get("1"));
            outputValues.forEach(output-> lineData1.add(output));
            inputValues.forEach(input -> lineData2.add(input));
        }


        // Series names are localized labels and each line gets a fixed hex color; output is added
        // first, deductible input second.
        createLineSeries(chart,ResManager.loadKDString("销项", "InvoiceTaxTrendCardPlugin_4", "taxc-tdm-formplugin", new Object[0]), lineData1, "#FFA940");
        createLineSeries(chart,ResManager.loadKDString("可抵扣进项", "InvoiceTaxTrendCardPlugin_5", "taxc-tdm-formplugin", new Object[0]), lineData2, "#40A9FF");
    }

    private Axis createCategoryAxis(PointLineChart pointLineChart, String name) {
        Axis axis = pointLineChart.createXAxis(name, AxisType.category);
        // Places the axis name at the end of the axis and the axis itself at the bottom of the
        // chart.
        axis.setPropValue("nameLocation", "end");
        axis.setPropValue("position", "bottom");
        return axis;
    }
    
    /**
     * 创建y轴
     * @param pointLineChart
     * @param name
     * @return
     */
    private Axis createValueAxis(PointLineChart pointLineChart, String name) {
        // Adds dotted light-gray split lines on the value axis and turns on tooltips, which is a
        // setting on the whole chart rather than the axis.
        Axis axis = pointLineChart.createYAxis(name, AxisType.value);
        Map<String, Object> splitLine = Maps.newHashMap();
        Map<String, Object> lineStyle = Maps.newHashMap();
        lineStyle.put("type", "dotted");
        lineStyle.put("color", "#E2E2E2");
        splitLine.put("lineStyle", lineStyle);
        axis.setPropValue("splitLine", splitLine);
        pointLineChart.setShowTooltip(true);
        return axis;
    }


    private void createLineSeries(PointLineChart pointLineChart, String name, List<BigDecimal> values, String color) {
        LineSeries expireSeries = pointLineChart.createLineSeries(name);
        expireSeries.setItemColor(color);
        // setData takes a Number array, so the BigDecimal list is converted while keeping the
        // order of the x-axis categories.
        expireSeries.setData(values.toArray(new Number[0]));
    }
    
    private IPageCache getParentPageCache() {
		if (parentPageCache == null) {
			// Resolves the page cache of the parent view, which holds the filter values stored by
			// the home form; keeping it in the field means the lookup happens once per plugin
			// instance.
			parentPageCache = this.getView().getParentView().getService(IPageCache.class);
		}
		return parentPageCache;
	}

}
