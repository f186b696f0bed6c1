package app.auth.sdk;

/**
 * Gives the SDK the application context it stores its data under.
 */
public interface SdkContextProvider {
}
