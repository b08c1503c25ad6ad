package com.zalralix.ideait.galdatro.activity;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.SparseArray;
import android.view.View;
import android.widget.Toast;

import com.google.android.gms.vision.Frame;
import com.google.android.gms.vision.text.TextBlock;
import com.google.android.gms.vision.text.TextRecognizer;

import com.zalralix.ideait.galdatro.R;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Activity che implementa l'OCR per la lettura delle patenti.
 */
public class ELCOCRActivity extends ELCBaseActivity {

        /**
         * Uri della foto fatta
         */
        private Uri imageUri;

        /**
         * Ricava il testo dall'immagine tramite il riconoscitore di testo.
         * @param bitmap the bitmap
         */
        private void recognizeText(Bitmap bitmap) {
                // A new recognizer is built on every call. The finally block releases it
                // whether the read succeeds, stops early or throws.
                TextRecognizer textRecognizer = new TextRecognizer.Builder(this).build();
                try {
                        // When it is not operational, a dialog is shown and no result is set, so the
                        // activity stays open.
                        if (!textRecognizer.isOperational()) {
                                new AlertDialog.Builder(this).setMessage("Text recognizer could not be set up on your device").show();
                                return;
                        }

                        Frame.Builder frameBuilder = new Frame.Builder();
                        frameBuilder.setBitmap(bitmap);
                        SparseArray<TextBlock> origTextBlocks = textRecognizer.detect(frameBuilder.build());
                        // The blocks are copied into a list so they can be sorted by position. A
                        // SparseArray iterates in key order, not screen order.
                        List<TextBlock> textBlocks = new ArrayList<>();
                        for (int i = 0; i < origTextBlocks.size(); i++) {
                                TextBlock textBlock = origTextBlocks.valueAt(i);
                                textBlocks.add(textBlock);
                        }

                        // Ordino i risultati dall'alto in basso e, a parità di altezza, da sinistra a destra.
                        Collections.sort(textBlocks, new Comparator<TextBlock>() {
                                @Override
                                public int compare(TextBlock o1, TextBlock o2) {
                                        // Example: a block with top 40 sorts before one with top
                                        // 50, whatever their left edges. Two blocks with top 40
                                        // sort by left, so 10 comes before 30. Tops must match to
                                        // the pixel to count as the same row.
                                        int diffOfTops = o1.getBoundingBox().top - o2.getBoundingBox().top;
                                        int diffOfLefts = o1.getBoundingBox().left - o2.getBoundingBox().left;
                                        if (diffOfTops != 0) {
                                                return diffOfTops;
                                        }
                                        return diffOfLefts;
                                }
                        });

                        StringBuilder detectedText = new StringBuilder();
                        for (TextBlock textBlock : textBlocks) {
                                if (textBlock != null && textBlock.getValue() != null) {
                                        detectedText.append(textBlock.getValue());
                                        detectedText.append("\n");
                                }
                        }

                        // The order matters downstream. In returnLicenseData a later matching
                        // block overwrites an earlier one, so the lowest, then rightmost, block
                        // with a marker wins.
                        returnLicenseData(textBlocks);
                }
                finally {
                        textRecognizer.release();
                }
        }

        /**
         * Carica l'immagine generata dalla camera del telefono
         * @param uri the uri of the image
         */
        private void loadImage(final Uri uri) {

                InputStream in = null;
                Bitmap bitmap = null;
                try {
                        in = getContentResolver().openInputStream(uri);

                        BitmapFactory.Options options = new BitmapFactory.Options();
                        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
                        // A sample size of 2 halves both sides. A 4000x3000 photo decodes to
                        // 2000x1500, a quarter of the pixels. At 4 bytes per ARGB_8888 pixel that
                        // is 12 MB instead of 48 MB.
                        options.inSampleSize = 2;
                        options.inScreenDensity = DisplayMetrics.DENSITY_LOW;

                        bitmap = BitmapFactory.decodeStream(in, null, options);
                        // Recognition runs before the finally block, so the bitmap is recycled
                        // only after its pixels have been read.
                        recognizeText(bitmap);

                } catch (FileNotFoundException e) {
                        // Only FileNotFoundException is caught here. Any other exception from
                        // decoding or recognition propagates after the stream is closed.
                        Log.w("", "Failed to find the file: " + uri, e);
                } finally {
                        if (bitmap != null) {
                                bitmap.recycle();
                        }
                        if (in != null) {
                                try {
                                        in.close();
                                } catch (IOException e) {
                                        Log.w("", "Failed to close InputStream", e);
                                }
                        }
                }
        }

