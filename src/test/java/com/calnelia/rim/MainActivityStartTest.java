/*
 * Starts MainActivity from the launcher's own intent for the package, with no rim_url, and checks
 * what a plain launch leaves behind: the three notification channel ids that the other tests post
 * to are registered, and the status-bar icon can be found by name.
 */
package com.calnelia.rim;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityStartTest {

  @Test
  public void startsFromLaunchIntentWithItsChannels() {
    Context context = RuntimeEnvironment.getApplication();
    Intent launch = Start.launchIntent(null);
    assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
    Start.open(null);

    NotificationManager nm = context.getSystemService(NotificationManager.class);
    for (String id : new String[] {"rim_mesaj_v1", "rim_arama_v1", "rim_bilgi_v1"}) {
      assertNotNull(id, nm.getNotificationChannel(id));
    }
    // Looking the icon up by name ties the R constant that notifications use to a drawable
    // packaged under that exact name.
    assertEquals(R.drawable.ic_stat_rim,
        context.getResources().getIdentifier("ic_stat_rim", "drawable", context.getPackageName()));
  }
}
