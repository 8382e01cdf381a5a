/*
 * start runs once. It stores the params and host, registers for activity lifecycle callbacks, sets
 * up device ids, and creates and inits every module in MRGSModules. Only after all of that does it
 * mark the service initialized and start the sending queue, the remote config load and, in debug
 * builds, the integration check. After start, the lifecycle callbacks track the current activity
 * and count the started activities. The count going from zero to one, and from one to zero,
 * becomes a session start or stop for MRGSApplicationImpl and drives the hooks of lifecycle
 * modules.
 */
package games.my.mrgs.internal;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGSModuleParams;
import games.my.mrgs.MRGService;
import games.my.mrgs.MRGServiceParams;
import games.my.mrgs.internal.config.MRGSRemoteConfig;
import games.my.mrgs.internal.identifier.AdvertisingIdClientWrapper;
import games.my.mrgs.internal.identifier.OpenUDID;
import games.my.mrgs.internal.identifier.VendorIdClientWrapper;
import games.my.mrgs.internal.integration.MRGSIntegrationCheck;
import games.my.mrgs.internal.integration.OnIntegrationInterceptor;
import games.my.mrgs.internal.utils.Preconditions;

import java.lang.ref.WeakReference;
import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

/**
 * The started SDK: its params, host, modules and the activity lifecycle it follows.
 */
public class MRGServiceImpl extends MRGService implements Application.ActivityLifecycleCallbacks {
    /**
     * Static, so getAppContextInternal works without an instance; volatile, so a context set on
     * one thread is seen on others.
     */
    private static volatile Context appContext;

    private volatile MRGServiceParams params;
    /**
     * Starts as the default host, so getHost never returns null before start.
     */
    private volatile MRGSHost host = new MRGSHost(null);
    /**
     * Holds only modules whose init returned true, in MRGSModules order.
     */
    private final List<MRGSModule> modules = new ArrayList<>();
    private final Map<String, MRGSTransferManager.MRGSTransferManagerDelegate> delegates = new ConcurrentHashMap<>();
    private volatile boolean initialized = false;
    /**
     * Weak, so the service does not keep an activity alive; get returns null once that activity is
     * collected.
     */
    private WeakReference<Activity> currentActivity = new WeakReference<>(null);
    /**
     * The number of activities started and not yet stopped; changed only under this object's lock.
     */
    private int startedActivities = 0;

    @Nullable
    public static Context getAppContextInternal() {
        return appContext;
    }

    /**
     * Keeps the application context of the given one; null is ignored.
     */
    public static void setAppContext(@Nullable Context context) {
        if (context != null) {
            // The application context is kept in preference, so a passed activity is not held
            // statically; a context whose getApplicationContext is null is kept as it is.
            appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        }
    }

    public synchronized void start(@NonNull Context context, @NonNull MRGServiceParams params, MRGSModuleParams... moduleParams) {
        Preconditions.checkNotNull(context, "context cannot be null.");
        Preconditions.checkNotNull(params, "params cannot be null.");
        // A second call only logs and ignores the new params.
        if (initialized) {
            MRGSLog.d("MRGService is already initialized");
            return;
        }
        setAppContext(context);
        this.params = params;
        this.host = new MRGSHost(params.getHost());
        MRGSLog.setDebuggable(params.isDebuggable());
        MRGSLog.d("MRGService start with " + params);
        MRGSApplicationImpl.getInstanceImpl().setAppId(params.getAppId());
        if (context instanceof Activity) {
            currentActivity = new WeakReference<>((Activity) context);
        }
        // Callbacks are registered only when the stored context is an Application. Otherwise
        // nothing counts started activities, and isAppActive stays false.
        if (appContext instanceof Application) {
            ((Application) appContext).registerActivityLifecycleCallbacks(this);
        }

        AdvertisingIdClientWrapper.init(params.getPlatform(), false);
        VendorIdClientWrapper.init(params.getPlatform(), false);
        OpenUDID.getInstance().setPlatform(params.getPlatform());

        Map<Class<? extends MRGSModuleParams>, MRGSModuleParams> moduleParamsMap = new HashMap<>();
        if (moduleParams != null) {
            for (MRGSModuleParams p : moduleParams) {
                if (p != null) {
                    // Keyed by runtime class, so when two params objects share a class the later
                    // one wins.
                    moduleParamsMap.put(p.getClass(), p.copy());
                }
            }
        }
        Map<String, JSONObject> config = new HashMap<>();
        for (MRGSModules entry : MRGSModules.values()) {
            MRGSModule module = createModule(entry);
            // A module that is missing from the build or whose init returns false is dropped. Only
            // the modules kept here get remote config updates and integration interceptors.
            if (module != null && module.init(this, params, moduleParamsMap, config)) {
                MRGSLog.d("MRGService module " + module.getName() + " " + module.getVersionString() + " initialized");
                modules.add(module);
                if (module instanceof MRGSRemoteConfig.OnUpdateConfigListener) {
                    MRGSRemoteConfig.getInstance().addListener((MRGSRemoteConfig.OnUpdateConfigListener) module);
                }
                if (module instanceof OnIntegrationInterceptor) {
                    MRGSIntegrationCheck.getInstance().addInterceptor((OnIntegrationInterceptor) module);
                }
            }
        }

        // Set only after every module's init, so isInitialized is false while those run.
        initialized = true;
        TransferManager.start();
        // With appId "42", this loads base + "42/config/".
        MRGSRemoteConfig.getInstance().load(host.makeEndpoint(params.getAppId(), "config/"));
        if (params.isDebuggable()) {
            MRGSIntegrationCheck.getInstance().start(host.makeEndpoint(params.getAppId(), "integration/check/"));
        }
    }

