/*
 * Builds, at construction, an unmodifiable map of MD5-hashed client identifiers. The installation
 * id is added whenever one exists. The advertising id is added only when the Play Services classes
 * are linked, the services are available on the device, and ad tracking is not limited. The
 * Android id, IMEI and Wi-Fi MAC are added when DeviceIds is enabled, or when the linked Play
 * Services are unavailable for any reason other than a required update. Each is skipped if null,
 * if its permission is denied, or if reading it fails.
 */
package de.peltezo.lib.utils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Verwaltet alle request parameter, die vom Framework generisch mitgesendet werden müssen und
 * zum Beispiel jedem Request als URL-Parameter zusammengebaut werden müssen.
 */
public final class RequestData {

    private static final String TAG = RequestData.class.toString();

	/**
	 * Hashed client identifiers, keyed by their backend type.
	 */
	public final Map<String, String> clientUUIDs;
	

	/**
	 * Collects the available client identifiers and stores their MD5 hashes.
	 */
	public RequestData(Context context) {

		final PackageManager packageManager = context.getPackageManager();
		final TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

        // Erzeuge Map
        Map<String, String> modifiableClientUUIDs =
            new HashMap<String, String>();

		//Daten ermitteln und in Request Data Map tragen
        String installationId = InstallationId.getInstallationId(context);
        if (installationId != null) {
            modifiableClientUUIDs.put("installationId", MD5Hash.md5Hash(installationId, "MD5"));
        }

        boolean googleLibsAreInstalled = false;
        try {
            // Probing by reflection lets the Play Services calls below run only when the library
            // is on the classpath; referencing it otherwise would fail with NoClassDefFoundError.
            Class.forName("com.google.android.gms.common.GooglePlayServicesUtil");
            // GooglePlayServicesUtil loaded.
            googleLibsAreInstalled = true;
        } catch (ClassNotFoundException e) {
            // GooglePlayServicesUtil could not be loaded.
        }

        // Device ids are logged if enabled, or if play services are linked but missing on the device
        boolean loggingDeviceIds = DeviceIds.getEnabled();

        if (googleLibsAreInstalled) {
            IRLogger.logDebugMessage(TAG, "Google play services libs are linked");

            boolean usingAdvertisingIds = GooglePlayServicesUtil.isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS;
            if (usingAdvertisingIds) {
                IRLogger.logDebugMessage(TAG, "Google play services found on device.");

                try {
                    // This call blocks and throws on the main thread; any exception is caught
                    // below and logged, and the advertising id is then left out.
                    AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(context);
                    // check if user has opted out of tracking
                    if (!adInfo.isLimitAdTrackingEnabled()) {
                        String advertisingId = adInfo.getId();
                        if (advertisingId != null) {
                            String hash = MD5Hash.md5Hash(advertisingId, "MD5");
                            modifiableClientUUIDs.put("advertisingIdentifier", hash);
                            IRLogger.logDebugMessage(TAG, "Advertising ID: "+hash);
                        } else {
                            IRLogger.logDebugMessage(TAG, "Advertising ID is unavailable.");
                        }
                    }
                } catch (Exception e) {
                    IRLogger.logErrorMessage(TAG, e + " while retrieving advertising id: " + e.getMessage());
                }
            } else if (GooglePlayServicesUtil.isGooglePlayServicesAvailable(context) != ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED) {
            	IRLogger.logDebugMessage(TAG, "Google play services not found on device. Advertising ID will not be logged.");
                loggingDeviceIds = true;
            }
        }

        if (loggingDeviceIds) {
            // The flag is re-read only to choose the log message; both branches collect the same
            // identifiers.
            if (DeviceIds.getEnabled()) {
                IRLogger.logDebugMessage(TAG, "Device id's are enabled and will also be logged.");
            } else {
                IRLogger.logDebugMessage(TAG, "Logging device id's because google play services are not installed on the device.");
            }
            String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            if (androidId != null) {
                String hash = MD5Hash.md5Hash(androidId, "MD5");
                modifiableClientUUIDs.put("androidId", hash);
            }
            
            // Each identifier has its own try block, so a failure reading one, such as a
            // SecurityException, does not stop the others.
            try {
            	if (packageManager.checkPermission("android.permission.READ_PHONE_STATE", context.getPackageName()) != PackageManager.PERMISSION_DENIED) {
            		String imei = telephonyManager.getDeviceId();
            		if (imei != null) {
            			String hash = MD5Hash.md5Hash(imei, "MD5");
            			modifiableClientUUIDs.put("imei", hash);
            		}
            	}
            } catch (Exception e) {
            	IRLogger.logErrorMessage(TAG, e + " while retrieving device id: " + e.getMessage());
            }
            
            try {
            	if (packageManager.checkPermission("android.permission.ACCESS_WIFI_STATE", context.getPackageName()) != PackageManager.PERMISSION_DENIED) {
                    WifiManager wlanInfo = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
                    String mac = wlanInfo.getConnectionInfo().getMacAddress();
                    if (mac != null) {
                        String hash = MD5Hash.md5Hash(mac, "MD5");
                        modifiableClientUUIDs.put("wifiMac", hash);
                    }
            	}
            } catch (Exception e) {
            	IRLogger.logErrorMessage(TAG, e + " while retrieving wlan mac: " + e.getMessage());
            }
        }
        
        // Unveränderbare Version der Map erzeugen
        this.clientUUIDs = Collections.unmodifiableMap(modifiableClientUUIDs);
	}
}
