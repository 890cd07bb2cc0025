/*
 * Interface for objects that supply a ProvidedComponent through getProvider.
 */
package app.mqtt;

public interface ProviderOwner {
    public ProvidedComponent getProvider();
}
