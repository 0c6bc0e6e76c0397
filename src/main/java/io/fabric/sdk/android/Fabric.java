/*
 * Builds one process-wide instance that registers and starts a set of Kit objects. with() creates
 * it once under double-checked locking: it fills Builder defaults, flattens the given kits,
 * including those offered by KitsProvider kits, into a map keyed by class, and builds an IdManager
 * and the instance. It then sets up tracking of the current activity and initializes the kits.
 * initializeKits sorts the kits, prepares each with one shared counting callback, wires their
 * dependencies and starts them; once the success count reaches the kit count, initialized is set
 * and the user callback fires. The static getKit, getLogger and isDebuggable read from the
 * instance, and the latter two fall back when none exists.
 */
package io.fabric.sdk.android;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import io.fabric.sdk.android.services.concurrency.UnmetDependencyException;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicBoolean;

public class Fabric {
    public ActivityLifecycleRegistrar lifecycleRegistrar;
    public WeakReference<Activity> currentActivity;
    private final Context context;
    /**
     * Keyed by each kit's concrete class, so a second kit of the same class replaces the first.
     */
    private final Map<Class<? extends Kit>, Kit> kits;
    public final ExecutorService executorService;
    private final Handler mainHandler;
    final Logger logger;
    final boolean debuggable;
    private final Callback<Fabric> initializationCallback;
    /**
     * Set to true only after the shared kit callback has counted as many successes as there are
     * kits.
     */
    private AtomicBoolean initialized;
    private final Callback<?> kitsInitCallback;
    private final IdManager idManager;

    /**
     * Answers getLogger before any instance exists; its threshold is INFO.
     */
    static final Logger defaultLogger = new AndroidLogger((byte) 0);
    /**
     * volatile so the double-checked locking in with() publishes a fully constructed instance to
     * other threads.
     */
    static volatile Fabric instance;
    private Fabric(Context context, Map<Class<? extends Kit>,Kit> kits, ExecutorServiceFactory executorService
            , Handler mainHandler, Logger logger, boolean debuggable, Callback<Fabric> initializationCallback
            , IdManager idManager, Activity currentActivity) {
        this.context = context;
        this.kits = kits;
        this.executorService = executorService;
        this.mainHandler = mainHandler;
        this.logger = logger;
        this.debuggable = debuggable;
        this.initializationCallback = initializationCallback;
        this.initialized = new AtomicBoolean(false);
        this.kitsInitCallback = new Callback() {
            // Sized by the kit count at construction. Example: with 3 kits, the third onSuccess
            // brings the count to 0, marks initialization done and calls the user callback.
            private final CountDownLatch latch = new CountDownLatch(kits.size());

            @Override
            public void onSuccess() {
                latch.countDown();

                // countDown never goes below zero, so any further onSuccess passes this check
                // again and repeats both steps.
                if(latch.getCount() == 0l) {
                    Fabric.this.initialized.set(true);
                    Fabric.this.initializationCallback.onSuccess();
                }
            }

            @Override
            public void onFailure(Exception exception) {
                // Failures do not count down, so after one, initialized stays false.
                Fabric.this.initializationCallback.onFailure(exception);
            }
        };
        this.idManager = idManager;
        setCurrentActivity(currentActivity);
    }

    public static Fabric with(Context context, Kit... kits) {
        // The unsynchronized read skips the lock once an instance exists; the second check inside
        // the lock stops two threads from each building one.
        if(instance == null) {
            synchronized (Fabric.class) {
                if(instance == null) {
                    // The builder is fresh, so each null-check default below applies; its
                    // debuggable is false, which selects the INFO-threshold logger.
                    Fabric.Builder builder = new Fabric.Builder(context);
                    if(builder.kits != null) {
                        throw new IllegalStateException("Kits already set.");
                    }
                    builder.kits = kits;
                    if(builder.executorService == null) {
                        builder.executorService = ExecutorServiceFactory.createDefault();
                    }
                    if(builder.handler == null) {
                        builder.handler = new Handler(Looper.getMainLooper());
                    }
                    if(builder.logger == null) {
                        if(builder.debuggable) {
                            builder.logger = new AndroidLogger();
                        } else {
                            builder.logger = new AndroidLogger((byte) 0);
                        }
                    }
                    if(builder.packageName == null) {
                        builder.packageName = builder.context.getPackageName();
                    }
                    if(builder.initializationCallback == null) {
                        builder.initializationCallback = Callback.NO_OP;
                    }
                    Map<Class<? extends Kit>,Kit> kitsMap;
                    if(builder.kits == null) {
                        kitsMap = new HashMap<>();
                    } else {
                        // Kits offered by KitsProvider kits are added recursively, so the map can
                        // hold more kits than were passed in.
                        Collection<? extends Kit> collection = Arrays.asList(builder.kits);
                        kitsMap = new HashMap<>(collection.size());
                        addKits(kitsMap, collection);
                    }
                    Context applicationContext = builder.context.getApplicationContext();
                    IdManager idManager = new IdManager(applicationContext, builder.packageName, builder.versionName, kitsMap.values());
                    // The current activity is set only when the caller's context is itself an
                    // Activity; otherwise the weak reference holds null.
                    final Fabric fabric = new Fabric(applicationContext, kitsMap, builder.executorService, builder.handler, builder.logger, builder.debuggable, builder.initializationCallback, idManager, builder.context instanceof Activity ? (Activity)builder.context : null);
                    // Published before initializeKits runs, so getKit, getLogger and isDebuggable
                    // already answer from this instance during kit initialization.
                    instance = fabric;
                    fabric.lifecycleRegistrar = new ActivityLifecycleRegistrar(fabric.context);
                    // keep the current activity in step with the activity lifecycle
                    fabric.lifecycleRegistrar.registerListener(new ActivityLifecycleRegistrar.LifecycleListener() {
                        @Override
                        public final void onActivityCreated(Activity activity) {
                            fabric.setCurrentActivity(activity);
                        }

                        @Override
                        public final void onActivityStarted(Activity activity) {
                            fabric.setCurrentActivity(activity);
                        }

                        @Override
                        public final void onActivityResumed(Activity activity) {
                            fabric.setCurrentActivity(activity);
                        }
                    });
                    fabric.initializeKits(fabric.context);
                }
            }
        }
        return instance;
    }

