/*
 * Holds the action name used for the account-changed broadcast.
 */
package app.account.event;

public class EventType {
    public static final String ACCOUNT_CHANGED = "com.transsion.xuanniao.account.ACCOUNT_CHANGED";
}
