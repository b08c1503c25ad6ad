/*
 * Tests the licence-scanning screen by feeding it synthetic camera photos. photo draws the given
 * lines in black bold text on a white bitmap, saves it as a JPEG and registers it as the content
 * behind the capture intent's output uri. It then hands RESULT_OK to the screen. The first test
 * runs from the profile's licence dialog through a rejected photo and a readable one, then passes
 * the result back to the profile. The second starts a capture, recreates the screen and checks
 * that the new instance reads the photo without opening the camera again.
 */
package com.zalralix.ideait.galdatro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.TextView;

import com.zalralix.ideait.galdatro.activity.ELCOCRActivity;
import com.zalralix.ideait.galdatro.activity.ELCProfileActivity;
import com.zalralix.ideait.galdatro.activity.HomeActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

import host.AppHost;

@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class OcrTest extends AppTest {

    /** The camera's part: a photo with these lines of text, written where the app asked, then its result. */
    private void photo(ELCOCRActivity screen, String... lines) throws Exception {
        // Takes the screen's latest started-for-result intent, so the screen must already have
        // launched the camera; if nothing is pending, capture is null and the next line throws.
        photo(screen, shadowOf(screen).getNextStartedActivityForResult(), lines);
    }

    private void photo(ELCOCRActivity screen, ShadowActivity.IntentForResult capture, String... lines) throws Exception {
        // Fails early unless the screen asked for a camera capture, before any output is faked for
        // it.
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.intent.getAction());
        // Each line gets a 400-pixel band, so three lines make a 1600×1200 image.
        Bitmap bitmap = Bitmap.createBitmap(1600, 400 * lines.length, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.BLACK);
        paint.setTypeface(Typeface.DEFAULT_BOLD);
        paint.setTextSize(80);
        for (int i = 0; i < lines.length; i++) {
            // Baselines fall at 200, 600, 1000…, near the middle of each band, 120 px in from the
            // left.
            canvas.drawText(lines[i], 120, 200 + 400 * i, paint);
        }
        // The same cache file is reused, so each call overwrites the previous photo.
        File file = new File(app.getCacheDir(), "photo.jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out);
        }
        // Robolectric's content resolver then serves the drawn JPEG when the screen opens the uri
        // it put in EXTRA_OUTPUT.
        Uri output = capture.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        shadowOf(screen.getContentResolver()).registerInputStream(output, new FileInputStream(file));
        // The result data is null, so the screen has to read the photo through the output uri.
        shadowOf(screen).receiveResult(capture.intent, Activity.RESULT_OK, null);
    }

    @Test
    public void licencePhotoFillsTheLicenceDialog() throws Exception {
        HomeActivity home = loggedIn("+393331112222");
        home.openProfileFunction(null);
        ELCProfileActivity profile = next(ELCProfileActivity.class);
        waitFor(() -> text(profile, R.id.nameValue).equals("Anna Rossi"));
        profile.openChangeDriverLicense(null);
        // Robolectric does not launch started activities, so the next two lines take the profile's
        // scan request and start the OCR screen by hand with that same intent.
        ShadowDialog.getLatestDialog().findViewById(R.id.edit_license_button).performClick();
        ShadowActivity.IntentForResult scan = shadowOf(profile).getNextStartedActivityForResult();
        ELCOCRActivity screen = start(ELCOCRActivity.class, scan.intent);
        AppHost.Start.grantAsked(app);

        // A photo with no numbered licence fields must bring up the driver_license_data_ko toast
        // and leave the screen open for another try.
        photo(screen, "DRIVING LICENCE", "ROSSI ANNA");
        assertEquals(screen.getString(R.string.driver_license_data_ko), toast());
        assertFalse(screen.isFinishing());

        // A new scan starts a new capture request, which the one-argument photo picks up.
        screen.onClickScanButton(null);
        // a dated line holding "5." after the licence number
        photo(screen, "4b. 2033-04-30", "5. U1ZX456789", "9.B", "10. 15.05.2013");
        assertTrue(screen.isFinishing());
        // Replays the OCR screen's result code and intent to the profile under the original
        // request, as the system would.
        shadowOf(profile).receiveResult(scan.intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("2033-04-30", ((TextView) dialog.findViewById(R.id.license_end_date_tv)).getText().toString());
        assertEquals("U1ZX456789", ((TextView) dialog.findViewById(R.id.license_id_tv)).getText().toString());
        assertEquals("B", ((TextView) dialog.findViewById(R.id.license_type_tv)).getText().toString());
    }

    @Test
    public void photoTakenWhileTheScreenIsRecreatedIsRead() throws Exception {
        // setup runs create, start and resume; the capture request is taken before recreate so it
        // belongs to the old instance.
        ActivityController<ELCOCRActivity> screen = Robolectric.buildActivity(ELCOCRActivity.class).setup();
        AppHost.Start.grantAsked(app);
        ShadowActivity.IntentForResult capture = shadowOf(screen.get()).getNextStartedActivityForResult();
        screen.recreate();
        assertNull("the camera opened again", shadowOf(screen.get()).getNextStartedActivityForResult());
        // Delivers the old instance's capture, with its output uri, to the recreated instance.
        photo(screen.get(), capture, "4b. 2033-04-30", "5. U1ZX456789", "9.B");
        assertTrue(screen.get().isFinishing());
        assertEquals("U1ZX456789", shadowOf(screen.get()).getResultIntent().getStringExtra("id"));
    }
}
