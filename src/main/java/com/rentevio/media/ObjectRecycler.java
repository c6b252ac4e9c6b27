package com.rentevio.media;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

/**
 * 对象回收者
 */
public abstract class ObjectRecycler<T> {
    private static final int DEFAULT_MAX_SIZE = 16;
    private int maxSize = DEFAULT_MAX_SIZE;
    private List<T> bufferList;

    /**
     * @param maxCount 指定最多可以存放的数量
     */
    public ObjectRecycler(int maxCount) {
        // A non-positive count keeps the default of 16.
        if (maxCount > 0) {
            this.maxSize = maxCount;
        }
        this.bufferList = Collections.synchronizedList(new LinkedList<>());
    }

    public ObjectRecycler() {
        this(DEFAULT_MAX_SIZE);
    }

    /**
     * 回收对象
     */
    public void recycle(T obj) {
        // Objects beyond maxSize are dropped and left to garbage collection.
        if (bufferList.size() < maxSize) {
            bufferList.add(obj);
        }
    }

    /**
     * 提供对象
     */
    public T obtainBuffer() {
        T buf;
        // Recycled objects come back as they were left. newInstance() is used only when the pool
        // is empty.
        // The list's own lock makes the check and the removal one step.
        synchronized (bufferList) {
            if (bufferList.size() > 0) {
                buf = bufferList.remove(0);
            } else {
                buf = newInstance();
            }
        }
        return buf;
    }

    public void clear() {
        this.bufferList.clear();
    }

    public abstract T newInstance();
}
