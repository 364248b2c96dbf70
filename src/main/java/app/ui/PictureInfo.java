/*
 * Wraps a picture's JSON record and reads its id and thumbnail URL on demand. Equality, hash and
 * text form all come from the wrapped object.
 */
package app.ui;

import org.json.JSONException;
import org.json.JSONObject;

import checks.Checks;

public final class PictureInfo {
    public final JSONObject json;

    public PictureInfo(JSONObject json) {
        this.json = json;
    }

    public final String getId() throws JSONException {
        return this.json.getString("id");
    }

    /**
     * Throws JSONException if thumbnail or its url is missing or has the wrong type. Nothing is
     * cached, so each call reads the JSON again.
     */
    public final String getThumbnailUrl() throws JSONException {
        return this.json.getJSONObject("thumbnail").getString("url");
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof PictureInfo)) {
            return false;
        }
        PictureInfo pictureInfo = (PictureInfo) other;
        return Checks.equal(this.json, pictureInfo.json);
    }

    @Override
    public int hashCode() {
        return this.json.hashCode();
    }

    @Override
    public String toString() {
        return "Picture(json=" + this.json + ")";
    }
}
