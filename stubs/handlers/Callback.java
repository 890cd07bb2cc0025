package handlers;

/** Stand-in for a Firebase callback type (not served); the code calls none of its members. */
public interface Callback {
}
