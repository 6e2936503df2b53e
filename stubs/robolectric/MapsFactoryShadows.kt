// Stand-in for Google Play services' map renderer, which these machines lack: Robolectric shadows
// of the two Maps SDK factories that TrackingScreen calls, answering with plain descriptors and
// camera updates that wrap what they were given. Registered in src/test/resources/robolectric.properties.
package biz.tortanix.tmstrack.stubs

import android.graphics.Bitmap
import com.google.android.gms.dynamic.IObjectWrapper
import com.google.android.gms.dynamic.ObjectWrapper
import com.google.android.gms.maps.CameraUpdate
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.model.BitmapDescriptor
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.CameraPosition
import com.google.android.gms.maps.model.LatLng
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter

/**
 * Unlike the Maps SDK factories, which throw until Play services' map renderer is initialized,
 * these shadows need no initialization and only wrap the argument given.
 */
@Implements(BitmapDescriptorFactory::class)
class ShadowBitmapDescriptorFactory {
    companion object {
        @JvmStatic @Implementation
        fun fromBitmap(bitmap: Bitmap) = BitmapDescriptor(ObjectWrapper.wrap(bitmap))

        @JvmStatic @Implementation
        fun defaultMarker(hue: Float) = BitmapDescriptor(ObjectWrapper.wrap(hue))
    }
}

@Implements(CameraUpdateFactory::class)
class ShadowCameraUpdateFactory {
    companion object {
        @JvmStatic @Implementation
        fun newCameraPosition(position: CameraPosition) = update(position)

        @JvmStatic @Implementation
        fun newLatLngZoom(latLng: LatLng, zoom: Float) = update(CameraPosition.fromLatLngZoom(latLng, zoom))

        private fun update(position: CameraPosition): CameraUpdate = ReflectionHelpers.callConstructor(
            CameraUpdate::class.java,
            ClassParameter.from(IObjectWrapper::class.java, ObjectWrapper.wrap(position))
        )
    }
}
