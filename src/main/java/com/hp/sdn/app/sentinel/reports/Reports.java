/*
 * Builds PDF reports with JasperReports, assembling each report design in code and filling it from
 * statistics, disabled-endpoint or license-compliance data. As an OSGi component, activate loads a
 * persisted list of recent report names, reads the cache limit from configuration and keeps it
 * updated. Each public request creates a fresh Reporter that shares that list and copies the
 * current limit. The Reporter checks for a cached PDF, builds and compiles a table or chart
 * design, and fills it through one of two data-source adapters. returnPdfLocation then writes the
 * PDF under /tmp/, records the name, evicts the oldest files past the limit and saves the list.
 * activate must run first, because the store, the cache list and the license DAO are set there.
 */
package com.hp.sdn.app.sentinel.reports;

import com.google.common.base.Throwables;
import com.hp.sdn.app.sentinel.bl.api.config.ReportService;
import com.hp.sdn.app.sentinel.bl.api.policy.EndPointService;
import com.hp.sdn.app.sentinel.collections.FuncIterator;
import com.hp.sdn.app.sentinel.collections.UniformPair;
import com.hp.sdn.app.sentinel.config.AsyncConfigStore;
import com.hp.sdn.app.sentinel.config.InternalProperties;
import com.hp.sdn.app.sentinel.config.OSGiProperties;
import com.hp.sdn.app.sentinel.data.Proc1;
import com.hp.sdn.app.sentinel.lic.LicenseComplianceDao;
import com.hp.sdn.app.sentinel.lic.LicensingService;
import com.hp.sdn.app.sentinel.model.LicenseComplianceData;
import com.hp.sdn.app.sentinel.model.dt.DisabledEndpointInfo;
import com.hp.sdn.app.sentinel.serializer.ReportsDBSerializer;
import com.hp.sdn.app.sentinel.stats.FullEndPointInfo;
import com.hp.sdn.app.sentinel.stats.QueryInterval;
import com.hp.sdn.app.sentinel.stats.StatisticsService;
import com.hp.sdn.app.sentinel.svcs.app.ApplicationContext;

import java.awt.Color;
import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.sf.jasperreports.charts.JRCategoryDataset;
import net.sf.jasperreports.charts.design.JRDesignPieDataset;
import net.sf.jasperreports.charts.design.JRDesignPiePlot;
import net.sf.jasperreports.charts.design.JRDesignTimeSeries;
import net.sf.jasperreports.charts.design.JRDesignTimeSeriesDataset;
import net.sf.jasperreports.engine.JRChart;
import net.sf.jasperreports.engine.JRChartDataset;
import net.sf.jasperreports.engine.JRDataSource;
import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRField;
import net.sf.jasperreports.engine.JRPrintPage;
import net.sf.jasperreports.engine.JRPrintText;
import net.sf.jasperreports.engine.JRStyle;
import net.sf.jasperreports.engine.JasperCompileManager;
import net.sf.jasperreports.engine.JasperExportManager;
import net.sf.jasperreports.engine.JasperFillManager;
import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.engine.JasperReport;
import net.sf.jasperreports.engine.base.JRBasePrintPage;
import net.sf.jasperreports.engine.base.JRBasePrintText;
import net.sf.jasperreports.engine.design.JRDesignBand;
import net.sf.jasperreports.engine.design.JRDesignChart;
import net.sf.jasperreports.engine.design.JRDesignElement;
import net.sf.jasperreports.engine.design.JRDesignExpression;
import net.sf.jasperreports.engine.design.JRDesignField;
import net.sf.jasperreports.engine.design.JRDesignFrame;
import net.sf.jasperreports.engine.design.JRDesignLine;
import net.sf.jasperreports.engine.design.JRDesignParameter;
import net.sf.jasperreports.engine.design.JRDesignSection;
import net.sf.jasperreports.engine.design.JRDesignStaticText;
import net.sf.jasperreports.engine.design.JRDesignStyle;
import net.sf.jasperreports.engine.design.JRDesignTextField;
import net.sf.jasperreports.engine.design.JRDesignVariable;
import net.sf.jasperreports.engine.design.JasperDesign;
import net.sf.jasperreports.engine.type.CalculationEnum;
import net.sf.jasperreports.engine.type.EvaluationTimeEnum;
import net.sf.jasperreports.engine.type.HorizontalAlignEnum;
import net.sf.jasperreports.engine.type.ModeEnum;
import net.sf.jasperreports.engine.type.PositionTypeEnum;
import net.sf.jasperreports.engine.type.ResetTypeEnum;
import net.sf.jasperreports.engine.type.VerticalAlignEnum;

import org.apache.felix.scr.annotations.Activate;
import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Deactivate;
import org.apache.felix.scr.annotations.Modified;
import org.apache.felix.scr.annotations.Properties;
import org.apache.felix.scr.annotations.Property;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.Service;
import org.jfree.data.time.Day;
import org.jfree.data.time.Hour;
import org.jfree.data.time.Month;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  Generates report
 */
@Component(metatype = true)
@Properties(value = {
   @Property(name = Reports.REPORT_CACHE_PROPERTY,
           intValue = Reports.DEFAULT_REPORT_CACHE_VALUE,
           description = "Maximum number of reports to cache. Default is 10; minimum of 1.")
})
@Service
public final class Reports implements ReportService {


	// Report kinds. columnHeader is used as-is as the value-column header in getReport's table
	// layout, and as the series name in line and bar charts for totalDns and blockedDns.
	public static enum Type {
		totalDns ("Total DNS"),  
		blockedDns ("Blocked DNS"), 
		totalIpv4 ("Total IPv4"), 
		topMaliciousDns ("Top Malicious"), 
		totalMaliciousDns ("Total Malicious"), 
		totalMaliciousEndHost ("Total Malicious count"), 
		topTalkers ("Total Request count"), 
		topMaliciousIp ("Top Malicious"), 
		categories ("Threats"), 
		averageQueries ("Average Query count"), 
		quarantinedUsers ("IP Address,MAC Address"), 
		licenseCompliance("License Compliance,License Quantity,ConcurrentUsers"); 

		private final String columnHeader; 
		
	

		Type(String colHdr) { 
			this.columnHeader = colHdr;
		}

	    /**
	     * Matches the constant name exactly and case-sensitively, not the column header. It
	     * returns null for an unknown name or for null input, since name().equals(null) is false.
	     */
	    public static Type fromValue(String v) {
	        for (Type cqt : values()) {
	            if (cqt.name().equals(v)) {
	                return cqt;
	            }
	        }
	        return null;
	    }

		public String getColumnHeader() {
			return columnHeader; 
		}
	}
	
	public static enum Granularity {
		system, instance, user
	}
	
	// Durations in milliseconds. month is a fixed 30 days, so 30 × 86,400,000 = 2,592,000,000.
	public static enum TimeInterval {
		min(TimeUnit.MINUTES.toMillis(1)),
		hour(TimeUnit.HOURS.toMillis(1)),
		day(TimeUnit.DAYS.toMillis(1)),
		week(TimeUnit.DAYS.toMillis(7)),
		month(TimeUnit.DAYS.toMillis(30));
		public final long duration;

		TimeInterval(long duration) {
			this.duration = duration;
		}
	}

	// Parsed with valueOf in Reporter.getReport, so the request string must equal a constant name
	// exactly.
	public static enum ReportType {
		graph, table
	}

	// Also parsed in getReport for table requests, so graphtype must name a constant even when no
	// chart is drawn. none selects no chart design in the graph branch.
	public static enum GraphType {
		line,
		bar,
		pie,
		none
	}

