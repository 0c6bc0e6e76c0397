/*
 * Robolectric tests for Fabric start-up: Fabric.with is given a context and kits, and the tests
 * check the shared instance, kit lookup by class, start order by declared dependencies, per-kit
 * storage and the current activity. Fabric.instance is static, so it is cleared at the start of
 * each test and again after it; a test's first with() call then builds a new instance instead of
 * reusing another test's. Kits record their background start in the shared started list, which the
 * first test polls. The last test runs CallableTask on plain executors and reads the outcome
 * through ResultHandler.
 */
package io.fabric.sdk.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;

import in.opinionated.app.TestSupport;

import io.fabric.sdk.android.services.concurrency.UnmetDependencyException;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Executors;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import unnamed.CallableTask;
import unnamed.ResultHandler;
import unnamed.StartupKit;

@RunWith(RobolectricTestRunner.class)
public class FabricTest {
    /**
     * Kits' background work fills this while the test thread reads it, hence the synchronized
     * wrapper; it is static and outlives each test, so the ordering test clears it first.
     */
    static final List<String> started = Collections.synchronizedList(new ArrayList<String>());

    static class FirstKit extends Kit {
        @Override protected void doInBackground() throws Exception {
            // The 300 ms delay gives SecondKit time to record itself first if it did not wait for
            // this kit, so the order asserted in the first test really checks the dependency.
            Thread.sleep(300);
            started.add("first");
        }
        @Override public String getIdentifier() { return "first"; }
        @Override public String getVersion() { return "1"; }
    }

    /** Needs FirstKit, and is supplied by ProviderKit rather than passed to with(). */
    static class SecondKit extends Kit {
        SecondKit() {
            dependencies = new KitDependencies() {
                @Override public Class<?>[] getClasses() { return new Class<?>[] {FirstKit.class}; }
            };
        }
        @Override protected void doInBackground() { started.add("second"); }
        @Override public String getIdentifier() { return "second"; }
        @Override public String getVersion() { return "1"; }
    }

    static class ProviderKit extends Kit implements KitsProvider {
        /**
         * The SecondKit returned here is never passed to with(), yet the first test finds it
         * through getKit, so with() must also start kits that providers supply.
         */
        @Override public Collection<? extends Kit> getKits() { return Arrays.asList(new SecondKit()); }
        @Override public String getIdentifier() { return "provider"; }
        @Override public String getVersion() { return "1"; }
    }

    @After
    public void forgetFabric() {
        // A leftover instance would make a later test's with() hand back this test's Fabric.
        Fabric.instance = null;
    }

    @Test
    public void withInitializesEveryKitAfterItsDependencies() {
        Fabric.instance = null;
        started.clear();
        Activity first = Robolectric.buildActivity(Activity.class).setup().get();
        StartupKit startup = new StartupKit();
        Fabric fabric = Fabric.with(first, new ProviderKit(), new FirstKit(), startup);

        assertSame(fabric, Fabric.with(first));
        assertSame(startup, Fabric.getKit(StartupKit.class));
        assertTrue(Fabric.getKit(SecondKit.class) instanceof SecondKit);
        assertTrue(Fabric.getLogger() instanceof AndroidLogger);
        // Kits start in the background, so the test waits, with 5000 as the limit, until both have
        // recorded their start before checking that first came before second.
        TestSupport.until(() -> started.size() == 2, 5000);
        assertEquals(Arrays.asList("first", "second"), started);
        // the current activity follows the lifecycle
        assertSame(first, fabric.currentActivity.get());
        // Setting up another activity is enough for it to become current, so the instance must be
        // following activity lifecycle events.
        Activity second = Robolectric.buildActivity(Activity.class).setup().get();
        assertSame(second, fabric.currentActivity.get());
    }

    @Test
    public void missingKitClassDependencyThrows() {
        Fabric.instance = null;
        assertThrows(UnmetDependencyException.class,
                () -> Fabric.with(RuntimeEnvironment.getApplication(), new SecondKit()));
    }

    @Test
    public void preparedKitKeepsItsStorageApart() {
        Fabric.instance = null;
        Context app = RuntimeEnvironment.getApplication();
        Fabric.with(app, new StartupKit());
        Context kit = ((Kit) Fabric.getKit(StartupKit.class)).context;

        String dir = ".Fabric" + File.separator + "startup.kit";
        assertEquals(new File(app.getFilesDir(), dir), kit.getFilesDir());
        assertEquals(new File(app.getCacheDir(), dir), kit.getCacheDir());
        File databases = new File(app.getDatabasePath("k.db").getParentFile(), dir);
        assertEquals(new File(databases, "k.db"), kit.getDatabasePath("k.db"));
        assertTrue(databases.isDirectory());
        kit.getSharedPreferences("settings", 0).edit().putString("a", "b").commit();
        // Preferences written through the kit's context end up in the application's preferences
        // under the name with startup.kit and a colon in front, here startup.kit:settings.
        assertEquals("b", app.getSharedPreferences("startup.kit:settings", 0).getString("a", null));
    }

    @Test
    public void callableTaskHandsOnResultOrException() throws Exception {
        ResultHandler ok = new ResultHandler();
        ResultHandler failed = new ResultHandler();
        Executors.newSingleThreadExecutor().execute(new CallableTask(ok, () -> 42));
        Executors.newSingleThreadExecutor().execute(new CallableTask(failed, () -> {
            throw new IllegalStateException("no");
        }));
        // ResultHandler is expected to give back the callable's value, 42, and, for the failing
        // task, to rethrow its IllegalStateException from get.
        assertEquals(42, ok.get());
        assertThrows(IllegalStateException.class, failed::get);
    }
}
