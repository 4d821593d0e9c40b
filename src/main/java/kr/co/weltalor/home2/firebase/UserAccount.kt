/*
 * User account data mapped to Firestore, with phone number, public key, push token, device
 * session, name and consent flags. The primary constructor sets only the phone number and public
 * key; the others are mutable properties with defaults. The secondary constructor fills the rest
 * from a push token, public key, name and two consent answers. Fields in a stored document that
 * match no property are ignored when it is mapped.
 */
package kr.co.weltalor.home2.firebase

import com.google.firebase.firestore.IgnoreExtraProperties
import com.google.firebase.firestore.PropertyName

/**
 * 유저 관리
 */
@IgnoreExtraProperties
class UserAccount (
        @get:PropertyName ("phoneNumber")
        val phoneNumber: String? = null,
        // 클라이언트의 publicKey
        @get:PropertyName ("publickey")
        val publicKey: String? = null) {

    // 클라이언트 푸시토큰
    @get:PropertyName ("pushToken")
    /**
     * Starts as an empty string, not null, so it is always a string unless assigned.
     */
    var pushToken: String = ""

    @get:PropertyName ("deviceSession")
    var deviceSession: String = ""

    @get:PropertyName ("name")
    var name: String? = null

    @get:PropertyName ("termsOfService")
    /**
     * The consent flags stay null until assigned, so "not set" differs from false.
     */
    var isTerms : Boolean? = null

    @get:PropertyName ("privacy")
    var isPrivacy : Boolean? = null

    @get:PropertyName ("location")
    var isLocation : Boolean? = null

    @get:PropertyName ("marketing")
    var isMarketing : Boolean? = null



    /**
     * Delegates with a null phone number, then copies the arguments into the mutable properties.
     */
    constructor(pushToken: String, publicKey: String, name: String, termsOfService: Boolean, marketing: Boolean) : this(null, publicKey)  {
        this.pushToken = pushToken;
        this.deviceSession = deviceSession;
        this.name = name;
        this.isTerms= termsOfService;
        // The privacy and location flags both take the termsOfService value; only marketing has an
        // argument of its own.
        this.isPrivacy = termsOfService;
        this.isLocation = termsOfService;
        this.isMarketing = marketing;
    }
}
