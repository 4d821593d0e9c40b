// Stand-in for the app's Cloud Functions backend (the callables behind
// FirebaseFunctions.getHttpsCallable(name).call(data)), run in-process on the Firestore stand-in
// for the user signed in to the Auth stand-in. Collections, as the app reads them:
//   users/{uid} (DeviceInfo), user_profiles/{uid} (Profile),
//   user_mobilekeys/{uid}/mobilekeys/{id} and doorlock_mobilekeys/{serial}/mobilekeys/{id} (DoorKey),
//   doorlock_private_profiles/{serial} and doorlock_public_profiles/{serial} (Device),
//   user_doorlock_histories/{uid}/doorlocks/{serial}/histories/{id} (HistoryEvent),
//   deliveries/{id} (a key sent to a phone number: pending, then delivered or canceled).
// A key's status is "waiting" while its delivery is pending, then "enabled" / "disabled". A history
// event goes to every user holding a usable key on the lock, and to the one who caused it.
// An unknown name, a missing user or bad input fails with a FirebaseFunctionsException.
package com.google.firebase.functions

import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.CollectionReference
import com.google.firebase.firestore.DocumentReference
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.Query
import com.google.firebase.functions.FirebaseFunctionsException.Code
import com.google.android.gms.tasks.Task
import java.security.KeyPairGenerator
import java.time.Instant
import java.util.Base64
import java.util.Date

/**
 * Dispatches each callable by name to a handler that runs synchronously against Firestore: await
 * returns a finished task's result or rethrows its exception, so each write completes before the
 * next step. Most handlers first resolve the caller through me(), which needs a signed-in user
 * with a users document; createUser instead requires that document to be absent. Handlers taking
 * several items check them all before writing, so one bad item stops the whole batch. An owned key
 * lives under one id in both the lock's and the owner's collection; a waiting key exists only
 * under the lock until getDeliveries copies it.
 */
object CallableFunctions {
    private class Who(val uid: String, val name: String, val phone: String)

    private val db get() = FirebaseFirestore.getInstance()
    private fun users(uid: String) = db.collection("users").document(uid)
    private fun profile(uid: String) = db.collection("user_profiles").document(uid)
    private fun userKeys(uid: String) = db.collection("user_mobilekeys").document(uid).collection("mobilekeys")
    private fun lockKeys(serial: String) = db.collection("doorlock_mobilekeys").document(serial).collection("mobilekeys")
    private fun histories(uid: String, serial: String) =
        db.collection("user_doorlock_histories").document(uid).collection("doorlocks").document(serial).collection("histories")
    private val deliveries get() = db.collection("deliveries")

    fun call(name: String, data: Any?): Any? = when (name) {
        "createUser" -> createUser(data.obj())
        "deleteUser" -> deleteUser()
        "createFamilykey" -> createFamilyKey(data.obj())
        "createDeliveries" -> createDeliveries(data.items())
        "getDeliveries" -> getDeliveries()
        "getCancellableDeliveries" -> getCancellableDeliveries()
        "cancelDeliveries" -> cancelDeliveries(data.obj().texts("deliveryIds"))
        "syncMobilekeys" -> syncMobileKeys(data.obj())
        "toggleMobilekeys" -> toggleMobileKeys(data.obj())
        "deleteMobilekey" -> deleteMobileKey(data.obj(), false)
        "removeMobilekey" -> deleteMobileKey(data.obj(), true)
        "createHistories" -> createHistories(data.items())
        else -> fail(Code.NOT_FOUND, "no function $name")
    }

    private val done = mapOf("result" to true)

