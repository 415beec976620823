/*
 * Base for objects that notify listeners: keeps a list of callback objects, adds each at most
 * once, removes on request, and synchronizes both operations on the instance.
 */
package com.privetix.happycam.domain;

import java.util.ArrayList;
import java.util.List;

public abstract class AbsObject {
    ////这里有多线程锁了,必须用到synchronized关键字
    protected List<Object> callbackList = new ArrayList<Object>();

    public synchronized void addCallBack(Object callback) {
        if (!callbackList.contains(callback))
            callbackList.add(callback);
    }

    public synchronized boolean removeCallBack(Object callback) {
        return callbackList.remove(callback);
    }
}
