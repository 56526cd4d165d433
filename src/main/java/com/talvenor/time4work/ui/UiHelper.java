/*
 * Static helpers shared by the UI: asset icon loading, content display names, hour/minute and date
 * pickers, a project spinner filled from the database, app language switching, runtime permission
 * requests, and sizing a ListView to its content. The pickers return values through the two
 * listener interfaces. Each call carries the caller's tag or picker id, so one listener can serve
 * several fields. requestPermission only starts a request; the answer arrives later in the
 * activity's onRequestPermissionsResult under the same request code.
 */
package com.talvenor.time4work.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Spinner;

import com.talvenor.android.ui.NamedEntry;
import com.talvenor.android.util.AppUtils;
import com.talvenor.time4work.R;
import com.talvenor.time4work.data.Time4WorkDatabase;
import com.codetroopers.betterpickers.calendardatepicker.CalendarDatePickerDialogFragment;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import net.simonvt.numberpicker.NumberPicker;

public final class UiHelper {
    /**
     * Icons are PNG assets named by number inside a folder, so folder icons with icon 12 loads
     * icons/12.png; returns null if the asset cannot be opened.
     */
    public static Bitmap loadIconBitmap(Context context, String folder, int icon) {
        return loadAssetBitmap(context, folder + "/" + icon + ".png");
    }

    /**
     * Reads the DISPLAY_NAME column of the first row. Returns null when the query yields no cursor
     * or no rows, and the cursor is closed in every case.
     */
    public static String getDisplayName(Context context, Uri uri) {
        String name = null;

        Cursor cursor = context.getContentResolver().query(uri, null, null, null, null,
                null);
        try {
            if ((cursor != null) && cursor.moveToFirst()) {
                int columnIndex = cursor.getColumnIndex(android.provider.OpenableColumns.DISPLAY_NAME);
                name = cursor.getString(columnIndex);
            }
        }
        finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return name;
    }

    /**
     * Elege um valor de tempo.
     * @param maxHours Maximo de horas que o dialogo vai mostrar
     * @param time Valor de tempo a apresentar.
     */
    public static void showTimePicker(Activity activity, final TimeSelectedListener listener,
                                      final int tag, String title, final int maxHours, final int time) {
        // Time is given in total minutes and split across the two pickers, so 135 becomes 2 hours
        // and 15 minutes. OK rejoins them as hours * 60 + minutes and passes the result, with tag,
        // to the listener. Cancel only closes the dialog and never calls the listener.
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity);
        LayoutInflater layoutInflater = activity.getLayoutInflater();
        @SuppressLint("InflateParams")  // Passing null parent is ok
        View dialogView = layoutInflater.inflate(R.layout.time_picker, null);

        final NumberPicker hourPicker = (NumberPicker) dialogView.findViewById(R.id.picker1);
        // Hours run from 0 to maxHours, while minutes always cover 0 to 59.
        hourPicker.setMaxValue(maxHours);
        hourPicker.setMinValue(0);
        hourPicker.setValue(time / 60);
        hourPicker.setFocusable(true);
        hourPicker.setFocusableInTouchMode(true);

        final NumberPicker minutePicker = (NumberPicker) dialogView.findViewById(R.id.picker2);
        minutePicker.setMaxValue(59);
        minutePicker.setMinValue(0);
        minutePicker.setValue(time % 60);
        minutePicker.setFocusable(true);
        minutePicker.setFocusableInTouchMode(true);

