/*
 * Reads a named asset from the app's package and parses it as a JSON object; init has to store a
 * context first.
 */
package co.mellevel.lib.stat.config;

import android.content.Context;

import co.mellevel.lib.utils.IoUtils;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import org.json.JSONObject;

/**
 * Configuration files shipped with the app in its assets.
 */
public class RemoteConfig {

    private static Context context;

    public static void init(Context context) {
        RemoteConfig.context = context;
    }

    /**
     * The named file as JSON; null when it is missing or not JSON.
     */
    public static JSONObject getJson(String name) {
        InputStream in = null;
        try {
            in = context.getAssets().open(name);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) > 0) out.write(buffer, 0, n);
            // The top level must be an object; an asset holding a JSON array also yields null.
            return new JSONObject(out.toString("UTF-8"));
        } catch (Exception e) {
            return null;
        } finally {
            IoUtils.closeQuietly(in);
        }
    }
}
