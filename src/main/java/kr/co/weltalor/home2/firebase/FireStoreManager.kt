/*
 * Reads and writes the signed-in account's Firestore data: the user document, profiles, mobile
 * keys, door lock profiles and door lock histories. It keeps the results in in-memory fields and
 * maps. Each Firestore or Auth Task is turned into a suspend call with suspendCoroutine. A
 * completion listener then resumes the continuation with a plain Boolean, object or null instead
 * of throwing. One instance is held in the companion, and auth is read only once, in init, so a
 * later sign-in is only seen by an instance created after destroy(). checkUser or updateUser fill
 * user and profile, which updateUserName, updateProfileImage and checkDelivery read later.
 */
package kr.co.weltalor.home2.firebase

import android.content.Context
import com.crashlytics.android.Crashlytics
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseUser
import com.google.firebase.auth.UserProfileChangeRequest
import com.google.firebase.firestore.EventListener
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.ListenerRegistration
import com.google.firebase.firestore.Query
import com.google.firebase.firestore.QuerySnapshot
import io.realm.Realm
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine
import kotlinx.coroutines.delay
import kotlinx.coroutines.suspendCancellableCoroutine
import kr.co.fenvalix.api.KeyStoreHelper
import kr.co.fenvalix.doorlock.Logger
import kr.co.weltalor.home2.entity.DeviceInfo
import kr.co.weltalor.home2.entity.Device
import kr.co.weltalor.home2.entity.DoorKey
import kr.co.weltalor.home2.entity.HistoryEvent
import kr.co.weltalor.home2.entity.Profile
import kr.co.weltalor.home2.library.MobileKeyCode
import java.util.ArrayList
import java.util.Calendar
import java.util.Date
import java.util.HashMap
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.OnFailureListener
import com.google.android.gms.tasks.Task
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.FirebaseFirestoreException
import kotlinx.coroutines.CancellableContinuation
import kr.co.weltalor.home2.castTo
import kr.co.weltalor.home2.entity.DocumentMapper
import kotlin.Result
import kotlin.coroutines.Continuation

/**
 * Firestore 를 이용한 사용자, 프로필, MobileKey, 도어락 정보 조회 및 변경
 *
 * Holds in-memory caches filled by Firestore listeners; most listeners also resume a coroutine
 * continuation with a plain success value rather than an exception.
 */
class FireStoreManager private constructor() {

    /**
     * Set by selectMobileKeys; destroy() removes it and clears the field.
     */
    var myMobileKeySnapshot: ListenerRegistration? = null

    /**
     * Obtained once in init and shared by every query of this instance.
     */
    val fireStore: FirebaseFirestore
    /**
     * The Firebase user signed in when this instance was built. While it is null, most methods
     * return false or null without querying.
     */
    val auth: FirebaseUser?
    var user: DeviceInfo? = null
    /**
     * checkUser and updateUser return false while this is still null after updateProfile has run;
     * updateUserName and updateProfileImage need it to be non-null.
     */
    var profile: Profile? = null
    /**
     * Keyed by uid; after a permission-denied read a uid maps to an empty Profile.
     */
    var profiles: HashMap<String, Profile> = HashMap()
    /**
     * Replaced whole by each snapshot.
     */
    var myMobileKeys: ArrayList<DoorKey> = ArrayList()
    var myDoorLocks: HashMap<String, Device> = HashMap()
    /**
     * Filled by PublicDoorLockCallback, keyed by door lock serial.
     */
    var myPublicDoorLocks: HashMap<String, Device> = HashMap()
    var doorLockMobileKeys: HashMap<String, ArrayList<DoorKey>> = HashMap()
    /**
     * Keyed by serial. DoorLockHistoriesCallback replaces an entry after a successful read and
     * removes it after a failed one.
     */
    var doorLockHistories: HashMap<String, List<HistoryEvent>> = HashMap()

    init {
        fireStore = FirebaseFirestore.getInstance()
        auth = FirebaseAuth.getInstance().currentUser
    }

    /**
     * Detaches the mobile key snapshot listener, so it stops reassigning myMobileKeys once the
     * instance is dropped.
     */
    private fun destroy() {
        myMobileKeySnapshot?.let {
            Logger.verbose(Logger.Level.USER, "destroy() : myMobileKeySnapshot.remove()")
            it.remove()
        }

        myMobileKeySnapshot = null
    }