	static final QueryInterval DEFAULT_INTERVAL = QueryInterval.hour;
	// Row cap for the topMaliciousDns and categories data in getReport.
	static final int TOP_DNS_COUNT = 10;
	// Row cap for the topTalkers data.
	static final int TOP_100_TALKERS = 100;
	static final int DEFAULT_FONT_SIZE = 12;
	// Pie chart designs use this smaller base font, set in createChartReport.
	static final int PIE_CHART_FONT_SIZE = 8;
	// Field names shared by the designs and the two data-source adapters. Each adapter answers by
	// these exact names, so both sides must change together.
	static final String TIME_FIELD = "Time";
	static final String VALUE_FIELD = "Value";
	static final String VALUE2_FIELD = "Value2";
	static final String VALUE3_FIELD = "Value3";
	// Names of the String parameters declared in createReport and referenced in standardTitle.
	// Fill calls put values under these keys.
	static final String REPORT_TITLE_PARAM = "ReportTitle";
	static final String REPORT_START_TIME = "ReportStartTime";
	static final String REPORT_END_TIME = "ReportEndTime";
	static final String BLOCKED = "Blocked";
	static final String QUARANTINED = "Quarantined";
	static final String QUARANTINED_AND_BLOCKED = "Quarantined and Blocked";
	// String.format templates in which %s becomes a field name. For example, "Time" gives "new
	// Date($F{Time})", which turns Long millis into a Date inside the report expression.
	static final String TIME_EXPRESSION_FORMAT = "new Date($F{%s})";
	static final String VALUE_EXPRESSION_FORMAT = "$F{%s}";
	// The doubled %% survives String.format as a single %, so the expression yields text such as
	// 12.5 becoming "12.5%" and 3.0 becoming "3%".
	static final String FLOAT_EXPRESSION_FORMAT = "new DecimalFormat(\"0.##\").format($F{%s}.doubleValue()) + \"%%\"";
	public static final String REPORT_CACHE_PROPERTY = "report.cache.limit";
	public static final int DEFAULT_REPORT_CACHE_VALUE = 10;

	// Written by the OSGi change listener and read when each Reporter is built. volatile makes the
	// latest value visible to request threads. The listener never lets it drop below 1.
	private volatile int reportCacheLimit = DEFAULT_REPORT_CACHE_VALUE;
	// Report names ordered from oldest to most recently generated. The same list object is handed
	// to every Reporter and changed under its own lock in returnPdfLocation.
	private ArrayList<String> reportCache;
	private AsyncConfigStore<ArrayList<String>> store;
	// Every PDF is written here and looked up here, as <cacheName>.pdf.
	private static final String reportOutputDir = "/tmp/";
	
	// Holds the component configuration and calls the registered listener with the properties.
	final OSGiProperties osgiProps = new OSGiProperties();

	@Activate
	protected void activate(Map<String, Object> config) {
		LOG.info("Activating ReportService");

		// licSvc is a mandatory reference bound before activation. The DAO it returns is passed to
		// every Reporter.
		licenseCompliance = licSvc.getLicComplDao();

		try {
			// Persists the cache list as "reports.json" through ReportsDBSerializer.
			// Throwables.propagate rethrows any failure as an unchecked exception, which aborts
			// activation.
			store = appCtx.getStore(new ReportsDBSerializer(), "reports.json");
		} catch (Exception ex) {
			Throwables.propagate(ex);
		}

		// Registered before setProperties so that the initial configuration can reach the listener
		// when the properties are set.
		osgiProps.addChangeListener(new Proc1<InternalProperties>() {
			@Override
			public void call(InternalProperties props) {
				int cacheLimit = props.getInt(REPORT_CACHE_PROPERTY, DEFAULT_REPORT_CACHE_VALUE);
				// Clamps the value to at least 1. For example, 0 or -3 become 1, and 5 stays 5.
				reportCacheLimit = (cacheLimit > 1) ? cacheLimit : 1;
			}
		});
		osgiProps.setProperties(config);

		try {
			// A failed load is only logged. The list then starts empty, so names saved earlier are
			// no longer tracked, although their PDFs stay in the directory.
			reportCache = store.loadSync();
		} catch (Exception e) {
			LOG.error("Could not load reports cache: {}", e);
		}

		// Covers both a failed load and a store that returned nothing.
		if (reportCache == null) {
			reportCache = new ArrayList<>();
		}
	}

	/** if cache limit config param value given,
	 * set the internal value to the one specified in the config file. */
	@SuppressWarnings("unused")
	@Modified
	protected void modified(Map<String, Object> config) {
		// Passes the new configuration on, so the listener recomputes reportCacheLimit without
		// reactivation.
		osgiProps.updateProperties(config);
	}
	
	/** osgi deactivate method! */
	@SuppressWarnings("unused")
	@Deactivate
	protected void deactivate() {
		LOG.info("Deactivated ReportService");
	}

	// public method to validate the name of the report filename
	public static boolean isValidFile(String location) {
		// Rejects path separators and "..", then requires one or more letters, digits or hyphens.
		// For example, "topTalkers-1000-2000" passes, but "a.pdf" fails on the dot and "" fails on
		// the +.
		if (location.contains("..") || location.contains("\\")
				|| location.contains("/")) {
			return false;
		}
		String filenamepattern = "^[A-Za-z0-9-]+$";
		Pattern pattern = Pattern.compile(filenamepattern);
		Matcher matcher = pattern.matcher(location);
		return matcher.matches();
	}

	// public method to retrieve the cached report

	public static File getCachedReport(String location) {

		// Invalid names return null, the same result as a missing file, so callers handle both the
		// same way.
		if (isValidFile(location) != true) {
			return null;
		} else {
			File dir = new File(reportOutputDir);
			final String desiredFileName = location + ".pdf";

			// Lists the fixed directory and keeps only the exact name, so a cached file is found
			// only under <location>.pdf.
			File[] retrievedFiles = dir.listFiles(new FilenameFilter() {
				@Override
				public boolean accept(File dir, String name) {
					return name.equals(desiredFileName);

				}
			});

			// No file with that name: for example, it was evicted or never written.
			if (retrievedFiles.length == 0) {
				return null;
			}

			// An exact-name filter can match at most one entry.
			return retrievedFiles[0];
		}
	}

	// public method to provide a report

	public UniformPair<String, File> getReport(String types, Calendar starttime,
			Calendar endtime, QueryInterval interval, String reporttype,
			String graphtype) throws Exception {

		// Each call builds its own Reporter with the current limit. For an unknown types string,
		// Type.fromValue passes null into it.
		return new Reporter(statManager, Type.fromValue(types), endpointManager,
				licenseCompliance, store, reportCache, reportCacheLimit)
				.getReport(starttime, endtime, interval, reporttype, graphtype);
	}

	// public method to return the quarantined users report.

	public UniformPair<String, File> getQuarantinedUsersReport() throws JRException {

		// The quarantined-users report takes no time range. The Reporter always regenerates it.
		return new Reporter(statManager, Type.quarantinedUsers, endpointManager,
				licenseCompliance, store, reportCache, reportCacheLimit).getQuarantinedUsersReport();
	}

	// public method to provide the license compliance report.

	public UniformPair<String, File> getLicenseComplianceReport(Calendar startTime,
			Calendar endtime) throws JRException {

		// The start and end times become both the cache key and the DAO query range.
		return new Reporter(statManager, Type.licenseCompliance,
				endpointManager, licenseCompliance, store, reportCache,
				reportCacheLimit).getLicenseComplianceReport(startTime, endtime);
	}

	// configuration

	@Reference
	private volatile ApplicationContext appCtx;

	protected void bindAppCtx(ApplicationContext appCtx) {
		this.appCtx = appCtx;
	}

