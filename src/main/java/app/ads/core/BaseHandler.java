/*
 * Empty abstract base that only binds subclasses to AdHandler.
 */
package app.ads.core;

abstract class BaseHandler implements AdHandler {

}
