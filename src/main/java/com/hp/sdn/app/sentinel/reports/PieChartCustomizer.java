/*
 * Restyles the pie plot of a JasperReports chart: null paints turn off label outlines, label
 * shadows and slice shadows, labels are capped at 0.2 of the plot width, and the interior gap is
 * set to 2 percent.
 */
package com.hp.sdn.app.sentinel.reports;

import java.io.Serializable;

import net.sf.jasperreports.engine.JRChart;
import net.sf.jasperreports.engine.JRChartCustomizer;

import org.jfree.chart.JFreeChart;
import org.jfree.chart.plot.PiePlot;

public class PieChartCustomizer implements JRChartCustomizer, Serializable {
    private static final long serialVersionUID = 200090008000401L;
   

    public void customize(JFreeChart chart, JRChart jrChart) {
        // The cast expects a PiePlot; any other plot type raises ClassCastException.
        PiePlot piePlot = (PiePlot)chart.getPlot(); 
        piePlot.setLabelOutlinePaint(null);
        piePlot.setLabelShadowPaint(null);
        piePlot.setMaximumLabelWidth(0.2);
        piePlot.setShadowPaint(null);
        piePlot.setInteriorGap(0.02D);
        
    }
    
}
