/*
 * Converts the exception host table, a map from id to entry, to and from JSON. Serialize writes a
 * JSON array of id and proxy objects mapped lazily from the map values; deserialize reads that
 * array back and keys each rebuilt entry by its id.
 */
package com.hp.sdn.app.sentinel.bl.policy.impl;

import com.fasterxml.jackson.core.type.TypeReference;
import com.hp.sdn.app.sentinel.collections.FuncIterator;
import com.hp.sdn.app.sentinel.data.Func1NE;
import com.hp.sdn.app.sentinel.json.JsonHelper;
import com.hp.sdn.app.sentinel.resolver.ExceptionEntry;
import com.hp.sdn.app.sentinel.serializer.Serializer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class ExceptionEntryDBSerializer extends JsonHelper implements
		Serializer<HashMap<String, ExceptionEntry>> {
	private static final Logger LOG = LoggerFactory
			.getLogger(ExceptionEntryDBSerializer.class);

	/**
	 * JSON shape of one entry; the no-argument constructor lets the JSON mapper create instances
	 * before filling the fields.
	 */
	static final class ProxyEntryJsonRepr {
		public final String id;
		public final String proxy;

		ProxyEntryJsonRepr() {
			id = null;
			proxy = null;
		}

		ProxyEntryJsonRepr(ExceptionEntry entry) {
			this.id = entry.id;
			this.proxy = entry.proxy;
		}

		/**
		 * Rebuilding can throw UnknownHostException, which is an IOException and so leaves
		 * deserialize through its declared throws.
		 */
		ExceptionEntry toProxyEntry() throws UnknownHostException {
			return new ExceptionEntry(this.id,this.proxy);
		}
	}

	@Override
	public void serialize(HashMap<String, ExceptionEntry> entries,
			OutputStream out) throws IOException {
		toJson(FuncIterator.create(entries.values()).map(
				new Func1NE<ExceptionEntry, ProxyEntryJsonRepr>() {
					@edu.umd.cs.findbugs.annotations.SuppressWarnings("SIC_INNER_SHOULD_BE_STATIC_ANON")
					@Override
					public ProxyEntryJsonRepr apply(ExceptionEntry eentry) {
						return new ProxyEntryJsonRepr(eentry);
					}
				}), out);
		// The logged count is the map size, equal to the number of array elements written.
		LOG.debug("{} Exception host entries have been saved.", entries.size());
	}

	@edu.umd.cs.findbugs.annotations.SuppressWarnings("SIC_INNER_SHOULD_BE_STATIC_ANON")
	@Override
	public HashMap<String, ExceptionEntry> deserialize(InputStream in)
			throws IOException {
		final TypeReference<List<ProxyEntryJsonRepr>> typeRef = new TypeReference<List<ProxyEntryJsonRepr>>() {
		};
		// If two array elements share an id, the later one replaces the earlier in the resulting
		// map.
		List<ProxyEntryJsonRepr> jsonList = getMapper().readValue(in, typeRef);
		HashMap<String, ExceptionEntry> dataEntries = new HashMap<String, ExceptionEntry>();
		for (ProxyEntryJsonRepr e : jsonList) {
			dataEntries.put(e.id, e.toProxyEntry());

		}
		LOG.debug("{} Exception host entries have been uploaded.",
				dataEntries.size());
		return dataEntries;
	}
}
