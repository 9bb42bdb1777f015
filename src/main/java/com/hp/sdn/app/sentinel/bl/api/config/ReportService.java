package com.hp.sdn.app.sentinel.bl.api.config;

import com.hp.sdn.app.sentinel.collections.UniformPair;
import com.hp.sdn.app.sentinel.stats.QueryInterval;

import java.io.File;
import java.util.Calendar;

import net.sf.jasperreports.engine.JRException;

/**
 * The PDF reports: each returns the report's cache name and its file.
 */
public interface ReportService {

    /**
     * A statistics report of the type over [start, end] per interval, as a "table" or a "graph"
     * ("line", "bar", "pie" or "none").
     */
    UniformPair<String, File> getReport(String type, Calendar start, Calendar end, QueryInterval interval,
                                        String reportType, String graphType) throws Exception;

    /** The blocked and quarantined endpoints. */
    UniformPair<String, File> getQuarantinedUsersReport() throws JRException;

    /** The licence compliance samples taken in [start, end]. */
    UniformPair<String, File> getLicenseComplianceReport(Calendar start, Calendar end) throws JRException;
}
