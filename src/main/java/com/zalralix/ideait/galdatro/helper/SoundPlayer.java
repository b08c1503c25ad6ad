/*
 * Plays four short bundled sound clips on demand, each held in its own MediaPlayer and picked by
 * one of the int constants. load must run first: it creates all four players from raw resources,
 * and play and stop use them without a null check. stop halts a clip and readies its player for
 * the next play, so the same player instances are reused for the object's lifetime.
 */
package com.zalralix.ideait.galdatro.helper;

import android.content.Context;
import android.media.MediaPlayer;

import com.zalralix.ideait.galdatro.R;

public class SoundPlayer {

    /**
     * Codes accepted by play and stop; any other value makes both methods do nothing.
     */
    public static final int ONETIC = 1;
    public static final int BEEPTIC = 2;
    public static final int OK = 3;
    public static final int FAIL = 4;

    MediaPlayer endTimerPlayer;
    MediaPlayer clockTicPlayer;
    MediaPlayer okPlayer;
    MediaPlayer failPlayer;

    /**
     * Static, so a load on any instance replaces the context seen by all instances.
     */
    private static Context appContext;

    public void load(Context context) {
        appContext = context;
        clockTicPlayer = MediaPlayer.create(appContext, R.raw.clock_tic);
        endTimerPlayer = MediaPlayer.create(appContext, R.raw.end_timer);
        okPlayer = MediaPlayer.create(appContext, R.raw.ok_open);
        failPlayer = MediaPlayer.create(appContext, R.raw.fail_open);
        // One try covers all four calls, so a failure in one prepare is printed and the prepare
        // calls after it are skipped.
        try {
            clockTicPlayer.prepare();
            endTimerPlayer.prepare();
            okPlayer.prepare();
            failPlayer.prepare();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public void play(int soundTye) {
        switch (soundTye) {
            case ONETIC:
                clockTicPlayer.start();
                break;
            case BEEPTIC:
                endTimerPlayer.start();
                break;
            case OK:
                okPlayer.start();
                break;
            case FAIL:
                failPlayer.start();
                break;
        }
    }

    public void stop(int soundTye) {
        // A stopped player is prepared again, or a later start would not play it.
        try {
            switch (soundTye) {
                case ONETIC:
                    clockTicPlayer.stop();
                    clockTicPlayer.prepare();
                    break;
                case BEEPTIC:
                    endTimerPlayer.stop();
                    endTimerPlayer.prepare();
                    break;
                case OK:
                    okPlayer.stop();
                    okPlayer.prepare();
                    break;
                case FAIL:
                    failPlayer.stop();
                    failPlayer.prepare();
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
