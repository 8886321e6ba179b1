package app.ads.js;

/** An event raised by an ad page's script. */
public class JsEvent {
}
