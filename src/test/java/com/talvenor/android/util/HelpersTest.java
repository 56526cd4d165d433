/*
 * Checks the small shared helpers: DateUtils2's period and day counts, AppUtils' colour, number,
 * share and storage helpers, the ViewAnimatorProxy animation that applies a view's alpha, scale
 * and position, and the listener that releases a finished MediaPlayer.
 */
package com.talvenor.android.util;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Transformation;

import com.peldanex.flip.ViewAnimatorProxy;
import com.talvenor.android.media.MediaPlayerUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.nio.file.Paths;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;

/** The android.util helpers, the flip proxy and the player's completion handler. */
@RunWith(RobolectricTestRunner.class)
public class HelpersTest {

  private static Date day(int y, int m, int d) {
    // Calendar months count from 0, so m - 1 lets callers write the usual month number; the time
    // is local midnight.
    return new GregorianCalendar(y, m - 1, d).getTime();
  }

  @Test
  public void formatPeriodCountsYearsMonthsAndDays() {
    Context c = RuntimeEnvironment.getApplication();
    // Fourteen months apart with five more days: a year, two months, five days.
    assertEquals("1y 2m 5d", DateUtils2.formatPeriod(c, day(2023, 1, 15), day(2024, 3, 20)));
    assertEquals("1y 2m 5d", DateUtils2.formatPeriod(c, day(2024, 3, 20), day(2023, 1, 15)));
    // From the last day of one month to the last day of the shorter next month counts as one whole
    // month.
    assertEquals("1m", DateUtils2.formatPeriod(c, day(2024, 1, 31), day(2024, 2, 29)));
    assertEquals("2y", DateUtils2.formatPeriod(c, day(2022, 5, 1), day(2024, 5, 1)));
    // Five seconds apart is under a day, so the text is empty, not 0d.
    assertEquals("", DateUtils2.formatPeriod(c, new Date(day(2024, 5, 1).getTime() + 5000),
        day(2024, 5, 1)));
    assertNull(DateUtils2.formatPeriod(c, day(2024, 5, 1), null));
    assertEquals(4, DateUtils2.daysBetween(day(2024, 5, 1), day(2024, 5, 5)));

    // Over a spring change of the clocks the days still count whole.
    TimeZone zone = TimeZone.getDefault();
    TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"));
    try {
      // The span crosses the spring change, an hour short of whole days, yet it still counts as
      // one month and ten days.
      assertEquals("1m 10d", DateUtils2.formatPeriod(c, day(2024, 2, 5), day(2024, 3, 15)));
    } finally {
      // Restored in finally so the changed zone cannot reach other tests.
      TimeZone.setDefault(zone);
    }
  }

  @Test
  public void appUtilsParsesColoursSharesAndFindsStorage() throws Exception {
    assertEquals(Color.WHITE, AppUtils.contrastColor(0xFF202020));
    assertEquals(Color.BLACK, AppUtils.contrastColor(0xFFFFFF00));
    assertEquals(0, AppUtils.parseInt("7x"));
    assertEquals(0f, AppUtils.parseFloat(null), 0f);
    // Leading text is dropped, the dot groups thousands and the comma is the decimal mark: EUR
    // 1.234,56 gives 1234.56.
    assertEquals(1234.56f, AppUtils.parseLooseFloat("EUR 1.234,56"), 0.001f);
    assertEquals(1.5f, AppUtils.parseLooseFloat("1,5"), 0f);

    Activity a = Robolectric.buildActivity(Activity.class).setup().get();
    AppUtils.share(a, "/x/report.png", "image/png", "Report", null);
    // The started intent wraps the send intent under EXTRA_INTENT, carrying the type, subject and
    // the path as a file Uri.
    Intent send = shadowOf(a).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
    assertEquals("image/png", send.getType());
    assertEquals("Report", send.getStringExtra(Intent.EXTRA_SUBJECT));
    assertEquals(Uri.fromFile(new File("/x/report.png")),
        send.getParcelableExtra(Intent.EXTRA_STREAM));

    // The path is Android/data, the package name, then files, under external storage, and the
    // folder exists after the call.
    String files = AppUtils.getExternalFilesPath(a);
    assertEquals(Environment.getExternalStorageDirectory() + "/Android/data/"
        + a.getPackageName() + "/files", files);
    assertTrue(new File(files).isDirectory());
    ShadowEnvironment.setExternalStorageDirectory(Paths.get(files, "missing"));
    assertNull(AppUtils.getExternalFilesPath(a));
  }

  @Test
  public void flipProxyTransformsItsViewAndPlayerReleases() {
    View view = new View(RuntimeEnvironment.getApplication());
    view.layout(50, 0, 250, 100);
    // wrap installs the proxy as the view's animation and returns it again on later calls until
    // another animation replaces it.
    ViewAnimatorProxy proxy = ViewAnimatorProxy.wrap(view);
    assertSame(proxy, ViewAnimatorProxy.wrap(view));
    assertSame(proxy, view.getAnimation());
    proxy.setAlpha(0.5f);
    proxy.setScaleX(2f);
    proxy.setX(120); // left 50: translation 70
    Transformation t = new Transformation();
    proxy.initialize(200, 100, 400, 400);
    proxy.setStartTime(0);
    proxy.getTransformation(1, t);
    assertEquals(0.5f, t.getAlpha(), 0f);
    float[] pts = { 100, 50 };
    // Trace: scale 2 about the centre x of 100 leaves 100 in place, then the 70 translation gives
    // 170.
    t.getMatrix().mapPoints(pts);
    assertEquals(170f, pts[0], 0.01f); // the pivot stays put, moved by the translation only
    view.setAnimation(new AlphaAnimation(0, 1));
    assertNotSame(proxy, ViewAnimatorProxy.wrap(view));

    MediaPlayer player = new MediaPlayer();
    new MediaPlayerUtils.ReleaseOnCompletionListener().onCompletion(player);
    assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
  }
}
