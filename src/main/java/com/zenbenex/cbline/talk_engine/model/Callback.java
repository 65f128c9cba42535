/*
 * Narrows CallbackBase so errors always arrive as a RequestError.
 */
package com.zenbenex.cbline.talk_engine.model;

public interface Callback<T> extends CallbackBase<T, RequestError> {
}