    /**
     * Switches Firestore between online and offline. While offline, Firestore serves reads from
     * its local cache.
     */
    fun changeNetworkStatus(enable: Boolean) {
        if (enable) {
            fireStore.enableNetwork()
        } else {
            Logger.warn(Logger.Level.USER, "${this} : disableNetwork Mode!!!")
            fireStore.disableNetwork()
        }
    }

    /**
     * The Auth display name is changed first. If that fails, the profile document is never
     * written, so a failed call leaves Firestore untouched.
     */
    suspend fun updateUserName(name: String): Boolean {
        val authUser = auth ?: return false
        val curProfile = profile ?: return false
        if (updateDisplayName(name).not()) return false
        return suspendCoroutine { continuation ->
            fireStore.collection(TABLE_PROFILE).document(authUser.uid)
                .update("name", name)
                .addOnCompleteListener(UserProfileNameListener(continuation, curProfile, authUser, this@FireStoreManager, name))
                .addOnFailureListener(UserProfileNameFailureListener)
        }
    }

    /**
     * DisplayNameUpdateCallback resumes with task.isSuccessful. Completion listeners also run for
     * failed tasks, so the failure listener only logs.
     */
    suspend fun updateDisplayName(name: String): Boolean {
        val authUser = auth ?: return false
        return suspendCoroutine { continuation ->
            val profileUpdates = UserProfileChangeRequest.Builder().setDisplayName(name).build()
            authUser.updateProfile(profileUpdates)
                .addOnCompleteListener(DisplayNameUpdateCallback(continuation))
                .addOnFailureListener(DisplayNameErrorLogger)
        }
    }

    /**
     * When auth is set but profile is null, the inner let yields null, so the elvis resumes false.
     * When both are set, the inner let yields the Task and the listener resumes instead. A null
     * url writes null into the image field.
     */
    suspend fun updateProfileImage(url: String?) = suspendCoroutine<Boolean> { continuation ->
        auth?.let { authUser ->
            profile?.let {
                fireStore.collection(TABLE_PROFILE).document(authUser.uid)
                    .update("image", url).addOnCompleteListener(UserProfilePictureListener(it, authUser, continuation, this@FireStoreManager, url))
                    .addOnFailureListener(ExceptionLogListener)
            }
        } ?: continuation.resume(false)
    }

