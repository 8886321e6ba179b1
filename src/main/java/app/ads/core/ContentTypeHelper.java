package app.ads.core;

/** The kind of an ad's content type: 2 for a web page, 1 for anything else. */
public class ContentTypeHelper {
    public static int getType(String contentType) {
        return contentType != null && contentType.startsWith("text/html") ? 2 : 1;
    }
}
