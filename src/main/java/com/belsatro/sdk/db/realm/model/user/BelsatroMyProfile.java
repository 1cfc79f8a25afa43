package com.belsatro.sdk.db.realm.model.user;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import com.belsatro.sdk.db.realm.model.DataUpdateInterface;
import com.belsatro.sdk.db.realm.model.image.BelsatroImageData;
import com.belsatro.sdk.db.realm.model.location.BelsatroCityLocationData;
import com.belsatro.sdk.service.image.ImageChooser;

import com.belsatro.sdk.util.engine.BelsatroUtil;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

import java.util.Date;

/**
 * RealmObject model for the signed-in user's own profile. An anonymous login stores a profile
 * named by its key.
 */
public class BelsatroMyProfile extends RealmObject implements DataUpdateInterface {

    /**
     * The user key.
     */
    @Expose
    @PrimaryKey
    @SerializedName("key")
    private String key;

    @Expose
    @SerializedName("name")
    private String name;

    /**
     * A primitive, so an unset flag reads as false.
     */
    @Expose
    @SerializedName("is_anonymous")
    private boolean isAnonymous;

    @Expose
    @SerializedName("image")
    private BelsatroImageData image;

    @Expose
    @SerializedName("city")
    private BelsatroCityLocationData city;

    /**
     * A BelsatroValues.BelsatroGender value ("female", "male", "other", "none"); null when unset.
     */
    @Expose
    @SerializedName("gender")
    private String gender;

    /**
     * The birth year in the server's birthday form ("yyyy", TimeUtilEngine.formatServiceBirthday);
     * null when unset.
     */
    @Expose
    @SerializedName("birthday")
    private String birthday;

    /**
     * Time this profile was last updated locally. It has no JSON key.
     */
    private Date internalUpdateTime;

    /**
     * The name shown for the user.
     */
    public String getKey() {
        return key;
    }

    public String getFullName() {
        return name;
    }

    public boolean isAnonymous() {
        return isAnonymous;
    }

    public BelsatroImageData getImage() {
        return image;
    }

    /**
     * A chooser for the profile image; without an image it shows only its default resource.
     */
    public ImageChooser getImageChooser() {
        return new ImageChooser(image);
    }

    public BelsatroCityLocationData getCity() {
        return city;
    }

    public String getGender() {
        return gender;
    }

    /**
     * The birthday as a date (the start of the birth year), or null when none is set.
     */
    public Date getYearOfBirth() {
        return birthday == null ? null : BelsatroUtil.time().parseBirthDate(birthday);
    }

    public String getBirthday() {
        return birthday;
    }

    @Override
    public Date getInternalUpdateTime() {
        return internalUpdateTime;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * The setter drops the "is" prefix that the field and getter keep.
     */
    public void setAnonymous(boolean anonymous) {
        isAnonymous = anonymous;
    }

    public void setCity(BelsatroCityLocationData city) {
        this.city = city;
    }

    public void setGender(String gender) {
        this.gender = gender;
    }

    public void setBirthday(String birthday) {
        this.birthday = birthday;
    }

    @Override
    public void setInternalUpdateTime(Date date) {
        this.internalUpdateTime = date;
    }
}
