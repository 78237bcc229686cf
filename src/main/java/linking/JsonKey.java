package linking;

// Keys of the link config.
public enum JsonKey {
    URIScheme("uri_scheme"),
    AppLinks("app_links");

    private final String key;

    JsonKey(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }
}