    companion object {
        private const val TABLE_USER = "users"
        private const val TABLE_HISTORY = "histories"
        /**
         * Histories are nested as user_doorlock_histories/{uid}/doorlocks/{serial}/histories.
         */
        private const val TABLE_DOOR_LOCK_HISTORY = "user_doorlock_histories"
        private const val TABLE_PROFILE = "user_profiles"
        /**
         * The subcollection name used under both user_mobilekeys/{uid} and
         * doorlock_mobilekeys/{serial}.
         */
        private const val TABLE_MOBILE_KEY = "mobilekeys"

        // 사용자의 mobilekey 목록 보관 테이블
        private const val TABLE_USER_MOBILE_KEY = "user_mobilekeys"

        // 도어락의 mobilekey 목록 보관 테이블
        private const val TABLE_DOORLOCK_MOBILE_KEY = "doorlock_mobilekeys"
        private const val TABLE_DOORLOCK = "doorlocks"
        /**
         * Family keys read door lock profiles from this collection; every other key type reads
         * from the public collection.
         */
        private const val TABLE_DOORLOCK_PROFILE_PRIVATE = "doorlock_private_profiles"
        private const val TABLE_DOORLOCK_PROFILE_PUBLIC = "doorlock_public_profiles"

        @Volatile
        private var sInstance: FireStoreManager? = null

        /**
         * checkUser and updateUser compare it with the user's deviceSession and pushToken;
         * updateUser writes it as both fields.
         */
        internal var sPushToken: String = ""

        /**
         * Returns the held instance. When none is held, it builds one inside synchronized and
         * stores it.
         */
        val instance: FireStoreManager
            get() = sInstance ?: synchronized(this) {
                FireStoreManager().also {
                    sInstance = it
                }
            }

        /**
         * The instance property's getter already compiles to getInstance(), so this function takes
         * a different JVM name to avoid a signature clash.
         */
        @JvmName("getSharedInstance") fun getInstance() = instance

        /**
         * Detaches the listener and drops the instance. The next access to instance builds a fresh
         * one that picks up the current Auth user.
         */
        fun destroy() {
            sInstance?.destroy()
            sInstance = null
        }

        /**
         * 영역      : 사용자 Mobile Key
         * 기능(용도) : Firestore : 로그인 사용자의 MobileKey 목록 조회 (인스턴스가 없으면 백그라운드 사용자 계정으로 조회)
         * 반환      : MobileKey 목록, 조회할 계정이 없으면 null
         */
        suspend fun myMobileKeys(): List<DoorKey>? {
            // Uses the live instance's uid when one exists. Otherwise it uses the current Firebase
            // user, but only if their users document exists and reports isBackground(). A null
            // account resumes null without querying.
            val account = sInstance?.auth?.uid ?: FirebaseAuth.getInstance().currentUser?.let {
                val user = selectUser(FirebaseFirestore.getInstance(), it.uid)
                if (user != null && user.isBackground()) it.uid else null
            }
            Logger.verbose(Logger.Level.USER, "myMobileKeys = $account")
            return suspendCoroutine { resume ->
                if (account != null) {
                    FirebaseFirestore.getInstance().collection(TABLE_USER_MOBILE_KEY).document(account)
                            .collection(TABLE_MOBILE_KEY).get()
                            .addOnCompleteListener(MobileKeysLoadListener(resume))
                            .addOnFailureListener(MobileKeysFailureListener)
                } else {
                    resume.resume(null)
                }
            }
        }

        // 사용자 정보 ==========================================================
        /**
         * 영역      : 사용자 계정
         * 기능(용도) : Firestore : 사용자 기본정보 가져오기
         * 반환      : DeviceInfo 사용자 기본 정보 반환
         */
        private suspend fun selectUser(fireStore: FirebaseFirestore, account: String) = suspendCoroutine<DeviceInfo?> { resume ->
            fireStore.collection(TABLE_USER).document(account).get()
                    .addOnCompleteListener(UserLoadListener(resume))
                    .addOnFailureListener(UserFailureListener)
        }
    }

    /**
     * 영역      : 사용자 계정
     * 기능(용도) : Firestore : 계정이 User 문서(Document)에 등록되어 있는지 확인
     */
    suspend fun isExistUser(): Boolean {
        val account = auth?.uid ?: return false
        // Returns whether the users document for this uid exists.
        return findUser(account)
    }

    /**
     * 영역      : 사용자 계정
     * 기능(용도) : Firestore : 계정이 User 문서(Document)에 등록되어 있는지 확인
     */
    private suspend fun findUser(account: String) = suspendCoroutine<Boolean> { continuation ->
        fireStore.collection(TABLE_USER).document(account).get()
                .addOnCompleteListener(UserExistsListener(continuation))
                .addOnFailureListener(UserExistsFailureListener(continuation))
    }

    /**
     * 영역      : 사용자 계정
     * 기능(용도) : Firestore : 사용자 정보 가져오기
     */
    suspend fun checkUser(): Boolean {
        val account = auth?.uid ?: return false
        // The property is overwritten even with null, so a missing users document clears any
        // earlier value.
        user = selectUser(fireStore, account)
        // Its Boolean result is ignored; success is judged by this.profile just below.
        updateProfile(account)
        val user = this.user ?: return false
        this.profile ?: return false
        Crashlytics.setUserIdentifier(account)
        // A set deviceSession must match this device's sPushToken. For example, session "A"
        // against token "B" returns false, meaning another device holds the session. An empty
        // session passes.
        return if (user.deviceSession != "") {
            user.deviceSession == sPushToken
        } else {
            true
        }
    }

