package com.zalralix.ideait.galdatro.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import at.grabner.circleprogress.CircleProgressView;

import app.galdatro.model.Session;

import com.zalralix.ideait.galdatro.R;
import com.zalralix.ideait.galdatro.helper.AlertDialogs;
import com.zalralix.ideait.galdatro.helper.SharedPrefsStore;
import com.zalralix.ideait.galdatro.helper.SoundPlayer;
import com.zalralix.ideait.galdatro.helper.client.ApiService;
import com.zalralix.ideait.galdatro.helper.client.ResponseParser;
import com.zalralix.ideait.galdatro.helper.client.ResultCallback;

/**
 * Activity per poter aprire il cancello. Qui l'utente può inserire il codice di accesso.
 */
public class ELCOpenDoorActivity extends ELCBaseActivity {

	/**
	 * Progresso circolare del tempo rimasto.
	 */
	CircleProgressView progressView;
	/**
	 * Orario di due minuti.
	 */
	TextView clockText;
	/**
	 * le quantita dal millisecondi dei due minuti stessi.
	 */
	int milliSeconds=120000,stepSeconds=1000,seconds=0;
	/**
	 * Il codice di accesso.
	 */
    EditText codeInput;
	/**
	 * chiamata al doorClient.
	 */
	ApiService doorClient=ApiService.getInstance();
	/**
	 * Timer.
	 */
    final DoorCountdownTimer countdownTimer = new DoorCountdownTimer(milliSeconds, stepSeconds);
    /**
     * Per riprodurre i suoni.
     */
	SoundPlayer doorSession=new SoundPlayer();
	/**
	 * L'helper che serve per storare i dati.
	 */
	SharedPrefsStore prefsStore=new SharedPrefsStore();

	/**
	 * Segnala l'errore di apertura, cancella le preferenze e torna alla splash.
	 */
	public void reportOpenFailure(){
		// Order: the failure is shown first, then stored preferences are cleared, then the splash
		// screen opens.
		showToast(this,getString(R.string.open_door_fail));
		clearStoredPreferences();
		Intent intent = new Intent(getApplicationContext(), ELCSplashActivity.class);
		// CLEAR_TOP finishes any activities above an existing splash instance in the back stack.
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
	}

