package com.obrovik.usdk.io.utils;

/** A listener handed to the transport manager for tests of the link; it is only kept. */
public interface TestListener {
}
