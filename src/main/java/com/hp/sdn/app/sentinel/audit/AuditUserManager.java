/*
 * Keeps a persisted list of audit user names and serves it as an OSGi component. On activation it
 * gets a store from the application context, keyed by the serializer and file name, loads the list
 * synchronously, and uses an empty list if the load returns null. addUser appends a name only when
 * it is absent and writes the whole list back, while getAuditUsers copies the list into a JSON
 * array. Both methods are synchronized on the instance and share the in-memory list.
 */
package com.hp.sdn.app.sentinel.audit;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.hp.sdn.app.sentinel.api.user.AuditUserService;
import com.hp.sdn.app.sentinel.config.AsyncConfigStore;
import com.hp.sdn.app.sentinel.svcs.app.ApplicationContext;

import java.util.ArrayList;
import java.util.List;

import org.apache.felix.scr.annotations.Activate;
import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.Service;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component
@Service
public class AuditUserManager implements AuditUserService{
    private static final Logger log = LoggerFactory.getLogger(AuditUserManager.class);
    /**
     * Set by activate or by the store-taking constructor; addUser and getAuditUsers dereference
     * it, so calling either before one of those throws NullPointerException.
     */
    List<String> userList;


    @Reference
    volatile ApplicationContext appCtx;

    private AsyncConfigStore<List<String>> store;
    private final ObjectMapper mapper = new ObjectMapper();

    public AuditUserManager(){
    }

    /**
     *
     * @param mockedStore The store that an alternative mock store would be used..
     */
    AuditUserManager(final AsyncConfigStore<List<String>> mockedStore) {
        // This path skips activate, so appCtx is never used and the list starts empty instead of
        // being loaded.
        this.store = mockedStore;
        this.userList = new ArrayList<> ();
    }

    @Activate
    protected void activate() throws Exception {
        store  = appCtx.getStore(new AuditUsersDBSerializer() , AuditUsersDBSerializer.AUDIT_USER_FILE);

        try{
            userList  = store.loadSync();

        }catch (Exception e){
           log.error("Could not read users." , e );
           // Rethrowing makes activation fail instead of leaving the component running without a
           // list.
           throw e;
        }
        // Covers a load that returned null (nothing stored yet), so addUser and getAuditUsers
        // find a list after activation.
        if(null == userList) userList = new ArrayList<> ();
        log.info("AuditUserManager activated");
    }


    public synchronized void addUser(String user) {

        // A name already present is ignored and triggers no save.
        if(!userList.contains(user)){
            userList.add(user);
            try{
                store.saveSync(userList);
            }catch(Exception e){
                // A failed save is only logged, so the name stays in memory while the stored copy
                // lacks it.
                log.error("Could not save users."  , e);
            }

        }
    }

    public synchronized JsonNode getAuditUsers() {
        ArrayNode users = mapper.createArrayNode();
        for(String user : userList){
            users.add(user);
        }
        return users;

    }

     /**
      * Package-private and returns the live list rather than a copy.
      */
     List<String> userList(){
        return userList;
    }

    protected void bindAppCtx(ApplicationContext appCtx){
        this.appCtx = appCtx;
    }

    protected void unbindAppCtx(ApplicationContext context) {
        // Clears the reference only when the departing context is the one held, so a late unbind
        // of a replaced context keeps the newer one.
        if(this.appCtx == context)   {
            this.appCtx = null;
        }
    }
}