    private fun createUser(input: Map<String, Any?>): Any {
        val user = FirebaseAuth.getInstance().currentUser ?: fail(Code.UNAUTHENTICATED, "not signed in")
        if (users(user.uid).read() != null) fail(Code.ALREADY_EXISTS, "user ${user.uid} exists")
        val name = input.text("name")
        if (input["termsOfService"] != true) bad("termsOfService must be accepted")
        val now = Date()
        users(user.uid).set(mapOf(
            "name" to name, "phoneNumber" to user.phoneNumber, "publickey" to input.optText("publickey"),
            "pushToken" to input.optText("pushToken"), "deviceSession" to input.optText("deviceSession"),
            "serviceType" to 0, "hasDelivery" to pending(user.phoneNumber).isNotEmpty(),
            "termsOfService" to true, "privacy" to (input["privacy"] == true), "location" to (input["location"] == true),
            "marketing" to (input["marketing"] == true), "createdAt" to now, "signedInAt" to now)).await()
        profile(user.uid).set(mapOf("name" to name)).await()
        return done
    }

    /** Removes the user's keys (from the locks too), histories, pending deliveries and documents. */
    private fun deleteUser(): Any {
        val me = me()
        for (key in userKeys(me.uid).docs()) {
            val serial = key.data["doorlockSerial"] as? String
            if (serial != null) {
                lockKeys(serial).document(key.id).delete().await()
                histories(me.uid, serial).docs().forEach { histories(me.uid, serial).document(it.id).delete().await() }
            }
            userKeys(me.uid).document(key.id).delete().await()
        }
        deliveries.whereEqualTo("createdBy", me.uid).whereEqualTo("status", "pending").docs().forEach { cancel(it) }
        users(me.uid).delete().await()
        profile(me.uid).delete().await()
        return done
    }

    private fun createFamilyKey(input: Map<String, Any?>): Any {
        val me = me()
        val serial = input.text("doorlockSerial")
        val codeBook = input.text("codebookSerial")
        val name = input.text("name")
        val battery = (input["doorlockBattery"] ?: 0) as? Number ?: bad("doorlockBattery: expected a number")
        val settings = (input["settings"] ?: emptyMap<String, Any?>()).obj()
        val now = Date()
        val private = db.collection("doorlock_private_profiles").document(serial)
        val public = db.collection("doorlock_public_profiles").document(serial)
        val lock = private.read()
        private.set(mapOf("publickey" to (lock?.get("publickey") ?: lockPublicKey()), "settings" to settings,
            "battery" to battery, "createdAt" to (lock?.get("createdAt") ?: now), "updatedAt" to now)).await()
        public.set(mapOf("settings" to settings.filterKeys { it == "firmwareVersion" || it == "deviceType" },
            "battery" to battery, "createdAt" to (lock?.get("createdAt") ?: now), "updatedAt" to now)).await()
        val id = lockKeys(serial).document().id
        val key = mapOf("type" to "familykey", "status" to "enabled", "name" to name, "doorlockSerial" to serial,
            "codebookSerial" to codeBook, "createdBy" to me.uid, "creatorName" to me.name, "ownedBy" to me.uid,
            "ownerName" to me.name, "phoneNumber" to me.phone, "createdAt" to now,
            "notifications" to mapOf("openHistories" to true, "settingChanges" to true, "userChanges" to true))
        lockKeys(serial).document(id).set(key).await()
        userKeys(me.uid).document(id).set(key).await()
        history(serial, "familykey_created", me, me)
        return done + ("mobilekeyId" to id)
    }

