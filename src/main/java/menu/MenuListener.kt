/*
 * Declares one hook that binds the vibrate toggle to a given menu item.
 */
package menu

import android.view.MenuItem

interface MenuListener {
	fun bindVibrateSwitch(item: MenuItem)
}
