/*
 * Single-method interface that supplies an untyped value on each get call.
 */
package app.provider;

public interface ValueProvider {
    public Object get();
}
