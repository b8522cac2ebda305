/*
 * Stand-in for the Expo module runtime's app context (the React Native host's part, not rebuilt
 * here): what the host hands a module, the React context and the current activity, if any.
 */
package expo.modules.kotlin

import android.app.Activity
import android.content.Context

class AppContext(val reactContext: Context?, val currentActivity: Activity? = null)