    /** A pending delivery per receiver phone number, with a waiting key on the lock. */
    private fun createDeliveries(items: List<Map<String, Any?>>): Any {
        val me = me()
        val requests = items.map { item ->
            val phone = item.text("receiverPhoneNumber")
            val payload = item["payload"].obj()
            val serial = payload.text("doorlockSerial")
            val type = payload.text("type")
            if (type != "familykey" && type != "guestkey") bad("payload.type: $type")
            if (type == "guestkey") payload["dateValidity"].obj()
            if (!holdsFamilyKey(me.uid, serial)) fail(Code.PERMISSION_DENIED, "no family key on $serial")
            Triple(phone, payload, serial)
        }
        val ids = requests.map { (phone, payload, serial) ->
            val now = Date()
            val keyId = lockKeys(serial).document().id
            val deliveryId = deliveries.document().id
            val receiver = FirebaseAuth.uidOf(phone)
            val receiverName = receiver?.let { profile(it).read()?.get("name") as? String } ?: phone
            lockKeys(serial).document(keyId).set(payload - "code" + mapOf("status" to "waiting", "createdBy" to me.uid,
                "creatorName" to me.name, "ownedBy" to "", "ownerName" to receiverName, "phoneNumber" to phone, "createdAt" to now)).await()
            val historyId = history(serial, "${payload["type"]}_delivery_created", me, Who(receiver ?: "", receiverName, phone),
                mapOf("to" to phone, "from" to me.phone, "deliveryId" to deliveryId), listOf(me.uid))
            deliveries.document(deliveryId).set(mapOf("id" to deliveryId, "historyId" to historyId, "mobilekeyId" to keyId,
                "receiverPhoneNumber" to phone, "payload" to payload, "status" to "pending", "createdBy" to me.uid,
                "creatorName" to me.name, "createdAt" to now)).await()
            if (receiver != null && users(receiver).read() != null) users(receiver).update("hasDelivery", true).await()
            deliveryId
        }
        return done + ("deliveryIds" to ids)
    }

    /** Hands the caller the keys pending for their phone number: each becomes theirs, enabled. */
    private fun getDeliveries(): Any {
        val me = me()
        val grants = ArrayList<Map<String, Any?>>()
        val ids = ArrayList<String>()
        for (delivery in pending(me.phone)) {
            val payload = delivery.data["payload"].obj()
            val serial = payload.text("doorlockSerial")
            val keyRef = lockKeys(serial).document(delivery.data["mobilekeyId"] as String)
            val key = keyRef.read()
            if (key?.get("status") != "waiting") {
                deliveries.document(delivery.id).update("status", "canceled").await()
                continue
            }
            val owned = key + mapOf("status" to "enabled", "ownedBy" to me.uid, "ownerName" to me.name, "phoneNumber" to me.phone)
            keyRef.set(owned).await()
            userKeys(me.uid).document(keyRef.id).set(owned).await()
            deliveries.document(delivery.id).update("status", "delivered", "deliveredAt", Date()).await()
            val sender = Who(delivery.data["createdBy"] as String, delivery.data["creatorName"] as? String ?: "", "")
            history(serial, "${payload["type"]}_delivered", sender, me, mapOf("to" to me.phone, "deliveryId" to delivery.id))
            grants += mapOf("id" to keyRef.id, "status" to "enabled", "type" to payload["type"], "createdBy" to sender.uid,
                "creatorName" to sender.name, "payload" to payload)
            ids += delivery.id
        }
        users(me.uid).update("hasDelivery", false).await()
        return done + mapOf("mobilekeys" to grants, "deliveryIds" to ids)
    }

    private fun getCancellableDeliveries(): Any {
        val me = me()
        val list = deliveries.whereEqualTo("createdBy", me.uid).whereEqualTo("status", "pending").docs()
            .map { mapOf("id" to it.id, "historyId" to it.data["historyId"]) }
        return done + ("deliveries" to list)
    }

    private fun cancelDeliveries(ids: List<String>): Any {
        val me = me()
        if (ids.isEmpty()) bad("deliveryIds: empty")
        val found = ids.map { id ->
            val delivery = deliveries.document(id).get().await()
            if (!delivery.exists()) fail(Code.NOT_FOUND, "no delivery $id")
            if (delivery.data["createdBy"] != me.uid) fail(Code.PERMISSION_DENIED, "delivery $id is not yours")
            if (delivery.data["status"] != "pending") fail(Code.FAILED_PRECONDITION, "delivery $id is ${delivery.data["status"]}")
            delivery
        }
        found.forEach { cancel(it) }
        return done
    }

