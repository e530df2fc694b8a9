/*
 * Hosts the Capacitor web app and adds native glue around it: it registers the RimAudio plugin,
 * asks for notification permission, creates the message and call notification channels, and turns
 * a "rim_url" intent extra into navigation inside the WebView. Intents reach rimUrl both at
 * creation and through onNewIntent, so a tapped notification or an answered call opens the right
 * page whether or not the activity was already running. WebView microphone and camera requests are
 * bridged to runtime permissions: onPermissionRequest parks at most one request in bekleyenIstek,
 * and onRequestPermissionsResult answers it when request code 43 returns.
 */
package com.calnelia.rim;

import android.Manifest;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.webkit.PermissionRequest;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.getcapacitor.BridgeActivity;
import com.getcapacitor.BridgeWebChromeClient;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class MainActivity extends BridgeActivity {

    // Mikrofon + kamera için runtime izin sonucunu bekleyen istek
    private PermissionRequest bekleyenIstek;
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Code 43 is the one used below for WebView capture permissions; the notification request
        // uses 42, so its result passes through here with no action.
        if (requestCode == 43 && bekleyenIstek != null) {
            // The field is cleared before answering so the slot is free for the next WebView
            // request.
            PermissionRequest istek = bekleyenIstek;
            bekleyenIstek = null;
            // An empty result array, as when the permission dialog is cancelled, counts as a
            // denial, and any single denied entry also denies.
            boolean ok = grantResults.length > 0;
            for (int g : grantResults) { if (g != PackageManager.PERMISSION_GRANTED) { ok = false; } }
            // Granting passes back every resource the page asked for, including ones already
            // allowed, e.g. audio plus video when only the camera was missing.
            if (ok) { istek.grant(istek.getResources()); } else { istek.deny(); }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Capacitor builds its bridge inside super.onCreate, so the plugin must be registered
        // before that call to be reachable from JavaScript.
        registerPlugin(RimAudioPlugin.class);
        super.onCreate(savedInstanceState);

        // Bildirim izni
        try {
            requestPermissions(new String[]{"android.permission.POST_NOTIFICATIONS"}, 42);
        } catch (Exception ignored) {}

        // Bildirim kanallarını önceden kur (mesaj + arama zil sesi)
        kanallariKur();
        RimMessagingService.ensureChannels(this);

        // İlk açılışta bildirime tıklandıysa hedef sayfaya git
        rimUrl(getIntent());

        // WebView içindeki mikrofon (ve kamera) izin isteklerini uygulama izinlerine bağla.
        try {
            bridge.getWebView().setWebChromeClient(new BridgeWebChromeClient(bridge) {
                @Override
                public void onPermissionRequest(final PermissionRequest request) {
                    // Running on the UI thread keeps every read and write of bekleyenIstek on the
                    // same thread as onRequestPermissionsResult.
                    runOnUiThread(() -> {
                        List<String> eksik = new ArrayList<>();
                        // Only audio and video capture are checked; other resource types add
                        // nothing, so a request made only of them is granted at once. Example:
                        // audio and video requested with the microphone allowed and the camera not
                        // gives eksik = [CAMERA].
                        for (String kaynak : request.getResources()) {
                            if (PermissionRequest.RESOURCE_AUDIO_CAPTURE.equals(kaynak) &&
                                checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                                eksik.add(Manifest.permission.RECORD_AUDIO);
                            }
                            if (PermissionRequest.RESOURCE_VIDEO_CAPTURE.equals(kaynak) &&
                                checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                                eksik.add(Manifest.permission.CAMERA);
                            }
                        }
                        if (eksik.isEmpty()) {
                            // Uygulama zaten izinli → sessizce onayla (diyalog yok)
                            request.grant(request.getResources());
                        } else if (bekleyenIstek != null) {
                            // One set is asked at a time: deny this, the earlier keeps its answer
                            request.deny();
                        } else {
                            // İzni iste; sonuç onRequestPermissionsResult'ta verilecek
                            bekleyenIstek = request;
                            requestPermissions(eksik.toArray(new String[0]), 43);
                        }
                    });
                }
            });
        } catch (Exception ignored) {}
    }

    @Override
    public void onResume() {
        super.onResume();
        // Uygulama öne gelince bekleyen bildirimi kaldır
        try { NotificationManagerCompat.from(this).cancel(1306); } catch (Exception e) {}
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Receives intents sent to an already running instance, such as the SINGLE_TOP launch from
        // the call screen's answer button, and navigates just like a fresh launch.
        rimUrl(intent);
    }

    /**
     * Intent'teki rim_url alanını web uygulamasına iletir.
     * Uygulama içinde hedef sayfaya yönlendirir (location değişimi).
     */
    private void rimUrl(Intent intent) {
        if (intent == null) return;
        String url = intent.getStringExtra("rim_url");
        if (url == null || url.isEmpty()) return;
        // Çalan zil sesini sustur
        RimCallActivity.stopRinging(this);
        if (!url.startsWith("http")) {
            url = "https://app.example" + (url.startsWith("/") ? url : "/" + url);
        }
        if (url.equals("https://app.example") || url.startsWith("https://app.example/")) {
            // JSONObject.quote escapes quotes and backslashes, so the URL becomes a single
            // JavaScript string literal.
            final String js = "location.href=" + JSONObject.quote(url) + ";";
            try {
                // post queues the script on the WebView's thread, where evaluateJavascript must
                // run.
                bridge.getWebView().post(() -> bridge.getWebView().evaluateJavascript(js, null));
            } catch (Exception ignored) {}
        }
    }

    /**
     * Mesaj ve gelen arama bildirim kanallarını yüksek öncelikle kurar.
     */
    private void kanallariKur() {
        // Notification channels exist only from API 26, so below that nothing is created.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        NotificationManager nm = getSystemService(NotificationManager.class);
        if (nm == null) return;
        String ses = "android.resource://" + getPackageName() + "/raw/";

        // MESAJ kanalı
        NotificationChannel m = new NotificationChannel("rim_mesaj_v1", "Mesajlar", NotificationManager.IMPORTANCE_HIGH);
        m.setDescription("Yeni mesaj bildirimleri");
        m.enableVibration(true);
        // Entries alternate wait and vibrate in milliseconds: no delay, 200 on, 100 off, 200 on.
        m.setVibrationPattern(new long[]{0, 200, 100, 200});
        m.enableLights(true);
        m.setShowBadge(true);
        m.setSound(Uri.parse(ses + "rim_mesaj"),
            new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_NOTIFICATION_COMMUNICATION_INSTANT)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build());
        // Once a channel id exists, Android keeps its sound, vibration and importance on later
        // calls and updates only name and description, so changing those settings here takes a new
        // id.
        nm.createNotificationChannel(m);

        // ARAMA kanalı — yüksek öncelik + zil sesi
        NotificationChannel c = new NotificationChannel("rim_arama_v1", "Gelen aramalar", NotificationManager.IMPORTANCE_HIGH);
        c.setDescription("Sesli ve g\u00f6r\u00fcnt\u00fcl\u00fc gelen aramalar (zil sesi)");
        c.enableVibration(true);
        // Four 1000 ms pulses split by 800 ms pauses, 6400 ms in all.
        c.setVibrationPattern(new long[]{0, 1000, 800, 1000, 800, 1000, 800, 1000});
        c.setShowBadge(true);
        c.setBypassDnd(true);
        // Kilit ekranında tam içerikle görünür
        c.setLockscreenVisibility(NotificationCompat.VISIBILITY_PUBLIC);
        c.setSound(Uri.parse(ses + "rim_zil"),
            new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build());
        nm.createNotificationChannel(c);
    }
}
