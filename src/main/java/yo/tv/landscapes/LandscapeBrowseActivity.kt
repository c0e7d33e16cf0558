/*
 * On first creation only, the extras become the fragment's arguments, an empty bundle when there
 * are none; on restore the fragment manager brings back the fragment with its arguments.
 */
package yo.tv.landscapes

import android.os.Bundle
import androidx.fragment.app.FragmentActivity

/** Hosts the TV landscape browser, handing it the intent's extras as its arguments. */
class LandscapeBrowseActivity : FragmentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (savedInstanceState == null) {
            val fragment = LandscapeBrowseFragment()
            fragment.arguments = intent.extras ?: Bundle()
            supportFragmentManager.beginTransaction().replace(android.R.id.content, fragment).commitNow()
        }
    }
}