    /**
     * 영역      : 사용자 계정
     * 기능(용도) : Firestore : 사용자 정보 업데이트
     */
    suspend fun updateUser(forceSignOut: Boolean = false): Boolean {
        val account = auth?.uid ?: return false
        /* 사용자 기본정보 가져오기 */
        user = selectUser(fireStore, account)
        updateProfile(account)
        val user = this.user ?: return false
        this.profile ?: return false
        Crashlytics.setUserIdentifier(account)
        // A matching token needs no write. Otherwise the code either signs out or writes
        // sPushToken as both pushToken and deviceSession.
        if (user.pushToken == sPushToken) return true
        /* 다른 장치 차단 */
        if (forceSignOut) {
            // Signs out of Firebase Auth and returns false instead of taking the session from the
            // other device.
            signOut()
            return false
        }
        /* 디바이스 정보 입력 */
        return updateDeviceSession(sPushToken, sPushToken)
    }

    /**
     * 영역      : 사용자 계정
     * 기능(용도) : Firestore : 사용자 디바이스 연동 정보 등록
     */
    suspend fun updateDeviceSession(pushToken: String = "", deviceSession: String = ""): Boolean {
        val instance = KeyStoreHelper.getInstance()
        // The key is read before suspending; a missing key is written as an empty string.
        val publicKey = instance.getPublicKey() ?: ""
        return suspendCoroutine { resume ->
            auth?.let {
                val account = it.uid
                // One update sets all three fields together. A Firestore update fails when the
                // document does not exist, so the call resumes false for an unregistered user.
                fireStore.collection(TABLE_USER).document(account)
                        .update("publickey", publicKey, "pushToken", pushToken, "deviceSession", deviceSession)
                        .addOnCompleteListener(DeviceSessionRegisterCallback(resume, publicKey, pushToken, deviceSession))
                        .addOnFailureListener(UsersErrorLogger)
            } ?: resume.resume(false)
        }
    }

    /**
     * 영역      : 사용자 계정
     * 기능(용도) : Firestore : 사용자 서비스 타입 변경
     */
    suspend fun updateServiceType(serviceType: Int): Boolean = suspendCoroutine { resume ->
        auth?.let {
            val account = it.uid
            // UserServiceTypeListener receives this manager along with the new value.
            fireStore.collection(TABLE_USER).document(account).update("serviceType", serviceType)
                    .addOnCompleteListener(UserServiceTypeListener(resume, this@FireStoreManager, serviceType))
                    .addOnFailureListener(UsersFailureListener)
        } ?: resume.resume(false)
    }

    /**
     * 영역      : 사용자 계정
     * 기능(용도) : Firestore : 택배 조회
     */
    suspend fun checkDelivery(context: Context) {
        // Does nothing unless user is loaded and hasDelivery is true.
        if (user?.hasDelivery == true) {
            val account = auth?.uid ?: return
            DeliveryFunctions.getDeliveries(account)
        }
    }

    /**
     * 영역      : 사용자 계정
     * 기능(용도) : Firestore : 배달완료 전 배달 취소를 기다리는 택배 조회
     */
    suspend fun checkCancelableDelivery() {
        val account = auth?.uid ?: return
        DeliveryFunctions.getCancelableDeliveries(account)
    }

    /**
     * 영역      : 사용자 계정
     * 기능(용도) : Firestore : 사용자 프로필 가져오기
     */
    private suspend fun updateProfile(account: String): Boolean {
        // UserProfileLoadListener receives this manager and the account.
        return suspendCoroutine { resume ->
            fireStore.collection(TABLE_PROFILE)
                    .document(account)
                    .get()
                    .addOnCompleteListener(UserProfileLoadListener(resume, this, account))
                    .addOnFailureListener(UserProfileFailureListener)
        }
    }

    /**
     * 영역      : 사용자 계정
     * 기능(용도) : Firestore : 계정의 프로필 조회
     */
    suspend fun selectProfile(account: String) = suspendCancellableCoroutine<Profile?> { resume ->
        fireStore
                .collection(TABLE_PROFILE).document(account).get()
                .addOnCompleteListener(UserProfileCallback(resume, account))
                .addOnFailureListener(UserProfileErrorHandler(resume, account))
    }
    // ==========================================================

