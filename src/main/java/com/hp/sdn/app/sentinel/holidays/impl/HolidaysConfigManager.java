/*
 * Keeps the stored holiday list, read and written through HolidaysDao, consistent on every edit.
 * The add, update and delete methods each run under the instance lock and reject a name or date
 * clash with a CompletionException. Each then writes through the DAO and posts a
 * PolicyArtifactChangeEvent on the application context carrying the affected formatted date.
 * holidays() turns the full stored list into a set of date ranges. The DAO is built in activate()
 * from the keyspace the bound ApplicationContext returns, so activation must run before any data
 * method.
 */
package com.hp.sdn.app.sentinel.holidays.impl;

import com.google.common.base.Throwables;
import com.google.common.collect.RangeSet;
import com.google.common.collect.TreeRangeSet;
import com.hp.sdn.app.sentinel.bl.api.config.HolidaysConfigService;
import com.hp.sdn.app.sentinel.bl.dao.impl.HolidaysDao;
import com.hp.sdn.app.sentinel.exceptions.CompletionException;
import com.hp.sdn.app.sentinel.exceptions.CompletionException.FailureReason;
import com.hp.sdn.app.sentinel.messages.PolicyArtifactChangeEvent;
import com.hp.sdn.app.sentinel.messages.PolicyArtifactChangeEvent.Type;
import com.hp.sdn.app.sentinel.model.HolidayInfo;
import com.hp.sdn.app.sentinel.svcs.app.ApplicationContext;
import com.netflix.astyanax.connectionpool.exceptions.ConnectionException;

import java.util.List;

import org.apache.felix.scr.annotations.Activate;
import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.Service;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component
@Service
public class HolidaysConfigManager implements HolidaysConfigService {
	private static final Logger logger = LoggerFactory
			.getLogger(HolidaysConfigManager.class.getName());
	/**
	 * Set and cleared by bindAppCtx and unbindAppCtx; volatile so that activate() and the event
	 * posts read the latest binding.
	 */
	@Reference
	volatile ApplicationContext appCtx;
	/**
	 * Null until activate() succeeds; every data method goes through it.
	 */
	HolidaysDao holidaysDao;
	private static final String E_DUP_NAME = "A duplicate entry with same name already exists";
	private static final String E_DUP_DATE = "A duplicate entry with same date already exists";
	
	/**
	 * Called whenever bundle is activated
	 */
	@Activate
	protected synchronized void activate() {
		try {
			// The keyspace from the bound context is handed to the DAO, whose constructor can
			// raise ConnectionException.
			holidaysDao = new HolidaysDao(appCtx.get());
		} catch (ConnectionException e) {
			logger.error(
					"Exception occured while instantiating database - {}",
					e.getCause());
			// propagate always throws, wrapping the checked exception as unchecked, so activation
			// fails instead of carrying on with holidaysDao unset.
			Throwables.propagate(e);
		}
	}
	
	@Override
	public synchronized List<HolidayInfo> loadAll() {
		return holidaysDao.findAll();
	}
	
	/**
	 *  Saving the holiday into the dataStore
	 * @param holiday
	 */
	public synchronized void add(HolidayInfo holiday) {
		// Name and date are each treated as unique keys, and each lookup rereads the full list, so
		// an add costs two findAll calls before the save.
		HolidayInfo hInfo = findByName(holiday.getName());
		if (hInfo != null) {
			throw new CompletionException(FailureReason.INVALID, E_DUP_NAME);
		}
		hInfo = findByDate(holiday.getDateAsLong());
		if (hInfo != null) {
			throw new CompletionException(FailureReason.INVALID, E_DUP_DATE);
		}
		// The event is posted only after save returns, so a save that throws produces no event.
		holidaysDao.save(holiday); 
		appCtx.post(new PolicyArtifactChangeEvent(Type.HOLIDAY_ADDED, 
				holiday.getFormattedDate()));
	}

