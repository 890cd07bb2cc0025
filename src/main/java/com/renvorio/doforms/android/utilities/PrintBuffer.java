/*
 * Fixed-capacity first-in, first-out ring buffer. push writes at indexIn and pop reads at
 * indexOut, both wrapping modulo the capacity, while count tracks how many slots are in use; when
 * full, push drops the oldest item instead of failing.
 */
package com.renvorio.doforms.android.utilities;

import android.util.Log;

import java.util.Arrays;

public class PrintBuffer<T> {

    private static final String TAG = PrintBuffer.class.getSimpleName();

    private T[] buffer;
    private int count = 0;
    private int indexOut = 0;
    private int indexIn = 0;

    @SuppressWarnings("unchecked")
    public PrintBuffer(int size){
        // The capacity must be at least 1, since every index step takes % buffer.length.
        this.buffer = (T[]) new Object[size];
    }

    public boolean isEmpty(){
        if (count == 0) {
            return true;
        } else {
            return false;
        }
    }

    public boolean isFull(){
        if (count == buffer.length) {
            return true;
        } else {
            return false;
        }
    }

    public int size() {
        return count;
    }

    public void clear() {
        // The count, both indices and all stored references are reset.
        count = 0;
        indexIn = 0;
        indexOut = 0;
        Arrays.fill(buffer, null);
    }

    public void push(T item){

        if (count == buffer.length) {
            Log.i(TAG, "push buffer overflow");
            // Full: the oldest item's slot is about to be overwritten, so the read index skips
            // past it. With capacity 3 after pushing a, b and c, pushing d puts it in slot 0,
            // moves indexOut to 1, and pop then returns b.
            indexOut = (indexOut + 1) % buffer.length;
        }

        buffer[indexIn] = item;
        indexIn = (indexIn + 1) % buffer.length;

        // keep count from exceeding the capacity
        if (count++ == buffer.length) {
            count = buffer.length;
        }

        Log.i(TAG, "push indexIn: " + indexIn);
    }

    public T pop() {
        if (isEmpty()) {
            Log.i(TAG, "pop buffer pop underflow");
        }

        T item = buffer[indexOut];
        // The slot is cleared so the buffer no longer holds a reference to the item handed out.
        buffer[indexOut] = null;

        // keep count from going below zero
        if (count-- == 0) {
            count = 0;
        }

        indexOut = (indexOut + 1) % buffer.length;

        Log.i(TAG, "pop indexOut: " + indexOut);

        return item;
    }

    /**
     * Returns the oldest item without removing it or moving any index.
     */
    public T next() {
        if (isEmpty()) {
            Log.i(TAG, "next buffer next underflow");
        }

        Log.i(TAG, "next indexOut: " + indexOut);

        return buffer[indexOut];
    }

    public boolean contains(T item) {
        if (item == null) return false;

        // Scans every slot, in use or not, and the given item's equals decides a match.
        for (T i : buffer) {
            if (item.equals(i)) return true;
        }

        return false;
    }
}
