package app.auth.sdk;

/**
 * One request's session: its id goes into every wrapped request, and verifyId carries the id of
 * a verification step (password or code) that the request answers.
 */
public class AuthSession {
    public final String sessionId;
    public String verifyId;

    public AuthSession(String sessionId) {
        this.sessionId = sessionId;
    }

    public String getSessionId() {
        return sessionId;
    }
}
