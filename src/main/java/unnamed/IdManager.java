package unnamed;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Collection;
import java.util.UUID;

/**
 * The identity of this installation: the app's package and version, and an installation id kept in
 * its own preferences.
 */
public final class IdManager {
    final String packageName;
    final String versionName;
    final Collection<Kit> kits;
    final String installationId;

    public IdManager(Context context, String packageName, String versionName, Collection<Kit> kits) {
        this.packageName = packageName;
        this.versionName = versionName;
        this.kits = kits;
        SharedPreferences prefs = context.getSharedPreferences("fabric.ids", Context.MODE_PRIVATE);
        String id = prefs.getString("installation_uuid", null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            prefs.edit().putString("installation_uuid", id).commit();
        }
        installationId = id;
    }
}
