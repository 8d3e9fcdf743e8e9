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


    public static String getUniqueID(Context context) {
        String sc = "";
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            if (getNumber(context) == 14) {
                String iemi = getImeiOrMeid(context);
                if (iemi != null && iemi.length() > 0) {
                    sc += "|" + iemi;
                }
            } else if (getNumber(context) == 15) {
                String iemi = getImeiOrMeid(context);
                if (iemi != null && iemi.length() > 0) {
                    sc += "|" + iemi;
                }
            }
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Map map = getImeiAndMeid(context);
            String imei1 = (String) map.get("imei1");
            if (imei1 != null && imei1.length() > 0) {
                sc += "|" + imei1;
            }

            String imei2 = (String) map.get("imei2");
            if (imei2 != null && imei2.length() > 0) {
                sc += "|" + imei2;
            }

            String meid = (String) map.get("meid");
            if (meid != null && meid.length() > 0) {
                sc += "|" + meid;
            }
        }

        String sn = getSn(context);
        if (sn != null && sn.length() > 0) {
            sc += "|" + sn;
        }

        String systemModel = getSystemModel();
        if (systemModel != null && systemModel.length() > 0) {
            sc += "|" + systemModel;
        }

        String systemVersion = getSystemVersion();
        if (systemVersion != null && systemVersion.length() > 0) {
            sc += "|" + systemVersion;
        }
        if (sc == null || sc.length() <= 0) {
            sc = UUID.randomUUID().toString();
        }
        return sc;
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
            String imei = tm.getDeviceId();
            return imei;
        }
        return null;
    }

    public static int getNumber(Context context) {
        String iemi = getImeiOrMeid(context);
        long m = 0;
        if (iemi != null)
            m = Long.parseLong(getImeiOrMeid(context).trim(), 16);
        int i = 0;
        while (m > 0) {
            m = m / 16;
            i++;
        }
        return i;
    }

    public static Map getImeiAndMeid(Context context) {
        Map map = new HashMap();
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
                String[] iemis = imei1.split(",");
                if (iemis != null && iemis.length > 0) {
                    map.put("imei1", iemis[0]);
                    if (iemis.length > 1) {
                        map.put("imei2", iemis[1]);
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
