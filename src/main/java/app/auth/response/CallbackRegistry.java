package app.auth.response;

import java.util.HashMap;

public class CallbackRegistry {

    /**
     * A single shared instance, created when InstanceHolder is first loaded.
     */
    public static class InstanceHolder {
        public static CallbackRegistry instance = new CallbackRegistry();
    }
    
    public CallbackRegistry() {
        new HashMap<>();
    }
}