    /** Which of the lock's code books still belong to keys; family keys whose code book is gone are deleted. */
    private fun syncMobileKeys(input: Map<String, Any?>): Any {
        me()
        val serial = input.text("doorlockSerial")
        val codeBooks = input.texts("codebookSerials")
        val live = lockKeys(serial).docs().filter { it.data["status"] in listOf("enabled", "disabled", "waiting") }
        val lost = live.filter { it.data["type"] == "familykey" && it.data["codebookSerial"] !in codeBooks }
        lost.forEach { deleteKey(serial, it.id, it.data["ownedBy"] as? String) }
        val valid = codeBooks.filter { book -> (live - lost).any { it.data["codebookSerial"] == book } }
        return done + mapOf("validCodebookSerials" to valid, "deletedMobilekeyIds" to lost.map { it.id })
    }

    private fun toggleMobileKeys(input: Map<String, Any?>): Any {
        val me = me()
        val changes = input.texts("enableIds").map { it to "enabled" } + input.texts("disableIds").map { it to "disabled" }
        val keys = changes.map { (id, _) ->
            val key = userKeys(me.uid).document(id).read() ?: fail(Code.NOT_FOUND, "no key $id")
            if (key["status"] != "enabled" && key["status"] != "disabled") fail(Code.FAILED_PRECONDITION, "key $id is ${key["status"]}")
            key
        }
        changes.zip(keys).forEach { (change, key) ->
            userKeys(me.uid).document(change.first).update("status", change.second).await()
            val lockKey = lockKeys(key["doorlockSerial"] as String).document(change.first)
            if (lockKey.read() != null) lockKey.update("status", change.second).await()
        }
        return done
    }

    /** Deletes a key from its owner and its lock; its owner or a family key holder of the lock may. */
    private fun deleteMobileKey(input: Map<String, Any?>, remove: Boolean): Any {
        val me = me()
        val id = input.text("mobilekeyId")
        val serial = input.text("doorlockSerial")
        val key = lockKeys(serial).document(id).read() ?: fail(Code.NOT_FOUND, "no key $id on $serial")
        val owner = key["ownedBy"] as? String ?: ""
        if (owner != input.optText("ownedBy")) bad("ownedBy: key $id is owned by '$owner'")
        if (owner != me.uid && !holdsFamilyKey(me.uid, serial)) fail(Code.PERMISSION_DENIED, "no family key on $serial")
        val type = key["type"] as? String ?: "familykey"
        val action = if (remove && type == "familykey") "familykey_removed" else "${type}_deleted"
        history(serial, action, me, Who(owner, key["ownerName"] as? String ?: "", ""), extra = listOf(owner))
        deleteKey(serial, id, owner)
        return done
    }

    private fun createHistories(items: List<Map<String, Any?>>): Any {
        val me = me()
        val events = items.map { item ->
            val eventedAt = item.text("eventedAt")
            val time = try { Date.from(Instant.parse(eventedAt)) } catch (e: Exception) { bad("eventedAt: $eventedAt") }
            val context = item["context"]?.obj()
            Triple(item.text("doorlockSerial"), item.text("action"), time) to context
        }
        events.forEach { (event, context) -> history(event.first, event.second, me, me, context, time = event.third) }
        return done
    }

    // ---- shared steps

    /** The signed-in, signed-up caller. */
    private fun me(): Who {
        val user = FirebaseAuth.getInstance().currentUser ?: fail(Code.UNAUTHENTICATED, "not signed in")
        val doc = users(user.uid).read() ?: fail(Code.FAILED_PRECONDITION, "user ${user.uid} has not signed up")
        val name = profile(user.uid).read()?.get("name") as? String ?: doc["name"] as? String ?: ""
        return Who(user.uid, name, user.phoneNumber)
    }

    private fun pending(phone: String) =
        deliveries.whereEqualTo("receiverPhoneNumber", phone).whereEqualTo("status", "pending").docs()