	// Clears the field only when the instance being unbound is the one held. A late unbind of an
	// old service therefore does not wipe a replacement that was already bound.
	protected void unbindAppCtx(ApplicationContext context) {
		if (appCtx == context) {
			appCtx = null;
		}
	}

	@Reference
	private volatile StatisticsService statManager;

	protected void bindStatManager(StatisticsService statManager) {
		this.statManager = statManager;
	}

	// Same guard as unbindAppCtx.
	protected void unbindStatManager(StatisticsService service) {
		if (statManager == service) {
			statManager = null;
		}
	}

	@Reference
	private volatile EndPointService endpointManager;

	protected void bindEndpointManager(EndPointService endpointManager) {
		this.endpointManager = endpointManager;
	}

	// Same guard as unbindAppCtx.
	protected void unbindEndpointManager(EndPointService service) {
		if (endpointManager == service) {
			endpointManager = null;
		}
	}

	@Reference
	private volatile LicensingService licSvc;

	protected void bindLicSvc(LicensingService licSvc) {
		this.licSvc = licSvc;
	}

	// Same guard as unbindAppCtx. The DAO taken from this service in activate stays in
	// licenseCompliance after unbind.
	protected void unbindLicSvc(LicensingService service) {
		if (licSvc == service) {
			licSvc = null;
		}
	}

	// Set once in activate and passed to every Reporter for license-compliance queries.
	private LicenseComplianceDao licenseCompliance;

	private static final Logger LOG = LoggerFactory.getLogger(Reports.class);

	// Adapts any Iterable to a Jasper data source. next advances one element, and getFieldValue
	// maps the field names to getters by the element's runtime type. Elements of any other type
	// yield null for every field.
	private static class NonStatisticsCustomDataSource<T> implements JRDataSource {
		Iterator<T> iter;
		T current;

		static<T> NonStatisticsCustomDataSource<T> create(Iterable<T> data) {
			return new NonStatisticsCustomDataSource<>(data);
		}

		public NonStatisticsCustomDataSource(Iterable<T> data) {
			iter = data.iterator();
		}

		@Override
		public boolean next() throws JRException {
			if (iter.hasNext()) {
				current = iter.next();
				return true;
			}
			return false;
		}

		@Override
		public Object getFieldValue(JRField field) throws JRException {
			// Before the first next, or when the data holds a null element, every field is null.
			if (current == null) {
				return null;
			}
			Object value = null;
			String fieldName = field.getName();

			if (current instanceof LicenseComplianceData) {
				LicenseComplianceData lc = (LicenseComplianceData) current;

				// The returned types must match the column classes declared in
				// getLicenseComplianceReport: Long, Integer, Integer, String.
				if (fieldName.equals(TIME_FIELD)) {
					value = lc.getTime();
				} else if (fieldName.equals(VALUE_FIELD)) {
					value = lc.getLicenseQuantity();
				} else if (fieldName.equals(VALUE2_FIELD)) {
					value = lc.getactualLicenseQuantity();
				} else if (fieldName.equals(VALUE3_FIELD)) {
					value = lc.getComplianceStatus();
				}
			} else if (current instanceof DisabledEndpointInfo) {
				DisabledEndpointInfo disbldEp = (DisabledEndpointInfo) current;
				// These map to the Time (Long), IP Address, MAC Address and Status (String)
				// columns of getQuarantinedUsersReport.
				if (fieldName.equals(TIME_FIELD)) {
					value = disbldEp.getDisabledTime();
				} else if (fieldName.equals(VALUE_FIELD)) {
					value = disbldEp.getIp().toShortString();
				} else if (fieldName.equals(VALUE2_FIELD)) {
					value = disbldEp.getMac().toString();
				} else if (fieldName.equals(VALUE3_FIELD)) {
					value = disbldEp.getAction().toString();
				}
			}

			return value;
		}
	}

	// Adapts pairs to a Jasper data source. Time reads the first element and Value the second. Any
	// other field name yields null.
	private static class StatisticsCustomDataSource<A, B> implements JRDataSource {
		Iterator<UniformPair<A, B>> iter;
		UniformPair<A, B> current;

		static <A, B> StatisticsCustomDataSource<A, B> create(Iterable<UniformPair<A, B>> dataRequested) {
			return new StatisticsCustomDataSource<>(dataRequested);
		}

		StatisticsCustomDataSource(Iterable<UniformPair<A, B>> dataRequested) {
			iter = dataRequested.iterator();
		}

		@Override
		public boolean next() throws JRException {
			if (iter.hasNext()) {
				current = iter.next();
				return true;
			}
			return false;
		}

		@SuppressWarnings("unchecked")
		@Override
		public Object getFieldValue(JRField field) throws JRException {
			if (current == null) {
				return null;
			}

			Object value = null;
			String fieldName = field.getName();
			if (TIME_FIELD.equals(fieldName)) {
				value = current.getFirst();

				// Endpoint keys become their IP string, so the String-typed "Hosts" column and pie
				// keys can print them.
				if (value instanceof FullEndPointInfo) {
					value = ((FullEndPointInfo) value).getIp().toString();
				}
			} else if (VALUE_FIELD.equals(fieldName)) {
				value = current.getSecond();
			}

			return value;
		}

	}

	// One table column. header is printed in the page header. fieldName names both the report
	// field and its variable. fieldClass must match what the data source returns.
	// fieldExpressionFormat is filled with fieldName.
	private static class CustomColumn {

		public final String header;
		public final String fieldName;
		public final Class<?> fieldClass;
		public final String fieldExpressionFormat;

		public CustomColumn(String header, String fieldName, Class<?> fieldClass, String fieldExpressionFormat) {
			this.header = header;
			this.fieldName = fieldName;
			this.fieldClass = fieldClass;
			this.fieldExpressionFormat = fieldExpressionFormat;
		}
	}
	
	// Serves one request. It shares the component's cache list by reference and keeps its own copy
	// of the limit taken at construction.
	@SuppressWarnings("fallthrough")
	static final class Reporter {
		final Type typeList;
		final StatisticsService statManager;
		final EndPointService endpointManager;
		final LicenseComplianceDao licenseCompliance;
		final AsyncConfigStore<ArrayList<String>> cacheStore;
		ArrayList <String> cache;
		int cacheLimit;
		
		Reporter(StatisticsService sm, Type typeList, EndPointService epm,
				LicenseComplianceDao dao, AsyncConfigStore<ArrayList<String>> cacheStore,
				ArrayList<String> cache, int cacheLimit ) {
			this.typeList = typeList;
			this.statManager = sm;
			this.endpointManager = epm;
			this.licenseCompliance = dao;
			this.cacheStore = cacheStore;
			this.cache = cache;
			this.cacheLimit = cacheLimit;
		}

