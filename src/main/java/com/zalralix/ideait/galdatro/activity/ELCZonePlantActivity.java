/*
 * Shows the floor plan of a zone passed in through the intent. The title is set from the Zone
 * right away, and the image is loaded from the server. The reply is parsed to a Base64 string and
 * decoded into a bitmap in a zoomable view; an empty reply or a request error shows a toast.
 */
package com.zalralix.ideait.galdatro.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Base64;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import app.galdatro.model.Zone;

import com.jsibbold.zoomage.ZoomageView;
import com.zalralix.ideait.galdatro.R;
import com.zalralix.ideait.galdatro.helper.client.ApiService;
import com.zalralix.ideait.galdatro.helper.client.ResponseParser;
import com.zalralix.ideait.galdatro.helper.client.ResultCallback;

public class ELCZonePlantActivity extends ELCBaseActivity {

    Zone zone;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_elczone_plant);

        Intent getIntent = getIntent();
        // The "site" extra is required; without it zone is null and the title line below throws.
        zone = (Zone) getIntent.getSerializableExtra("site");

        Button closeButton = (Button) findViewById(R.id.button_close_reservation);

        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Closing uses the inherited back behaviour.
                ELCZonePlantActivity.super.onBackPressed();
            }
        });

        TextView title = (TextView) findViewById(R.id.zone_title_text);
        title.setText(zone.getName());

        ApiService.getInstance().getZoneImage(zone.getId(), new ResultCallback() {
            @Override
            public void onSuccess(String result) {
                // A null or empty parsed result means the zone has no plan, which shows the
                // no-plan toast rather than the server-error one.
                String encodedImage = new ResponseParser().parseResult(result);
                if (encodedImage != null && !encodedImage.isEmpty()) {
                    byte[] decodedString = Base64.decode(encodedImage, Base64.DEFAULT);
                    // If the decoded bytes are not an image, decodeByteArray returns null and the
                    // view gets no bitmap. A string that is not valid Base64 makes Base64.decode
                    // throw.
                    Bitmap decodedByte = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);
                    ZoomageView imageZoomageView = (ZoomageView) findViewById(R.id.zone_image);
                    imageZoomageView.setImageBitmap(decodedByte);
                } else {
                    Toast.makeText(getApplicationContext(), getString(R.string.no_plant_load), Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void onError(String error) {
                Toast.makeText(getApplicationContext(), getString(R.string.server_error), Toast.LENGTH_LONG).show();
            }
        }, this);
    }
}
