/*
 * Base for Firestore responses: the result flag is annotated on the field and defaults to false.
 */
package kr.co.weltalor.home2.firebase

import com.google.firebase.firestore.PropertyName

open class ResultResponse ( @field:PropertyName ("result")
                            val result :Boolean = false

)
