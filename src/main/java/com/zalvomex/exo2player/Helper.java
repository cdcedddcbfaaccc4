/*
 * Static network helpers whose connections are wrapped by Firebase Performance monitoring. One
 * downloads an image and decodes it at reduced size, the other follows HTTP redirects to a final
 * URL. Both report failures by logging and returning a fallback: null for the bitmap, the input
 * string for the URL.
 */
package com.zalvomex.exo2player;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.util.Log;

import com.google.firebase.perf.network.FirebasePerfUrlConnection;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class Helper {
    public static Bitmap getBitmapFromURL(String src) {
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            // A sample size of 2 halves each dimension, so a 1920x1080 image decodes to 960x540, a
            // quarter of the memory.
            options.inSampleSize = 2;

            URL url = new URL(src);
            HttpURLConnection connection = (HttpURLConnection) FirebasePerfUrlConnection.instrument(url.openConnection());
            connection.setDoInput(true);
            connection.connect();
            Rect rect = new Rect();
            // The stream closes before the finally block disconnects the connection.
            try (InputStream input = connection.getInputStream()) {
                return BitmapFactory.decodeStream(input, rect, options);
            } finally {
                connection.disconnect();
            }
        } catch (Exception e) {
            Log.e("T", "getBitmapFromURL: ", e);
            return null;
        }
    }

    public static String resolveURL(String myURL) {
        try {
            URL obj = new URL(myURL);
            HttpURLConnection conn = (HttpURLConnection) FirebasePerfUrlConnection.instrument(obj.openConnection());
            conn.setRequestMethod("GET");

            // For 2xx, getURL gives the address after any redirects the connection followed
            // itself; 3xx recurses on the Location header; any other status or an I/O error
            // returns the input unchanged.
            if (conn.getResponseCode() > 199 && conn.getResponseCode() < 300) {
                myURL = conn.getURL().toString();
            } else if (conn.getResponseCode() > 299 && conn.getResponseCode() < 400) {
                myURL = resolveURL(conn.getHeaderField("location"));
            }
            conn.disconnect();

        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return myURL;
    }
}
