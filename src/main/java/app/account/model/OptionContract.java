package app.account.model;

/**
 * The source of the user center's option items.
 */
public interface OptionContract {
}
