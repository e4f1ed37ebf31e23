/*
 * Downloads and decodes an image on AsyncTask's worker thread, so the caller receives the Bitmap,
 * or null, through the task's result.
 */
package com.app.cellc;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/** Downloads the image at the given URL and decodes it; the result is null when that fails. */
public class AsyncGettingBitmapFromUrl extends AsyncTask<String, Void, Bitmap> {

    @Override
    protected Bitmap doInBackground(String... params) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(params[0]).openConnection();
            try (InputStream input = connection.getInputStream()) {
                return BitmapFactory.decodeStream(input);
            } finally {
                // Runs after try-with-resources has closed the stream, so the connection is
                // released on success and on failure alike.
                connection.disconnect();
            }
        } catch (Exception e) {
            return null;
        }
    }
}
