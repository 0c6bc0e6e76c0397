package io.fabric.sdk.android;

import android.content.Context;

import java.io.File;

/**
 * A unit that Fabric prepares and then initializes on its executor, after the kits it depends on.
 */
public abstract class Kit implements Comparable<Kit> {
    final DependencyHolder dependencyHolder = new DependencyHolder();
    protected KitDependencies dependencies;
    Context context;
    Fabric fabric;
    Callback<?> initializationCallback;

    final void prepare(Context context, Fabric fabric, Callback<?> callback, IdManager idManager) {
        this.fabric = fabric;
        this.initializationCallback = callback;
        // Each kit gets its own files, caches, databases and preference names.
        this.context = new PrefixedContext(context, getIdentifier(), ".Fabric" + File.separator + getIdentifier());
    }

    final void initialize() {
        fabric.executorService.submit(new Runnable() {
            @Override
            public void run() {
                try {
                    dependencyHolder.await();
                    doInBackground();
                } catch (Exception e) {
                    dependencyHolder.markFinished();
                    initializationCallback.onFailure(e);
                    return;
                }
                dependencyHolder.markFinished();
                initializationCallback.onSuccess();
            }
        });
    }

    /** The kit's own start-up work, run on the executor once its dependencies have finished. */
    protected void doInBackground() throws Exception {
    }

    public abstract String getIdentifier();

    public abstract String getVersion();

    @Override
    public int compareTo(Kit other) {
        // A kit comes after the kits it depends on; kits with dependencies come after those without.
        if (dependsOn(other)) {
            return 1;
        }
        if (other.dependsOn(this)) {
            return -1;
        }
        if (dependencies != null && other.dependencies == null) {
            return 1;
        }
        if (dependencies == null && other.dependencies != null) {
            return -1;
        }
        return 0;
    }

    private boolean dependsOn(Kit other) {
        if (dependencies != null) {
            for (Class<?> dependencyClass : dependencies.getClasses()) {
                if (dependencyClass.isAssignableFrom(other.getClass())) {
                    return true;
                }
            }
        }
        return false;
    }
}
