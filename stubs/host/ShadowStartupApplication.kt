// Host stand-in (Robolectric): on a device, Android installs the app's content providers before
// Application.onCreate, and androidx.startup's InitializationProvider starts WorkManager there; Robolectric
// creates them after onCreate. This shadow of Application.onCreate runs the manifest's InitializationProvider
// first, as the device does. The statics that androidx.startup and WorkManager keep are cleared before, so that
// each test's new application gets its own. Android also names the app's process after its package when the
// manifest names none; Robolectric leaves ApplicationInfo.processName empty, which WorkManager reads.
package com.braretix.coachsante.stubs.host

import android.app.Application
import android.content.ComponentName
import android.content.pm.PackageManager
import androidx.startup.AppInitializer
import androidx.startup.InitializationProvider
import androidx.work.impl.WorkManagerImpl
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowApplication

@Implements(Application::class)
class ShadowStartupApplication : ShadowApplication() {
    @RealObject private lateinit var app: Application

    @Implementation
    protected fun onCreate() {
        listOf(AppInitializer::class.java to "sInstance", WorkManagerImpl::class.java to "sDefaultInstance",
            WorkManagerImpl::class.java to "sDelegatedInstance").forEach { (c, f) ->
            c.getDeclaredField(f).apply { isAccessible = true }.set(null, null)
        }
        if (app.applicationInfo.processName == null) app.applicationInfo.processName = app.packageName
        val component = ComponentName(app, InitializationProvider::class.java)
        val info = runCatching { app.packageManager.getProviderInfo(component, PackageManager.GET_META_DATA) }.getOrNull() ?: return
        InitializationProvider().attachInfo(app, info)
    }
}