		/* Exports the report to pdf, updates the report cache and returns the cache name and file. */
		private UniformPair<String,File> returnPdfLocation(JasperPrint report, String cacheName) throws JRException {

			// A fill with no pages, or with an empty first page, is replaced by the placeholder
			// page. This way a PDF always contains something.
			List<JRPrintPage> pages = report.getPages();
			if (pages.isEmpty()) {
				report = getEmptyDataPDF();
			} else if (pages.get(0).getElements().isEmpty()) {
				report = getEmptyDataPDF();
			}        	
			String name = null;
			File file = null;
			try {
				// Overwrites any existing file of the same name, so a regenerated report replaces
				// the old PDF.
				JasperExportManager.exportReportToPdfFile(report, reportOutputDir+cacheName+".pdf");
				name = cacheName;
				// Re-reads through getCachedReport. A name that fails isValidFile gives a null
				// file in the returned pair.
				file = getCachedReport(name);

				// Requests run on their own Reporters but share the cache list, so one at a time
				// updates and saves it.
				synchronized (cache) {
					// Moves an existing name to the end, so index 0 is always the least recently
					// generated report.
					if (cache.contains(name)) {
						cache.remove(name);
					} 
					cache.add(name);

					if (cache.size() > cacheLimit) {
						// Loops rather than removing one entry, so a lowered limit trims all the
						// excess at once. For example, with limit 3, [a,b,c] plus d becomes
						// [a,b,c,d], so a and a.pdf go, leaving [b,c,d]. With size 10 and limit 4,
						// six entries go.
						for (int size = cache.size(); size > cacheLimit; --size) {
							String firstFile = cache.remove(0);
							Path path = FileSystems.getDefault().getPath(reportOutputDir, firstFile+".pdf");
						
							try {
								Files.deleteIfExists(path);
							} catch (IOException e) {
								LOG.error("Could not remove previous report {}: {}", firstFile, e.getMessage());
							}
						}
					}
				
					try {
						// Saved while still holding the lock, so the persisted order matches the
						// list. A failed save is only logged, and the in-memory list stays
						// updated.
						cacheStore.saveSync(cache);
					} catch (Exception e) {
						LOG.error("Couldn't store cache to database: {}", e);
					}
				}
			} catch (JRException e) {
				LOG.error("Error saving report: {}", e);
				throw e;
			} catch (NullPointerException e) {
				// A NullPointerException from this block is logged rather than thrown. The pair
				// then holds whatever name and file were already assigned.
				LOG.error("Could not load file: {}", e);
			}

			return new UniformPair<String,File>(name,file);

		}

		/* This method constructs the license compliance report.*/
		public UniformPair<String,File> getLicenseComplianceReport(Calendar startDate, Calendar endDate) throws JRException {

			// For example, start 1000 and end 5000 give "licenseCompliance-1000-5000", which
			// passes isValidFile.
			StringBuilder cacheName = new StringBuilder();
			cacheName.append(Type.licenseCompliance.toString())
			.append('-')
			.append(startDate.getTimeInMillis())
			.append('-')
			.append(endDate.getTimeInMillis());

			if (cache == null) {
				LOG.error("NULL Report cache found");
			}

			// Reused only when the name is listed and its PDF still exists. Otherwise the report
			// is rebuilt and the name moved to the end.
			if (null != cache) {
				if (cache.contains(cacheName.toString())) {
					File file = getCachedReport(cacheName.toString());
					if(file != null){
						return new UniformPair<String,File>(cacheName.toString(),file);
					}
				}
			}

			// The column classes must match what NonStatisticsCustomDataSource returns for
			// LicenseComplianceData.
			List<CustomColumn> columns = new ArrayList<>();
			columns.add(new CustomColumn("Time", TIME_FIELD, Long.class, TIME_EXPRESSION_FORMAT));
			columns.add(new CustomColumn("License Quantity", VALUE_FIELD, Integer.class, VALUE_EXPRESSION_FORMAT));
			columns.add(new CustomColumn("Concurrent Users", VALUE2_FIELD, Integer.class, VALUE_EXPRESSION_FORMAT));
			columns.add(new CustomColumn("Compliance Status", VALUE3_FIELD, String.class, VALUE_EXPRESSION_FORMAT));

			JasperDesign designTable = createTableReport(columns, true);
			JasperReport report = JasperCompileManager.compileReport(designTable);
			Map<String, Object> parameters = new HashMap<>();
			// Produces the From and To header texts. The placeholder page does not show them.
			SimpleDateFormat format = new SimpleDateFormat("EEE d MMM yyyy hh:mm:ss a z");
			parameters.put(REPORT_START_TIME, format.format(startDate.getTime()));
			parameters.put(REPORT_END_TIME, format.format(endDate.getTime()));
			parameters.put(REPORT_TITLE_PARAM, "License Compliance");
			// Queries by epoch millis for the same range used in the cache name.
			List< LicenseComplianceData> licenseData = licenseCompliance.getRange(startDate.getTimeInMillis(),
					endDate.getTimeInMillis());
			NonStatisticsCustomDataSource< LicenseComplianceData> data = NonStatisticsCustomDataSource.create(licenseData);
			JasperPrint print = JasperFillManager.fillReport(report, parameters, data);

			return returnPdfLocation(print, cacheName.toString());

		}

		/* This method constructs the quarantined devices report */
		public UniformPair<String,File> getQuarantinedUsersReport() throws JRException{

			// No cache lookup is made, and the name is the fixed "quarantinedUsers". Each call
			// rebuilds the report from the current disabled endpoints and overwrites that one
			// file.
			List<CustomColumn> columns = new ArrayList<>();
			columns.add(new CustomColumn("Time", TIME_FIELD, Long.class, TIME_EXPRESSION_FORMAT));
			columns.add(new CustomColumn("IP Address", VALUE_FIELD, String.class, VALUE_EXPRESSION_FORMAT));
			columns.add(new CustomColumn("MAC Address", VALUE2_FIELD, String.class, VALUE_EXPRESSION_FORMAT));
			columns.add(new CustomColumn("Status", VALUE3_FIELD, String.class, VALUE_EXPRESSION_FORMAT));
			JasperDesign designTable = createTableReport(columns, true);
			JasperReport report = JasperCompileManager.compileReport(designTable);
			Map<String, Object> parameters = new HashMap<>();

			// No start or end parameters are set, and standardTitle skips the From and To rows for
			// this type.
			parameters.put(REPORT_TITLE_PARAM, "Quarantined / Blocked Users");

			NonStatisticsCustomDataSource<DisabledEndpointInfo>epdata = NonStatisticsCustomDataSource.create(endpointManager.getDisabledEndpoints());

			JasperPrint print = JasperFillManager.fillReport(report, parameters, epdata);

			return returnPdfLocation (print,Type.quarantinedUsers.toString());
		}

