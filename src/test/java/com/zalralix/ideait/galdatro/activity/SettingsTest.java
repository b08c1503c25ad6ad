/*
 * Tests that the sound and vibration dialog in Settings stores its choices and that playWarning
 * follows them. A media-player create listener collects every player's shadow, so okSoundPlaying
 * can tell whether an ok_open player is in STARTED. warnWith sets both boxes and confirms, then
 * clears the vibrator record before warning, so each check sees only that warning. The last step
 * stops the ok sound and checks that a new warning starts it again.
 */
package com.zalralix.ideait.galdatro.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.os.Looper;
import android.os.Vibrator;
import android.widget.CheckBox;

import com.zalralix.ideait.galdatro.AppTest;
import com.zalralix.ideait.galdatro.R;
import com.zalralix.ideait.galdatro.helper.SoundPlayer;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowVibrator;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** In the screens' package: playWarning is what the door screens call on a result. */
public class SettingsTest extends AppTest {

    /**
     * Filled by the create listener set in the test, with players for every sound.
     */
    private final List<ShadowMediaPlayer> players = new ArrayList<>();

    private boolean okSoundPlaying() {
        return players.stream().anyMatch(p -> p.getSourceResId() == R.raw.ok_open && p.getState() == ShadowMediaPlayer.State.STARTED);
    }

    /** Sets the sound and vibration boxes in Settings > elc_sound_vib, lets sounds end, then gives a warning. */
    private void warnWith(ELCSettingsActivity settings, boolean sound, boolean vibration) {
        settings.openSoundButton(null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        CheckBox soundBox = dialog.findViewById(R.id.rd_sound);
        CheckBox vibrationBox = dialog.findViewById(R.id.rd_vib);
        // Clicks only when the box differs, so it ends as wanted whatever state was saved before.
        if (soundBox.isChecked() != sound) {
            soundBox.performClick();
        }
        if (vibrationBox.isChecked() != vibration) {
            vibrationBox.performClick();
        }
        dialog.findViewById(R.id.button_confirm).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
        // After the reset, the vibrator record holds only the warning that follows.
        ShadowVibrator.reset();
        settings.playWarning(SoundPlayer.OK);
    }

    @Test
    public void soundAndVibrationSettingsAreStoredAndUsedByWarnings() throws Exception {
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        loggedIn("+393331112222").openSettings(null);
        ELCSettingsActivity settings = next(ELCSettingsActivity.class);
        Vibrator vibrator = (Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE);

        warnWith(settings, false, true);
        // An unchecked box is stored as no value; a checked one as the text of its string
        // resource.
        assertNull(prefs.getValue(app, "soundWarn"));
        assertEquals(settings.getString(R.string.vibrate), prefs.getValue(app, "vibWarn"));
        assertFalse(okSoundPlaying());
        // Vibration on gives a 500 ms vibration; with it off, 0 shows nothing vibrated.
        assertEquals(500, shadowOf(vibrator).getMilliseconds());

        warnWith(settings, true, false);
        assertEquals(settings.getString(R.string.sound), prefs.getValue(app, "soundWarn"));
        assertNull(prefs.getValue(app, "vibWarn"));
        assertTrue(okSoundPlaying());
        assertEquals(0, shadowOf(vibrator).getMilliseconds());

        // a stopped sound plays again (a start in a wrong state plays nothing, as on the phone)
        players.forEach(p -> p.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE));
        // The assertion below passes only if playWarning brings a stopped player back to STARTED.
        settings.warningPlayer.stop(SoundPlayer.OK);
        settings.playWarning(SoundPlayer.OK);
        assertTrue(okSoundPlaying());
    }
}
