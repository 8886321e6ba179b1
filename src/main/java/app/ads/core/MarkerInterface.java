package app.ads.core;

/**
 * 标记接口
 */
public interface MarkerInterface {
    // 标记接口，无方法
}