    public final Fabric setCurrentActivity(Activity activity) {
        // A weak reference lets a finished activity be garbage collected, after which get()
        // returns null.
        currentActivity =  new WeakReference<>(activity);
        return this;
    }

    private void initializeKits(Context base) {
        // Reading the package code path runs on the executor; its Future goes to the
        // InitializationTask.
        Future future = executorService.submit(new PackageCodePathReader(base.getPackageCodePath()));
        Collection<Kit> kitsCollection = kits.values();
        InitializationTask task = new InitializationTask(future, kitsCollection);
        List<Kit> kitsList = new ArrayList<>(kitsCollection);
        // Sorting requires Kit to be Comparable and fixes the order in which kits are prepared and
        // initialized.
        Collections.sort(kitsList);
        // The task gets NO_OP, so it is not counted by the kit latch; only the kits receive
        // kitsInitCallback.
        task.prepare(base, this, Callback.NO_OP, idManager);
        for(Kit kit:kitsList) {
            // Every kit is prepared before any kit is initialized.
            kit.prepare(base, this, kitsInitCallback, idManager);
        }

        task.initialize();
        StringBuilder kitsInitializationReport;
        if(getLogger().isLoggable(Log.DEBUG)) {
            kitsInitializationReport = new StringBuilder("Initializing io.fabric.sdk.android:fabric [Version: 1.3.17.dev], with the following kits:\n");
        } else {
            kitsInitializationReport = null;
        }
        for(Kit kit:kitsList) {
            // Each kit's holder receives the task's holder first, then those of its declared
            // dependencies, before initialize is called.
            kit.dependencyHolder.addDependency(task.dependencyHolder);
            resolveDependencies(kits, kit);
            kit.initialize();
            if(kitsInitializationReport != null) {
                kitsInitializationReport.append(kit.getIdentifier()).append(" [Version: ").append(kit.getVersion()).append("]\n");
            }
        }
        if(kitsInitializationReport != null) {
            getLogger().debug("Fabric", kitsInitializationReport.toString());
        }
    }

    /**
     * An interface dependency links every registered kit that implements it, and finding none
     * raises no error. A class dependency must be a map key, that is, the exact class of a
     * registered kit; naming only a superclass of a registered kit finds no entry and throws
     * UnmetDependencyException.
     */
    private static void resolveDependencies(Map<Class<? extends Kit>, Kit> kitsMap, Kit kit)
    {
        KitDependencies dependencies = kit.dependencies;
        if(dependencies != null) {
            for (Class dependencyClass : dependencies.getClasses()) {
                if (dependencyClass.isInterface())
                    for (Kit dependencyKit : kitsMap.values()) {
                        if (dependencyClass.isAssignableFrom(dependencyKit.getClass())) {
                            kit.dependencyHolder.addDependency(dependencyKit.dependencyHolder);
                        }
                    }
                else {
                    if (kitsMap.get(dependencyClass) == null) {
                        throw new UnmetDependencyException("Referenced Kit was null, does the kit exist?");
                    }
                    kit.dependencyHolder.addDependency(kitsMap.get(dependencyClass).dependencyHolder);
                }
            }
        }
    }

    /**
     * Throws before with() has built an instance and returns null for a class that was not
     * registered; the cast is unchecked.
     */
    public static <T extends Kit> T getKit(Class<T> kitClass) {
        if(instance == null) {
            throw new IllegalStateException("Must Initialize Fabric before using singleton()");
        } else {
            return (T)instance.kits.get(kitClass);
        }
    }

    public static Logger getLogger() {
        Logger logger;
        if(instance == null) {
            logger = defaultLogger;
        } else {
            logger = instance.logger;
        }
        return logger;
    }

    public static boolean isDebuggable() {
        if (instance == null) {
            return false;
        } else {
            return instance.debuggable;
        }
    }

    /**
     * Each provider kit is stored before its own kits, which are flattened the same way at any
     * depth.
     */
    private static void addKits(Map<Class<? extends Kit>, Kit> kitsMap
            , Collection<? extends Kit> kitsCollection) {
        for (Kit kit : kitsCollection) {
            kitsMap.put(kit.getClass(), kit);
            if (kit instanceof KitsProvider) {
                addKits(kitsMap, ((KitsProvider) kit).getKits());
            }
        }
    }

    public static final class Builder {
        final Context context;

        Kit[] kits;
        ExecutorServiceFactory executorService;
        Handler handler;
        Logger logger;
        boolean debuggable;
        String versionName;
        String packageName;
        Callback<Fabric> initializationCallback;


        public Builder(Context context) {
            if(context == null) {
                throw new IllegalArgumentException("Context must not be null.");
            } else {
                this.context = context;
                return;
            }
        }
    }
}
