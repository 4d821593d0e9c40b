// Stand-in for Play services Tasks: com.google.android.gms.d.j is the code's one-letter name for
// com.google.android.gms.tasks.Task, the same type.
package com.google.android.gms.d

typealias j<T> = com.google.android.gms.tasks.Task<T>
