// Stand-in for Cloud Functions: com.google.firebase.functions.n is the code's one-letter name for
// HttpsCallableResult, the same type.
package com.google.firebase.functions

typealias n = HttpsCallableResult
