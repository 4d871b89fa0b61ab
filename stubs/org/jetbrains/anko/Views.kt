// Stand-in for the one Anko (anko-commons) helper the app calls; Anko is not served by the registry.
package org.jetbrains.anko

import android.view.View
import android.view.ViewGroup

/** The direct children of this group, in order. */
fun ViewGroup.childrenSequence(): Sequence<View> = (0 until childCount).asSequence().map { getChildAt(it) }
