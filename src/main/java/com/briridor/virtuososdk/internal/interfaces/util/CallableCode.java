package com.briridor.virtuososdk.internal.interfaces.util;

/**
 * This interface is used to support Java closure-like behaviour inside the SDK.
 */
public interface CallableCode<T> {

    /**
     * Implementors should implement arbitrary code and return the return value.
     *
     * @param params A variable list of arguments to the code.
     *
     * @return The return value of the code callable, which may be null if you use this for side effects.
     */
    T call(Object... params);
}
