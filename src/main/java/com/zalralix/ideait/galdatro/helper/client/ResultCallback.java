/*
 * Delivers an outcome as either a success string or an error string.
 */
package com.zalralix.ideait.galdatro.helper.client;

public interface ResultCallback {

    void onSuccess(String result);

    void onError(String error);
}
