/*
 * One static call copies locale and device values onto the application object and, when one is
 * stored, the hash key as appId.
 */
package in.opinionated.app.util;

import android.app.Application;
import android.os.Build;

import java.util.Locale;

/**
 * Fills the device codes and the install id that MyAppUtility signs its requests with.
 */
public final class AppInitializer {

    private AppInitializer() {
    }

    public static void initialize(Application app) {
        // Throws ClassCastException unless the Application is a MyAppUtility.
        MyAppUtility utility = (MyAppUtility) app;
        utility.countryCode = Locale.getDefault().getCountry();
        utility.langCode = Locale.getDefault().getLanguage();
        utility.modelCode = Build.MODEL;
        utility.brandCode = Build.BRAND;
        utility.timeParamName = "peace";
        long hashKey = utility.readLong("DBPerfsFile", "hash_key");
        // A value of -1 counts as no stored key, and appId is then left unchanged.
        if (hashKey != -1) {
            utility.appId = String.valueOf(hashKey);
        }
    }
}
