/*
 * Matches Guice type literals that equal the base type or are subtypes of it; GuiceInjector uses
 * it to pick out AutoStartService implementations.
 */
package com.hp.sdn.app.sentinel.guice;

import com.google.inject.TypeLiteral;
import com.google.inject.matcher.AbstractMatcher;

public class GuiceSubclassMatcher<T extends TypeLiteral<?>> extends AbstractMatcher<T> {

    private final TypeLiteral<?> baseType;

    public GuiceSubclassMatcher(Class<?> base) {
        this.baseType = TypeLiteral.get(base);
    }

    @Override
    public boolean matches(T type) {
        return typeIsSubtypeOf(type, baseType);
    }

    private boolean typeIsSubtypeOf(TypeLiteral<?> subtype, TypeLiteral<?> supertype) {
        if (subtype.equals(supertype)) {
            return true;
        }
        // Raw-class assignability is checked first; for a non-generic base such as
        // AutoStartService, the supertype resolved from the subtype equals the base, so the next
        // check passes.
        Class<?> superRawType = supertype.getRawType();
        Class<?> subRawType = subtype.getRawType();
        if (!superRawType.isAssignableFrom(subRawType)) {
            return false;
        }
        // the resolved supertype of subtype must equal supertype, including type arguments
        if (!supertype.equals(subtype.getSupertype(superRawType))) {
            return false;
        }
        return true;
    }
}
