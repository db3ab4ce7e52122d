/*
 * Both answers come from AppStatus.home alone, and the context is never read. checkHomeId is true
 * exactly when that id is not 0.
 */
package expo.modules.ignitiontuya.supporting

import android.content.Context

object HomeModel {
  /** The id of the home that AppStatus holds once JavaScript has loaded it (updateHome), 0 while there is none. */
  fun getCurrentHome(context: Context): Long = AppStatus.home?.homeId ?: 0L

  fun checkHomeId(context: Context): Boolean = getCurrentHome(context) != 0L
}