        /**
         * Ricavo tutti i dati necessari dai testBlock.
         *
         * NOTA:
         *  1) Se il testo inizia con "4b." allora c'è la data di scadenza
         *  2) Se il testo inizia con "5." allora c'è l'ID della patente
         *  3) Se il testo inizia con "9." allora c'è il tipo di licenza
         *
         * @param textBlocks the testBlocks.
         */
        private void returnLicenseData(List<TextBlock> textBlocks) {

                String endDate = null;
                String ID = null;
                String category = null;

                for (TextBlock textBlock : textBlocks) {
                        if ((textBlock != null) && (textBlock.getValue() != null)) {
                                String text = textBlock.getValue();
                                // Each marker counts only at the start of the block, so a date
                                // such as "30.05.2033" is not taken for the "5." marker. The value
                                // is the rest of the block after the marker, trimmed. For example,
                                // "4b. ABC" gives "ABC", "5. X1" gives "X1" and "9.B" gives "B".
                                if (text.startsWith("4b.")) {
                                        endDate = text.substring(3).trim();
                                }
                                if (text.startsWith("5.")) {
                                        ID = text.substring(2).trim();
                                }
                                if (text.startsWith("9.")) {
                                        category = text.substring(2).trim();
                                }
                        }
                }

                // Se endDate, ID e categoria sono stati trovati allora restituisco i dati.
                if ( (endDate != null) && (ID != null) && (category != null) ) {
                        Intent intent = new Intent();
                        // The extras keys "endDate", "id" and "type" are what the caller receives.
                        // Renaming them changes the result the caller gets.
                        intent.putExtra("endDate", endDate);
                        intent.putExtra("id", ID);
                        intent.putExtra("type", category);
                        setResult(RESULT_OK, intent);
                        finish();
                }
                // Altrimenti si segnala che il riconoscimento non ha funzionato
                else {
                        Toast.makeText(getApplicationContext(), getText(R.string.driver_license_data_ko), Toast.LENGTH_LONG).show();
                }
        }

        /**
         * Permessi richiesti dall'activity
         */
        String[] requiredPermissions = new String[]{
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.CAMERA,
                Manifest.permission.READ_EXTERNAL_STORAGE
        };

        /**
         * Chiede i permessi se non li abbiamo
         */
        public void requestMissingPermissions() {
                List<String> permissionsToRequest = new ArrayList<>();
                for (String permission: requiredPermissions) {
                        // Only permissions not yet granted are requested. When all are granted, no
                        // request is made.
                        if (androidx.core.content.ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                                permissionsToRequest.add(permission);
                        } else {
                                if (permission.equals(Manifest.permission.WRITE_EXTERNAL_STORAGE)){

                                }
                                else if (permission.equals(Manifest.permission.CAMERA)) {

                                }
                                else if (permission.equals(Manifest.permission.READ_EXTERNAL_STORAGE)) {

                                }

                        }
                }
                if (!permissionsToRequest.isEmpty()) {
                        // Request code 10 identifies this permission request.
                        androidx.core.app.ActivityCompat.requestPermissions(this, permissionsToRequest.toArray(new String[permissionsToRequest.size()]), 10 );
                }
        }

        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
                super.onActivityResult(requestCode, resultCode, data);
                switch (requestCode) {
                        // 1034 matches the code passed to startActivityForResult in
                        // onClickScanButton. A cancelled capture, or any other request code, loads
                        // nothing.
                        case 1034:
                                if (resultCode == RESULT_OK) {
                                        if (imageUri != null) {
                                                loadImage(imageUri);
                                        }
                                }
                                break;
                }
        }

        /**
         * Mostra la fotocamera
         * @param v the view of the activity.
         */
        public void onClickScanButton(View v) {
                // The title is the current time in milliseconds plus ".jpg", so each scan gets a
                // new entry.
                String fileName = System.currentTimeMillis() + ".jpg";
                ContentValues values = new ContentValues();
                values.put(MediaStore.Images.Media.TITLE, fileName);
                values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
                // The URI is kept in a field because the camera writes the photo there and
                // onActivityResult reads it back. A null URI causes no load.
                imageUri = getContentResolver().insert(
                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                Intent intent = new Intent();
                intent.setAction(MediaStore.ACTION_IMAGE_CAPTURE);
                intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
                startActivityForResult(intent, 1034);
        }

        /**
         * Avvio la fotocamera
         * @param savedInstanceState bundle.
         */
        @Override
        protected void onCreate(Bundle savedInstanceState) {
                super.onCreate(savedInstanceState);
                setContentView(R.layout.activity_elcocr);
                // The permission request is asynchronous, so the camera is launched right away,
                // before the user answers. A recreated screen keeps the photo's URI and waits for
                // the camera it opened before.
                requestMissingPermissions();
                if (savedInstanceState == null)
                        onClickScanButton(null);
                else
                        imageUri = savedInstanceState.getParcelable("imageUri");
        }

        @Override
        protected void onSaveInstanceState(Bundle outState) {
                super.onSaveInstanceState(outState);
                outState.putParcelable("imageUri", imageUri);
        }
}
