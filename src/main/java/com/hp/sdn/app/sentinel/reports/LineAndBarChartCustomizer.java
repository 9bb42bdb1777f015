/*
 * Replaces the range axis of a JasperReports XY chart with a logarithmic axis that keeps the old
 * axis label, and removes the legend border. JasperReports calls customize, which builds the new
 * axis through createRangeAxis.
 */
package com.hp.sdn.app.sentinel.reports;

import java.io.Serializable;
import java.text.DecimalFormat;

import net.sf.jasperreports.engine.JRChart;
import net.sf.jasperreports.engine.JRChartCustomizer;

import org.jfree.chart.JFreeChart;
import org.jfree.chart.axis.LogarithmicAxis;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.axis.ValueAxis;
import org.jfree.chart.block.BlockBorder;
import org.jfree.chart.plot.XYPlot;
import org.jfree.data.RangeType;

public class LineAndBarChartCustomizer implements JRChartCustomizer, Serializable {
    private static final long serialVersionUID = 253434300000981L;

    public void customize(JFreeChart chart, JRChart jasperChart) {
        XYPlot plot = chart.getXYPlot();
        ValueAxis axis = plot.getRangeAxis();
        // Only the label carries over from the original axis; all other settings come from
        // createRangeAxis.
        String label = axis.getLabel();
        axis = createRangeAxis(label);
        plot.setRangeAxis(axis);
        chart.getLegend().setFrame(BlockBorder.NONE);
    }
    
    private NumberAxis createRangeAxis(String valueAxisLabel) {
    	
        NumberAxis valueAxis = new LogarithmicAxis(valueAxisLabel);
        ((LogarithmicAxis)valueAxis).setStrictValuesFlag(false);
        ((LogarithmicAxis)valueAxis).setAutoRangeNextLogFlag(true);
        valueAxis.setAutoRange(true);
        valueAxis.setRangeType(RangeType.POSITIVE);
        // Both subpatterns use grouping, and the negative one has a space prefix instead of a
        // minus sign, so 12345 shows as "12,345" and -1234 as " 1,234".
        valueAxis.setNumberFormatOverride(new DecimalFormat("#,###; #,###"));
        valueAxis.setTickLabelsVisible(true);
        valueAxis.setAutoRangeIncludesZero(true);
        valueAxis.setStandardTickUnits(NumberAxis.createStandardTickUnits());
        return valueAxis;
    }
}
