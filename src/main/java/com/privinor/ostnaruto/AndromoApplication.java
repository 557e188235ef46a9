/*
 * Process-wide application object: it installs multidex support before anything else, then in
 * onCreate stores the resources and application context in static fields for getAppContext and
 * forces the service manager, ad manager and device monitor singletons to be created at startup
 * rather than on first use.
 */
package com.privinor.ostnaruto;

import android.content.Context;
import android.content.res.Resources;

import com.squareup.a.a;

public class AndromoApplication extends AirBopApplication
{
    // resource variable
    private static Resources resources;
    private static Context appContext;

    private a analyticsTracker;

    @Override
    protected void attachBaseContext (Context base)
    {
        // MultiDex.install needs the attached base context and must run before classes from
        // secondary dex files load, which is why it sits here rather than in onCreate.
        super.attachBaseContext(base);
        // enable multi-dex support
        android.support.multidex.MultiDex.install(this);
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        analyticsTracker = a.a;
        // set the resources object
        resources = getResources();
        appContext = getApplicationContext();
        // touch some class instances
        ServiceManager serviceHandler = ServiceManager.Holder.INSTANCE;
        // Reading a Holder.INSTANCE field triggers initialisation of that holder class, so the
        // singleton is built now; repeated reads yield the same instance and the locals are
        // otherwise unused.
        ServiceManager addThisService = ServiceManager.Holder.INSTANCE;
        ServiceManager flurryService = ServiceManager.Holder.INSTANCE;
        ServiceManager andromoService = ServiceManager.Holder.INSTANCE;
        AdManager.initialize();
        DeviceMonitor deviceMonitor = DeviceMonitor.Holder.INSTANCE;
        DeviceMonitor inactivitymanager = DeviceMonitor.Holder.INSTANCE;
    }

    /**
     * Returns null until onCreate has run.
     */
    static Context getAppContext()
    {
        return appContext;
    }
}
