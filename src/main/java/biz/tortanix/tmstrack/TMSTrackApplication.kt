package biz.tortanix.tmstrack

import android.app.Application
import com.google.android.gms.maps.MapsInitializer

class TMSTrackApplication : Application() {
    override fun onCreate() {
        super.onCreate()

        // Runs before any activity starts, so every map gets the renderer requested here.
        MapsInitializer.initialize(
            applicationContext,
            MapsInitializer.Renderer.LEGACY
        ) {
            // Nothing to do once the Maps SDK has picked its renderer
        }
    }
}
