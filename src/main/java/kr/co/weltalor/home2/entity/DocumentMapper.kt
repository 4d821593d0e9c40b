/*
 * Turns Firestore snapshots into DocumentEntity objects and copies each document's id onto id,
 * since that property is excluded from mapping.
 */
package kr.co.weltalor.home2.entity

import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.QuerySnapshot

object DocumentMapper {
fun <T : DocumentEntity> toObjectsWithId(
    snapshot: QuerySnapshot?,
    clazz: Class<T>
): ArrayList<T> {
    val objects = ArrayList<T>()
    // A null snapshot yields an empty list, not null.
    if (snapshot != null) {
        for (document in snapshot.documents) {
            val obj = document.toObject(clazz)
            // Documents that map to null are skipped instead of failing.
            if (obj == null)
                continue

            obj.id = document.id
            objects.add(obj)
        }
    }
    return objects
}

fun <T : DocumentEntity> toObjectWithId(
    document: DocumentSnapshot?,
    clazz: Class<T>
): T? {
    if (document != null) {
        val obj = document.toObject(clazz)
        if (obj == null)
            return null

        obj.id = document.id
        return obj
    }
    return null
}
}
