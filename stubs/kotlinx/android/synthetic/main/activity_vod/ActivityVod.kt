// Stand-in for the view properties that the Kotlin Android Extensions compiler plugin generates for
// layout activity_vod (its plug-in does not run inside the Maven Kotlin compiler): each property is a
// findViewById of the view with that id, typed as the layout declares it.
package kotlinx.android.synthetic.main.activity_vod

import android.app.Activity
import android.view.View
import android.widget.ListView
import android.widget.TextView
import com.caltaren.app.container.SwitchLayout
import com.caltaren.app.container.genres.CoversGridView
import com.caltaren.app.container.optionsMenu.VodOptionsMenu
import com.caltaren.brtvbox.R

val Activity.coversGridView: CoversGridView get() = findViewById(R.id.coversGridView)!!
val Activity.itemCounterTextView: TextView get() = findViewById(R.id.itemCounterTextView)!!
val Activity.programsListview: ListView get() = findViewById(R.id.programsListview)!!
val Activity.optionsMenu: VodOptionsMenu get() = findViewById(R.id.optionsMenu)!!
val Activity.optionsMenuShadow: View get() = findViewById(R.id.optionsMenuShadow)!!
val Activity.switchLayout: SwitchLayout get() = findViewById(R.id.switchLayout)!!
