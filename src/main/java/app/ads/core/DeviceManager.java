/*
 * Picks one DeviceAdapter by probing the manufacturer, the brand, a channel system property and
 * vendor SDK fields, and offers those probes as static checks. getInstance runs the checks in a
 * fixed order under a lock and keeps the first adapter it chooses. The Huawei phone, Huawei device
 * and Honor 6+ checks save their answers in DeviceFlagStore as strings and reuse them, so the
 * system is probed only while no value is stored. The channel and vendor checks run again on every
 * call.
 */
package app.ads.core;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import com.huawei.openalliance.ad.ppskit.utils.DeviceFlagStore;
import com.huawei.openalliance.ad.ppskit.utils.SystemUtil;

/**
 * 设备管理器 — 按设备类型选择设备适配实现
 *
 * 识别逻辑:
 * 1. 华为设备(非荣耀6+) → HuaweiDeviceAdapter
 * 2. 荣耀6+ → HonorDeviceAdapter
 * 3. 渠道号以"02"开头(Droi) → DroiDeviceAdapter
 * 4. 默认 → DefaultDeviceAdapter
 */
public class DeviceManager {
    /**
     * Volatile, so a thread that skips the lock in the double-checked getInstance sees a fully
     * published adapter.
     */
    private static volatile DeviceAdapter instance;
    private static final byte[] lock = new byte[0];

    public static DeviceAdapter getInstance(Context context) {
        if (instance == null) {
            synchronized (lock) {
                if (instance == null) {
                    // The order matters. isHuaweiDevice already excludes Honor 6+ phones, so those
                    // fall to the Honor branch, while older Honor phones get the Huawei adapter.
                    // Once set, the adapter is never chosen again, even when a different context
                    // is passed.
                    if (isHuaweiDevice(context)) {
                        instance = HuaweiDeviceAdapter.getInstance(context);
                    } else if (isHonor6UpPhone(context)) {
                        instance = HonorDeviceAdapter.getInstance(context);
                    } else if (isDroiChannel()) {
                        instance = DroiDeviceAdapter.getInstance(context);
                    } else {
                        instance = DefaultDeviceAdapter.getInstance(context);
                    }
                }
            }
        }
        return instance;
    }

    public static boolean isDroiChannel() {
        String channel = SystemUtil.getSystemProperty("ro.build.2b2c.partner.ext_channel");
        // A null or empty property gives false. For example, "0201" counts as Droi and "1020" does
        // not.
        boolean isDroi = !TextUtils.isEmpty(channel) && channel.startsWith("02");
        if (AppLog.isDebugEnabled()) {
            AppLog.debug("DeviceManager", "channel:%s", channel);
        }
        // The raw channel is logged only when debug logging is on, but the result is logged on
        // every call.
        AppLog.info("DeviceManager", "isDroi:%s", isDroi);
        return isDroi;
    }

    public static boolean isSpecialVendor() {
        return "Huanglong".equalsIgnoreCase(SystemUtil.getManufacturer()) ||
                "Minrray".equalsIgnoreCase(SystemUtil.getManufacturer()) ||
                "Hivendor".equalsIgnoreCase(SystemUtil.getManufacturer());
    }

    /**
     * True if any one of the three checks holds. Only the isHuaweiPhone part is served from the
     * cache.
     */
    public static boolean isSpecialDevice(Context context) {
        return isHuaweiPhone(context) || isDroiChannel() || isSpecialVendor();
    }

