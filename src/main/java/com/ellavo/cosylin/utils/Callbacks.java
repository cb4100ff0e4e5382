package com.ellavo.cosylin.utils;

/**
 * Holder of small callback interfaces.
 */
public interface Callbacks {

    /**
     * onYes gets a non-empty value, onNo an empty one.
     */
    interface EmptyCallback<T> {
        void onYes(T t);

        void onNo(T t);
    }
}
