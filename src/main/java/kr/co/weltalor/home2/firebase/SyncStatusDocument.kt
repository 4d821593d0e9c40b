/*
 * Maps a Firestore sync-status document: "validCodebookSerials" fills codeBooks and
 * "deletedMobilekeyIds" fills mobileKeys, both defaulting to empty lists.
 */
package kr.co.weltalor.home2.firebase

import com.google.firebase.firestore.PropertyName

class SyncStatusDocument {

    @get:PropertyName("validCodebookSerials")
    @set:PropertyName("validCodebookSerials")
    var codeBooks : List<String> = listOf()

    @get:PropertyName("deletedMobilekeyIds")
    @set:PropertyName("deletedMobilekeyIds")
    var mobileKeys : List<String> = listOf()

}