    // 사용자 핸드폰 정보 ================================================
    /**
     * 영역      : 사용자 Mobile Key
     * 기능(용도) : Firestore : 사용자가 보유한 MobileKey 목록 요청
     */
    private suspend fun selectMobileKeys() {
        val account = auth?.uid ?: return
        // Loads the current keys once; a failed read yields null, which becomes an empty list.
        myMobileKeys = suspendCoroutine<ArrayList<DoorKey>?> { resume ->
            fireStore.collection(TABLE_USER_MOBILE_KEY).document(account)
                    .collection(TABLE_MOBILE_KEY).get()
                    .addOnCompleteListener(MobileKeysFetchCallback(resume))
                    .addOnFailureListener(MobileKeysErrorLogger)
        } ?: ArrayList()
        // From here on, each snapshot replaces myMobileKeys with a freshly mapped list.
        myMobileKeySnapshot = fireStore.collection(TABLE_USER_MOBILE_KEY).document(account)
                .collection(TABLE_MOBILE_KEY)
                .addSnapshotListener(MobileKeysSnapshotListener())
        delay(100)
    }

    /**
     * 영역      : 사용자 Mobile Key
     * 기능(용도) : Firestore : 사용자 핸드폰에 인식된 MobileKey 목록을 가져온다.
     */
    suspend fun selectDoorLocks(): Boolean {
        // Reconciles each usable key's server status with the MobileKeyCode rows stored locally in
        // Realm.
        selectMobileKeys()
        val ids = DeviceToggleIds()
        val realm = Realm.getDefaultInstance()
        // copyFromRealm returns unmanaged copies, which stay readable after the Realm is closed on
        // the next line.
        val codes = realm.copyFromRealm(realm.where(MobileKeyCode::class.java).findAll())
        realm.close()
        for (mobileKey in myMobileKeys) {
            if (mobileKey.isUsable) {
                // True when at least one stored code has this key's id.
                val exist = codes?.filter { it.getMobileKeyId() == mobileKey.id }.isNullOrEmpty().not()
                // Enabled on the server but with no local code means disable; disabled but with a
                // local code means enable. Keys whose status already matches are left out. The
                // local status is changed at once so the list reflects the request.
                if (mobileKey.status.equals("enabled") && exist.not()) {
                    ids.disableIds.add(mobileKey.id)
                    mobileKey.status = "disabled"
                } else if (mobileKey.status.equals("disabled") && exist) {
                    ids.enableIds.add(mobileKey.id)
                    mobileKey.status = "enabled"
                }
            }
        }
        // Sends the collected ids through DeliveryFunctions.request as toggleMobilekeys only when
        // at least one key changes; otherwise it returns true without a request.
        if (ids.hasToggle()) {
            return suspendCoroutine { resume ->
                DeliveryFunctions.request("toggleMobilekeys", ids, CompletionListener(resume))
            }
        } else {
            return true
        }
    }

    /**
     * 영역      : 사용자 Mobile Key
     * 기능(용도) : Firestore : MobileKey 가 추가, 삭제, 수정된 경우 호출될 listener 를 등록한다
     */
    fun addSnapshotMobileKey(listener: EventListener<QuerySnapshot>) {
        val account = auth?.uid ?: return
        // Registers the caller's listener on the same subcollection that selectMobileKeys watches.
        fireStore.collection(TABLE_USER_MOBILE_KEY).document(account)
                .collection(TABLE_MOBILE_KEY).addSnapshotListener(listener)
    }

    /**
     * 영역      : 사용자 Mobile Key
     * 기능(용도) : Firestore : 사용자가 보유한 MobileKey 이름을 변경한다.
     */
    suspend fun updateMobileKeyName(id: String, name: String) = suspendCoroutine<Boolean> { resume ->
        val account = auth?.uid
        if (account != null) {
            // MobileKeyUpdateListener receives the id and name along with this manager.
            fireStore.collection(TABLE_USER_MOBILE_KEY).document(account)
                    .collection(TABLE_MOBILE_KEY).document(id).update("name", name)
                    .addOnCompleteListener(MobileKeyUpdateListener(resume, this, id, name))
                    .addOnFailureListener(MobileKeyUpdateFailureListener)
        } else {
            resume.resume(false)
        }
    }

