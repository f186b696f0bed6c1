package app.auth.response;

public class CallbackRegistry {

    /**
     * A single shared instance, created when InstanceHolder is first loaded.
     */
    public static class InstanceHolder {
        public static CallbackRegistry instance = new CallbackRegistry();
    }
}
