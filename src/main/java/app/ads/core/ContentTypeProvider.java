/*
 * Declares one method that returns a content type string.
 */
package app.ads.core;

public interface ContentTypeProvider {
    String getContentType();
}
