package kr.co.weltalor.home2.library

import io.realm.RealmObject

// All fields are persisted by Realm; only some of them are exposed through accessors.
open class MobileKeyCode(private var mobileKeyId: String = "", private var doorLock: String? = null, private var code: String = "", private var address : String? = "", private var active: Boolean = true, private var deleted: Boolean = true, private var memo: String? = null) : RealmObject() {

    /**
     * Nullable return types, although these backing fields are non-null and default to empty.
     */
    fun getMobileKeyId() : String? {
        return mobileKeyId
    }

    fun getCode() : String? {
        return code
    }

    fun setMemo(memo: String?) {
        this.memo = memo
    }

    fun getMemo() : String? {
        return memo
    }
}
