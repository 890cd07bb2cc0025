package com.obrovik.usdk.listener;

import com.obrovik.usdk.bean.ReadTag;

/** Receives the tags of an inventory, then its end. */
public interface DataCallback {
    void onInventoryTag(ReadTag tag);

    void onInventoryTagEnd();
}
