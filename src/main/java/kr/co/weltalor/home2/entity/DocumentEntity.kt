package kr.co.weltalor.home2.entity

import com.google.firebase.firestore.Exclude
import com.google.firebase.firestore.IgnoreExtraProperties

/**
 * Base for mapped entities whose document id comes from DocumentMapper. id stays "" until it is
 * set there.
 */
@IgnoreExtraProperties
abstract class DocumentEntity {
		// Document id, filled in from the snapshot rather than stored as a field
		@get:Exclude @set:Exclude
	var id = ""
}
