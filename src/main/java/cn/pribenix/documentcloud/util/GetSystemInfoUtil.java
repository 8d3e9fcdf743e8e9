/*
 * Builds a device identifier by joining hardware IDs from the telephony service and system
 * properties with the build model and display string. getUniqueID picks the ID source by API
 * level: before Lollipop it reads the single device ID and keeps it only when getDeviceIdLength
 * reports 14 or 15, and from Lollipop on it uses the map from getImeiAndMeid.
 */
package cn.pribenix.documentcloud.util;

import android.content.Context;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class GetSystemInfoUtil {


    /**
     * Each non-empty part is appended after a "|", so a result looks like
     * "|imei1|imei2|meid|serial|model|display" with absent parts left out. Only when every part is
     * empty does it fall back to a random UUID, which then differs on each call.
     */
    public static String getUniqueID(Context context) {
        String uniqueID = "";
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            // Both accepted lengths append the same value; any other length, including 0 for a
            // null ID, adds nothing.
            if (getDeviceIdLength(context) == 14) {
                String imei = getImeiOrMeid(context);
                if (imei != null && imei.length() > 0) {
                    uniqueID += "|" + imei;
                }
            } else if (getDeviceIdLength(context) == 15) {
                String imei = getImeiOrMeid(context);
                if (imei != null && imei.length() > 0) {
                    uniqueID += "|" + imei;
                }
            }
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Map<String, String> map = getImeiAndMeid(context);
            String imei1 = map.get("imei1");
            if (imei1 != null && imei1.length() > 0) {
                uniqueID += "|" + imei1;
            }

            String imei2 = map.get("imei2");
            if (imei2 != null && imei2.length() > 0) {
                uniqueID += "|" + imei2;
            }

            String meid = map.get("meid");
            if (meid != null && meid.length() > 0) {
                uniqueID += "|" + meid;
            }
        }

        String sn = getSn(context);
        if (sn != null && sn.length() > 0) {
            uniqueID += "|" + sn;
        }

        String systemModel = getSystemModel();
        if (systemModel != null && systemModel.length() > 0) {
            uniqueID += "|" + systemModel;
        }

        String systemVersion = getSystemVersion();
        if (systemVersion != null && systemVersion.length() > 0) {
            uniqueID += "|" + systemVersion;
        }
        if (uniqueID == null || uniqueID.length() <= 0) {
            uniqueID = UUID.randomUUID().toString();
        }
        return uniqueID;
    }

    public static String getSystemVersion() {
        return Build.DISPLAY;
    }

    public static String getSystemModel() {
        return Build.MODEL;
    }

    public static String getDeviceBrand() {
        return Build.BRAND;
    }

    /**
     * Calls the hidden static SystemProperties.get(String) through reflection for "ro.serialno".
     * Any failure yields null, which getUniqueID skips.
     */
    public static String getSn(Context context) {
        String serialNumber = null;
        try {
            Class<?> c = Class.forName("android.os.SystemProperties");
            Method get = c.getMethod("get", String.class);
            serialNumber = (String) get.invoke(c, "ro.serialno");
        } catch (Throwable ignored) {
        }
        return serialNumber;
    }

    public static String getImeiOrMeid(Context context) {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null) {
            return tm.getDeviceId();
        }
        return null;
    }

    /**
     * Parses the ID as base 16 and counts divisions by 16 until zero, which gives its hex digit
     * count without leading zeros. For "35", m goes 53, 3, 0, giving 2. A null ID gives 0, and a
     * non-hex ID makes Long.parseLong throw NumberFormatException.
     */
    public static int getDeviceIdLength(Context context) {
        String imei = getImeiOrMeid(context);
        long m = 0;
        if (imei != null)
            m = Long.parseLong(imei.trim(), 16);
        int i = 0;
        while (m > 0) {
            m = m / 16;
            i++;
        }
        return i;
    }

    /**
     * A comma-separated IMEI property fills imei1 and imei2 from its first two entries. A missing
     * second entry, an empty property, or one that splits to nothing (such as ",") falls back to
     * getDeviceId for slots 0 and 1. Any throwable stops filling, so the map may be partial or
     * empty.
     */
    public static Map<String, String> getImeiAndMeid(Context context) {
        Map<String, String> map = new HashMap<String, String>();
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String imei1 = null;
        String meid = null;
        Class<?> systemPropertyClazz = null;
        try {
            systemPropertyClazz = Class.forName("android.os.SystemProperties");
            Method getMethod = systemPropertyClazz.getMethod("get", new Class[]{String.class, String.class});
            imei1 = (String) getMethod.invoke(null, "ril.gsm.imei", "");
            meid = (String) getMethod.invoke(null, "ril.cdma.meid", "");
            map.put("meid", meid);
            if (TextUtils.isEmpty(imei1)) {
                map.put("imei1", telephonyManager.getDeviceId(0));
                map.put("imei2", telephonyManager.getDeviceId(1));
            } else {
                String[] imeis = imei1.split(",");
                if (imeis != null && imeis.length > 0) {
                    map.put("imei1", imeis[0]);
                    if (imeis.length > 1) {
                        map.put("imei2", imeis[1]);
                    } else {
                        map.put("imei2", telephonyManager.getDeviceId(1));
                    }
                } else {
                    map.put("imei1", telephonyManager.getDeviceId(0));
                    map.put("imei2", telephonyManager.getDeviceId(1));
                }
            }
        } catch (Throwable ignored) {
        }
        return map;
    }
}
