/*
 * Paths relative to the base URL; ServerRequest appends them to build the request URL.
 */
package linking;

public enum RequestPath {
    GetApp("v1/app");

    private final String path;

    RequestPath(String path) {
        this.path = path;
    }

    public String getPath() {
        return path;
    }
}
