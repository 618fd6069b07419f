/*
 * Hands out reusable objects while letting at most two be out at once. A fair semaphore with two
 * permits guards a queue of idle objects. A caller takes a permit first and then reuses a queued
 * object, or has the subclass's create build one when the queue is empty. Returning an object puts
 * it back in the queue and frees a permit.
 */
package io.dcloud.uniplugin.entity;

import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

public abstract class BasePool<T> {

    private ConcurrentLinkedQueue<T> pool;

    private Semaphore semaphore;

    public BasePool(){
        pool = new ConcurrentLinkedQueue<>();
        // Fairness grants blocked callers their permits in the order they started waiting.
        semaphore = new Semaphore(2, true);
    }

    protected abstract T create();

    /**
     * 获取对象
     */
    public T acquire(){
        try {
            semaphore.acquire();
        } catch (InterruptedException e) {
            // Interruption is rethrown unchecked, so callers of either acquire see no checked
            // exception.
            throw new RuntimeException(e);
        }
        return getFromPool();
    }
    /**
     * 获取对象
     * @param timeout 等待时间
     * @param timeUnit 单位 秒，豪秒等
     */
    public T acquire(long timeout, TimeUnit timeUnit){
        try {
            if (semaphore.tryAcquire(timeout, timeUnit)) {
                return getFromPool();
            }
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
       // If no permit frees up within the timeout, null comes back and no object is taken, so
       // callers must check for null.
       return null;
    }

    /**
     * 释放对象
     * @param obj
     */
    public void release(T obj){
        // A null object is neither queued nor credited with a permit.
        if(addToPool(obj)){
            semaphore.release();
        }
    }
    private T getFromPool(){
        T obj = pool.poll();
        if (obj == null) {
            obj = create();
        }
        return obj;
    }
    private boolean addToPool(T obj){
        return obj != null && pool.offer(obj);
    }

}