    private fun holdsFamilyKey(uid: String, serial: String) = userKeys(uid).docs().any {
        it.data["doorlockSerial"] == serial && it.data["type"] == "familykey" && it.data["status"] in listOf("enabled", "disabled")
    }

    private fun cancel(delivery: DocumentSnapshot) {
        deliveries.document(delivery.id).update("status", "canceled").await()
        val serial = delivery.data["payload"].obj()["doorlockSerial"] as? String ?: return
        lockKeys(serial).document(delivery.data["mobilekeyId"] as String).delete().await()
    }

    private fun deleteKey(serial: String, id: String, owner: String?) {
        lockKeys(serial).document(id).delete().await()
        if (!owner.isNullOrEmpty()) userKeys(owner).document(id).delete().await()
        deliveries.whereEqualTo("mobilekeyId", id).whereEqualTo("status", "pending").docs().forEach {
            deliveries.document(it.id).update("status", "canceled").await()
        }
    }

    /**
     * Writes one event, under one id, to the histories of [to] (by default every holder of a usable
     * key on the lock, the actor and [extra]); returns the id.
     */
    private fun history(serial: String, action: String, actor: Who, owner: Who, context: Map<String, Any?>? = null,
                        to: List<String>? = null, extra: List<String> = emptyList(), time: Date = Date()): String {
        val holders = lockKeys(serial).docs().filter { it.data["status"] == "enabled" || it.data["status"] == "disabled" }
            .mapNotNull { it.data["ownedBy"] as? String }
        val id = histories(actor.uid, serial).document().id
        val event = mapOf("action" to action, "doorlockSerial" to serial, "ownedBy" to owner.uid, "ownerName" to owner.name,
            "createdBy" to actor.uid, "creatorName" to actor.name, "eventedAt" to time) + (context?.let { mapOf("context" to it) } ?: emptyMap())
        for (uid in (to ?: holders + actor.uid + extra).filter { it.isNotEmpty() }.distinct()) {
            histories(uid, serial).document(id).set(event).await()
        }
        return id
    }

    /** An RSA key pair for a new lock; its public half is stored in PEM form. */
    private fun lockPublicKey(): String {
        val pair = KeyPairGenerator.getInstance("RSA").apply { initialize(2048) }.generateKeyPair()
        val body = Base64.getMimeEncoder(64, "\n".toByteArray()).encodeToString(pair.public.encoded)
        return "-----BEGIN PUBLIC KEY-----\n$body\n-----END PUBLIC KEY-----"
    }

    // ---- store and input helpers

    private fun <T> Task<T>.await(): T = if (isSuccessful) result else throw exception!!
    private fun DocumentReference.read(): Map<String, Any?>? = get().await().data
    private fun Query.docs(): List<DocumentSnapshot> = get().await().documents
    private val DocumentSnapshot.data: Map<String, Any?> get() = getData() ?: emptyMap()

    private fun fail(code: Code, message: String): Nothing = throw FirebaseFunctionsException("$code: $message", code)
    private fun bad(message: String): Nothing = fail(Code.INVALID_ARGUMENT, message)

    @Suppress("UNCHECKED_CAST")
    private fun Any?.obj(): Map<String, Any?> = this as? Map<String, Any?> ?: bad("expected an object, got $this")
    private fun Any?.items(): List<Map<String, Any?>> =
        (this as? List<*>)?.takeIf { it.isNotEmpty() }?.map { it.obj() } ?: bad("expected a list of objects, got $this")
    private fun Map<String, Any?>.text(key: String): String =
        (this[key] as? String)?.takeIf { it.isNotBlank() } ?: bad("$key: expected a string, got ${this[key]}")
    private fun Map<String, Any?>.optText(key: String): String = this[key] as? String ?: ""
    private fun Map<String, Any?>.texts(key: String): List<String> =
        (this[key] as? List<*>)?.map { it as? String ?: bad("$key: expected strings") } ?: bad("$key: expected a list")
}
