/*
 * Feeds data messages into RimMessagingService as the push service would, then checks the
 * notifications, the full-screen call screen and the ringing that follow. push builds a message
 * from key and value pairs, posted finds an active notification by id, ringing checks vibration
 * together with the newest MediaPlayer, and opened fires a PendingIntent and returns the activity
 * it started. Before each test the setup makes the ringtone resource playable and locks the
 * keyguard.
 */
package com.calnelia.rim;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.Vibrator;
import android.service.notification.StatusBarNotification;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.firebase.messaging.RemoteMessage;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class PushAndCallTest {
  private final Application app = RuntimeEnvironment.getApplication();
  private final NotificationManager nm = app.getSystemService(NotificationManager.class);
  /**
   * Filled by the create listener with every MediaPlayer made during a test, so that ringing can
   * check the newest one.
   */
  private final List<MediaPlayer> players = new ArrayList<>();

  @Before
  public void ringtoneIsPlayable() {
    Uri zil = Uri.parse("android.resource://" + app.getPackageName() + "/raw/rim_zil");
    // Robolectric's media player rejects a data source it has no info for, so the raw ringtone is
    // registered with a 60000 ms length and no preparation delay.
    ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, zil),
        new ShadowMediaPlayer.MediaInfo(60000, 0));
    ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
    // A call comes in on a locked phone; the call screen shows over the lock screen.
    shadowOf(app.getSystemService(KeyguardManager.class)).setKeyguardLocked(true);
  }

  /** A data message as the push service hands it to the app's service. */
  private void push(String... data) {
    Bundle bundle = new Bundle();
    // Arguments alternate key and value, so an odd count throws on the missing value.
    for (int i = 0; i < data.length; i += 2) bundle.putString(data[i], data[i + 1]);
    Robolectric.setupService(RimMessagingService.class).onMessageReceived(new RemoteMessage(bundle));
  }

  private Notification posted(int id) {
    for (StatusBarNotification n : nm.getActiveNotifications()) {
      if (n.getId() == id) return n.getNotification();
    }
    return null;
  }

  private boolean ringing() {
    boolean vibrating = shadowOf(app.getSystemService(Vibrator.class)).isVibrating();
    MediaPlayer player = players.isEmpty() ? null : players.get(players.size() - 1);
    boolean playing = player != null
        && shadowOf(player).getState() == ShadowMediaPlayer.State.STARTED && player.isLooping();
    // Vibration and looped playback must start and stop together; a ring that does only one of
    // them fails here instead of returning an answer.
    assertEquals(vibrating, playing);
    return playing;
  }

  private Intent opened(PendingIntent pi) throws PendingIntent.CanceledException {
    pi.send();
    // Idling lets the sent intent be delivered before the started activity is read; the result is
    // null when nothing started.
    shadowOf(Looper.getMainLooper()).idle();
    return shadowOf(app).getNextStartedActivity();
  }

  @Test
  public void dataMessagePostsAMessageNotification() throws Exception {
    push("title", "Ayşe", "body", "Merhaba", "tag", "chat5", "badge", "3", "url", "/chat/5");
    // The id is the tag's String.hashCode, so a later message with the same tag takes the same
    // slot.
    Notification n = posted("chat5".hashCode());
    assertNotNull(n);
    assertEquals("rim_mesaj_v1", n.getChannelId());
    assertEquals("Ayşe", n.extras.getString(Notification.EXTRA_TITLE));
    assertEquals("Merhaba", n.extras.getString(Notification.EXTRA_TEXT));
    assertEquals("Merhaba", n.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString());
    assertEquals(R.drawable.ic_stat_rim, n.getSmallIcon().getResId());
    assertEquals(3, n.number);
    assertEquals("3 okunmamış mesaj", n.extras.getString(Notification.EXTRA_SUB_TEXT));
    // The badge count also appears as the text of the notification with id 1306.
    assertEquals("3 okunmamış mesaj", posted(1306).extras.getString(Notification.EXTRA_TEXT));

    Intent open = opened(n.contentIntent);
    assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
    assertEquals("/chat/5", open.getStringExtra("rim_url"));
  }

  @Test
  public void messageIdComesFromTheTagAndBadgeIsOptional() throws Exception {
    push("title", "A", "body", "1");
    push("title", "B", "body", "2", "badge", "x");
    // With no tag the id is "rim".hashCode(), so B replaced A; the badge "x" is not a number yet
    // the message still posts, and with no url the tap opens "/".
    Notification n = posted("rim".hashCode());
    assertEquals("B", n.extras.getString(Notification.EXTRA_TITLE));
    assertEquals("/", opened(n.contentIntent).getStringExtra("rim_url"));
    assertEquals(2, nm.getActiveNotifications().length);

    nm.cancelAll();
    // Cleared first, a lone message with a non-numeric badge leaves exactly one active
    // notification.
    push("title", "C", "body", "3", "badge", "x");
    assertEquals(1, nm.getActiveNotifications().length);
  }

  @Test
  public void messageWithoutTitleOrWithANotificationPartPostsNothing() {
    push("body", "no title");
    // The gcm.n. keys give RemoteMessage a notification part, and such a message posts nothing
    // here even though it has a title.
    push("title", "T", "body", "b", "gcm.n.e", "1", "gcm.n.title", "T");
    assertEquals(0, nm.getActiveNotifications().length);
  }

  @Test
  public void incomingCallRingsWithAFullScreenNotification() throws Exception {
    // A call message is recognised by its type and posts under the fixed id 7001 on the call
    // channel; media video selects the video kind shown on the call screen.
    push("type", "call", "caller", "Mehmet", "media", "video", "url", "/call/9");
    Notification n = posted(7001);
    assertEquals("rim_arama_v1", n.getChannelId());
    assertEquals("Mehmet", n.extras.getString(Notification.EXTRA_TITLE));
    // The first action declines and the second answers; the decline test below depends on this
    // order.
    assertEquals("Reddet", n.actions[0].title.toString());
    assertEquals("Cevapla", n.actions[1].title.toString());
    Intent screen = shadowOf(n.fullScreenIntent).getSavedIntent();
    assertEquals(RimCallActivity.class.getName(), screen.getComponent().getClassName());
    assertEquals("Mehmet", screen.getStringExtra("caller"));
    assertEquals("Görüntülü arama", screen.getStringExtra("kind"));
    assertEquals("/call/9", screen.getStringExtra("rim_url"));
    assertTrue(ringing());

    // The ring ends by itself between 44 and 45 seconds after the call arrives.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(44));
    assertTrue(ringing());
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    assertFalse(ringing());
  }

  @Test
  public void voiceCallAndCallEnd() {
    push("type", "call");
    Notification n = posted(7001);
    // Without caller or media the title and kind fall back to defaults; a call_end message then
    // ends the ring and removes notification 7001.
    assertEquals("RİM", n.extras.getString(Notification.EXTRA_TITLE));
    assertEquals("Sesli arama", shadowOf(n.fullScreenIntent).getSavedIntent().getStringExtra("kind"));
    push("type", "call_end");
    assertFalse(ringing());
    assertNull(posted(7001));
  }

  private RimCallActivity callScreen() {
    push("type", "call", "caller", "Mehmet", "url", "/call/9");
    // Built from the same intent that the full-screen notification starts; the message has no
    // media, so the screen shows the voice kind.
    return Robolectric.buildActivity(RimCallActivity.class,
        shadowOf(posted(7001).fullScreenIntent).getSavedIntent()).setup().get();
  }

  private static ViewGroup root(RimCallActivity screen) {
    // The first child of the content view is the screen's own root layout.
    return (ViewGroup) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
  }

  private static String text(ViewGroup group, int i) {
    return ((TextView) group.getChildAt(i)).getText().toString();
  }

  @Test
  public void callScreenShowsTheCallAndDeclines() {
    RimCallActivity screen = callScreen();
    ViewGroup root = root(screen);
    // Root children by index: 0 the kind, 1 the caller, 2 a fixed line, 3 the row holding both
    // buttons.
    assertEquals("Sesli arama", text(root, 0));
    assertEquals("Mehmet", text(root, 1));
    assertEquals("RİM · Örnek Kurum", text(root, 2));
    ViewGroup actions = (ViewGroup) root.getChildAt(3);
    assertEquals("Reddet", text(actions, 0));
    actions.getChildAt(0).performClick();
    assertFalse(ringing());
    assertNull(posted(7001));
    assertTrue(screen.isFinishing());
    // Declining ends the ring, removes notification 7001 and closes the screen without opening the
    // app.
    assertNull(shadowOf(app).getNextStartedActivity());
  }

  @Test
  public void callScreenAcceptsIntoTheApp() {
    RimCallActivity screen = callScreen();
    ViewGroup actions = (ViewGroup) root(screen).getChildAt(3);
    assertEquals("Cevapla", text(actions, 1));
    actions.getChildAt(1).performClick();
    assertFalse(ringing());
    assertNull(posted(7001));
    assertTrue(screen.isFinishing());
    // Accepting does the same clean-up but also starts MainActivity with the call's rim_url and an
    // accept action for the page.
    Intent open = shadowOf(screen).getNextStartedActivity();
    assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
    assertEquals("/call/9", open.getStringExtra("rim_url"));
    assertEquals("accept", open.getStringExtra("rim_call_action"));
  }

  @Test
  public void callScreenWithoutExtrasShowsDefaults() {
    // With no intent extras at all, the screen falls back to its default kind and caller texts.
    ViewGroup root = root(Robolectric.buildActivity(RimCallActivity.class).setup().get());
    assertEquals("Gelen arama", text(root, 0));
    assertEquals("RİM", text(root, 1));
  }

  @Test
  public void declineFromTheNotificationStopsTheRing() throws Exception {
    push("type", "call", "caller", "Mehmet");
    // The notification's decline action works without the call screen; idling delivers its
    // PendingIntent.
    posted(7001).actions[0].actionIntent.send();
    shadowOf(Looper.getMainLooper()).idle();
    assertFalse(ringing());
    assertNull(posted(7001));
  }
}
