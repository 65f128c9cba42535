/*
 * Reports an outcome: onSuccess receives a T, onError an E.
 */
package com.zenbenex.cbline.talk_engine.model;

public interface CallbackBase<T,E> {
    void onSuccess(T result);

    void onError(E error);
}