    /**
     * 영역      : 사용자 Mobile Key
     * 기능(용도) : Firestore : 사용자가 보유한 MobileKey 의 Push 상태값 변경
     */
    suspend fun updateMobileKeyNotification(id: String, fieldName: String, value: Boolean) = suspendCoroutine<Boolean> { resume ->
        val account = auth?.uid
        if (account != null) {
            // fieldName is used as given, so the caller chooses which notification flag is
            // written.
            fireStore.collection(TABLE_USER_MOBILE_KEY).document(account)
                    .collection(TABLE_MOBILE_KEY).document(id).update(fieldName, value)
                    .addOnCompleteListener(MobileKeyNotificationListener(resume, this, id, fieldName, value))
                    .addOnFailureListener(MobileKeyNotificationFailureListener(resume, this, id, fieldName, value))
        } else {
            resume.resume(false)
        }
    }
    // ================================================

    // 도어락 정보 ================================================
    /**
     * 영역      : 사용자 Mobile Key
     * 기능(용도) : Firestore : MobileKey 를 이용하여 도어락 정보를 가져옴
     */
    suspend fun selectDoorLocks(mobileKey: DoorKey?) = suspendCoroutine<Device?> { resume ->
        mobileKey ?: return@suspendCoroutine resume.resume(null)
        // For example, a key with keyType "familykey" reads doorlock_private_profiles/{serial};
        // any other type reads the public collection.
        val collectionType = if (mobileKey.keyType == "familykey") {
            TABLE_DOORLOCK_PROFILE_PRIVATE
        } else {
            TABLE_DOORLOCK_PROFILE_PUBLIC
        }
        // A key without a door lock serial resumes null without querying.
        val doorlockSerial = mobileKey.doorLockSerial ?: return@suspendCoroutine resume.resume(null)
        val account = auth?.uid
        if (account != null) {
            fireStore.collection(collectionType)
                    .document(doorlockSerial)
                    .get()
                    .addOnCompleteListener(MyDoorLockListener(doorlockSerial, collectionType, resume, this, mobileKey))
                    .addOnFailureListener(CollectionFailureListener(doorlockSerial, collectionType, resume, this, mobileKey))
        } else resume.resume(null)
    }

    /**
     * 영역      : 도어락 정보
     * 기능(용도) : Firestore : 공개 Public 도어락의 시리얼을 이용하여 도어락 정보를 가져옴
     */
    suspend fun selectPublicDoorLocks(serial: String?) = suspendCoroutine<Device?> { resume ->
        val account = auth?.uid
        if (account == null || serial == null) return@suspendCoroutine resume.resume(null)
        // The serial is passed both as the cache key and as the door lock id.
        fireStore.collection(TABLE_DOORLOCK_PROFILE_PUBLIC).document(serial).get()
                .addOnCompleteListener(PublicDoorLockCallback(serial, resume, serial))
                .addOnFailureListener(PublicDoorLockErrorLogger)
    }

    /**
     * 영역      : 도어락 정보
     * 기능(용도) : Firestore : 도어락 OTP 길이, OTP 유효시간 설정 업데이트
     */
    suspend fun updateDoorLockPeriodOtp(doorLockSerial: String, otpLen: Int, startTime: Int): Boolean = suspendCoroutine { resume ->
        val account = auth?.uid
        if (account == null) return@suspendCoroutine resume.resume(false)
        // The dotted paths update only these two entries of the settings map and leave its other
        // entries unchanged.
        fireStore.collection(TABLE_DOORLOCK_PROFILE_PRIVATE).document(doorLockSerial)
                .update("settings.otpLen", otpLen, "settings.otpStartTime", startTime)
                .addOnCompleteListener(DoorLockPeriodOtpListener(resume, this, doorLockSerial, otpLen, startTime))
                .addOnFailureListener(DoorLockPeriodOtpFailureListener)
    }

    /**
     * 영역      : 도어락 정보
     * 기능(용도) : Firestore : 도어락의 MobileKey 목록을 가져온다.
     */
    suspend fun selectDoorLockMobileKeys(serial: String) = suspendCoroutine<Boolean> { resume ->
        val account = auth?.uid
        if (account == null) return@suspendCoroutine resume.resume(false)
        // DoorLockMobileKeysListener receives the serial and this manager.
        fireStore.collection(TABLE_DOORLOCK_MOBILE_KEY)
                .document(serial)
                .collection(TABLE_MOBILE_KEY).get()
                .addOnCompleteListener(DoorLockMobileKeysListener(resume, this, serial))
                .addOnFailureListener(ErrorLogListener)
    }

