/*
 * Turns incoming push data maps into local notifications. A "call" type posts a full-screen
 * incoming-call notification and starts ringing, and "call_end" stops ringing and cancels that
 * notification by its fixed id. Other data-only messages with a title become a grouped message
 * notification plus a group summary. Every message first passes through the parent service and
 * then ensureChannels, so the channels exist before any notify call, and taps lead back into the
 * app through an "rim_url" extra.
 */
package com.calnelia.rim;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.capacitorjs.plugins.pushnotifications.MessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

/**
 * R\u0130M push pipeline:
 *
 * <ul>
 *   <li>{@code type=call}     → full-screen incoming-call UI ({@link RimCallActivity}) + ringtone.</li>
 *   <li>{@code type=call_end} → cancels the incoming-call UI / stops the ringtone.</li>
 *   <li>otherwise, for data-only messages with a title → a rich message notification
 *       (app icon + sender title + body, big-text style) with an unread badge.</li>
 * </ul>
 */
public class RimMessagingService extends MessagingService {

  /**
   * Android keeps a created channel's sound, vibration and importance, so changing those settings
   * below only reaches existing installs under a new channel id.
   */
  public static final String CH_MSG = "rim_mesaj_v1";
  public static final String CH_CALL = "rim_arama_v1";
  public static final String CH_INFO = "rim_bilgi_v1";
  /**
   * Shared by showIncomingCall and the call_end branch; the cancel removes the call notification
   * only because both use this same id.
   */
  public static final int CALL_NOTIF_ID = 7001;

  /** Idempotently create notification channels with their sounds + vibration patterns. */
  public static void ensureChannels(Context ctx) {
    // Channels exist only from API 26; on older devices the builders' own priority settings apply
    // instead, so there is nothing to create.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
    NotificationManager nm = ctx.getSystemService(NotificationManager.class);
    Uri msgSound = Uri.parse("android.resource://" + ctx.getPackageName() + "/raw/rim_mesaj");
    Uri callSound = Uri.parse("android.resource://" + ctx.getPackageName() + "/raw/rim_zil");

    AudioAttributes msgAudio = new AudioAttributes.Builder()
      .setUsage(AudioAttributes.USAGE_NOTIFICATION_COMMUNICATION_INSTANT)
      .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
      .build();
    AudioAttributes callAudio = new AudioAttributes.Builder()
      .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
      .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
      .build();

    NotificationChannel cm = new NotificationChannel(CH_MSG, "Mesajlar", NotificationManager.IMPORTANCE_HIGH);
    cm.setDescription("R\u0130M yeni mesaj bildirimleri");
    cm.setSound(msgSound, msgAudio);
    cm.enableVibration(true);
    // Values alternate wait and vibrate in milliseconds: start at once, buzz 180, pause 120, buzz
    // 180.
    cm.setVibrationPattern(new long[]{0, 180, 120, 180});
    cm.setShowBadge(true);
    cm.setLockscreenVisibility(android.app.Notification.VISIBILITY_PRIVATE);
    nm.createNotificationChannel(cm);

    NotificationChannel cc = new NotificationChannel(CH_CALL, "Gelen aramalar", NotificationManager.IMPORTANCE_HIGH);
    cc.setDescription("R\u0130M sesli/g\u00f6r\u00fcnt\u00fcl\u00fc gelen arama zili");
    cc.setSound(callSound, callAudio);
    cc.enableVibration(true);
    cc.setVibrationPattern(new long[]{0, 800, 600, 800, 600, 800});
    // Call alerts ask to pass Do Not Disturb, and public lockscreen visibility shows the caller on
    // a locked screen, unlike the private message channel.
    cc.setBypassDnd(true);
    cc.setLockscreenVisibility(android.app.Notification.VISIBILITY_PUBLIC);
    nm.createNotificationChannel(cc);

    NotificationChannel ci = new NotificationChannel(CH_INFO, "Bilgilendirme", NotificationManager.IMPORTANCE_DEFAULT);
    ci.setDescription("R\u0130M duyuru ve hat\u0131rlatmalar");
    nm.createNotificationChannel(ci);
  }

  @Override
  public void onMessageReceived(RemoteMessage message) {
    // Parent handling runs first; channels are ensured on every message because recreating an
    // existing channel is harmless and they must exist before any notify below.
    super.onMessageReceived(message);
    ensureChannels(this);

    Map<String, String> d = message.getData();
    String type = d.get("type");

    // Both call branches return early so a call payload never also produces a message
    // notification.
    if ("call".equals(type)) {
      showIncomingCall(this, d);
      return;
    }
    if ("call_end".equals(type)) {
      RimCallActivity.stopRinging(this);
      NotificationManagerCompat.from(this).cancel(CALL_NOTIF_ID);
      return;
    }

    // Data-only message with a title: build our own rich notification.
    if (message.getNotification() == null && d.get("title") != null) {
      showMessage(this, d);
    }
  }

  // ───────── Messages ─────────

