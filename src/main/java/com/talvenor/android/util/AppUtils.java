/*
 * Static helpers shared by the UI code: picking contrast and random colours, reading the app
 * version, finding the external files folder, reading a stream into a string, filling and
 * selecting Spinners of NamedEntry, and starting view and share intents. The parse methods never
 * throw and return 0 when the input cannot be parsed. fillSpinner and selectItem work as a pair:
 * header rows are given code -1 and matched by code like the other entries.
 */
package com.talvenor.android.util;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import com.talvenor.android.ui.NamedEntry;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Random;

public final class AppUtils {

    public static int contrastColor(int color) {
        // Counting the perceptive luminance - human eye favors green color...
        int r = (int)((color >> 16) & 255);
        int g = (int)((color >> 8) & 255);
        int b = (int)((color >> 0) & 255);
        // The channels are weighted by perceived brightness. Pure red gives sqrt(0.241*255²) ≈
        // 125, which is below 130, so white text is returned; pure green gives about 212, so black
        // text is returned.
        double a = Math.sqrt(0.241 * (r * r) + 0.691 * (g * g) + 0.068 * (b * b));
        return Color.parseColor(a < 130 ? "#FFFFFF" : "#000000");
    }

    /**
     * Returns -1 when the package manager does not know the package of cls.
     */
    public static int getVersionCode(Context context, Class cls) {
        try {
            ComponentName comp = new ComponentName(context, cls);
            PackageInfo pinfo = context.getPackageManager().getPackageInfo(comp.getPackageName(), 0);
            return pinfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return -1;
        }
    }

    public static String randomColor() {
        int red, green, blue;
        Random random = new Random();
        // nextInt(255) yields values from 0 to 254 for each channel.
        red = random.nextInt(255);
        green = random.nextInt(255);
        blue = random.nextInt(255);
        int color = Color.rgb(red, green, blue);
        // Color.rgb gives an opaque ARGB value whose hex form always starts with "ff", so dropping
        // two characters leaves "#rrggbb".
        return "#" + Integer.toHexString(color).substring(2);
    }

    public static String getExternalFilesPath(Context context) {
        File esDir = Environment.getExternalStorageDirectory();
        // Returns null when external storage cannot be written; callers must handle that before
        // building paths.
        if (!esDir.canWrite())
            return null;

        String saveLocation = esDir + "/Android/data/" + context.getPackageName() + "/files";

        File directory = new File(saveLocation);

        // We need to make sure that the directory exists.
        if (!directory.exists())
            directory.mkdirs();

        return saveLocation;
    }

    /**
     * Bytes are decoded with the platform default charset. On an IOException the text read so far
     * is returned, and in that case the input stream is not closed here.
     */
    public static String readStream(InputStream in) {
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        try {
            int n;
            while ((n = in.read(buffer)) != -1) {
                bo.write(buffer, 0, n);
            }
            bo.close();
            in.close();
        } catch (IOException e) {
            // ignore
        }
        return bo.toString();
    }

    public static void fillSpinner(Context context, Spinner spinner, List<NamedEntry> data, String[] header, int layout) {
        if (layout == 0)
            layout = android.R.layout.simple_spinner_item;
        ArrayAdapter<NamedEntry> adapter = new ArrayAdapter<>(context, layout);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        // Header rows go first with code -1, so a code of -1 passed to selectItem selects the
        // first header.
        for (int i = 0; i < header.length; i++)
            adapter.add(new NamedEntry(header[i], -1));
        for (NamedEntry entry : data)
            adapter.add(entry);
        spinner.setAdapter(adapter);
    }

    public static void openUrl(Context context, String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(url));
        context.startActivity(intent);
    }

    public static void share(Context context, String filepath, String mimeType, String subject, String text) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        if (null != subject)
            intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        if (null != text)
            intent.putExtra(Intent.EXTRA_TEXT, text);

        if (null != filepath) {
            Uri uri = Uri.fromFile(new File(filepath));
            if (null != uri)
                intent.putExtra(Intent.EXTRA_STREAM, uri);
        }

        intent.setType(mimeType);
        context.startActivity(Intent.createChooser(intent, "Share"));
    }

    public static void selectItem(Spinner spinner, int code) {
        for(int i = 0; i < spinner.getCount(); i++) {
            NamedEntry entry = (NamedEntry)spinner.getItemAtPosition(i);
            // Stops at the first entry whose code matches; if none matches, the current selection
            // is left unchanged.
            if (entry.code == code) {
                spinner.setSelection(i, true);
                break;
            }
        }
    }

    public static void closeQuietly(Closeable closeable) {
        try {
            if (closeable != null)
                closeable.close();
        } catch (Exception ignored) {}
    }

    public static boolean isEmpty(String str) {
        return str == null || str.length() == 0;
    }

    /**
     * Any failure, including null or text like "12a", returns 0, so a parsed 0 cannot be told
     * apart from a failure.
     */
    public static int parseInt(String str) {
        try {
            return Integer.parseInt(str);
        } catch (Exception ex) {
            return 0;
        }
    }

    public static float parseFloat(String str) {
        try {
            return Float.parseFloat(str);
        } catch (Exception ex) {
            return 0;
        }
    }

    public static float parseLooseFloat(String str) {
        try {
            // Only digits, commas, dots and minus signs are kept. While both separators are
            // present, the first one is removed: "1.234,56" becomes "1234,56" and then 1234.56,
            // and "1,234.56" becomes 1234.56. Two of the same separator, as in "1.234.567", fail
            // to parse and give 0.
            String res = str.replaceAll("[^\\d,\\.,-]", "");
            while (res.contains(",") && res.contains("."))
                res = res.replaceFirst("[\\.,]", "");
            return Float.parseFloat(res.replace(',','.'));
        } catch (Exception ex) {
            return 0;
        }
    }
}
