/*
 * Reports whether a class can be loaded by name with Class.forName, logging the outcome. Only
 * ClassNotFoundException maps to false, so other loading or initialization errors propagate to the
 * caller.
 */
package app.ads.core;

public class OmsdkCheckUtil {

    public static boolean isClassAvailable(String className) {
        try {
            Class.forName(className);
            AppLog.info("OMSDKCheckUtil", className);
            return true;
        } catch (ClassNotFoundException e) {
            AppLog.info("OMSDKCheckUtil", className + " is not avaliable");
            return false;
        }
    }
}