        alertDialogBuilder.setTitle(title + " (H:M)")
        .setView(dialogView)
        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                int totalTime = hourPicker.getValue() * 60 + minutePicker.getValue();
                listener.onTimeSet(tag, totalTime);
                dialog.dismiss();
            }
        })
                .setNegativeButton(R.string.cancel,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });
        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }

    /**
     * Fills the spinner with every row from queryProjects, labelled client - name and keyed by
     * _id. A selectedId of -1 selects the first entry; any other value is looked up by id through
     * AppUtils.selectItem. addEmptyItem only chooses whether a dropdown item layout or 0 is passed
     * to AppUtils.fillSpinner.
     */
    public static void populateProjectSpinner(Context context, Spinner spinner, String title,
                                             int selectedId, boolean addEmptyItem) {
        List<NamedEntry> data = new ArrayList<>();
        Cursor cursor = Program.database.queryProjects(null, true);
        while (cursor.moveToNext()) {
            NamedEntry entry = new NamedEntry(
                    Time4WorkDatabase.getStringColumn(cursor, "client") + " - " +
                    Time4WorkDatabase.getStringColumn(cursor, "name"),
                    Time4WorkDatabase.getIntColumn(cursor, "_id"));
            data.add(entry);
        }
        cursor.close();
        AppUtils.fillSpinner(context, spinner, data, new String[] { title },
                addEmptyItem ? android.R.layout.simple_dropdown_item_1line : 0);
        if (selectedId != -1) {
            AppUtils.selectItem(spinner, selectedId);
        }
        else {
            spinner.setSelection(0);
        }
    }

    /**
     * A null language or auto leaves the current locale untouched. Any other code becomes the JVM
     * default locale and is applied to the application resources, so later resource lookups use
     * it. Failures are logged, not thrown.
     */
    public static void setAppLanguage(Context context, String language) {
        boolean hasLanguage = (language != null);
        try {
            if ("auto".equals(language) || !hasLanguage) {
                return;
            }
            Locale locale = new Locale(language);
            Locale.setDefault(locale);
            Configuration config = new Configuration();
            config.locale = locale;
            Context applicationContext = context.getApplicationContext();
            applicationContext.getResources().updateConfiguration(config, null);
        }
        catch (Exception ex) {
            Log.e("Time4Work", "Error setting language to " + language);
        }
    }

    /**
     * A null date preselects today. The preselected month comes from Calendar.MONTH, which starts
     * at 0 for January. Both dialog paths forward the chosen date to the listener together with
     * pickerId.
     */
    public static void showDatePicker(FragmentActivity activity, final DateSelectedListener listener,
                                      final int pickerId, Date date) {
        Calendar c = Calendar.getInstance();
        if (date == null) {
            date = new Date();
        }
        c.setTime(date);
        // From API 10 on, the library's calendar fragment is shown through the support fragment
        // manager; older releases fall back to the platform DatePickerDialog.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD_MR1) {
            CalendarDatePickerDialogFragment datePicker = new CalendarDatePickerDialogFragment();
            datePicker.mCallBack = new CalendarDatePickerDialogFragment.OnDateSetListener() {
                @Override
                public void onDateSet(int year, int month, int day) {
                    listener.onDateSet(pickerId, year, month, day);
                }
            };
            datePicker.setPreselectedDate(c.get(Calendar.YEAR),
                    c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
            datePicker.show(activity.getSupportFragmentManager(), null);
        }
        else {
            DatePickerDialog.OnDateSetListener datePickerListener = new DatePickerDialog.OnDateSetListener() {
                @Override
                public void onDateSet(DatePicker view, int year, int month, int day) {
                    listener.onDateSet(pickerId, year, month, day);
                }
            };
            new DatePickerDialog(activity, datePickerListener, c.get(Calendar.YEAR),
                    c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH)).show();
        }
    }

    /**
     * Returns true only if the permission is already granted. Otherwise it starts the system
     * request and returns false, and in that case the context must be an Activity because it is
     * cast to one. The answer arrives in that activity's onRequestPermissionsResult with
     * requestCode.
     */
    public static boolean requestPermission(Context context, int requestCode, String permission) {
        boolean result = true;
        final int permissionState = ContextCompat.checkSelfPermission(context, permission);
        if (permissionState != PackageManager.PERMISSION_GRANTED) {
            result = false;
            Activity activity = (Activity) context;
            String[] permissions = { permission };
            android.support.v4.app.ActivityCompat.requestPermissions(activity, permissions, requestCode);
        }
        return result;
    }

    /**
     * Utilidade: Redimensionar a altura dum ListView para que ele não ganhe uma scrollbar.  Utilizado para um ListView dentro dum ScrollView.
     */
    public static boolean fitListViewHeight(ListView listView) {
        boolean result = false;
        ListAdapter listAdapter = listView.getAdapter();
        // Without an adapter the method returns false and leaves the layout unchanged.
        if (listAdapter != null) {
            result = true;
            int totalHeight = 0;
            int itemCount = listAdapter.getCount();
            for (int i = 0; i < itemCount; i++) {
                View listItem = listAdapter.getView(i, null, listView);
                // measure(0, 0) asks for each row's natural size with no constraints, because both
                // specs decode as UNSPECIFIED.
                listItem.measure(0, 0);
                totalHeight += listItem.getMeasuredHeight();
            }
            int dividerHeight = listView.getDividerHeight();
            ViewGroup.LayoutParams params = listView.getLayoutParams();
            // Dividers sit only between rows, so three rows of 48 px with a 2 px divider give 144
            // + 2 * 2 = 148. With no rows the height becomes 0.
            params.height = totalHeight + (dividerHeight * Math.max(itemCount - 1, 0));
            listView.setLayoutParams(params);
            listView.requestLayout();
        }
        return result;
    }

    /**
     * Returns null when the asset cannot be opened; the stack trace is printed instead of thrown.
     */
    private static Bitmap loadAssetBitmap(Context context, String imagePath) {
        Bitmap result = null;
        AssetManager assets = context.getAssets();
        try {
            InputStream ims = assets.open(imagePath);
            result = BitmapFactory.decodeStream(ims);
            ims.close();
        } catch (IOException ex) {
            ex.printStackTrace();
        }
        return result;
    }

    /**
     * pickerId echoes the value the caller passed to showDatePicker.
     */
    public interface DateSelectedListener {
        void onDateSet(int pickerId, int year, int monthOfYear, int dayOfMonth);
    }

    /**
     * time is in total minutes, and pickerId echoes the tag passed to showTimePicker.
     */
    public interface TimeSelectedListener {
        void onTimeSet(int pickerId, int time);
    }
}
