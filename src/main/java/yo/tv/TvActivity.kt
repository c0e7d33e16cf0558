/*
 * Adds a TvFragment on first creation only; on restore the fragment manager brings back the
 * existing one, so no duplicate appears.
 */
package yo.tv

import android.os.Bundle
import androidx.fragment.app.FragmentActivity

/** The TV launcher activity: it hosts the TV screen. */
class TvActivity : FragmentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction().replace(android.R.id.content, TvFragment()).commitNow()
        }
    }
}
