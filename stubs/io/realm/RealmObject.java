// Stand-in for io.realm.RealmObject: the base of the classes kept in the Realm stand-in; their
// fields (those of the subclasses) are what the store keeps.
package io.realm;

public abstract class RealmObject {
}
