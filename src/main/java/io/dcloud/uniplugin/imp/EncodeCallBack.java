/*
 * Declares success and failure notifications, neither taking arguments.
 */
package io.dcloud.uniplugin.imp;

public interface EncodeCallBack {
    public void success();
    public void fail();
}
