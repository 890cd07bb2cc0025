package com.obrovik.usdk.io.constant;

/** Defaults of the grip protocol. */
public final class DefConsts {
    /** The inventory scene mode used until one is set. */
    public static final int DEF_SCENE_MODE = 0;

    private DefConsts() {
    }
}