  static void showMessage(Context ctx, Map<String, String> d) {
    // A missing url falls back to the root path; the value travels to the app as the rim_url
    // extra.
    String url = d.containsKey("url") ? d.get("url") : "/";
    // The tag's hash is both the notification id and the PendingIntent request code, so a new
    // message with the same tag replaces the earlier one and its url, while untagged messages all
    // share one slot.
    int id = (d.containsKey("tag") ? d.get("tag") : "rim").hashCode();

    Intent open = ctx.getPackageManager().getLaunchIntentForPackage(ctx.getPackageName());
    open.putExtra("rim_url", url);
    open.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
    // UPDATE_CURRENT refreshes the extras of a PendingIntent that already exists for this request
    // code, so the newest url wins.
    PendingIntent pi = PendingIntent.getActivity(ctx, id, open,
      PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

    NotificationCompat.Builder b = new NotificationCompat.Builder(ctx, CH_MSG)
      .setSmallIcon(ctx.getResources().getIdentifier("ic_stat_rim", "drawable", ctx.getPackageName()))
      .setColor(0xFF1F6B4E)
      .setContentTitle(d.get("title"))
      .setContentText(d.get("body"))
      .setStyle(new NotificationCompat.BigTextStyle().bigText(d.get("body")))
      .setCategory(NotificationCompat.CATEGORY_MESSAGE)
      .setPriority(NotificationCompat.PRIORITY_HIGH)
      .setAutoCancel(true)
      .setContentIntent(pi);

    // Unread badge count from the "badge" data field
    try {
      // A non-numeric badge throws and is swallowed, so the message goes out without a count; for
      // badge "3" the number becomes 3 and the subtext starts with 3.
      int badge = Integer.parseInt(d.getOrDefault("badge", "0"));
      if (badge > 0) {
        b.setNumber(badge);
        b.setBadgeIconType(NotificationCompat.BADGE_ICON_SMALL);
        b.setSubText(badge + " okunmam\u0131\u015f mesaj");
      }
    } catch (Exception ignored) {}

    // shared group so multiple chats stack tidily
    b.setGroup("rim_mesajlar");

    try {
      // A SecurityException, such as missing notification permission, drops this notification
      // without stopping the service.
      NotificationManagerCompat.from(ctx).notify(id, b.build());
    } catch (SecurityException ignored) {}

    // group summary
    try {
      // The badge is parsed again here; a non-numeric value throws, so the summary is skipped
      // while the child is already posted.
      int badge = Integer.parseInt(d.getOrDefault("badge", "0"));
      NotificationCompat.Builder s = new NotificationCompat.Builder(ctx, CH_MSG)
        .setSmallIcon(ctx.getResources().getIdentifier("ic_stat_rim", "drawable", ctx.getPackageName()))
        .setColor(0xFF1F6B4E)
        .setGroup("rim_mesajlar")
        .setGroupSummary(true)
        .setAutoCancel(true)
        .setContentTitle("Ravza R\u0130M")
        .setContentText(badge > 0 ? badge + " okunmam\u0131\u015f mesaj" : "Yeni mesaj")
        .setNumber(Math.max(badge, 0))
        .setContentIntent(pi)
        .setGroupAlertBehavior(NotificationCompat.GROUP_ALERT_CHILDREN);
      // A fixed id keeps one summary for the whole group; it reuses the latest message's
      // PendingIntent and alerts only through its children, so it adds no second sound.
      NotificationManagerCompat.from(ctx).notify(1306, s.build());
    } catch (Exception ignored) {}
  }

  // ───────── Calls ─────────

  static void showIncomingCall(Context ctx, Map<String, String> d) {
    String caller = d.containsKey("caller") ? d.get("caller") : "R\u0130M";
    String media = d.get("media");
    // Only an exact "video" picks the first label; null or any other media value yields the
    // second.
    String kindLabel = "video".equals(media) ? "G\u00f6r\u00fcnt\u00fcl\u00fc arama" : "Sesli arama";
    String url = d.containsKey("url") ? d.get("url") : "/";

    // full-screen intent → the call screen
    Intent call = new Intent(ctx, RimCallActivity.class);
    call.putExtra("caller", caller);
    call.putExtra("kind", kindLabel);
    call.putExtra("rim_url", url);
    call.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_USER_ACTION);
    // Fixed request codes 1, 2 and 3 keep the three call intents apart, and UPDATE_CURRENT makes
    // each new call overwrite the previous caller and url.
    PendingIntent callPi = PendingIntent.getActivity(ctx, 1, call,
      PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

    // accept → open the app with the accept action
    Intent accept = ctx.getPackageManager().getLaunchIntentForPackage(ctx.getPackageName());
    accept.putExtra("rim_url", url);
    accept.putExtra("rim_call_action", "accept");
    accept.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
    PendingIntent acceptPi = PendingIntent.getActivity(ctx, 2, accept,
      PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

    // decline → broadcast to the decline receiver
    Intent decline = new Intent(ctx, RimCallActivity.DeclineReceiver.class);
    PendingIntent declinePi = PendingIntent.getBroadcast(ctx, 3, decline,
      PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

    // Ongoing keeps it from being swiped away, and the 45000 ms timeout removes it after 45
    // seconds if no call_end arrives first.
    NotificationCompat.Builder b = new NotificationCompat.Builder(ctx, CH_CALL)
      .setSmallIcon(ctx.getResources().getIdentifier("ic_stat_rim", "drawable", ctx.getPackageName()))
      .setColor(0xFF1F6B4E)
      .setContentTitle(caller)
      .setContentText(kindLabel + " · R\u0130M")
      .setCategory(NotificationCompat.CATEGORY_CALL)
      .setPriority(NotificationCompat.PRIORITY_MAX)
      .setOngoing(true)
      .setAutoCancel(true)
      .setTimeoutAfter(45000)
      .setFullScreenIntent(callPi, true)
      .setContentIntent(callPi)
      .addAction(0, "Reddet", declinePi)
      .addAction(0, "Cevapla", acceptPi);

    try {
      // Ringing starts after this even when the post failed with a SecurityException; a later
      // call_end stops it through stopRinging.
      NotificationManagerCompat.from(ctx).notify(CALL_NOTIF_ID, b.build());
    } catch (SecurityException ignored) {}

    // start the ringtone
    RimCallActivity.startRinging(ctx);
  }
}
