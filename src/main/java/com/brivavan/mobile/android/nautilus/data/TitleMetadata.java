/*
 * Holds one title's fields. The constructor fills them from a JSON object, and toString() writes
 * them back under the same keys, so a saved string can be read again with new TitleMetadata(new
 * JSONObject(s)). Absent string keys fall back to null and absent booleans to false. The cover
 * bitmap is only set from outside through setCoverImage().
 */
package com.brivavan.mobile.android.nautilus.data;

import android.graphics.Bitmap;
import android.net.Uri;

import app.book.OpenBook;
import app.bridge2.DateFormatter;
import app.bridge2.ResourceImages;

import java.util.Date;

import org.json.JSONObject;

/**
 * One title of the client's playable list, as the client sends it ("title:list:playable",
 * "title:info"). toString() gives the JSON that the constructor reads back; dates travel as ISO
 * text. openBook and the cover bitmap are not saved.
 */
public class TitleMetadata {
    public String id;
    public String sourceId;
    public String mediaId;
    public String title;
    public String author;
    public String url;
    public String path;
    public String openbookUrl;
    public String openPath;
    public String format;
    public String coverUrl;
    public Date expireDate;
    public Date lastPlayed;
    public boolean isSample;
    public boolean downloadAvailable;
    public OpenBook openBook;
    private Bitmap coverImage;

    public TitleMetadata(JSONObject json) {
        id = json.optString("id", null);
        sourceId = json.optString("sourceId", null);
        // When the key is absent, mediaId falls back to the id just read, so {"id":"42"} gives
        // mediaId "42".
        mediaId = json.optString("mediaId", id);
        title = json.optString("title", null);
        author = json.optString("author", null);
        url = json.optString("url", null);
        path = json.optString("path", null);
        openbookUrl = json.optString("openbookUrl", null);
        openPath = json.optString("openPath", null);
        format = json.optString("format", null);
        coverUrl = json.optString("coverUrl", null);
        // The one-argument optString is used here, so the parser always gets text rather than
        // null. What an absent date becomes is decided by DateFormatter.parseIsoDateTime.
        expireDate = DateFormatter.parseIsoDateTime(json.optString("expireDate"));
        lastPlayed = DateFormatter.parseIsoDateTime(json.optString("lastPlayed"));
        isSample = json.optBoolean("isSample", false);
        downloadAvailable = json.optBoolean("downloadAvailable", false);
    }

    public String getId() {
        return id;
    }

    public String getMediaId() {
        return mediaId;
    }

    /**
     * The literal is the receiver, so a null format gives false instead of throwing, and
     * "AudioBook" also matches.
     */
    public boolean isAudiobook() {
        return "audiobook".equalsIgnoreCase(format);
    }

    /**
     * The image provider's URI for the cover; without a cover URL it is the placeholder's.
     */
    public Uri getCoverUri() {
        return ResourceImages.buildResourceUri(coverUrl);
    }

    public void setCoverImage(Bitmap coverImage) {
        this.coverImage = coverImage;
    }

    @Override
    public String toString() {
        JSONObject json = new JSONObject();
        try {
            // putOpt skips null values, so unset fields are left out of the JSON and the
            // constructor's fallbacks restore them on reading.
            json.putOpt("id", id);
            json.putOpt("sourceId", sourceId);
            json.putOpt("mediaId", mediaId);
            json.putOpt("title", title);
            json.putOpt("author", author);
            json.putOpt("url", url);
            json.putOpt("path", path);
            json.putOpt("openbookUrl", openbookUrl);
            json.putOpt("openPath", openPath);
            json.putOpt("format", format);
            json.putOpt("coverUrl", coverUrl);
            json.putOpt("expireDate", DateFormatter.formatIsoDateTime(expireDate));
            json.putOpt("lastPlayed", DateFormatter.formatIsoDateTime(lastPlayed));
            // The booleans use put, so they are always written even when false.
            json.put("isSample", isSample);
            json.put("downloadAvailable", downloadAvailable);
        } catch (Throwable ignored) {
        }
        // If any put threw, the failure is swallowed by the catch above, and the string holds only
        // the keys written before it.
        return json.toString();
    }
}
