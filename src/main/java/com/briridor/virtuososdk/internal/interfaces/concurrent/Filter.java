/*
 * A single-method function that maps an argument to a result.
 */
package com.briridor.virtuososdk.internal.interfaces.concurrent;

public interface Filter<TResult,TArgs> {
    TResult apply(TArgs arg0);

}
