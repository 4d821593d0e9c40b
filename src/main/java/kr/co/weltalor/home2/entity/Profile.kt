/*
 * Firestore-mapped user profile holding a name and a picture stored as base64 text, with an
 * excluded imageUri that turns that picture into a data URI.
 */
package kr.co.weltalor.home2.entity

import com.google.firebase.firestore.Exclude
import com.google.firebase.firestore.IgnoreExtraProperties
import com.google.firebase.firestore.PropertyName

@IgnoreExtraProperties
class Profile: DocumentEntity() {
    @get:PropertyName(FIELD_NAME)
    @set:PropertyName(FIELD_NAME)
    var name: String = ""

    @get:PropertyName(FIELD_PICTURE)
    @set:PropertyName(FIELD_PICTURE)
    var picture: String? = null

    @get:Exclude
    val imageUri: String?
        get() = if (picture.isNullOrBlank()) null else "$BASE64_PREFIX$picture"

    companion object {
        @Exclude
        const val FIELD_NAME = "name"

        @Exclude
        const val FIELD_PICTURE = "image"

        @Exclude
        const val BASE64_PREFIX = "data:image/jpg;base64,"
    }
}