		/* This method constructs a report based on the given input */
		@SuppressWarnings("null")
		public UniformPair<String,File> getReport(Calendar starttime, Calendar endtime, 
				QueryInterval interval, String reporttype, String graphtype) throws Exception {

			// valueOf throws IllegalArgumentException for a string that names no constant. Both
			// strings are parsed before the cache lookup.
			ReportType reportOutput = ReportType.valueOf(reporttype);
			GraphType graphOutput = GraphType.valueOf(graphtype);


			// For example, totalDns from 1000 to 5000 as a bar graph gives
			// "totalDns-1000-5000-<interval>-graph-bar". Table names omit the graph suffix, so
			// graphtype does not affect them.
			StringBuilder cacheName = new StringBuilder();
			cacheName.append(typeList.toString())
			.append('-')
			.append(starttime.getTimeInMillis())
			.append('-')
			.append(endtime.getTimeInMillis())
			.append('-')
			.append(interval.toString())
			.append('-')
			.append(reportOutput.toString());

			if (reportOutput == ReportType.graph) {
				cacheName.append('-').append(graphOutput.toString());
			}

			// A hit counts only if the PDF still exists. A listed name whose file has gone falls
			// through to a rebuild.
			if (cache.contains(cacheName.toString())){
				File file =  getCachedReport(cacheName.toString());
				if(file != null){
					return new UniformPair<String,File>(cacheName.toString(),file);
				}	
			}

			try {

				JasperDesign designTable = null;
				switch (reportOutput) {

				case table:

					// Table layout: an optional key column chosen by type, then the value column.
					// For example, totalDns gets Time (Long as Date) and "Total DNS", and types
					// not listed get just the value column.
					List<CustomColumn> columns = new ArrayList<>();
					boolean isTimeReport = false;

					switch (typeList) {
					case totalDns:
					case blockedDns:
						columns.add(new CustomColumn("Time", TIME_FIELD, Long.class, TIME_EXPRESSION_FORMAT));
						isTimeReport = true;
						break;

					case topMaliciousDns:
					case totalMaliciousDns:
					case categories:
						columns.add(new CustomColumn("Type", TIME_FIELD, String.class, VALUE_EXPRESSION_FORMAT));
						break;
					case totalMaliciousEndHost:
					case topTalkers:
						columns.add(new CustomColumn("Hosts", TIME_FIELD, String.class, VALUE_EXPRESSION_FORMAT));
						break;

					default:
						break;
					}

					// Every table's value column is declared Long, so each data set below supplies
					// Long counts in the second pair slot.
					columns.add(new CustomColumn(typeList.columnHeader, VALUE_FIELD, Long.class, VALUE_EXPRESSION_FORMAT));
					designTable = createTableReport(columns, isTimeReport);
					break;
				case graph:
					// Charts of all kinds read the Time and Value fields. Pie keys are Strings,
					// and line and bar keys are Long millis.
					switch (graphOutput) {
					case pie:
						designTable = createPieChart();
						break;

					case bar:
						designTable = createBarChart(interval);
						break;

					case line:
						designTable = createLineChart(interval);
						break;

					default:
						break;
					}

					break;

				default:
					break;
				}

				Map<String, Object> parameters = new HashMap<>();
				JasperReport report = JasperCompileManager.compileReport(designTable);
				// Starts as the placeholder page, so a type with no case in the data switch below
				// still exports the "no data" page.
				JasperPrint print = getEmptyDataPDF();

				SimpleDateFormat format = new SimpleDateFormat("EEE d MMM yyyy hh:mm:ss a z");
				parameters.put(REPORT_START_TIME, format.format(starttime.getTime()));
				parameters.put(REPORT_END_TIME, format.format(endtime.getTime()));

				switch (typeList) {

				/* Total Dns Report Type Code for table or line chart */
				case totalDns:
					parameters.put(REPORT_TITLE_PARAM, "Total DNS Requests");
					Iterable<UniformPair<Long, Long>> dataRequested = statManager.getDNSRequestsTimeline(starttime.getTimeInMillis(), endtime.getTimeInMillis(), interval);
					
					// Only bar charts are padded, and only when the timeline has data.
					// sizeOfIterator walks the Iterable once before the data source walks it
					// again, so the Iterable must support more than one iteration.
					if (reportOutput == ReportType.graph && graphOutput == GraphType.bar){
						if (sizeOfIterator(dataRequested) > 0){
							dataRequested = getModifiedDataRequested(starttime, endtime, dataRequested, interval);
						}
					}
					StatisticsCustomDataSource<Long, Long> data = StatisticsCustomDataSource.create(dataRequested);
					
					print = JasperFillManager.fillReport(report, parameters, data);
					break;

					/* Total Blocked Report Code for table and line chart*/
				case blockedDns:
					parameters.put(REPORT_TITLE_PARAM, "Total Blocked DNS Requests");
					Iterable<UniformPair<Long, Long>> dataRequested1 = statManager.getMaliciousDNSRequestsTimeline(starttime.getTimeInMillis(), endtime.getTimeInMillis(), interval);
					
					if (reportOutput == ReportType.graph && graphOutput == GraphType.bar){
						if (sizeOfIterator(dataRequested1) > 0){
							dataRequested1 = getModifiedDataRequested(starttime, endtime, dataRequested1, interval);
						}
					}
					StatisticsCustomDataSource<Long, Long> data1 = StatisticsCustomDataSource.create(dataRequested1);
					print = JasperFillManager.fillReport(report, parameters, data1);
					break;
					
				/* Top Malicious Dns Report code for table*/
				case topMaliciousDns:
					parameters.put(REPORT_TITLE_PARAM,"Top Malicious DNS Requests");
					// Keeps the first TOP_DNS_COUNT pairs in the order the statistics service
					// returns them.
					Iterable<UniformPair<String, Long>> dataForm2 = FuncIterator.create(statManager.getMaliciousDomains(starttime.getTimeInMillis(), endtime.getTimeInMillis())).take(TOP_DNS_COUNT);
					StatisticsCustomDataSource<String, Long> data2 = StatisticsCustomDataSource.create(dataForm2);
					print = JasperFillManager.fillReport(report, parameters, data2);
					break;
					
				/* Total number of Malicious requests Report code for table*/
				case totalMaliciousDns:
					parameters.put(REPORT_TITLE_PARAM,"Total Malicious DNS Requests");
					// Uses the same source as topMaliciousDns but without the 10-row cap.
					Iterable<UniformPair<String, Long>> dataForm2_1 = FuncIterator.create(statManager.getMaliciousDomains(starttime.getTimeInMillis(), endtime.getTimeInMillis()));
					StatisticsCustomDataSource<String, Long> data2_1 = StatisticsCustomDataSource.create(dataForm2_1);
					print = JasperFillManager.fillReport(report, parameters, data2_1);
					break;

					/* Threat types Report code for table or pie chart*/
				case categories:
					parameters.put(REPORT_TITLE_PARAM,"Threat Types");
					// Capped like topMaliciousDns. This feeds both the threat table and the pie
					// chart.
					Iterable<UniformPair<String, Long>> dataForm2_2 = FuncIterator.create(statManager.getThreats(starttime.getTimeInMillis(), endtime.getTimeInMillis())).take(TOP_DNS_COUNT);   
					StatisticsCustomDataSource<String, Long> data2_2 = StatisticsCustomDataSource.create(dataForm2_2);
					print = JasperFillManager.fillReport(report, parameters, data2_2);
					break;

					/* Total number of Malicious requests by Hosts in form of a table*/
				case totalMaliciousEndHost:
					parameters.put(REPORT_TITLE_PARAM, "End Host Malicious Request count");
					Iterable<UniformPair<FullEndPointInfo, Long>> dataForm3 = FuncIterator.create(statManager.getMaliciousByEndPointsSummary(starttime.getTimeInMillis(), endtime.getTimeInMillis()));
					StatisticsCustomDataSource<FullEndPointInfo, Long> data3 = StatisticsCustomDataSource.create(dataForm3);
					print = JasperFillManager.fillReport(report, parameters, data3);
					break;

					/* Top 100 talkers Report code for table */
				case topTalkers:
					parameters.put(REPORT_TITLE_PARAM,"Top 100 Talkers");
					// Keys are endpoints, which the data source prints as IP strings.
					Iterable<UniformPair<FullEndPointInfo, Long>> dataForm3_2 = FuncIterator.create(statManager.getTopTalkers(starttime.getTimeInMillis(), endtime.getTimeInMillis())).take(TOP_100_TALKERS);
					StatisticsCustomDataSource<FullEndPointInfo, Long> data3_2 = StatisticsCustomDataSource.create(dataForm3_2);
					print = JasperFillManager.fillReport(report, parameters, data3_2);
					break;

				default:
					break;
				}

				return returnPdfLocation(print, cacheName.toString());

			} catch (JRException e) {
				LOG.error("Exception of type JRException caught: {}");
				LOG.error(e.getMessage());
				throw e;
			} catch (Exception e1) {
				LOG.error(" Exception of type Exception caught : {}");
				LOG.error(e1.getMessage());
				throw e1;
			}

		}

		/**
		 * Collections answer from size(). Any other Iterable is walked to the end. For example, a
		 * 3-element list gives 3 without iterating.
		 */
		private int sizeOfIterator(Iterable<?> iterable) {
			int size = 0;
            if(iterable instanceof Collection) {
                size = ((Collection<?>) iterable).size();
            } else {
                Iterator<?> iter = iterable.iterator();
                while (iter.hasNext()) {
                	iter.next();
                    size++;
                }
            }
            
            return size;
		}
		
