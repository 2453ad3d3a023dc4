/*
 * Part of the phone stand-in: the runtime permissions that the user has granted. Robolectric's
 * package manager grants every permission that the manifest requests; here the runtime ones stay
 * denied until the user grants them, as on a phone where the app is freshly installed.
 */
package stubs.phone

import android.Manifest
import android.content.pm.PackageManager
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowApplicationPackageManager

@Implements(className = "android.app.ApplicationPackageManager", isInAndroidSdk = false)
class PhonePermissions : ShadowApplicationPackageManager() {

    @Implementation
    override fun checkPermission(permName: String, pkgName: String): Int =
        if (permName in RUNTIME && permName !in granted) PackageManager.PERMISSION_DENIED
        else super.checkPermission(permName, pkgName)

    companion object {
        val RUNTIME = setOf(
            Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_SMS,
            Manifest.permission.RECEIVE_SMS, Manifest.permission.SEND_SMS
        )
        val granted = HashSet<String>()
    }
}
