package app.service;

/** Stand-in for Play Core's factory of a client part (Play Core client internals, not served): a new one each call. */
public interface StringUtils {
    Object create();
}