    /**
     * 영역      : 도어락 정보
     * 기능(용도) : Firestore : 도어락의 최근 5일 히스토리 정보를 최신순으로 최대 100건 가져옴.
     */
    suspend fun selectHistories(serial: String) = suspendCoroutine<Boolean> { resume ->
        val account = auth?.uid ?: return@suspendCoroutine resume.resume(false)
        // Histories are stored per account, then per door lock serial.
        val query = fireStore.collection(TABLE_DOOR_LOCK_HISTORY).document(account)
                .collection(TABLE_DOORLOCK)
                .document(serial)
                .collection(TABLE_HISTORY)
        val calendar = Calendar.getInstance()
        calendar.setTime(Date())
        // The cutoff is the current time minus five days. A call made on day 10 at 12:00 covers
        // events from day 5 at 12:00 onward.
        calendar.add(Calendar.DAY_OF_MONTH, -5)
        // Firestore requires a range filter's field to be the first orderBy field; both use
        // eventedAt here. The 100 newest matching events are kept.
        query.whereGreaterThanOrEqualTo("eventedAt", calendar.getTime())
                .orderBy("eventedAt", Query.Direction.DESCENDING)
                .limit(100)
                .get()
                .addOnCompleteListener(DoorLockHistoriesCallback(resume, serial))
                .addOnFailureListener(DoorLockHistoriesErrorLogger)
    }

    fun signOut() {
        // Signs out of Firebase Auth only; the cached fields and the held instance are kept.
        FirebaseAuth.getInstance().signOut()
    }
    // ================================================

    inner class UserProfileCallback internal constructor(private val continuation: CancellableContinuation<Profile?>, private val uid: String) : OnCompleteListener<DocumentSnapshot> {

        override fun onComplete(@androidx.annotation.NonNull task: Task<DocumentSnapshot>) {

            Logger.info(Logger.Level.USER, "user_profiles = ${task.isSuccessful}, $uid")

            // A failed task does not resume here; UserProfileErrorHandler resumes null for it.
            if (task.isSuccessful) {
                val profile = task.result?.data.castTo(Profile::class.java)

                // Only a profile that converts to non-null is cached; one that converts to null gives null.
                if (profile != null) {
                    profiles[uid] = profile
                    continuation.resumeWith(Result.success(profile))
                    return
                }
                continuation.resumeWith(Result.success(null))
            }
        }
    }

    /**
     * Resumes null on any failure.
     */
    inner class UserProfileErrorHandler internal constructor(private val continuation: CancellableContinuation<Profile?>, private val uid: String) : OnFailureListener {
        override fun onFailure(exception: Exception) {
            Logger.error(Logger.Level.USER, "user_profiles : $exception")
            // A permission-denied read stores an empty Profile, so profiles still holds an entry
            // for that uid.
            if ((exception as? FirebaseFirestoreException)?.code == FirebaseFirestoreException.Code.PERMISSION_DENIED) {
                profiles[uid] = Profile()
            }
            continuation.resumeWith(Result.success(null))
        }
    }

    /**
     * Resumes with the mapped Device, or with null when the read fails or the mapping gives null.
     */
    inner class PublicDoorLockCallback internal constructor(private val id: String, private val continuation: Continuation<Device?>, private val doorLockId: String) : OnCompleteListener<DocumentSnapshot> {

        override fun onComplete(task: Task<DocumentSnapshot>) {
            var publicDoorLock: Device? = null
            if (task.isSuccessful) {
                Logger.info(Logger.Level.USER, "doorlock_public_profiles = " + task.result?.data)
                publicDoorLock = task.result?.let { DocumentMapper.toObjectWithId(it, Device::class.java) }
                // Only a non-null Device is cached; a failed read leaves any earlier entry
                // untouched.
                if (publicDoorLock != null) {
                    myPublicDoorLocks[id] = publicDoorLock
                }
            }
            continuation.resumeWith(Result.success(publicDoorLock))
        }
    }

    /**
     * Only logs; PublicDoorLockCallback resumes for failed tasks as well.
     */
    object PublicDoorLockErrorLogger : OnFailureListener {
        override fun onFailure(exception: Exception) {
            Logger.error(Logger.Level.USER, "doorlock_public_profiles : $exception")
        }
    }

