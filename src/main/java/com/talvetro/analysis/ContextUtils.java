/*
 * Static helpers that each read one device fact from Android system services, settings, Build or
 * the network interfaces, for SkyNetInternal's device row. They share no state, can be called in
 * any order, and read their fact fresh on every call. hasPermission is the gate that
 * getNetWorkType checks before it touches ConnectivityManager. getLocationJson instead catches the
 * SecurityException that a missing location permission raises.
 */
package com.talvetro.analysis;

import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.provider.Settings;
import android.util.DisplayMetrics;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;

import org.json.JSONObject;

/**
 * Device facts for the device row of SkyNetInternal. Each returns null when the fact can't be had.
 */
class ContextUtils {

    static boolean hasPermission(Context context, String permission) {
        // checkCallingOrSelfPermission also counts this app's own grants, so a call made from
        // inside the app answers for the app itself.
        return context.checkCallingOrSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * ANDROID_ID needs no permission, unlike the telephony device id.
     */
    static String getDeviceId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    static String getResolutionAsString(Context context) {

        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        // Raw pixels, not dp, in the orientation at call time; for example, a portrait 1080 by
        // 1920 screen gives "1080x1920", and the two numbers swap after rotation.
        return dm.widthPixels + "x" + dm.heightPixels;

    }

    static String getCpuModel() {
        return Build.HARDWARE;
    }

    /**
     * The first IPv4 address that is not the loopback.
     */
    static String getLocalIpAddress() {

        try {
            for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                for (InetAddress address : Collections.list(ni.getInetAddresses())) {
                    // A 4-byte raw address means IPv4, so 16-byte IPv6 addresses are skipped.
                    // Interfaces are tried in the order they are listed, so with Wi-Fi and mobile
                    // both up either one may win.
                    if (!address.isLoopbackAddress() && address.getAddress().length == 4) {
                        return address.getHostAddress();
                    }
                }
            }
        } catch (Exception e) {

        }

        // Reached when no interface has a non-loopback IPv4 address, or when listing the
        // interfaces threw.
        return null;

    }

    static String getNetWorkType(Context context) {

        // Without this permission getActiveNetworkInfo would throw a SecurityException, so the
        // check returns null first.
        if (!hasPermission(context, "android.permission.ACCESS_NETWORK_STATE")) {
            return null;
        }

        ConnectivityManager conMan = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = conMan.getActiveNetworkInfo();

        // getTypeName gives names such as "WIFI" or "MOBILE"; a null info means there is no active
        // network.
        return info == null ? null : info.getTypeName();

    }

    /**
     * The newest last known location of any provider, or null without a location permission.
     */
    static JSONObject getLocationJson(Context context) {

        try {
            LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            Location best = null;

            // getProviders(true) lists only enabled providers. Each provider's last fix is
            // compared by getTime and the latest wins; for example, a gps fix at 2000 beats a
            // network fix at 1500.
            for (String provider : lm.getProviders(true)) {
                Location l = lm.getLastKnownLocation(provider);
                if (l != null && (best == null || l.getTime() > best.getTime())) {
                    best = l;
                }
            }

            if (best == null) {
                return null;
            }

            // Only latitude and longitude are kept; accuracy, time and provider are dropped.
            JSONObject jo = new JSONObject();
            jo.put("latitude", best.getLatitude());
            jo.put("longitude", best.getLongitude());
            return jo;

        } catch (Exception e) {
            // SecurityException without ACCESS_COARSE_LOCATION / ACCESS_FINE_LOCATION
            return null;
        }

    }

    static String getAppVersion(Context context) {

        try {
            // Flag 0 asks for no extra package details; versionName is null when the manifest sets
            // none.
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }

    }

}
