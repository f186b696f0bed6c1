package app.account.api;

/**
 * The emergency contact requests' model; the presenters send them themselves.
 */
public class ContactRequester {
}
