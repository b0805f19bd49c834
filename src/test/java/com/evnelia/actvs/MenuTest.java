/*
 * Robolectric tests that build MainActivity, drive its menu through clicks, back presses and
 * lifecycle calls, and check the views, dialogs, toasts, started intents, log lines and the
 * "SHARED_DATA" preferences that result. The helpers share state within one test: prefs() reads
 * the file the asserts expect the app to write, and logs() reads the log lines written by the ad,
 * push and crash SDK classes, which show whether those were called. Several tests build more than
 * one MainActivity in a row, so whatever the app stores must carry from one instance to the next.
 */
package com.evnelia.actvs;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.SoundPool;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.SwitchCompat;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.evnelia.actvs.classes.Card;
import com.evnelia.actvs.ui.dialogs.CardBackgroundDialog;
import com.evnelia.actvs.ui.dialogs.ChangeLogDialog;
import com.evnelia.actvs.ui.dialogs.GameBackgroundDialog;
import com.evnelia.actvs.ui.dialogs.SettingsDialog;
import com.evnelia.actvs.util.SoundEffects;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The menu: start, change log, rate prompt, share, settings and ads. */
@RunWith(RobolectricTestRunner.class)
public class MenuTest {

    /**
     * Keys read from this file across the tests are app_version, rate, muted, card_background,
     * game_background and game_speed.
     */
    private static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("SHARED_DATA", Context.MODE_PRIVATE);
    }

    private static MainActivity menu() {
        // setupActivity drives a new MainActivity through create, start and resume, so each call
        // gives a fresh, visible menu.
        return Robolectric.setupActivity(MainActivity.class);
    }

    /**
     * Keeps the messages in log order, matching the tag exactly; with no match the list prints as
     * "[]".
     */
    private static List<String> logs(String tag) {
        List<String> out = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogs())
            if (item.tag.equals(tag)) out.add(item.msg);
        return out;
    }

    /**
     * Throws if the id is not in the layout or is not a TextView.
     */
    private static String text(MainActivity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void startShowsMenuAfterStandIns() {
        // Checked before any activity is built, so these lines come from application startup;
        // Fabric logs "started " plus the kit's simple class name.
        assertEquals("[started Crashlytics]", logs("Fabric").toString());
        assertEquals("[initialized]", logs("Tapsell").toString());
        assertEquals("[initialized]", logs("Adad").toString());
        assertEquals("[initialized]", logs("Pushe").toString());
        MainActivity a = menu();
        assertEquals("بازی جدید", text(a, R.id.new_game));
        assertEquals("ادامه بازی", text(a, R.id.continue_game));
        assertEquals("تنظیمات", text(a, R.id.settings));
        assertEquals("اشتراک گذاری", text(a, R.id.share));
        assertEquals("v3.7", text(a, R.id.game_version));
        assertNotNull(((ImageView) a.findViewById(R.id.crown)).getDrawable());
        // A first start, with nothing stored under app_version, opens no dialog, unlike the stored
        // older version in the next test.
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void changeLogShowsOnceAfterUpdate() {
        // Storing 36, one below the 37 the app records, makes this start look like an update.
        prefs().edit().putInt("app_version", 36).commit();
        menu();
        Dialog log = ShadowDialog.getLatestDialog();
        assertTrue(log instanceof ChangeLogDialog && log.isShowing());
        // The new version is stored as soon as the log opens, so a later start finds no
        // difference.
        assertEquals(37, prefs().getInt("app_version", 0));
        log.findViewById(R.id.dismiss).performClick();
        assertFalse(log.isShowing());
        menu();
        // The latest dialog is still the old one, proving the second menu opened none.
        assertSame(log, ShadowDialog.getLatestDialog());
    }

    /** Three menus closed with back in a row: the third asks for a rating instead of closing. */
    private static MainActivity thirdBack() {
        // The first two menus each finish on back without any dialog.
        for (int i = 0; i < 2; i++) {
            MainActivity a = menu();
            a.onBackPressed();
            assertTrue(a.isFinishing());
            assertNull(ShadowDialog.getLatestDialog());
        }
        MainActivity a = menu();
        a.onBackPressed();
        // On the third, back keeps the activity open and shows the rate dialog instead.
        assertFalse(a.isFinishing());
        assertNotNull(ShadowDialog.getLatestDialog().findViewById(R.id.dialog_rate_text));
        return a;
    }

    @Test
    public void rateExitClosesMenu() {
        MainActivity a = thirdBack();
        Dialog d = ShadowDialog.getLatestDialog();
        d.findViewById(R.id.dialog_rate_exit_button).performClick();
        assertFalse(d.isShowing());
        assertTrue(a.isFinishing());
    }

    @Test
    public void rateWithoutStoreToastsAndNeverAsksAgain() {
        // With this on, starting an activity that nothing resolves throws
        // ActivityNotFoundException, so the store intent fails and the toast appears.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        MainActivity a = thirdBack();
        Dialog d = ShadowDialog.getLatestDialog();
        d.findViewById(R.id.dialog_rate_rate_button).performClick();
        assertFalse(d.isShowing());
        assertEquals("برنامه کافه بازار را نصب ندارید", ShadowToast.getTextOfLatestToast());
        assertTrue(prefs().getBoolean("rate", false));
        // Three more back presses bring no new dialog once rate is stored.
        for (int i = 0; i < 3; i++) a.onBackPressed();
        assertSame(d, ShadowDialog.getLatestDialog());
    }

    @Test
    public void shareOffersStoreLink() {
        MainActivity a = menu();
        a.findViewById(R.id.share).performClick();
        // The share click starts a chooser that wraps the plain-text send intent read below.
        Intent chooser = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals(a.getString(R.string.share_using), chooser.getStringExtra(Intent.EXTRA_TITLE));
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("text/plain", send.getType());
        assertEquals("http://cafebazaar.ir/app/ir.example.hokm/?l=fa", send.getStringExtra(Intent.EXTRA_TEXT));
    }

    /**
     * Throws ClassCastException if the latest dialog is of another type.
     */
    private static SettingsDialog settings(MainActivity a) {
        a.findViewById(R.id.settings).performClick();
        return (SettingsDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void soundSwitchMutes() throws Exception {
        MainActivity a = menu();
        // The private soundPool field is read by reflection so its shadow can report what was
        // played; renaming the field makes this throw NoSuchFieldException.
        Field pool = SoundEffects.class.getDeclaredField("soundPool");
        pool.setAccessible(true);
        ShadowSoundPool sounds = shadowOf((SoundPool) pool.get(SoundEffects.getInstance(a)));
        // Clears sounds played during setup so only the next play counts.
        sounds.clearPlayed();
        SoundEffects.getInstance(a).playYes();
        assertTrue(sounds.wasResourcePlayed(R.raw.yes));
        SwitchCompat sfx = settings(a).findViewById(R.id.sfx_enabled);
        assertTrue(sfx.isChecked());
        sfx.performClick();
        assertTrue(prefs().getBoolean("muted", false));
        sounds.clearPlayed();
        SoundEffects.getInstance(a).playYes();
        assertFalse(sounds.wasResourcePlayed(R.raw.yes));
        // A newly opened settings dialog reads the stored mute and shows the switch off.
        assertFalse(settings(a).<SwitchCompat>findViewById(R.id.sfx_enabled).isChecked());
    }

    /**
     * Opens a background picker from the settings row, idles the main looper so the posted show
     * and layout run, then checks the item count and that the grid has laid out children.
     */
    private static GridView picker(SettingsDialog s, int layout, int count) {
        s.findViewById(layout).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        GridView grid = ShadowDialog.getLatestDialog().findViewById(R.id.rv_images);
        assertEquals(count, grid.getAdapter().getCount());
        assertTrue(grid.getChildCount() > 0);
        return grid;
    }

    @Test
    public void backgroundPickersStoreChoice() {
        MainActivity a = menu();
        SettingsDialog s = settings(a);
        // Position 5 and id 5 with a null view; the card picker offers 33 backgrounds and the game
        // picker 6.
        picker(s, R.id.cards_background_layout, 33).performItemClick(null, 5, 5);
        assertEquals(CardBackgroundDialog.backgrounds[5], Card.backgroundRes);
        assertEquals(5, prefs().getInt("card_background", 0));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        picker(s, R.id.game_background_layout, 6).performItemClick(null, 3, 3);
        assertEquals(3, prefs().getInt("game_background", 0));
        a.findViewById(R.id.new_game).performClick();
        // The game is built from the intent the new-game click started, so it applies the stored
        // game background during setup.
        GameActivity game = Robolectric.buildActivity(GameActivity.class, shadowOf(a).getNextStartedActivity()).setup().get();
        assertEquals(GameBackgroundDialog.backgrounds[3],
                shadowOf(game.findViewById(R.id.main_layout).getBackground()).getCreatedFromResId());
    }

    @Test
    public void speedBarSnapsToSteps() {
        MainActivity a = menu();
        SettingsDialog s = settings(a);
        SeekBar bar = s.findViewById(R.id.game_speed_seekbar);
        TextView label = s.findViewById(R.id.animation_speed);
        // The bar starts at 66, the third of four steps.
        assertEquals(66, bar.getProgress());
        String[] labels = {"خیلی آهسته", "آهسته", "معمولی", "سریع"};
        // Each pair is a drag and the step it snaps to, with the edges at 17/18, 50/51 and 83/84;
        // for example 50 goes to 33 and 51 to 66.
        for (int[] drag : new int[][] {{84, 100}, {83, 66}, {51, 66}, {50, 33}, {18, 33}, {17, 0}}) {
            // Calls the listener directly as a user drag, skipping the bar's own progress setter.
            shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, drag[0], true);
            assertEquals(drag[1], bar.getProgress());
            assertEquals(drag[1], prefs().getInt("game_speed", -1));
            // Integer division maps 0, 33, 66 and 100 to label indexes 0 to 3, so 100/33 gives 3.
            assertEquals(labels[drag[1] / 33], label.getText().toString());
        }
        // the next game deals at the slowest speed
        assertEquals(150, GameTest.field(GameTest.open(a, R.id.new_game).round, "dealDelayMs"));
    }

    @Test
    public void adRequestedOncePerInterval() {
        // Taken before the activity is built, so the three-minute interval is measured from
        // creation.
        long created = SystemClock.elapsedRealtime();
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        // The single entry is the initialize line from startup; creating the menu requests no ad.
        assertEquals(1, logs("Tapsell").size());
        SystemClock.setCurrentTimeMillis(created + 3 * 60 * 1000 - 1);
        c.pause().resume();
        // A resume 1 ms before three minutes requests nothing.
        assertEquals(1, logs("Tapsell").size());
        SystemClock.setCurrentTimeMillis(created + 3 * 60 * 1000);
        c.pause().resume();
        c.pause().resume();
        // At exactly 180000 ms the first resume requests an ad and the second, at the same time,
        // does not.
        assertEquals(2, logs("Tapsell").size());
        assertEquals("no ad available for zone YOUR_TAPSELL_ZONE_ID", logs("Tapsell").get(1));
    }
}
