/*
 * Sets up process-wide state when the application starts. attachBaseContext installs MultiDex
 * first; onCreate then keeps the application's Resources and Context in static fields that
 * getAppContext exposes, and reads the EarlyInitSingleton holders. It next fills in a
 * configuration object and passes it on, calls AdHelper.initialize, and reads the
 * LateInitSingleton holders last, so the two singleton groups start on either side of that setup.
 */
package com.cymelia.gsdcysdvcytccft;

import android.content.Context;
import android.content.res.Resources;
import android.support.multidex.MultiDex;

import com.squareup.a.a;

/**
 * Gives global access to the application's resources and context.
 */
public class AndromoApplication extends AirBopApplication {

    private static Resources resources;
    private a eventBus;
    
    private static Context appContext;

    public static Context getAppContext() {
        return appContext;
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // MultiDex must be installed here, before onCreate, so classes in secondary dex files can
        // be loaded by the rest of startup.
        MultiDex.install(this);
    }
    @Override
    public void onCreate() {

        super.onCreate();

        eventBus = a.a;
        resources = this.getResources();
        // Stays null until onCreate has run, so getAppContext returns null to anything that calls
        // it earlier.
        appContext = getApplicationContext();
        // Reading the holders makes the singletons initialize early.
        EarlyInitSingleton instance1 = EarlyInitSingleton.Holder.INSTANCE;
        EarlyInitSingleton instance2 = EarlyInitSingleton.Holder.INSTANCE;
        EarlyInitSingleton instance3 = EarlyInitSingleton.Holder.INSTANCE;
        EarlyInitSingleton instance4 = EarlyInitSingleton.Holder.INSTANCE;
        com.flurry.android.a.a("5.0.12");

            com.flurry.android.a.a_2 config = new com.flurry.android.a.a_2();
            // The fields are assigned before the call below, which reads them as separate
            // arguments.
            config.b = false;
            config.c = 2;
            com.flurry.android.a.a_2.a = new FlurryListeners$1();

        com.flurry.android.a.a(com.flurry.android.a.a_2.a, config.b, config.c, config.d, config.e, config.f, config.g, config.h, this,
                "FLURRY_API_KEY_PLACEHOLDER");

        AdHelper.initialize();

        LateInitSingleton instance5 = LateInitSingleton.Holder.INSTANCE;
        LateInitSingleton instance6 = LateInitSingleton.Holder.INSTANCE;
    }
}
