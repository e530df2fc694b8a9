/*
 * Shows a full-screen incoming-call screen that can wake the device and appear over the lock
 * screen, and holds the ringtone and vibration used while a call rings. Ringing state lives in
 * static fields guarded by the class lock, so startRinging, stopRinging, this screen's buttons,
 * DeclineReceiver and MainActivity all share one player and one vibrator. A main-thread timer
 * stops the ring after 45 seconds if nobody answers or declines. Answering relaunches the app with
 * the call's rim_url so MainActivity can open the call page.
 */
package com.calnelia.rim;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.app.NotificationManagerCompat;

/**
 * Gelen arama için tam ekran çağrı ekranı (kilit ekranında da görünür).
 * Reddet zili susturur; Cevapla uygulamayı açar.
 */
public class RimCallActivity extends Activity {

    // Paylaşılan zil çalıcısı ve titreşim; aynı anda tek örnek.
    private static MediaPlayer player;
    /**
     * Kept static, like the player, so code without this activity instance can cancel the
     * vibration.
     */
    private static Vibrator vib;
    private static final Handler H = new Handler(Looper.getMainLooper());
    /**
     * One shared Runnable so removeCallbacks can drop an earlier timer before a new one is posted.
     */
    private static final Runnable STOP = () -> stopRingingStatic();

    public static synchronized void startRinging(Context ctx) {
        // Stopping first keeps at most one player and one vibration alive when a second call
        // arrives while the first still rings.
        stopRingingStatic();
        try {
            player = new MediaPlayer();
            player.setAudioAttributes(new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build());
            player.setDataSource(ctx, Uri.parse("android.resource://" + ctx.getPackageName() + "/raw/rim_zil"));
            player.setLooping(true);
            // Synchronous prepare suits a packaged raw file; if any step throws, the half-built
            // player stays in the field for the next stop to release, and vibration is still
            // tried.
            player.prepare();
            player.start();
        } catch (Exception ignored) {}
        try {
            vib = (Vibrator) ctx.getSystemService(Context.VIBRATOR_SERVICE);
            long[] p = {0, 800, 600};
            // Repeat index 0 loops the whole pattern until cancelled: no delay, 800 ms on, 600 ms
            // off, again.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) vib.vibrate(VibrationEffect.createWaveform(p, 0));
            else vib.vibrate(p, 0);
        } catch (Exception ignored) {}
        H.removeCallbacks(STOP);
        // stopRingingStatic does not remove this timer; if it fires after an earlier stop it finds
        // both fields null and does nothing.
        H.postDelayed(STOP, 45000); // 45 sn sonra sustur
    }

    /**
     * The context is unused; the call only forwards to the shared stop.
     */
    public static void stopRinging(Context ctx) { stopRingingStatic(); }

    private static synchronized void stopRingingStatic() {
        // stop and release are tried separately so release still runs when stop throws, as it does
        // for a player that never reached the prepared state.
        try { if (player != null) player.stop(); } catch (Exception ignored) {}
        try { if (player != null) player.release(); } catch (Exception ignored) {}
        player = null;
        try { if (vib != null) vib.cancel(); } catch (Exception ignored) {}
        vib = null;
    }

    @Override
    protected void onCreate(Bundle s) {
        super.onCreate(s);
        // API 27 added the activity methods for lock-screen display and screen wake; older
        // versions use the equivalent window flags.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            setShowWhenLocked(true);
            setTurnScreenOn(true);
            KeyguardManager km = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);
            // On a secure lock screen this asks the user to unlock, while the call screen already
            // shows above it.
            if (km != null) km.requestDismissKeyguard(this, null);
        } else {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
        }
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        final String caller = getIntent().getStringExtra("caller");
        final String kind = getIntent().getStringExtra("kind");
        final String rimUrl = getIntent().getStringExtra("rim_url");

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setGravity(Gravity.CENTER_HORIZONTAL);
        // Padding and margins are raw pixels, while text sizes are in sp.
        root.setPadding(48, 220, 48, 120);
        root.setBackgroundColor(0xFF0C1F18); // koyu arka plan

        TextView tKind = new TextView(this);
        // Missing extras fall back to fixed labels.
        tKind.setText(kind != null ? kind : "Gelen arama");
        tKind.setTextColor(0xFFB9D8CB);
        tKind.setTextSize(16);
        tKind.setGravity(Gravity.CENTER);

        TextView tName = new TextView(this);
        tName.setText(caller != null ? caller : "R\u0130M");
        tName.setTextColor(0xFFFFFFFF);
        tName.setTextSize(30);
        tName.setGravity(Gravity.CENTER);
        tName.setPadding(0, 24, 0, 0);

        TextView tBrand = new TextView(this);
        tBrand.setText("R\u0130M \u00b7 \u00d6rnek Kurum");
        tBrand.setTextColor(0xFF7FA898);
        tBrand.setTextSize(13);
        tBrand.setGravity(Gravity.CENTER);
        tBrand.setPadding(0, 12, 0, 0);

        root.addView(tKind);
        root.addView(tName);
        root.addView(tBrand);

        LinearLayout actions = new LinearLayout(this);
        actions.setOrientation(LinearLayout.HORIZONTAL);
        actions.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams alp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        alp.topMargin = 700;
        actions.setLayoutParams(alp);

        Button decline = btn("Reddet", 0xFFD64545);
        Button accept = btn("Cevapla", 0xFF22A35A);

        // Width 0 with weight 1 splits the row evenly between the two buttons, which share this
        // params object.
        LinearLayout.LayoutParams bl = new LinearLayout.LayoutParams(0, 190, 1f);
        bl.setMargins(28, 0, 28, 0);
        actions.addView(decline, bl);
        actions.addView(accept, bl);

        root.addView(actions);
        setContentView(root);

        decline.setOnClickListener(v -> { finishCall(); finish(); });

        accept.setOnClickListener(v -> {
            finishCall();
            Intent launch = getPackageManager().getLaunchIntentForPackage(getPackageName());
            launch.putExtra("rim_url", rimUrl);
            launch.putExtra("rim_call_action", "accept");
            // SINGLE_TOP lets a MainActivity already on top take this intent through onNewIntent,
            // where rim_url drives navigation.
            launch.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(launch);
            finish();
        });
    }

    private Button btn(String text, int color) {
        Button b = new Button(this);
        b.setText(text);
        b.setTextColor(0xFFFFFFFF);
        b.setTextSize(18);
        b.setAllCaps(false);
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(color);
        // A radius of 95 is half the 190 px button height, giving pill-shaped ends.
        bg.setCornerRadius(95);
        b.setBackground(bg);
        return b;
    }

    private void finishCall() {
        stopRingingStatic();
        // The same notification id DeclineReceiver cancels.
        NotificationManagerCompat.from(this).cancel(RimMessagingService.CALL_NOTIF_ID);
    }

    @Override
    protected void onDestroy() { super.onDestroy(); }

    // Reddet yayını: zili sustur ve arama bildirimini kaldır
    public static class DeclineReceiver extends BroadcastReceiver {
        @Override public void onReceive(Context c, Intent i) {
            // Does the same as finishCall with the broadcast's context, so a decline works without
            // this screen being open.
            stopRingingStatic();
            NotificationManagerCompat.from(c).cancel(RimMessagingService.CALL_NOTIF_ID);
        }
    }
}