		/* Print an empty report if there is no data available */
		private static JasperPrint getEmptyDataPDF() {

			JRDesignStyle normalStyle = new JRDesignStyle();
			JRPrintPage page = new JRBasePrintPage();
			JasperPrint jasperPrint = new JasperPrint();
			JRPrintText text;

			jasperPrint.setName("NoReport");
			jasperPrint.setPageWidth(595);
			jasperPrint.setPageHeight(842);
			text = new JRBasePrintText(jasperPrint.getDefaultStyleProvider());
			text.setX(40);
			text.setY(150);
			text.setWidth(515);
			text.setHeight(200);
			text.setTextHeight(text.getHeight());
			text.setHorizontalAlignment(HorizontalAlignEnum.JUSTIFIED);
			text.setLineSpacingFactor(1.329241f);
			text.setLeadingOffset(-4.076172f);
			text.setStyle(normalStyle);
			text.setFontSize(14);

			text.setText("No data available with given parameters.");
			page.addElement(text);
			jasperPrint.addPage(page);
			return jasperPrint;
		}

		@SuppressWarnings("deprecation")
		public final JRDesignBand standardTitle(JRDesignStyle normalStyle, JRDesignStyle boldStyle) {
			JRDesignBand band = new JRDesignBand();
			band.setHeight(150);
			JRDesignTextField date = new JRDesignTextField();

			initElement(date, 0, 0, 80, 16);
			date.setHorizontalAlignment(HorizontalAlignEnum.RIGHT);
			date.setVerticalAlignment(VerticalAlignEnum.TOP);
			date.setStyle(boldStyle);
			date.setFontSize(10);

			JRDesignExpression dateExp = new JRDesignExpression();
			dateExp.setText("\"Created : \"");
			date.setExpression(dateExp);
			band.addElement(date);

			date = new JRDesignTextField();
			initElement(date, 85, 0, 200, 16);
			date.setHorizontalAlignment(HorizontalAlignEnum.LEFT);
			date.setVerticalAlignment(VerticalAlignEnum.TOP);
			date.setStyle(normalStyle);
			date.setFontSize(10);
			dateExp = new JRDesignExpression();
			// Evaluated when the report is filled, so the timestamp is the generation time, not
			// the design time.
			dateExp.setText("new SimpleDateFormat(\"EEE d MMM yyyy hh:mm:ss a z\").format("
					+ "GregorianCalendar.getInstance().getTime())");
			date.setExpression(dateExp);
			band.addElement(date);

			JRDesignTextField textField = new JRDesignTextField();
			textField.setBlankWhenNull(true);
			initElement(textField, 0, 11, 500, 30);
			textField.setHorizontalAlignment(HorizontalAlignEnum.CENTER);
			textField.setVerticalAlignment(VerticalAlignEnum.BOTTOM);
			textField.setStyle(normalStyle);
			textField.setFontSize(22);
			JRDesignExpression expression = new JRDesignExpression();
			expression.setText("$P{" + REPORT_TITLE_PARAM + "}");
			textField.setExpression(expression);
			band.addElement(textField);

			// The quarantined-users report sets no start or end parameters, so these rows are left
			// out for it.
			if (this.typeList != Type.quarantinedUsers) {
				textField = new JRDesignTextField();
				textField.setBlankWhenNull(true);
				initElement(textField, 0, 50, 50, 16);
				textField.setHorizontalAlignment(HorizontalAlignEnum.RIGHT);
				textField.setVerticalAlignment(VerticalAlignEnum.BOTTOM);
				textField.setStyle(boldStyle);
				textField.setFontSize(10);
				expression = new JRDesignExpression();
				expression.setText("\"From: \"");
				textField.setExpression(expression);
				band.addElement(textField);

				textField = new JRDesignTextField();
				textField.setBlankWhenNull(true);
				initElement(textField, 55, 50, 200, 16);
				textField.setHorizontalAlignment(HorizontalAlignEnum.LEFT);
				textField.setVerticalAlignment(VerticalAlignEnum.BOTTOM);
				textField.setStyle(normalStyle);
				textField.setFontSize(10);
				expression = new JRDesignExpression();
				expression.setText("$P{" + REPORT_START_TIME + "}");
				textField.setExpression(expression);
				band.addElement(textField);

				textField = new JRDesignTextField();
				textField.setBlankWhenNull(true);
				initElement(textField, 260, 50, 50, 16);
				textField.setHorizontalAlignment(HorizontalAlignEnum.RIGHT);
				textField.setVerticalAlignment(VerticalAlignEnum.BOTTOM);
				textField.setStyle(boldStyle);
				textField.setFontSize(10);
				expression = new JRDesignExpression();
				expression.setText("\"To: \"");
				textField.setExpression(expression);
				band.addElement(textField);

				textField = new JRDesignTextField();
				textField.setBlankWhenNull(true);
				initElement(textField, 315, 50, 200, 16);
				textField.setHorizontalAlignment(HorizontalAlignEnum.LEFT);
				textField.setVerticalAlignment(VerticalAlignEnum.BOTTOM);
				textField.setStyle(normalStyle);
				textField.setFontSize(10);
				expression = new JRDesignExpression();
				expression.setText("$P{" + REPORT_END_TIME + "}");
				textField.setExpression(expression);
				band.addElement(textField);
			}

			JRDesignLine line = new JRDesignLine();
			initElement(line, 0, 75, 515, 0);
			band.addElement(line);

			return band;
		}

		/**
		 * Maps the query interval to the JFreeChart period class that buckets time-series points.
		 * week uses Day, so weekly points are placed by day, and any value not listed falls back
		 * to Hour.
		 */
		public static Class<?> timeIntervalClass(QueryInterval timeInterval) {
			switch (timeInterval) {
			case hour:
				return Hour.class;
			case day:
				return Day.class;
			case week:
			    return Day.class;
			case month:
				return Month.class;
			}
			return Hour.class; // default
		}

		/**
		 * Uses one screen font name, while pdfFontName picks the PDF font, for example
		 * Helvetica-Bold for the bold style. Text is Cp1252-encoded and the font is not embedded.
		 */
		private JRDesignStyle createTextStyle(String name, String pdfFontName, int fontSize) {
			JRDesignStyle textStyle = new JRDesignStyle();
			textStyle.setName(name);
			textStyle.setFontName("DejaVu Sans");
			textStyle.setDefault(true);
			textStyle.setFontSize(fontSize);
			textStyle.setPdfFontName(pdfFontName);
			textStyle.setPdfEncoding("Cp1252");
			textStyle.setPdfEmbedded(false);
			return textStyle;
		}

		private void initElement(JRDesignElement element, int x, int y, int width, int height) {
			element.setX(x);
			element.setY(y);
			element.setWidth(width);
			element.setHeight(height);
		}

		/**
		 * Adds a fixed background and opaque mode so the background actually paints. The table
		 * header frame and its texts use this overload.
		 */
		private void initElement(JRDesignElement element, int x, int y, int width, int height, Color forecolor) {
			initElement(element, x, y, width, height);
			element.setForecolor(forecolor);
			element.setBackcolor(new Color(0x33, 0x33, 0x33));
			element.setMode(ModeEnum.OPAQUE);
		}

		private JRDesignField createField(String name, Class<?> valueClass) {
			JRDesignField field = new JRDesignField();
			field.setName(name);
			field.setValueClass(valueClass);
			return field;
		}

