/*
 * Keeps at most three bitmaps keyed by int, with key -1 marking an empty slot. recycleBitmap
 * recycles a bitmap only when no occupied slot holds it, so callers can hand back any bitmap
 * without freeing a cached one. Every public method synchronizes on the cache.
 */
package com.garverix;

import android.graphics.Bitmap;

final class BitmapCache implements com.calnelio.BitmapRecycler {

    private final Slot[] slots = new Slot[3];

    public BitmapCache() {
        for (int index = 0; index < slots.length; index++) {
            slots[index] = new Slot();
        }
    }

    private Slot findSlot(int key) {
        for (Slot slot : slots) {
            if (key == slot.key) return slot;
        }
        return null;
    }

    public synchronized Bitmap getBitmap(int key) {
        final Slot slot = findSlot(key);
        return slot != null ? slot.bitmap : null;
    }

    @Override
    public synchronized void recycleBitmap(Bitmap bitmap) {
        for (Slot slot : slots) {
            if (slot.key == -1) continue;
            
            if (slot.bitmap == bitmap) return;
        }

        bitmap.recycle();
    }

    public synchronized boolean hasBitmap(int key) {
        return findSlot(key) != null;
    }    

    /**
     * A key already present keeps its old bitmap. Otherwise the new bitmap goes into the first
     * empty slot or else the slot whose key is furthest away. Example: keys 4, 5, 6 and new key 9
     * give distances 5, 4, 3, so key 4's bitmap is recycled and replaced.
     */
    public synchronized void putBitmap(int key, Bitmap value) {
        Slot slot = findSlot(key);
        if (slot != null) return;

        int max = -1;
        Slot replace = null;
        for (Slot existSlot : slots) {
            // First choose the empty slot.
            if (existSlot.key == -1) {
                replace = existSlot;
                break;
            }
            // choose the max distance slot to the key.
            int distance = Math.abs(key - existSlot.key);
            // Strict comparison means that on equal distances the earlier slot is chosen.
            if (distance > max) {
                max = distance;
                replace = existSlot;
            }
        }

        if (replace.bitmap != null) replace.bitmap.recycle();
        replace.key = key;
        replace.bitmap = value;
    }

    public synchronized void clear() {
        for (Slot slot : slots) {
            if (slot.bitmap != null) slot.bitmap.recycle();
            slot.reset();
        }
    }

    /** One place of the cache; key -1 marks it empty. */
    private static final class Slot {
        int key = -1;
        Bitmap bitmap = null;

        void reset() {
            key = -1;
            bitmap = null;
        }
    }
}
