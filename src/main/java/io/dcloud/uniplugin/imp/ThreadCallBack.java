/*
 * A Callable that stores the byte array given at construction; call returns null without reading
 * it.
 */
package io.dcloud.uniplugin.imp;

import java.util.concurrent.Callable;

public class ThreadCallBack implements Callable {
    byte[] data ;
    public ThreadCallBack(byte[] data){
        this.data = data;
    }
    @Override
    public Object call() throws Exception {
        return null;
    }
}
