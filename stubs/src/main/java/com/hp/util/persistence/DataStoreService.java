// Stand-in for the controller's data-store service: hands the application its database context.
package com.hp.util.persistence;

public interface DataStoreService<C> {

    C getContext();
}
