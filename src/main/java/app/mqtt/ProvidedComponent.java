package app.mqtt;

/**
 * A component a ProviderOwner hands out; callers cast it to the provider type they expect.
 */
public interface ProvidedComponent {
}
