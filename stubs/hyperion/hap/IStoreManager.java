package hyperion.hap;

/**
 * Stand-in for the host's key-value store.
 */
public interface IStoreManager {
    void saveString(String key, String value);

    String getString(String key);
}