	/**
	 * Deleting the holiday from the data store
	 * @param id
	 */
	public synchronized void delete(String id) {
		// The entry is fetched before deletion so that the event can carry the removed entry's
		// date.
		HolidayInfo hInfo = holidaysDao.findById(id);
		if (hInfo == null) {
			throw new CompletionException(FailureReason.INVALID, "Holiday entry not found");
		}
		holidaysDao.delete(id);
		appCtx.post(new PolicyArtifactChangeEvent(Type.HOLIDAY_DELETED, 
				hInfo.getFormattedDate()));
	}

	/**
	 * Saving the updated Holiday information into dataStore	
	 * @param holiday
	 */
	public synchronized void update(HolidayInfo holiday) {
		// The lookup is by id; a null result goes to the else branch and the update is rejected.
		HolidayInfo hInfo = holidaysDao.findById(holiday.getId());
		// Fetching existing date before updating
		if (hInfo != null) {
			// The old date is captured before the save, so the event text is old and new joined by
			// a semicolon, e.g. "A;B".
			String existingDate = hInfo.getFormattedDate();
			hInfo = findByName(holiday.getName());
			// A match on the entry's own id is allowed, so an update that keeps its name or date
			// is not counted as a clash.
			if (hInfo != null && !hInfo.getId().equals(holiday.getId())) {
					throw new CompletionException(FailureReason.INVALID, E_DUP_NAME);
			}
			hInfo = findByDate(holiday.getDateAsLong());
			if (hInfo != null
					&& !hInfo.getId().equals(holiday.getId())) {
					throw new CompletionException(FailureReason.INVALID, E_DUP_DATE);
			}
			holidaysDao.save(holiday);
			appCtx.post(new PolicyArtifactChangeEvent(Type.HOLIDAY_UPDATED, 
					existingDate + ";" + holiday.getFormattedDate())); 
		} else {
			// Entry is not found in the DB. So, no point in updating.
			logger.error(
					"Holiday entry with name - {} and date - {} is not found in db for updation",
					holiday.getName(), holiday.getFormattedDate());
			throw new CompletionException(FailureReason.INVALID, "Holiday entry not found");
		}
	}
	
	@Override
	public RangeSet<Long> holidays() {
		// Each holiday adds its dateAsRange(), and TreeRangeSet coalesces connected ranges, so
		// touching ranges become one; an empty store yields an empty set.
		List<HolidayInfo> holLst = loadAll();
		RangeSet<Long> holRange = TreeRangeSet.create();
		for (HolidayInfo hInfo : holLst) {
			holRange.add(hInfo.dateAsRange());
		}
		return holRange;
	}
	
	/**
	 * Fetching the holiday based on name, returns null if no matching entry found
	 * @param name
	 * @return
	 */
	private HolidayInfo findByName(String name) {
		HolidayInfo hInfo = null;
		// This is a linear scan that returns the first entry whose name equals the argument, or
		// null when none does.
		List<HolidayInfo> holList = holidaysDao.findAll();
		for (HolidayInfo hol : holList) {
			if (hol.getName().equals(name)) {
				hInfo = hol;
				break;
			}
		}
		return hInfo;
	}

	/**
	 * Fetching the holiday based on date, returns null if no matching entry found
	 * @param date
	 * @return
	 */
	private HolidayInfo findByDate(long date) {
		HolidayInfo hInfo = null;
		List<HolidayInfo> holList = holidaysDao.findAll();
		for (HolidayInfo hol : holList) {
			// Exact long equality, so entries match only when their getDateAsLong() values are
			// identical.
			if (hol.getDateAsLong() == date) {
				hInfo = hol;
				break;
			}
		}
		return hInfo;
	}

	/**
	 * Binds app context
	 * @param appCtx
	 */
	protected void bindAppCtx(ApplicationContext appCtx) {
		this.appCtx = appCtx;
	}

	/**
	 * Unbinds app context
	 * @param context
	 */
	protected void unbindAppCtx(ApplicationContext context) {
		// The field is cleared only when the context being unbound is the one held, so a late
		// unbind of an older context keeps a newer binding.
		if (this.appCtx == context) {
			this.appCtx = null;
		}
	}

}
