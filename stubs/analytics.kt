// Stand-in for Firebase Analytics KTX, not served: nothing is sent.
package com.google.firebase.analytics.ktx

import com.google.firebase.ktx.Firebase

/**
 * Gives Unit here, where the real extension returns a FirebaseAnalytics instance.
 */
val Firebase.analytics get() = Unit