    /**
     * Resumes with whether the read succeeded, after updating doorLockHistories under the serial.
     */
    inner class DoorLockHistoriesCallback internal constructor(private val continuation: Continuation<Boolean>, private val doorLockId: String) : OnCompleteListener<QuerySnapshot> {

        override fun onComplete(task: Task<QuerySnapshot>) {
            if (task.isSuccessful) {
                Logger.info(Logger.Level.USER, "selectHistories = " + task.result?.size())

                val histories = DocumentMapper.toObjectsWithId(task.result, HistoryEvent::class.java)

                doorLockHistories.put(doorLockId, histories)
            } else {
                // A failed read drops the serial's entry, so no older histories stay cached for
                // it.
                doorLockHistories.remove(doorLockId)
            }
            continuation.resumeWith(Result.success(task.isSuccessful))
        }
    }

    object DoorLockHistoriesErrorLogger : OnFailureListener {
        override fun onFailure(exception: Exception) {
            Logger.error(Logger.Level.USER, exception.toString())
        }
    }

    /**
     * Resumes with the mapped key list on success, an empty list when the result is null, and null
     * on failure.
     */
    inner class MobileKeysFetchCallback internal constructor(private val continuation: Continuation<ArrayList<DoorKey>?>) : OnCompleteListener<QuerySnapshot> {

        override fun onComplete(task: Task<QuerySnapshot>) {
            if (task.isSuccessful) {
                Logger.info(Logger.Level.USER, "user_mobilekeys = " + task.result?.size())
                val mobileKeys = task.result?.let { DocumentMapper.toObjectsWithId(it, DoorKey::class.java) } ?: ArrayList()
                continuation.resumeWith(Result.success(mobileKeys))
            } else {
                continuation.resumeWith(Result.success(null))
            }
        }
    }

    /**
     * Only logs; MobileKeysFetchCallback resumes for failed tasks too.
     */
    object MobileKeysErrorLogger : OnFailureListener {
        override fun onFailure(exception: Exception) {
            Logger.error(Logger.Level.USER, "user_mobilekeys : $exception")
        }
    }

    /**
     * Keeps myMobileKeys in step with the user's mobilekeys subcollection.
     */
    inner class MobileKeysSnapshotListener internal constructor() : EventListener<QuerySnapshot> {

        override fun onEvent(snapshot: QuerySnapshot?, e: FirebaseFirestoreException?) {
            // On an error the last list is kept unchanged.
            if (e != null) {
                Logger.error(Logger.Level.USER, "user_mobilekeys : $e")
                return
            }

            if (snapshot != null) {
                Logger.info(Logger.Level.USER, "user_mobilekeys = " + snapshot.size())
                // Replaces the whole list with new objects, so statuses changed locally by
                // selectDoorLocks are overwritten by the next snapshot.
                myMobileKeys = DocumentMapper.toObjectsWithId(snapshot, DoorKey::class.java)
            }
        }
    }

    inner class DisplayNameUpdateCallback internal constructor(private val continuation: Continuation<Boolean>) : OnCompleteListener<Void> {

        override fun onComplete(@androidx.annotation.NonNull task: Task<Void>) {
            Logger.debug(Logger.Level.USER, "updateDisplayName = " + task.isSuccessful)
            continuation.resumeWith(Result.success(task.isSuccessful))
        }
    }

    object DisplayNameErrorLogger : OnFailureListener {
        override fun onFailure(exception: Exception) {
            Logger.debug(Logger.Level.USER, "updateDisplayName = $exception")
        }
    }

    /**
     * Resumes only with task.isSuccessful.
     */
    inner class DeviceSessionRegisterCallback internal constructor(private val continuation: Continuation<Boolean>, private val publicKey: String, private val pushToken: String, private val deviceSession: String) : OnCompleteListener<Void> {
        override fun onComplete(task: Task<Void>) {
            continuation.resumeWith(Result.success(task.isSuccessful))
        }
    }

    /**
     * Only logs; DeviceSessionRegisterCallback resumes for failed tasks.
     */
    object UsersErrorLogger : OnFailureListener {
        override fun onFailure(exception: Exception) {
            Logger.error(Logger.Level.USER, "users : $exception")
        }
    }
}
