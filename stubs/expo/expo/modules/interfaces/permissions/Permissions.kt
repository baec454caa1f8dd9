// Stand-in for Expo's runtime (expo-modules-core): the permissions service. There is no dialog here,
// so it answers from what the Android context has been granted beforehand, as a user would.
package expo.modules.interfaces.permissions

import android.content.Context
import android.content.pm.PackageManager

/**
 * Expo's PermissionsStatus also has UNDETERMINED, which this stub never gives.
 */
enum class PermissionsStatus { GRANTED, DENIED }

class PermissionsResponse(val status: PermissionsStatus)

fun interface PermissionsResponseListener {
    fun onResult(result: Map<String, PermissionsResponse>)
}

class Permissions(private val context: Context) {
    fun hasGrantedPermissions(vararg permissions: String): Boolean = permissions.all(::granted)

    fun askForPermissions(responseListener: PermissionsResponseListener, vararg permissions: String) =
        responseListener.onResult(
            permissions.associateWith {
                PermissionsResponse(if (granted(it)) PermissionsStatus.GRANTED else PermissionsStatus.DENIED)
            },
        )

    private fun granted(permission: String) =
        context.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED
}