		/**
		 * A null band is replaced with an empty one, so the design always has these sections. The
		 * same holds for the next two setters.
		 */
		private void setColumnFooter(JasperDesign design, JRDesignBand band) {
			if (band == null) {
				band = new JRDesignBand();
			}
			design.setColumnFooter(band);
		}

		private void setPageFooter(JasperDesign design, JRDesignBand band) {
			if (band == null) {
				band = new JRDesignBand();
			}
			design.setPageFooter(band);
		}

		private void setSummary(JasperDesign design, JRDesignBand band) {
			if (band == null) {
				band = new JRDesignBand();
			}
			design.setSummary(band);
		}

		/**
		 * Creates the base report design with the default font size.
		 * 
		 * @throws JRException
		 */
		private JasperDesign createReport() throws JRException {
			return createReport(DEFAULT_FONT_SIZE);
		}

		/**
		 * Shared base design: page geometry, three styles, the three String parameters and the
		 * title band. The column width 515 equals 595 - 40 - 40, and the table and chart widths
		 * below rely on that 515.
		 */
		private JasperDesign createReport(int fontSize) throws JRException {
			JRDesignStyle normalStyle, boldStyle, italicStyle;
			JRDesignParameter parameter;
			JasperDesign jasperDesign = new JasperDesign();

			jasperDesign.setName("Network Protector Report Design");
			jasperDesign.setPageWidth(595);
			jasperDesign.setPageHeight(842);
			jasperDesign.setColumnWidth(515);
			jasperDesign.setColumnSpacing(0);
			jasperDesign.setLeftMargin(40);
			jasperDesign.setRightMargin(40);
			jasperDesign.setTopMargin(50);
			jasperDesign.setBottomMargin(50);
			jasperDesign.setName("Template Report");

			normalStyle = createTextStyle("Sans_Normal", "Helvetica", fontSize);
			jasperDesign.addStyle(normalStyle);
			boldStyle = createTextStyle("Sans_Bold", "Helvetica-Bold", fontSize);
			jasperDesign.addStyle(boldStyle);
			italicStyle = createTextStyle("Sans_Italic", "Helvetica-Oblique", fontSize);
			jasperDesign.addStyle(italicStyle);

			// These three parameters must be declared here because standardTitle's expressions
			// reference them and the fill calls pass values under these names.
			parameter = new JRDesignParameter();
			parameter.setName(REPORT_TITLE_PARAM);
			parameter.setValueClass(String.class);
			jasperDesign.addParameter(parameter);

			parameter = new JRDesignParameter();
			parameter.setName(REPORT_START_TIME);
			parameter.setValueClass(String.class);
			jasperDesign.addParameter(parameter);

			parameter = new JRDesignParameter();
			parameter.setName(REPORT_END_TIME);
			parameter.setValueClass(String.class);
			jasperDesign.addParameter(parameter);

			JRDesignBand title = standardTitle(normalStyle, boldStyle);
			jasperDesign.setTitle(title);

			return jasperDesign;
		}

		/**
		 * One report-scoped variable per table column, named after its field, with SYSTEM
		 * calculation.
		 */
		private JRDesignVariable createVariable(String name) {
			JRDesignVariable variable = new JRDesignVariable();
			variable.setName(name);
			variable.setResetType(ResetTypeEnum.REPORT);
			variable.setCalculation(CalculationEnum.SYSTEM);

			return variable;
		}

		private void addExpressionToDesignElement(JRDesignTextField textField, String expressionTest) {
			JRDesignExpression expression = new JRDesignExpression();
			expression.setText(expressionTest);
			textField.setExpression(expression);
		}

		/**
		 * prepare the design JasperDesign which represents the table.
		 * 
		 * @param columns
		 *            header and field names / classes
		 * @param isTimeReport
		 *            whether the report is time based (not used by the layout)
		 * @return the design
		 * @throws JRException
		 * 
		 */
		private JasperDesign createTableReport(List<CustomColumn> columns, boolean isTimeReport) throws JRException {

			// Column headers go in a frame in the page header, so they repeat on every page. Each
			// data row puts text fields at the same x positions in the detail band. columns must
			// not be empty, since 515 / 0 throws ArithmeticException.
			final Color backcolor = new Color(0x33, 0x33, 0x33);

			JasperDesign tableReport = createReport();
			JRDesignBand band = new JRDesignBand();
			band.setHeight(20);

			JRDesignFrame frame = new JRDesignFrame();
			initElement(frame, 0, 5, 515, 15, backcolor);
			band.addElement(frame);

			// Integer division. For example, 4 columns give 128 each at x 0, 128, 256 and 384,
			// spanning 512 of the 515 points, and 2 columns give 257.
			int width = 515 / columns.size();

			// These look styles up by the names given in createReport. Renaming a style there
			// makes these lookups return null.
			JRStyle boldStyle = tableReport.getStylesMap().get("Sans_Bold");
			JRStyle normalStyle = tableReport.getStylesMap().get("Sans_Normal");

			JRDesignBand dataBand = new JRDesignBand();
			dataBand.setHeight(20);

			for (int i = 0; i < columns.size(); ++i) {
				CustomColumn cc = columns.get(i);
				JRDesignStaticText staticText = new JRDesignStaticText();
				initElement(staticText, 0 + i * width, 0, width, 15, Color.WHITE);
				staticText.setStyle(boldStyle);
				staticText.setText(cc.header);
				frame.addElement(staticText);
				JRDesignField field = createField(cc.fieldName, cc.fieldClass);
				tableReport.addField(field);
				JRDesignVariable variable = createVariable(cc.fieldName);
				tableReport.addVariable(variable);

				JRDesignTextField textField = new JRDesignTextField();
				initElement(textField, 0 + i * width, 4, width, 15);
				textField.setHorizontalAlignment(HorizontalAlignEnum.LEFT);
				textField.setStyle(normalStyle);
				// For example, VALUE_EXPRESSION_FORMAT with "Value" gives "$F{Value}", and the
				// Time column gives "new Date($F{Time})".
				addExpressionToDesignElement(textField, String.format(cc.fieldExpressionFormat, cc.fieldName));        	  
				dataBand.addElement(textField);
			}

			tableReport.setPageHeader(band);

			band = new JRDesignBand();

			tableReport.setColumnHeader(band);

			JRDesignLine line = new JRDesignLine();
			initElement(line, 0, 19, 515, 0);
			line.setForecolor(new Color(0x80, 0x80, 0x80));
			// FLOAT lets the separator move down with the row's content instead of staying at a
			// fixed y.
			line.setPositionType(PositionTypeEnum.FLOAT);
			dataBand.addElement(line);

			((JRDesignSection) tableReport.getDetailSection()).addBand(dataBand);

			setColumnFooter(tableReport, null);

			setPageFooter(tableReport, null);

			setSummary(tableReport, null);

			return tableReport;
		}

		// the pie chart type uses the smaller font, no legend and a String key field
		private JasperDesign createChartReport(byte chartType) throws JRException {

			// The pie type, used by createPieChart, gets the smaller font, no legend and a String
			// key field. The line and bar types key on Long millis instead.
			JasperDesign chartDesign = (chartType == JRChart.CHART_TYPE_PIE) ?
					createReport(PIE_CHART_FONT_SIZE) : createReport();
					JRDesignBand band = new JRDesignBand();
					// 510 points holds the chart placed at y 32 with a height of 450, or 350 for
					// bars.
					band.setHeight(510);
					JRDesignChart chart = new JRDesignChart(chartDesign, chartType);
					chart.setShowLegend((chartType != JRChart.CHART_TYPE_PIE));

					initElement(chart, (chartType == JRChart.CHART_TYPE_BAR ? 16 : 6), 32, 450,
							(chartType == JRChart.CHART_TYPE_BAR ? 350 : 450));
					JRDesignField field;
					if (chartType == JRChart.CHART_TYPE_PIE)
						field = createField(TIME_FIELD, String.class);
					else
						field = createField(TIME_FIELD, Long.class);
					chartDesign.addField(field);
					field = createField(VALUE_FIELD, Long.class);
					chartDesign.addField(field);

					band.addElement(chart);
					// The chart sits in the summary band, so it is drawn once after all rows. Each
					// chart builder sets evaluation time REPORT so the dataset has every row. No
					// detail band is added, so rows are not printed one by one.
					setSummary(chartDesign, band);

					return chartDesign;
		}

