// Stand-in for io.realm.RealmConfiguration: the store file (default.realm in the files dir given to
// Realm.init), the schema version and the migration.
package io.realm;

import java.io.File;

public final class RealmConfiguration {
    final File file;
    final long version;
    final RealmMigration migration;

    private RealmConfiguration(Builder builder) {
        file = builder.file;
        version = builder.version;
        migration = builder.migration;
    }

    public static final class Builder {
        private final File file = new File(Realm.filesDir(), "default.realm");
        private long version;
        private RealmMigration migration;

        public Builder schemaVersion(long version) {
            this.version = version;
            return this;
        }

        public Builder migration(RealmMigration migration) {
            this.migration = migration;
            return this;
        }

        public RealmConfiguration build() {
            return new RealmConfiguration(this);
        }
    }
}
