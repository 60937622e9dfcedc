/*
 * Turns the server's images array into a list of url/path pairs. Entries that are not objects or
 * have no url are skipped, and a missing path is filled in from the url.
 */
package models;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;

/** The images attached to a transaction, as the server's `transaction_details` lists them. */
public class ImageFile {

    /** One image: the address it is loaded from and the file name it is saved under. */
    public static class Info {
        public final String url;
        public final String path;

        public Info(String url, String path) {
            this.url = url;
            this.path = path;
        }
    }

    /** The entries of an `images` array that carry an address; null reads as none. */
    public static ArrayList<Info> fromJson(JSONArray images) {
        ArrayList<Info> list = new ArrayList<>();
        if (images == null) return list;
        for (int i = 0; i < images.length(); i++) {
            JSONObject image = images.optJSONObject(i);
            // optJSONObject gives null for an entry that is not an object, and optString gives ""
            // for a missing url, so both cases are skipped.
            if (image == null || image.optString("url").isEmpty()) continue;
            String url = image.optString("url");
            String path = image.optString("path");
            // Example: url "a/b/c.jpg" with no path gives path "c.jpg"; a url without '/' is used
            // whole, because lastIndexOf returns -1.
            if (path.isEmpty()) path = url.substring(url.lastIndexOf('/') + 1);
            list.add(new Info(url, path));
        }
        return list;
    }
}
