package app.ads.core;

/** Parameters of an ad material load. */
public class MaterialParam {
}