    /** 结果首次计算后缓存，之后直接读取缓存值 */
    public static boolean isHuaweiPhone(Context context) {
        boolean isHuawei = false;
        DeviceFlagStore dbml = DeviceFlagStore.getInstance(context);
        String cachedValue = dbml.getHuaweiPhoneFlag();
        // Any non-empty cached value other than "true" is read as false.
        if (!TextUtils.isEmpty(cachedValue)) {
            return TextUtils.equals(String.valueOf(true), cachedValue);
        }
        try {
            // Either the brand or the manufacturer is enough here, and Honor phones of every
            // version count as a match.
            if ("HUAWEI".equalsIgnoreCase(SystemUtil.getBrand()) ||
                    "HUAWEI".equalsIgnoreCase(SystemUtil.getManufacturer()) ||
                    "HONOR".equalsIgnoreCase(SystemUtil.getBrand()) ||
                    "HONOR".equalsIgnoreCase(SystemUtil.getManufacturer()) ||
                    "Minrray".equalsIgnoreCase(SystemUtil.getManufacturer()) ||
                    "Hivendor".equalsIgnoreCase(SystemUtil.getManufacturer()) ||
                    "Huanglong".equalsIgnoreCase(SystemUtil.getManufacturer())) {
                isHuawei = true;
            } else {
                // 品牌不匹配时，通过 EMUI SDK 版本判断
                Class<?> cls = Class.forName(BuildClassProvider.getInstance(context).getBuildExClassName());
                // Reads the static EMUI_SDK_INT field of the class named by BuildClassProvider. If
                // the class or field is missing, the exception is caught below and the result
                // stays false.
                int emuiVersion = ((Integer) cls.getDeclaredField("EMUI_SDK_INT").get(null)).intValue();
                isHuawei = emuiVersion > 0;
            }
        } catch (RuntimeException e) {
            AppLog.warn("DeviceManager", "isHuaweiPhone RuntimeException:" + e.getClass().getSimpleName());
        } catch (Throwable th) {
            AppLog.warn("DeviceManager", "isHuaweiPhone Error:" + th.getClass().getSimpleName());
        }
        // The result is cached even when it is a false left by a caught exception, so later calls
        // skip the probe.
        dbml.setHuaweiPhoneFlag(isHuawei);
        return isHuawei;
    }

    public static boolean isHuaweiDevice(Context context) {
        DeviceFlagStore dbml = DeviceFlagStore.getInstance(context);
        String cachedValue = dbml.getHuaweiDeviceFlag();
        if (!TextUtils.isEmpty(cachedValue)) {
            return TextUtils.equals(String.valueOf(true), cachedValue);
        } else {
            // Huawei-family phone minus Honor 6+. For example, an Honor phone on Android 12 with
            // Magic SDK 33 gives true && !true, which is false.
            boolean isHuawei = isHuaweiPhone(context) && !isHonor6UpPhone(context);
            dbml.setHuaweiDeviceFlag(isHuawei);
            return isHuawei;
        }
    }

    public static boolean isHonor6UpPhone(Context context) {
        DeviceFlagStore dbml = DeviceFlagStore.getInstance(context);
        String cachedValue = dbml.getHonor6UpPhoneFlag();
        if (!TextUtils.isEmpty(cachedValue)) {
            return TextUtils.equals(String.valueOf(true), cachedValue);
        } else {
            boolean isHonor6 = false;
            try {
                // All three conditions must hold. The Honor SDK field is read last, so that class
                // is touched only on Honor phones running API 31 or higher. If the class is
                // absent, the Throwable catch keeps the result false.
                isHonor6 = "HONOR".equalsIgnoreCase(SystemUtil.getManufacturer())
                        && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                        && com.hihonor.android.os.Build.VERSION.MAGIC_SDK_INT >= 33;
            } catch (Throwable th) {
                AppLog.warn("DeviceManager", "isHonor6UpPhone Error:" + th.getClass().getSimpleName());
            }
            dbml.setHonor6UpPhoneFlag(isHonor6);
            return isHonor6;
        }
    }

    public static boolean isHonorBrand(Context context) {
        String manufacturer = SystemUtil.getManufacturer();
        // Both the manufacturer and the brand must match, unlike isHuaweiPhone, where either one
        // is enough.
        String hardware = SystemUtil.getBrand();
        return "HONOR".equalsIgnoreCase(manufacturer) && "HONOR".equalsIgnoreCase(hardware);
    }

    public static boolean isHuaweiBrand(Context context) {
        String manufacturer = SystemUtil.getManufacturer();
        String hardware = SystemUtil.getBrand();
        return "HUAWEI".equalsIgnoreCase(manufacturer) && "HUAWEI".equalsIgnoreCase(hardware);
    }
}
