/*
 * Keeps one rendition of a video stream in Realm: its link, pixel width and height, and frame
 * rate. Values are read and written through realmGet$/realmSet$ accessors that a managed proxy can
 * override. The only derived value is the aspect ratio, which is computed from width and height on
 * each call.
 */
package com.belsatro.sdk.db.realm.model;

import io.realm.RealmObject;
import io.realm.com_belsatro_sdk_db_realm_model_BelsatroVideoStreamRealmProxyInterface;
import io.realm.internal.RealmObjectProxy;

/**
 * The video stream object, is used to store video stream information inside realm
 */
public class BelsatroVideoStream extends RealmObject implements com_belsatro_sdk_db_realm_model_BelsatroVideoStreamRealmProxyInterface {

    private double fps;
    private int height;
    private String link;
    private int width;

    public BelsatroVideoStream() {
        if (this instanceof RealmObjectProxy) {
            ((RealmObjectProxy) this).realm$injectObjectContext();
        }
    }

    /**
     * Returns width divided by height as a float, e.g. 1920x1080 gives about 1.7778. A height of
     * zero or less returns -1 instead, which avoids dividing by zero, so callers must treat a
     * negative result as unknown. Width is not checked, so width 0 with height 1080 returns 0.
     */
    public float getAspectRatio() {
        if (realmGet$height() <= 0) {
            return -1;
        }
        return (float) realmGet$width() / (float) realmGet$height();
    }

    public double getFps() {
        return realmGet$fps();
    }

    public int getHeight() {
        return realmGet$height();
    }

    public String getLink() {
        return realmGet$link();
    }

    public int getWidth() {
        return realmGet$width();
    }

    public void setFps(double fps) {
        realmSet$fps(fps);
    }

    public void setHeight(int height) {
        realmSet$height(height);
    }

    public void setLink(String link) {
        realmSet$link(link);
    }

    public void setWidth(int width) {
        realmSet$width(width);
    }

    @Override
    public double realmGet$fps() {
        return this.fps;
    }

    @Override
    public void realmSet$fps(double fps) {
        this.fps = fps;
    }

    @Override
    public int realmGet$height() {
        return this.height;
    }

    @Override
    public void realmSet$height(int height) {
        this.height = height;
    }

    @Override
    public String realmGet$link() {
        return this.link;
    }

    @Override
    public void realmSet$link(String link) {
        this.link = link;
    }

    @Override
    public int realmGet$width() {
        return this.width;
    }

    @Override
    public void realmSet$width(int width) {
        this.width = width;
    }
}
