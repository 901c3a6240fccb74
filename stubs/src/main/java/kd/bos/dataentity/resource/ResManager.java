// Stand-in for the Kingdee platform's ResManager: returns the given (Chinese) text, formatted with its params.
package kd.bos.dataentity.resource;

public final class ResManager {

    private ResManager() {
    }

    /**
     * Ignores key and project, unlike the platform, which looks the text up by them.
     */
    public static String loadKDString(String text, String key, String project, Object... params) {
        return params.length == 0 ? text : String.format(text, params);
    }

    public static String loadResFormat(String text, String key, String project, Object... params) {
        return loadKDString(text, key, project, params);
    }
}
