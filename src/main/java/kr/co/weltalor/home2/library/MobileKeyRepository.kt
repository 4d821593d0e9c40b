/*
 * Stores mobile key codes in the default Realm, which initRealm must configure before any other
 * call. Each operation that touches data opens its own default instance, runs a query or a write
 * transaction, and closes it. Writes go through private Realm.Transaction classes, and
 * KeyMigration upgrades version-1 files to schema version 2.
 */
package kr.co.weltalor.home2.library

import android.content.Context
import io.realm.DynamicRealm
import io.realm.Realm
import io.realm.RealmConfiguration
import io.realm.RealmMigration
import io.realm.RealmResults
import kr.co.fenvalix.doorlock.Logger

object MobileKeyRepository {

    /** Realm Initializing */
    fun initRealm(context: Context) {
        Realm.init(context)

        // Version 2 pairs with KeyMigration, which upgrades files stored at version 1.
        val config = RealmConfiguration.Builder()
                .schemaVersion(2)
                .migration(KeyMigration())
                .build()

        Realm.setDefaultConfiguration(config)
    }

    /** Getter by ID */
    fun findCodeById(id: String) : String? {
        val realm = Realm.getDefaultInstance()

        val dbKey = realm.where(MobileKeyCode::class.java).equalTo("mobileKeyId", id).findFirst()
        // The code is copied out before close because managed Realm objects become unusable once
        // their instance closes; it is null when no row has this id.
        val code = dbKey?.getCode()

        realm.close()

        return code
    }

    /** Save one key */
    fun save(mobileKeyCode: MobileKeyCode) {
        saveAll(listOf(mobileKeyCode))
    }

    /** Save all keys */
    fun saveAll(mobileKeyCodes: List<MobileKeyCode>) {
        val realm = Realm.getDefaultInstance()
        // insert adds new rows without checking for an existing id, so saving the same key twice
        // stores it twice.
        realm.executeTransaction(SaveAllCallback(realm, mobileKeyCodes))
        realm.close()
    }

    fun deleteById (id :String) {
        val realm = Realm.getDefaultInstance()

        // findAll collects every row with this id, so duplicates are deleted together; an empty
        // result deletes nothing.
        val result = realm.where(MobileKeyCode::class.java).equalTo("mobileKeyId", id).findAll()

        realm.executeTransaction(DeleteCallback(result))

        realm.close()
    }

    fun logAllKeys (isDebug: Boolean = false) {
        if(isDebug) {
            val realm = Realm.getDefaultInstance()

            val logResults = realm.where(MobileKeyCode::class.java).findAll()
            logResults.map{
                Logger.info(Logger.Level.USER, it.toString())
            }

            realm.close()
        }
    }

    private class SaveAllCallback(val realm: Realm, val mobileKeys: List<MobileKeyCode>) : Realm.Transaction {
        override fun execute(realm: Realm) {
            this.realm.insert(mobileKeys)
        }
    }

    private class DeleteCallback(val result: RealmResults<MobileKeyCode>) : Realm.Transaction {
        override fun execute(realm: Realm) {
            result.deleteAllFromRealm()
        }
    }

    private class KeyMigration : RealmMigration {
        override fun migrate(dynamicRealm: DynamicRealm, oldVersion: Long, newVersion: Long) {
            val schema = dynamicRealm.schema;

            //migrate from version 1 : `doorLock` and `address` fields of MobileKeyCode
            if (oldVersion == 1L) {
                schema
                        .get("MobileKeyCode")
                        ?.addField("doorLock", String::class.java)
                        ?.addField("address", String::class.java)
            }
        }
    }
}
