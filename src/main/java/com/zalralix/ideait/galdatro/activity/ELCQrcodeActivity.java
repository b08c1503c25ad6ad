package com.zalralix.ideait.galdatro.activity;

import android.graphics.PointF;
import android.os.Bundle;
import android.widget.Toast;

import app.galdatro.model.Session;

import com.dlazaro66.qrcodereaderview.QRCodeReaderView;
import com.zalralix.ideait.galdatro.R;
import com.zalralix.ideait.galdatro.helper.AlertDialogs;
import com.zalralix.ideait.galdatro.helper.SharedPrefsStore;
import com.zalralix.ideait.galdatro.helper.client.ApiService;
import com.zalralix.ideait.galdatro.helper.client.ResponseParser;
import com.zalralix.ideait.galdatro.helper.client.ResultCallback;

/**
 * La creo per aprire il lucchetto attraverso il QRCODE
 */
public class ELCQrcodeActivity extends ELCBaseActivity implements QRCodeReaderView.OnQRCodeReadListener {
    /**
     * Per capire se ho una notifica
     */
    boolean fromPush=false;
    /**
     * L'helper per ricavare i valori generali della classe
     * @see SharedPrefsStore
     */
    SharedPrefsStore prefsStore=new SharedPrefsStore();
    /**
     * Questo valore quando è a true allora vuol dire che si sta decodificando
     */
    boolean decoding=false;
    /**
     * Il lettore di QR code
     * @see QRCodeReaderView
     */
    private QRCodeReaderView readerView;

    /**
     * Configura il lettore di QR code.
     */
    public void setupReader() {

        // The listener is set before decoding is enabled. setBackCamera() is called last, after autofocus at
        // 2000 ms and the torch are set.
        readerView = ((QRCodeReaderView) findViewById(R.id.qrdecoderview));
        readerView.setOnQRCodeReadListener(this);
        readerView.setQRDecodingEnabled(true);
        // Intervallo dell'autofocus
        readerView.setAutofocusInterval(2000L);
        // Use this function to enable/disable Torch
        readerView.setTorchEnabled(true);
        readerView.setBackCamera();

    }

