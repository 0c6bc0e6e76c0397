package io.fabric.sdk.android;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.SharedPreferences;
import android.database.DatabaseErrorHandler;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;

import java.io.File;

/**
 * Context that places a kit's files, caches and databases in a subdirectory, and namespaces its
 * preference files.
 */
final class PrefixedContext extends ContextWrapper {
    private final String prefix;
    private final String subDirectory;

    public PrefixedContext(Context context, String kitTag, String prefix) {
        super(context);
        // The kitTag argument becomes the preference prefix, and the prefix argument becomes the
        // subdirectory.
        this.prefix = kitTag;
        this.subDirectory = prefix;
    }

    @Override
    public final File getDatabasePath(String s) {
        // Unlike the file and cache directories, the database subdirectory is created here. For
        // example, "a.db" resolves to <database dir>/<subDirectory>/a.db.
        File file = new File(super.getDatabasePath(s).getParentFile(), subDirectory);
        file.mkdirs();
        return new File(file, s);
    }

    @Override
    public final SQLiteDatabase openOrCreateDatabase(String s, int i, android.database.sqlite.SQLiteDatabase.CursorFactory cursorfactory) {
        // The mode argument is not used.
        return SQLiteDatabase.openOrCreateDatabase(getDatabasePath(s), cursorfactory);
    }

    @Override
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public final SQLiteDatabase openOrCreateDatabase(String s, int i, android.database.sqlite.SQLiteDatabase.CursorFactory cursorfactory, DatabaseErrorHandler databaseerrorhandler) {
        return SQLiteDatabase.openOrCreateDatabase(getDatabasePath(s).getPath(), cursorfactory, databaseerrorhandler);
    }

    @Override
    public final File getFilesDir() {
        return new File(super.getFilesDir(), subDirectory);
    }

    @Override
    @TargetApi(Build.VERSION_CODES.FROYO)
    public final File getExternalFilesDir(String s) {
        // If the parent directory is null, the result is a relative path made of just the
        // subdirectory name.
        return new File(super.getExternalFilesDir(s), subDirectory);
    }

    @Override
    public final File getCacheDir() {
        return new File(super.getCacheDir(), subDirectory);
    }

    @Override
    @TargetApi(Build.VERSION_CODES.FROYO)
    public final File getExternalCacheDir() {
        return new File(super.getExternalCacheDir(), subDirectory);
    }

    @Override
    public final SharedPreferences getSharedPreferences(String s, int i) {
        // The file name becomes prefix + ":" + name, for example "kit" and "settings" give
        // "kit:settings".
        return super.getSharedPreferences((new StringBuilder()).append(prefix).append(":").append(s).toString(), i);
    }
}