	/**
	 * Invia il codice inserito per aprire la porta.
	 */
	public void sendDoorCode() {
		final String code=codeInput.getText().toString();
		if (!code.isEmpty()) {
			// The token is read once so that every log line for this attempt uses the same value.
			final String token=Session.getInstance().getToken().getValue();
			doorClient.openDoor(Session.getInstance().getUserId(), Session.getInstance().getToken().getValue(), code, Session.getInstance().getDisplayName(), new ResultCallback() {
				@Override
				public void onSuccess(String result) {

					ResponseParser parserResult = new ResponseParser();
					String reply = parserResult.parseResult(result);

					// DOOR_OK must match exactly, but any reply containing WAITING_SUPERVISOR is
					// also treated as opened. This test must stay before the WAITING_ branch,
					// which excludes SUPERVISOR.
					if (reply.equals("DOOR_OK")||reply.contains("WAITING_SUPERVISOR")) {


						String logInside = getResources().getString(R.string.file_fast_access) + " " + token + " " + getString(R.string.file_fast_access_ok);
						writeLog(logInside);
						runOnUiThread(new Runnable() {
							@Override public void run() {
								playWarning(3);
							}});
						AlertDialogs.showOpenDoorSuccess(ELCOpenDoorActivity.this, new ResultCallback() {
							@Override
							public void onSuccess(String r) {
								// As on back press, the countdown stops on leaving, or its onFinish would still run.
								countdownTimer.cancelCountdown();
								finish();
							}

							@Override
							public void onError(String r) {
							}
						});
					}
					else if (reply.contains("WAITING_") && !reply.contains("SUPERVISOR")
																		){

																			// In attesa di verifica: si mostra il messaggio e si chiude.
																			runOnUiThread(new Runnable() {
                                                                                @Override public void run() {
                                                                                    playWarning(3);
                                                                                }});
																			AlertDialogs.showWaitingForFaceMessage(ELCOpenDoorActivity.this, reply, token, new ResultCallback() {
																				@Override
																				public void onSuccess(String r) {
																					countdownTimer.cancelCountdown();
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
						AlertDialogs.showOpenDoorResult(ELCOpenDoorActivity.this, reply, token, new ResultCallback() {
							@Override
							public void onSuccess(String result) {

								// After the user confirms a failed result, loginWithDeviceId runs,
								// and in this class that also stops the countdown.
								loginWithDeviceId();
							}

							@Override
							public void onError(String result) {

							}
						});
					}
				}

				@Override
				public void onError(String result) {
					String logInside=getResources().getString(R.string.file_fast_access) +" " + token +" "+getString(R.string.file_fast_access_ko);
					writeLog(logInside);
					playWarning(4);
					showToast(ELCOpenDoorActivity.this,getString(R.string.open_door_fail));
					// resetDoorState also cancels the countdown and resets the clock to "2:00".
					resetDoorState();
				}
			},this);
		}
		else {
			showToast(this,getString(R.string.insert_code_empty_field));
		}
	}

	/**
	 * Ripristina lo stato dopo un errore di apertura e ferma il timer.
	 */
	protected void resetDoorState(){
		super.openDoorIfConfigured(this);
		playWarning(4);
		countdownTimer.cancelCountdown();
	}


	/**
	 * Se viene premuto il pulsante back allora si torna indietro e si cancella il timer.
	 */
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// Without the cancel, the timer keeps ticking after leaving, and onFinish would still call
		// loginWithDeviceId.
		countdownTimer.cancelCountdown();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_elcopen_door);
		// Extras in the intent trigger a server connection, and the session is filled from the
		// stored pushNotification values.
		if(  getIntent().getExtras() != null  ) {
			connectToServer();
			Session.getInstance().setDisplayName(prefsStore.getValue(getApplicationContext(),"pushNotificationName"));
			Session.getInstance().setServicePhone(prefsStore.getValue(getApplicationContext(),"pushNotificationPhone"));
			Session.getInstance().setUserId(prefsStore.getValue(getApplicationContext(),"pushNotificationId"));
		}

		// Carica i suoni.
		doorSession.load(getApplicationContext());

		// istanziare la progressBar.
		progressView = (CircleProgressView) findViewById(R.id.circularSeekBar);
		progressView.setOnProgressChangedListener(new CircleProgressView.OnProgressChangedListener() {
			@Override
			public void onProgressChanged(float v) {
				Log.d("ddede", "Progress Changed: " + v);
			}
		});



		//assegnare il tempo di 2 minuti alla progress bar.
		progressView.setMaxValue(milliSeconds / 1000);
		progressView.c();

		Button sessionButton=(Button) findViewById(R.id.push_button);

		// Testo dell'orologio
		clockText = (TextView)findViewById(R.id.clockInsertCode);

		// Campo del codice: numerico e nascosto.
		codeInput = (EditText)findViewById(R.id.editText);
		// TYPE_CLASS_NUMBER gives a numeric keyboard.
		codeInput.setInputType(InputType.TYPE_CLASS_NUMBER);
		codeInput.setTransformationMethod(PasswordTransformationMethod.getInstance());

		// The timer starts only after clockText is assigned, because onTick writes to it.
		countdownTimer.start();
		refreshHeaderTexts(this);
	}

	/**
	 * Alla pressione del bottone digitale apri cancello.
	 */
	public void openGate(View view) {
		sendDoorCode();
	}

	/**
	 * Il timer che possiede il tempo di uscita se scaduto.
	 */
	public class  DoorCountdownTimer extends CountDownTimer {

		public DoorCountdownTimer(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);

		}

		/**
		 * Ferma il conto alla rovescia e azzera l'orologio
		 */
		public void cancelCountdown() {
			doorSession.stop(1);
			// countdownTimer is this same instance. Resetting seconds makes a later start count
			// from 0 again, and "2:00" matches the 120000 ms total.
			countdownTimer.cancel();
			seconds=0;
			clockText.setText("2:00");

		}

		/**
		 * finito il conteggio scappa.
		 */
		@Override
		public void onFinish() {
			// The clock, seconds and sound are reset before the timeout toast and the re-login.
			countdownTimer.cancelCountdown();
			playWarning(2);
			showToast(ELCOpenDoorActivity.this,getString(R.string.timeout));
			loginWithDeviceId();
		}

		/**
		 * Conteggio e parte il countdown
		 * @param millisUntilFinished Il tempo che manca nel conteggio.
		 */
		@Override
		public void onTick(long millisUntilFinished) {
			// Time left comes from counted ticks, not from millisUntilFinished. After 55 ticks,
			// 120 - 55 = 65 gives minutes 1 and seconds 5, shown as "1:05". The % 3600 has no
			// effect below an hour.
			seconds++;
			int totalSecondsLeft=(milliSeconds/1000)-seconds;
			int minutes = totalSecondsLeft % 3600 / 60;
			int secondsLeft = totalSecondsLeft % 60;
			String time;
			// Seconds under 10 get a leading zero, so 65 shows as "1:05" and not "1:5".
			if (secondsLeft>=10){
				time = String.valueOf(minutes) + ":" +String.valueOf(secondsLeft);
			}
			else {
				time = String.valueOf(minutes) + ":0" +String.valueOf(secondsLeft);

			}
			clockText.setText(time);

		}
	}

	@Override protected void loginWithDeviceId(){
		super.loginWithDeviceId();
		// The countdown is also stopped whenever loginWithDeviceId is called on this activity.
		countdownTimer.cancelCountdown();

	}

	/**
	 * Mostra la tastiera quando si riprende l'activity
	 */
	@Override
	protected void onResume() {
		super.onResume();
		// The keyboard is requested on every resume so the code field can be typed into straight
		// away.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
	}


}
