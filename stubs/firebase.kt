// Stand-in for Firebase's KTX entry point, not served.
package com.google.firebase.ktx

object Firebase
