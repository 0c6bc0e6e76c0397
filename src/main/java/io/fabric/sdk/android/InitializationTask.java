package io.fabric.sdk.android;

import java.util.Collection;
import java.util.concurrent.Future;

/**
 * The step every kit waits for: the APK's kit descriptions have been read.
 */
final class InitializationTask extends Kit {
    private final Future<?> future;

    InitializationTask(Future<?> future, Collection<Kit> kits) {
        this.future = future;
    }

    @Override
    protected void doInBackground() throws Exception {
        future.get();
    }

    @Override
    public String getIdentifier() {
        return "fabric.init";
    }

    @Override
    public String getVersion() {
        return "1.3.17.dev";
    }
}
