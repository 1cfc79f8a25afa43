// Stand-in for Realm Java's RealmConfiguration, keeping objects in memory: it names the in-memory
// store (by path) that Realm instances share. Schema version, migration and modules are accepted and
// not used, because the store always starts empty at the current schema.
package io.realm;

import java.io.File;

public class RealmConfiguration {

    private final File directory;
    private final String name;

    private RealmConfiguration(Builder builder) {
        this.directory = builder.directory;
        this.name = builder.name;
    }

    /** The file path a real Realm would use; here only the key of the shared store. */
    public String getPath() {
        return new File(directory, name).getAbsolutePath();
    }

    public static class Builder {

        private final File directory;
        private String name = "default.realm";

        public Builder() {
            this.directory = Realm.defaultDirectory();
        }

        public Builder name(String filename) {
            if (filename == null || filename.isEmpty()) throw new IllegalArgumentException("A non-empty filename must be provided");
            this.name = filename;
            return this;
        }

        public Builder modules(Object baseModule, Object... additionalModules) {
            if (baseModule == null) throw new IllegalArgumentException("A non-null module must be provided");
            return this;
        }

        public Builder allowQueriesOnUiThread(boolean allowQueriesOnUiThread) {
            return this;
        }

        public Builder allowWritesOnUiThread(boolean allowWritesOnUiThread) {
            return this;
        }

        public Builder schemaVersion(long schemaVersion) {
            if (schemaVersion < 0) throw new IllegalArgumentException("Realm schema version numbers must be 0 (zero) or higher. Yours was: " + schemaVersion);
            return this;
        }

        public Builder deleteRealmIfMigrationNeeded() {
            return this;
        }

        public Builder migration(RealmMigration migration) {
            if (migration == null) throw new IllegalArgumentException("A non-null migration must be provided");
            return this;
        }

        public RealmConfiguration build() {
            return new RealmConfiguration(this);
        }
    }
}
