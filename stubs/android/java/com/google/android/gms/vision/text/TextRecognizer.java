// Stand-in for Google Play services' on-device text recognizer, which needs Play services on the phone: only
// what the app calls. It hands the image to the tesseract-ocr program and returns tesseract's text blocks.
package com.google.android.gms.vision.text;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.util.Log;
import android.util.SparseArray;

import com.google.android.gms.vision.Frame;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;

/**
 * Finds the blocks of text in a frame.
 */
public class TextRecognizer {

    private static final String TESSERACT = "/usr/bin/tesseract";

    private final Context context;

    private TextRecognizer(Context context) {
        this.context = context;
    }

    /**
     * Whether the recognizer can work: the tesseract program is installed.
     */
    public boolean isOperational() {
        return new File(TESSERACT).canExecute();
    }

    /**
     * The text blocks of the frame's image, keyed by tesseract's block number. Empty when the
     * image cannot be read.
     */
    public SparseArray<TextBlock> detect(Frame frame) {
        SparseArray<TextBlock> blocks = new SparseArray<>();
        File png = null;
        try {
            png = File.createTempFile("ocr", ".png", context.getCacheDir());
            OutputStream out = new FileOutputStream(png);
            try {
                frame.getBitmap().compress(Bitmap.CompressFormat.PNG, 100, out);
            } finally {
                out.close();
            }

            // tsv rows: level page_num block_num par_num line_num word_num left top width height conf text.
            // Level 2 is a block, 4 a line, 5 a word.
            Process process = new ProcessBuilder(TESSERACT, png.getPath(), "stdout", "tsv")
                    .redirectError(ProcessBuilder.Redirect.DISCARD)
                    .start();
            BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream(), "UTF-8"));
            int blockNum = -1;
            Rect box = null;
            StringBuilder text = new StringBuilder();
            boolean lineStart = true;
            String row = reader.readLine(); // header
            while ((row = reader.readLine()) != null) {
                String[] cols = row.split("\t", -1);
                if (cols.length < 12)
                    continue;
                int level = Integer.parseInt(cols[0]);
                if (level == 2) {
                    addBlock(blocks, blockNum, box, text);
                    blockNum = Integer.parseInt(cols[2]);
                    int left = Integer.parseInt(cols[6]);
                    int top = Integer.parseInt(cols[7]);
                    box = new Rect(left, top, left + Integer.parseInt(cols[8]), top + Integer.parseInt(cols[9]));
                    text = new StringBuilder();
                } else if (level == 4) {
                    if (text.length() > 0)
                        text.append('\n');
                    lineStart = true;
                } else if (level == 5 && !cols[11].trim().isEmpty()) {
                    if (!lineStart)
                        text.append(' ');
                    text.append(cols[11].trim());
                    lineStart = false;
                }
            }
            addBlock(blocks, blockNum, box, text);
            reader.close();
            process.waitFor();
        } catch (IOException | InterruptedException e) {
            Log.w("TextRecognizer", "tesseract failed", e);
        } finally {
            if (png != null)
                png.delete();
        }
        return blocks;
    }

    private static void addBlock(SparseArray<TextBlock> blocks, int blockNum, Rect box, StringBuilder text) {
        String value = text.toString().trim();
        if (box != null && !value.isEmpty())
            blocks.put(blockNum, new TextBlock(box, value));
    }

    /**
     * Releases the recognizer; it holds nothing between frames.
     */
    public void release() {
    }

    /**
     * Builds a recognizer for a context.
     */
    public static class Builder {

        private final Context context;

        public Builder(Context context) {
            this.context = context;
        }

        public TextRecognizer build() {
            return new TextRecognizer(context);
        }
    }
}
