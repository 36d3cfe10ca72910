/*
 * Looks up an avatar image for an email address and returns it cropped to a circle as a Drawable.
 * getAvatar returns null at once for addresses in the in-memory missing set. Otherwise it looks
 * for a cache file named after the MD5 hex hash of the address, and on a miss downloads it either
 * in the calling thread or in one shared background thread. The missing set and the
 * download-thread slot are static and shared across threads, so the set is synchronized and the
 * thread slot is only touched under the Gravatar.class lock.
 */
package com.qualeno.app.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.preference.PreferenceManager;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;

public class Gravatar {
        /** The setting that points the image service at another host, in the default preferences. */
        public static final String ENDPOINT_KEY = "gravatar_endpoint";
        /**
         * Addresses whose download ended in FileNotFoundException, meaning the server had no
         * image. Entries are never removed, so such an address is not retried for the life of the
         * process; the background thread adds to it, hence the synchronized wrapper.
         */
        private static final Collection<String> missingAvatars = Collections.synchronizedSet(
                new HashSet<String>());
        /**
         * The single background download in flight, or null; started in getAvatar and cleared by
         * the thread itself when it finishes.
         */
        private static Thread downloadThread;

        private static String toHex(byte[] data)
        {
                StringBuilder builder = new StringBuilder();
                for (byte b : data) {
                        // Masking with 0xff turns a negative byte such as -1 into 255, so it
                        // prints as two digits, "ff"; the bytes {0x0a, -1} give "0aff".
                        builder.append(String.format("%02x", b & 0xff));
                }
                return builder.toString();
        }

        /**
         * Returns the 32-character lowercase hex MD5 of the CP1252 bytes of data, or null when
         * data is null or the charset or algorithm is unavailable.
         */
        private static String md5Hex(String data)
        {
                String result = null;
                try {
                        byte[] bytes = data.getBytes("CP1252");
                        MessageDigest md5 = MessageDigest.getInstance("MD5");
                        bytes = md5.digest(bytes);
                        result = toHex(bytes);
                } catch (NoSuchAlgorithmException | UnsupportedEncodingException | NullPointerException e) {
                }
                return result;
        }

        private static void copyStream(InputStream in, OutputStream out) throws IOException
        {
                int count;
                byte[] buffer = new byte[1024];
                // Copies until read returns 0 or -1; neither stream is closed here, since the
                // caller owns both.
                while((count = in.read(buffer)) > 0) {
                        out.write(buffer, 0, count);
                }
        }

        /**
         * Paints an opaque anti-aliased circle on a transparent bitmap of the same size, then
         * draws the input over it so only pixels inside the circle survive. The radius is half the
         * width, so a 100x60 input gives a circle centred at (50,30) with radius 50, clipped at
         * the top and bottom edges. A null input, as decodeFile gives for an unreadable file,
         * returns null.
         */
        private static Bitmap toCircle(Bitmap input)
        {
                Bitmap result;
                if (input == null) {
                        result = null;
                } else {
                        result = Bitmap.createBitmap(input.getWidth(), input.getHeight(), Bitmap.Config.ARGB_8888);
                        Canvas canvas = new Canvas(result);
                        Paint paint = new Paint();
                        Rect rect = new Rect(0, 0, input.getWidth(), input.getHeight());
                        paint.setAntiAlias(true);

                        canvas.drawARGB(0, 0, 0, 0);
                        canvas.drawCircle(input.getWidth() / 2, input.getHeight() / 2, input.getWidth() / 2, paint);
                        // SRC_IN keeps source pixels only where the destination, the circle, is
                        // opaque.
                        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
                        canvas.drawBitmap(input, rect, rect, paint);
                }
                return result;
        }

        /**
         * With synchronous false, a cache miss returns null and at most starts a background
         * download; the caller must ask again later to get the cached image.
         */
        public static Drawable getAvatar(final Context context, final String email, boolean synchronous)
        {
                Drawable result = null;
                if (!missingAvatars.contains(email)) {
                        String emailHash = md5Hex(email);
                        File destFile = null;
                        File outputDir = context.getCacheDir();
                        InputStream in = null;
                        OutputStream out = null;
                        File tempFile = null;

                        String fileName = "user_avatar_" + emailHash;
                        File file = new File(outputDir, fileName);
                        // A cache hit skips the network and goes straight to decoding.
                        if (!file.exists()) {
                                if (synchronous) {
                                        try {
                                                // The temp file sits in the cache dir beside the
                                                // final name, so the rename below stays in one
                                                // directory. The URL host comes from ENDPOINT_KEY in
                                                // the default preferences, and d=404 makes the
                                                // server answer 404 for unknown addresses, which
                                                // openStream reports as FileNotFoundException.
                                                tempFile = File.createTempFile(fileName, null, outputDir);
                                                in = new BufferedInputStream(
                                                        new URL(String.format("%s/avatar/%s?d=404", PreferenceManager.getDefaultSharedPreferences(context).getString(ENDPOINT_KEY, "http://www.gravatar.com"), emailHash))
                                                                .openStream());
                                                out = new BufferedOutputStream(new FileOutputStream(tempFile));
                                                copyStream(in, out);
                                                // Both streams are closed before the length check so
                                                // buffered bytes are on disk; nulling them stops the
                                                // finally block closing them again.
                                                in.close();
                                                in = null;
                                                out.close();
                                                out = null;

                                                // Only a non-empty download is moved under the cache
                                                // name; otherwise destFile stays null and the call
                                                // returns null.
                                                if ((tempFile.length() > 0) && (tempFile.renameTo(file))) {
                                                        destFile = file;
                                                }

                                        } catch (FileNotFoundException e) {
                                                //
                                                // 404 means that Gravatar doesn't have an image for
                                                // this email.
                                                //
                                                missingAvatars.add(email);
                                        } catch (IOException e) {
                                        } finally {
                                                // After a successful rename nothing remains at the
                                                // temp path; otherwise this removes the empty or
                                                // partial download.
                                                if (tempFile != null) {
                                                        tempFile.delete();
                                                }
                                                if (in != null) {
                                                        try {
                                                                in.close();
                                                        } catch (IOException e) { }
                                                }
                                                if (out != null) {
                                                        try {
                                                                out.close();
                                                        } catch (IOException e) { }
                                                }
                                        }
                                } else {
                                        // Holding the lock makes check-and-start one step, so at
                                        // most one download thread exists; a call for another
                                        // address while it runs starts nothing.
                                        synchronized (Gravatar.class) {
                                                if (downloadThread == null) {
                                                        // The thread keeps only the application context, not
                                                        // the context passed in.
                                                        final Context appContext = context.getApplicationContext();
                                                        downloadThread = new Thread(new Runnable() {
                                                                @Override
                                                                public void run()
                                                                {
                                                                        // Runs the synchronous path, which fills the cache
                                                                        // file or marks the address missing; the returned
                                                                        // Drawable is dropped.
                                                                        Gravatar.getAvatar(appContext, email, true);
                                                                        synchronized (Gravatar.class) {
                                                                                // Cleared under the same lock so a later call can
                                                                                // start a new download.
                                                                                downloadThread = null;
                                                                        }
                                                                }
                                                        });
                                                        downloadThread.start();
                                                }
                                        }
                                }
                        } else {
                                destFile = file;
                        }

                        if (destFile != null) {
                                // A corrupt cache file decodes to null and yields a null result.
                                Bitmap bitmap = toCircle(BitmapFactory.decodeFile(destFile.getAbsolutePath()));
                                if (bitmap != null) {
                                        result = new BitmapDrawable(context.getResources(), bitmap);
                                }
                        }
                }
                return result;
        }
}
