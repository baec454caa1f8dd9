// Stand-in for Expo's runtime (expo-modules-core): what the host hands a module, the Android
// context and the permissions service.
package expo.modules.kotlin

import android.content.Context
import expo.modules.interfaces.permissions.Permissions

class AppContext(val reactContext: Context?, val permissions: Permissions?)