    /**
     * The module's class, made through its private constructor; null when it is not in the build.
     */
    @Nullable
    private static MRGSModule createModule(@NonNull MRGSModules entry) {
        try {
            // getDeclaredConstructor together with setAccessible reaches a private no-argument
            // constructor. A class without one throws NoSuchMethodException, which is logged
            // below, and the module is skipped.
            Constructor<?> constructor = Class.forName(entry.className).getDeclaredConstructor();
            constructor.setAccessible(true);
            return (MRGSModule) constructor.newInstance();
        } catch (ClassNotFoundException e) {
            MRGSLog.vp("MRGService module " + entry.moduleName + " is not in the build");
        } catch (ReflectiveOperationException e) {
            MRGSLog.error("MRGService can't create module " + entry.moduleName, e);
        }
        return null;
    }

    @Nullable
    public Context getContext() {
        return appContext;
    }

    @NonNull
    public MRGSHost getHost() {
        return host;
    }

    @NonNull
    public List<MRGSModule> getModules() {
        // Returns a copy, so callers that iterate it, such as the lifecycle callbacks, walk a
        // fixed snapshot.
        return new ArrayList<>(modules);
    }

    public void registerTransferManagerDelegate(@NonNull String name, @NonNull MRGSTransferManager.MRGSTransferManagerDelegate delegate) {
        delegates.put(name, delegate);
    }

    @Nullable
    MRGSTransferManager.MRGSTransferManagerDelegate getTransferManagerDelegate(@NonNull String name) {
        return delegates.get(name);
    }

    /**
     * Hands the logged-in user's id on to the analytics module, when it is in the build.
     */
    public void setCustomerUserId(String userId) {
        try {
            // The same reflective chain as in MRGSAppsflyerMetricsDispatcher, ending in
            // setCustomerUserId(String).
            Object analytics = MRGSReflection.invokeStaticMethodWithResult("games.my.mrgs.analytics.MRGSAnalytics", "getInstance");
            Object appsFlyer = MRGSReflection.invokeDynamicMethod(analytics, "getAppsFlyer");
            MRGSReflection.invokeDynamicMethod(appsFlyer, "setCustomerUserId", new Class<?>[]{String.class}, userId);
        } catch (ClassNotFoundException e) {
            MRGSLog.vp("MRGService analytics is not in the build");
        } catch (ReflectiveOperationException | RuntimeException e) {
            MRGSLog.error("MRGService can't set customer user id", e);
        }
    }

    @Override
    public boolean isInitialized() {
        return initialized;
    }

    @Nullable
    @Override
    public synchronized Activity getCurrentActivity() {
        return currentActivity.get();
    }

    @Override
    public synchronized boolean isAppActive() {
        return startedActivities > 0;
    }

    @Override
    public void onActivityStarted(@NonNull Activity activity) {
        boolean appStart;
        synchronized (this) {
            currentActivity = new WeakReference<>(activity);
            // Post-increment compares the old count. From 0 the count becomes 1 and appStart is
            // true; from 1 it becomes 2 and appStart is false.
            appStart = startedActivities++ == 0;
        }
        // The session start and module hooks run after the lock is released, so module code never
        // runs while holding this object's monitor.
        if (appStart) {
            MRGSApplicationImpl.getInstanceImpl().onSessionStart();
        }
        for (MRGSModule module : getModules()) {
            if (module instanceof MRGSLifecycleModule) {
                if (appStart) {
                    ((MRGSLifecycleModule) module).onAppStart(activity);
                }
                ((MRGSLifecycleModule) module).onStart(activity);
            }
        }
    }

    @Override
    public void onActivityStopped(@NonNull Activity activity) {
        boolean appStop;
        synchronized (this) {
            // Clears the current activity only if it is the one stopping. When B has already
            // started on top of A, A stopping leaves B current.
            if (currentActivity.get() == activity) {
                currentActivity = new WeakReference<>(null);
            }
            // The > 0 check keeps the count from going negative when a stop arrives without a
            // matching start, such as for an activity started before registration.
            appStop = startedActivities > 0 && --startedActivities == 0;
        }
        for (MRGSModule module : getModules()) {
            if (module instanceof MRGSLifecycleModule) {
                ((MRGSLifecycleModule) module).onStop(activity);
            }
        }
        // The session stops after the modules' onStop, so modules see the last stop while the
        // session is still counted as running.
        if (appStop) {
            MRGSApplicationImpl.getInstanceImpl().onSessionStop();
        }
    }

    @Override
    public synchronized void onActivityResumed(@NonNull Activity activity) {
        // A resume also sets the current activity, covering an activity that returns to the front
        // without a new start.
        currentActivity = new WeakReference<>(activity);
    }

    @Override
    public void onActivityCreated(@NonNull Activity activity, @Nullable Bundle savedInstanceState) {
    }

    @Override
    public void onActivityPaused(@NonNull Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(@NonNull Activity activity, @NonNull Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(@NonNull Activity activity) {
    }
}
