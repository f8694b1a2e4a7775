/*
 * Both methods do nothing, so subclasses override only the outcomes they need.
 */
package com.common.core.listener;

public class ApiCallback {
    public void onSuccess(int id, Object data, String message) {
    }

    public void onError(int id, String message) {
    }
}