		private JasperDesign createPieChart() throws JRException {
			JasperDesign pieChartReport = createChartReport(JRChart.CHART_TYPE_PIE);
			// Relies on createChartReport having made the chart the first element of the summary
			// band.
			JRDesignChart pieChart = (JRDesignChart) pieChartReport.getSummary().getElements()[0];

			JRDesignPiePlot piePlot = (JRDesignPiePlot) pieChart.getPlot();
			// In JFreeChart pie labels, {0} is the key and {2} the percentage. A slice therefore
			// reads like "key (25%)".
			piePlot.setLabelFormat("{0} ({2})");
			JRChartDataset ds = pieChart.getDataset();
			// The pie dataset is built from the chart's existing dataset, then installed in its
			// place.
			JRDesignPieDataset pieDs = new JRDesignPieDataset(ds);
			JRDesignExpression expression = new JRDesignExpression();
			expression.setText(String.format(VALUE_EXPRESSION_FORMAT, TIME_FIELD));
			pieDs.setKeyExpression(expression);
			expression = new JRDesignExpression();
			expression.setText(String.format(VALUE_EXPRESSION_FORMAT, VALUE_FIELD));
			pieDs.setValueExpression(expression);
			pieChart.setDataset(pieDs);
			pieChart.setEvaluationTime(EvaluationTimeEnum.REPORT);
			// Named by fully qualified class name and loaded at fill time. Renaming or moving that
			// class requires changing this string.
			pieChart.setCustomizerClass("com.hp.sdn.app.sentinel.reports.PieChartCustomizer");

			setColumnFooter(pieChartReport, null);
			setPageFooter(pieChartReport, null);

			return pieChartReport;
		}

		private JasperDesign createLineChart(QueryInterval interval) throws JRException {
			JasperDesign lineChartReport = createChartReport(JRChart.CHART_TYPE_TIMESERIES);
			JRDesignChart lineChart = (JRDesignChart) lineChartReport.getSummary().getElements()[0];
			JRChartDataset ds = lineChart.getDataset();
			JRDesignTimeSeriesDataset lineDs = new JRDesignTimeSeriesDataset(ds);
			// The period class decides how points are bucketed on the time axis.
			lineDs.setTimePeriod(timeIntervalClass(interval));
			JRDesignTimeSeries timeSeries = new JRDesignTimeSeries();

			JRDesignExpression expression = new JRDesignExpression();
			expression.setText(String.format(TIME_EXPRESSION_FORMAT, TIME_FIELD));
			timeSeries.setTimePeriodExpression(expression);
			expression = new JRDesignExpression();

			// The series name is set only for totalDns and blockedDns, using their column header.
			// Other types leave the series expression text unset.
			switch(this.typeList){
			case totalDns:
			case blockedDns:
				expression.setText("\""+this.typeList.columnHeader+"\"");
				break;
			default:
				break;
			}

			timeSeries.setSeriesExpression(expression);
			expression = new JRDesignExpression();
			expression.setText("(" + String.format(VALUE_EXPRESSION_FORMAT, VALUE_FIELD) + ")");
			timeSeries.setValueExpression(expression);
			lineDs.addTimeSeries(timeSeries);

			lineChart.setDataset(lineDs);
			lineChart.setEvaluationTime(EvaluationTimeEnum.REPORT);
			lineChart.setCustomizerClass("com.hp.sdn.app.sentinel.reports.LineAndBarChartCustomizer");

			setColumnFooter(lineChartReport, null);
			setPageFooter(lineChartReport, null);

			return lineChartReport;
		}

		private JasperDesign createBarChart(QueryInterval interval) throws JRException {
			// Uses the XY bar chart type but fills it with a time-series dataset, just like the
			// line chart.
			JasperDesign barChartReport = createChartReport(JRChart.CHART_TYPE_XYBAR);
			JRDesignChart barChart = (JRDesignChart) barChartReport.getSummary().getElements()[0];
			JRCategoryDataset ds = (JRCategoryDataset) barChart.getDataset();
			JRDesignTimeSeriesDataset barDs = new JRDesignTimeSeriesDataset(ds);
			barDs.setTimePeriod(timeIntervalClass(interval));
			JRDesignTimeSeries timeSeries = new JRDesignTimeSeries();

			JRDesignExpression expression = new JRDesignExpression();
			expression.setText(String.format(TIME_EXPRESSION_FORMAT, TIME_FIELD));
			timeSeries.setTimePeriodExpression(expression);
			expression = new JRDesignExpression();
			expression.setText(String.format(VALUE_EXPRESSION_FORMAT, VALUE_FIELD));
			timeSeries.setValueExpression(expression);

			expression = new JRDesignExpression();

			switch(this.typeList){
			case totalDns:
			case blockedDns:
				// Same series naming as createLineChart.
				expression.setText("\""+this.typeList.columnHeader+"\"");
				break;
			default:
				break;
			}

			timeSeries.setSeriesExpression(expression);

			barDs.addTimeSeries(timeSeries);

			barChart.setDataset(barDs);
			barChart.setEvaluationTime(EvaluationTimeEnum.REPORT);
			barChart.setCustomizerClass("com.hp.sdn.app.sentinel.reports.LineAndBarChartCustomizer");

			setColumnFooter(barChartReport, null);
			setPageFooter(barChartReport, null);

			return barChartReport;
		}

		/**
		 * Adds a zero-valued point one interval before the start and one after the end, widening
		 * the bar chart's time axis by one interval on each side. For example, with an hourly
		 * interval from 10:00 to 12:00, extra points at 09:00 and 13:00 carry value 0.
		 */
		private Iterable<UniformPair<Long, Long>> getModifiedDataRequested(Calendar startTime, Calendar endTime, Iterable<UniformPair<Long, Long>> dataRequested, QueryInterval interval){

			List<UniformPair<Long, Long>> modifiedDataRequested = new ArrayList<>();
			UniformPair<Long,Long> preDataValue = new UniformPair<Long, Long>(startTime.getTimeInMillis() - determineDiffTime(interval), 0L);
			modifiedDataRequested.add(preDataValue);

			for(UniformPair<Long, Long>p: dataRequested){
				modifiedDataRequested.add(p);
			}

			UniformPair<Long,Long> postDataValue = new UniformPair<Long, Long>(endTime.getTimeInMillis() + determineDiffTime(interval), 0L);
			modifiedDataRequested.add(postDataValue);
			return modifiedDataRequested;
		}

		/**
		 * Pads by one interval. Day is 86400000 (24 × 60 × 60 × 1000), week is 604800000 (7
		 * days) and month is 2592000000 (30 days, as TimeInterval.month). Any interval not listed
		 * falls back to 3600000, which is one hour.
		 */
		private long determineDiffTime(QueryInterval interval){

			long retVal;
			switch(interval){
			case day: retVal = 86400000L;
			break;
			case week: retVal = 604800000L;
			break;
			case month: retVal = 2592000000L;
			break;
			default: retVal = 3600000L;
			}

			return retVal ;
		}
	}
}
