/*
 * Reads packaged assets for an activity: icons and texts for every kind. Kind 5 also opens the
 * access code file and loads the public key at construction; other kinds leave file and key null.
 * localizedText and localePath both choose by the first locale of the resources' configuration.
 */
package core;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.AtomicFile;

import app.util.CommonUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.json.JSONObject;

import text.Charsets;

/**
 * What the app reads from its package, by kind: 3 the copy (texts), 4 the icons, 5 the access
 * code store (the accepted code's file and the public key that access codes are checked with).
 */
public final class AssetStore {
    public final Activity activity;
    public final int kind;
    /**
     * AtomicFile writes through a backup, so a write that breaks off leaves the old content
     * readable.
     */
    public final AtomicFile file;
    public final String key;

    public AssetStore(Activity activity, int kind) {
        this.activity = activity;
        this.kind = kind;
        // Only kind 5 does any reading at construction. A missing or unreadable key asset makes
        // the constructor throw IllegalStateException.
        if (kind == 5) {
            file = new AtomicFile(new File(activity.getFilesDir(), "access-code.txt"));
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                    activity.getAssets().open("review-token-public-key.txt"), Charsets.UTF_8))) {
                // trim drops the whitespace and line breaks around the key text.
                key = CommonUtils.readAllText(reader).trim();
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        } else {
            file = null;
            key = null;
        }
    }

    /**
     * The text in the app's language. Only English ships, so the text is returned as written.
     */
    public String localize(String text) {
        return text;
    }

    /**
     * The entry of a catalog text for the device language, else its English entry.
     */
    public String localizedText(JSONObject texts) {
        String language = language();
        // On a German device, texts {"en": "Cat", "de": "Katze"} give "Katze"; on a French device
        // the same texts give "Cat".
        return texts.has(language) ? texts.optString(language) : texts.optString("en");
    }

    /**
     * The language part of a web path: empty for English, else "/" and the language.
     */
    public String localePath() {
        String language = language();
        // A German device gives "/de", which callers put straight after the site root.
        return language.equals("en") ? "" : "/" + language;
    }

    public Bitmap bitmap(String name) {
        // A name of "star" reads icons/star.png. A missing asset throws IllegalStateException, and
        // decodeStream returns null for data it can't decode.
        try (InputStream stream = activity.getAssets().open("icons/" + name + ".png")) {
            return BitmapFactory.decodeStream(stream);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private String language() {
        // Locale.getLanguage gives the lowercase language code, such as "en", which is the key the
        // methods above look up.
        return activity.getResources().getConfiguration().getLocales().get(0).getLanguage();
    }
}