    /**
     * L'url è il parametro che dobbiamo decodificare;
     * se è riconosciuto si chiede l'apertura rapida della porta.
     * @param url the url of the qr code
     * @param points the points of the qr code
     * @see ResponseParser
     */
    @Override
    public void onQRCodeRead(String url, PointF[] points) {

        boolean qrDecoded = false;
        // stopCamera() is called on every read, before the decoding check. It is the same call used in
        // onPause, while startCamera() is used in onResume, after a rejected code and when the success dialog reports an error.
        readerView.stopCamera();

        // The flag drops reads that arrive while one is being handled. It is set back to false
        // when a reply or error is handled, or when the code is rejected.
        if (!decoding) {
            decoding = true;

            if ((url != null) && !url.isEmpty()) {
                // The request sends session values, not the scanned text. The text only decides,
                // through trySetPhoneNumber, whether the request is made.
                qrDecoded = trySetPhoneNumber(url);
                if (qrDecoded) {

                    // The token is read once so that every log line for this attempt uses the same
                    // value.
                    final String token = Session.getInstance().getToken().getValue();

                    ApiService.getInstance().fastOpenDoor(Session.getInstance().getUserId(), Session.getInstance().getToken().getValue(), Session.getInstance().getDisplayName(), new ResultCallback() {
                        @Override
                        public void onSuccess(String result) {

                            ResponseParser parserResult = new ResponseParser();
                            String reply = parserResult.parseResult(result);
                            // As in the code-entry screen, WAITING_SUPERVISOR counts as opened and
                            // must be tested before the generic WAITING_ branch.
                            if (reply.equals("DOOR_OK")||reply.contains("WAITING_SUPERVISOR")) {
                                String logInside = getResources().getString(R.string.file_fast_access) + " " + token + " " + getString(R.string.file_fast_access_ok);
                                writeLog(logInside);
                                runOnUiThread(new Runnable() {
                                    @Override public void run() {
                                        playWarning(3);
                                    }});
                                AlertDialogs.showOpenDoorSuccess(ELCQrcodeActivity.this, new ResultCallback() {
                                    @Override
                                    public void onSuccess(String r) {

                                        runOnUiThread(new Runnable() {
                                            @Override public void run() {
                                                playWarning(3);
                                            }});
                                        // Both flags are cleared before finishing. onError clears
                                        // only decoding, so the scanner can accept a new code.
                                        fromPush=false;
                                        decoding=false;
                                        playWarning(3);
                                        finish();
                                    }

                                    @Override
                                    public void onError(String r) {
                                        decoding=false;
                                        readerView.startCamera();
                                        runOnUiThread(new Runnable() {
                                            @Override public void run() {
                                                playWarning(4);
                                            }});
                                    }
                                });
                            } else if (reply.equals("FAST_ACCESS_DENIED")){
																	// Accesso rapido negato
																	runOnUiThread(new Runnable() {
																		@Override public void run() {
																			playWarning(3);
																		}});
																	// Logs
																	String logInside=getResources().getString(R.string.file_fast_access) + token +" "+getResources().getString(R.string.file_fast_access_ko) + " " + getResources().getString(R.string.file_fast_access_ko_denied);
																	writeLog(logInside);
																	decoding=false;
																	// After a denial, a push launch simply closes.
																	// Otherwise the user is sent to code entry through
																	// openDoorActivity(false).
																	if (fromPush){
																		finish();
																	}
																	else {
																		openDoorActivity(false);
																	}
																	fromPush=false;
																	
									 	}
																else if (reply.contains("WAITING_") && !reply.contains("SUPERVISOR")
								 ){
									// In attesa di verifica: si mostra il messaggio e si chiude.
									runOnUiThread(new Runnable() {
                                        @Override public void run() {
                                            playWarning(3);
                                        }});
									decoding=false;
									AlertDialogs.showWaitingForFaceMessage(ELCQrcodeActivity.this, reply, token, new ResultCallback() {
										@Override
										public void onSuccess(String r) {
											finish();
										}

										@Override
										public void onError(String r) {

										}
									});
								}
                           										else {
									runOnUiThread(new Runnable() {
                                        @Override public void run() {
                                            playWarning(4);
                                        }});
									decoding=false;
									AlertDialogs.showOpenDoorResult(ELCQrcodeActivity.this, reply, token, new ResultCallback() {
										@Override
										public void onSuccess(String r) {
                                            finish();
                                            fromPush=false;
										}

										@Override
										public void onError(String r) {

										}
									});
                                }


                        }

                        @Override
                        public void onError(String result) {

                            decoding=false;
                            runOnUiThread(new Runnable() {
                                @Override public void run() {
                                    playWarning(4);
                                }});
                            String logInside=getResources().getString(R.string.file_fast_access) +" " + token +" "+getString(R.string.file_fast_access_ko);
                            writeLog(logInside);
                            showToast(ELCQrcodeActivity.this,getString(R.string.open_door_fail));
                            // On a request error, a push launch closes. Otherwise
                            // openDoorIfConfigured is called with null.
                            if (fromPush){
                                finish();
                            }
                            else {
                              openDoorIfConfigured(null);

                            }
                        }


                    },this);

                } else {

                    decoding=false;
                    Toast.makeText(this, getResources().getString(R.string.bad_qrcode), Toast.LENGTH_LONG).show();
                    // startCamera() is the same call onResume makes, so scanning can go on after a rejected
                    // code.
                    readerView.startCamera();
                    runOnUiThread(new Runnable() {
                        @Override public void run() {
                            playWarning(4);
                        }});


                }
            }


        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_elcqrcode);

        if(  getIntent().getExtras() != null  ) {
            connectToServer();
            Session.getInstance().setDisplayName(prefsStore.getValue(getApplicationContext(),"pushNotificationName"));
            Session.getInstance().setServicePhone(prefsStore.getValue(getApplicationContext(),"pushNotificationPhone"));
            Session.getInstance().setUserId(prefsStore.getValue(getApplicationContext(),"pushNotificationId"));
            // Extras mark a launch from a notification. fromPush then decides whether a denial or
            // error closes the activity or hands over to another screen.
            fromPush=true;
        }

        refreshHeaderTexts(this);

        setupReader();
    }

    @Override

    protected void onPause() {
        super.onPause();
        try{
            // Any exception from stopCamera() is caught and ignored, so pausing carries on regardless.
            // onResume does the same with startCamera().
            readerView.stopCamera();
        }
        catch (Exception e){
        }

    }

    @Override
    protected void onResume() {
        super.onResume();
        try{
            readerView.startCamera();
        }
        catch (Exception e){
        }

    }

}
