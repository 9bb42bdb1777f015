/*
 * Lets callers find, list, add, modify and delete entries of one type. Every method declares
 * ConnectionException, so a failed store call must be handled on each operation. delete needs only
 * the id.
 */
package com.hp.sdn.app.sentinel.model;

import com.netflix.astyanax.connectionpool.exceptions.ConnectionException;

import java.util.List;

/**
 * Persistent store of entries looked up by id or name.
 */
public interface DataStore<T> {

    T findById(String id) throws ConnectionException;

    T findByName(String name) throws ConnectionException;

    List<T> getEntryList() throws ConnectionException;

    void add(T entry) throws ConnectionException;

    void modify(T entry) throws ConnectionException;

    void delete(String id) throws ConnectionException;
}
