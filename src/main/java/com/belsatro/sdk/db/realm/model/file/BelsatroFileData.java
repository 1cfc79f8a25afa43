package com.belsatro.sdk.db.realm.model.file;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

/**
 * Realm model for a file uploaded to the backend's file storage (e.g. a survey answer's file). The
 * key is the one the storage gave on upload; answers and deletes refer to the file by it.
 */
public class BelsatroFileData extends RealmObject {

    @PrimaryKey
    @Expose
    @SerializedName("key")
    private String key;

    @Expose
    @SerializedName("file_name")
    private String fileName;

    public BelsatroFileData() {
    }

    public BelsatroFileData(String fileName, String key) {
        this.fileName = fileName;
        this.key = key;
    }

    public String getKey() {
        return key;
    }

    public String getFileName() {
        return fileName;
    }
}
