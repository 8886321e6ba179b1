package app.ads.core;

public class StubWindowCallback implements WindowStyler {
}
