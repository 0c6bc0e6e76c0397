/*
 * ContextWrapper that keeps a component's storage apart: file, cache and database locations move
 * into subDirectory under the wrapped context's locations, and shared preference names gain a
 * "prefix:" front. Calls that are not overridden go to the wrapped context unchanged.
 */
package io.fabric.sdk.android;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.SharedPreferences;
import android.database.DatabaseErrorHandler;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;

import java.io.File;

final class PrefixedContext extends ContextWrapper {
    private final String prefix;
    private final String subDirectory;

    public PrefixedContext(Context context, String prefix, String subDirectory) {
        super(context);
        // The prefix argument becomes the preference prefix, and the subDirectory argument becomes
        // the subdirectory.
        this.prefix = prefix;
        this.subDirectory = subDirectory;
    }

    @Override
    public final File getDatabasePath(String name) {
        // Example: with subDirectory "kit" and a base path of databases/app.db, the result is
        // databases/kit/app.db; mkdirs creates the folder, and its return value is not checked.
        File file = new File(super.getDatabasePath(name).getParentFile(), subDirectory);
        file.mkdirs();
        return new File(file, name);
    }

    @Override
    public final SQLiteDatabase openOrCreateDatabase(String name, int mode, android.database.sqlite.SQLiteDatabase.CursorFactory factory) {
        // mode is not passed on; routing through getDatabasePath puts the file in the
        // subdirectory.
        return SQLiteDatabase.openOrCreateDatabase(getDatabasePath(name), factory);
    }

    @Override
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public final SQLiteDatabase openOrCreateDatabase(String name, int mode, android.database.sqlite.SQLiteDatabase.CursorFactory factory, DatabaseErrorHandler errorHandler) {
        return SQLiteDatabase.openOrCreateDatabase(getDatabasePath(name).getPath(), factory, errorHandler);
    }

    @Override
    public final File getFilesDir() {
        // Unlike getDatabasePath, this and the other directory overrides do not create the folder.
        return new File(super.getFilesDir(), subDirectory);
    }

    @Override
    @TargetApi(Build.VERSION_CODES.FROYO)
    public final File getExternalFilesDir(String type) {
        // When the base returns null, new File(null, subDirectory) is just the relative path
        // subDirectory.
        return new File(super.getExternalFilesDir(type), subDirectory);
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
    public final SharedPreferences getSharedPreferences(String name, int mode) {
        // Example: prefix "kit" and name "settings" open preferences named "kit:settings".
        return super.getSharedPreferences((new StringBuilder()).append(prefix).append(":").append(name).toString(), mode);
    }
}
