/*
 * Implements the option-items contract without adding any members.
 */
package app.account.api;

import app.account.model.OptionContract;

public class OptionApi implements OptionContract {
}
