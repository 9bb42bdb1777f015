// Stand-in for the controller's configuration helpers (com.hp.sdn.misc.Validator): says whether a
// configured value is acceptable.
package com.hp.sdn.misc;

public interface Validator<T> {

    boolean isValid(T value);
}
