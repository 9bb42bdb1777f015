/*
 * Converts the audit user list to and from JSON for the config store, using the mapper inherited
 * from JsonHelper. serialize writes through toJson and logs the count. deserialize reads a JSON
 * array back into a List of String.
 */
package com.hp.sdn.app.sentinel.audit;

import com.fasterxml.jackson.databind.JavaType;
import com.hp.sdn.app.sentinel.json.JsonHelper;
import com.hp.sdn.app.sentinel.serializer.Serializer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AuditUsersDBSerializer extends JsonHelper implements Serializer<List<String>> {

    /**
     * File name under which AuditUserManager asks the application context for its store.
     */
    public static final String AUDIT_USER_FILE = "auditUsers.json";

    private static final Logger LOG = LoggerFactory.getLogger(AuditUsersDBSerializer.class);

    @Override
    @edu.umd.cs.findbugs.annotations.SuppressWarnings("SIC_INNER_SHOULD_BE_STATIC_ANON")
    public void serialize(final List<String> entries, final OutputStream out) throws IOException {
        toJson(entries, out);
        LOG.debug("{} Audit users  entries have been saved.", entries.size());
    }

    @Override
    @edu.umd.cs.findbugs.annotations.SuppressWarnings("SIC_INNER_SHOULD_BE_STATIC_ANON")
    public List<String> deserialize(final InputStream in) throws IOException {
        // The element type is built explicitly because List.class alone cannot carry the String
        // parameter.
        JavaType params = getMapper().getTypeFactory().constructCollectionType(List.class, String.class);
        List<String> jsonList  = getMapper().readValue(in, params);
        LOG.debug("{} Audit users entries have been uploaded.", jsonList.size());
        return  jsonList;
    }
}
