/*
 * Shows Android alert dialogs and long toasts on a given activity and reports the user's answer
 * back through ResultCallback or ChoiceCallback. Each dialog method builds a new
 * AlertDialog.Builder and shows it at once; the class keeps no state between calls. In the
 * two-button dialogs, the OK button calls onChoices(null) and the other button calls
 * onChoice(null), so callers tell the buttons apart by which method runs. The three-button dialogs
 * instead pass the clicked label in a one-element array. The result helpers turn a server result
 * code into a string resource, write it to the activity's log, show it as a toast and then call
 * the callback.
 */
package com.zalralix.ideait.galdatro.helper;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.Toast;

import com.zalralix.ideait.galdatro.R;
import com.zalralix.ideait.galdatro.activity.ELCBaseActivity;
import com.zalralix.ideait.galdatro.activity.ELCOpenDoorActivity;
import com.zalralix.ideait.galdatro.helper.client.ApiService;
import com.zalralix.ideait.galdatro.helper.client.ResultCallback;

public class AlertDialogs {

    /**
     * Shows an alert with one button and a message that no IP or port is set. The button only
     * closes the dialog, and the caller is never told about it.
     */
    public static void showNoIpOrPortAlert(Activity activity) {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(activity);
        alertDialog.setTitle(R.string.title_attention);
        alertDialog.setMessage(activity.getResources().getString(R.string.settings_no_ip_or_port_alert_title));
        // In most dialogs here the OK label goes in the negative button slot. The slot sets where
        // the platform places the button, not what the listener does.
        alertDialog.setNegativeButton(activity.getResources().getString(R.string.ok_button), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        // show() returns at once and does not wait for a click. Any code after the call runs while
        // the dialog is still open.
        alertDialog.show();
    }

    /**
     * Shows a long toast with the success text, then calls onSuccess with an empty string. The
     * toast is queued before the caller's follow-up code runs.
     */
    public static void showOpenDoorSuccess(final Activity activity, final ResultCallback resultCallback) {
        Toast.makeText(activity.getApplicationContext(), activity.getString(R.string.open_door_success), Toast.LENGTH_LONG).show();
        resultCallback.onSuccess("");
    }

    /**
     * Shows the no-internet dialog with two buttons: OK starts a phone call, and cancel goes back.
     */
    public static void showNoInternetDialog(final ELCBaseActivity activity, final ELCOpenDoorActivity openDoorActivity) {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(activity);
        alertDialog.setTitle(R.string.title_attention);
        alertDialog.setMessage(activity.getResources().getString(R.string.no_internet_make_call_alert_view));
        alertDialog.setNegativeButton(activity.getResources().getString(R.string.ok_button), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // The call starts before the failure report. The report runs only when an
                // open-door activity was passed, so callers without one may pass null.
                activity.callPhoneNumber();
                if (openDoorActivity != null) {
                    openDoorActivity.reportOpenFailure();
                }
            }
        });
        // The cancel label is in the positive slot. It runs the activity's back handling and makes
        // no call and no failure report.
        alertDialog.setPositiveButton(activity.getResources().getString(R.string.annulla_alert), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                activity.onBackPressed();
            }
        });
        // Closing the dialog with the back key runs neither listener, so neither the phone call
        // nor the failure report happens.
        alertDialog.show();
    }

    /**
     * Asks the user to confirm logout. Only the OK button does anything beyond closing the dialog.
     */
    public static void showLogoutDialog(final ELCBaseActivity activity, final String token, final ResultCallback callback) {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(activity);
        alertDialog.setTitle(R.string.title_attention);
        alertDialog.setMessage(activity.getResources().getString(R.string.logout_alert_text));
        alertDialog.setNegativeButton(activity.getResources().getString(R.string.ok_button), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // The caller receives "esci" before the server session is destroyed, so it goes on
                // without waiting for the network call. The server's answer only reaches the
                // activity log.
                callback.onSuccess("esci");
                // destroySession gets the token, a callback and the activity. Both outcomes are
                // logged as the logout label, ":" and the returned text, for example "<logout
                // label>:<text>"; neither outcome reaches the outer callback.
                ApiService.getInstance().destroySession(token, new ResultCallback() {
                    @Override
                    public void onSuccess(String value) {
                        String result = activity.getResources().getString(R.string.file_logout) + ":" + value;
                        activity.writeLog(result);
                    }

                    @Override
                    public void onError(String error) {
                        String result = activity.getResources().getString(R.string.file_logout) + ":" + error;
                        activity.writeLog(result);

                    }
                }, activity);
            }
        });
        // Cancel only closes the dialog. The callback is not called, so a declined logout reports
        // nothing to the caller.
        alertDialog.setPositiveButton(activity.getResources().getString(R.string.annulla_alert), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        alertDialog.show();
    }

    /**
     * Turns a server result code into a localized message. It logs the message with tokenId, shows
     * it as a long toast, and always ends by calling onSuccess("").
     */
    public static void showOpenDoorResult(final ELCBaseActivity activity, final String result, final String tokenId, final ResultCallback resultCallback) {
        String log = "";
        // Codes are compared with equals, so the match is exact and case-sensitive: "ko" does not
        // match "KO". A null result throws a NullPointerException here, before any log or
        // callback.
        if (result.equals("KO")) {
            // Every branch builds the log the same way: the fast-access label, tokenId, a
            // space, the failure label, ":" and the same text shown in the toast. For example,
            // "<label><tokenId> <ko>:<message>".
            log = activity.getResources().getString(R.string.file_fast_access) + tokenId + " " + activity.getResources().getString(R.string.file_fast_access_ko) + ":" + activity.getString(R.string.open_door_fail);
            activity.writeLog(log);
            Toast.makeText(activity.getApplicationContext(), activity.getString(R.string.open_door_fail), Toast.LENGTH_LONG).show();
        } else if (result.equals("UNAUTH")) {
            log = activity.getResources().getString(R.string.file_fast_access) + tokenId + " " + activity.getResources().getString(R.string.file_fast_access_ko) + ":" + activity.getString(R.string.open_door_unauth);
            activity.writeLog(log);
            Toast.makeText(activity.getApplicationContext(), activity.getString(R.string.open_door_unauth), Toast.LENGTH_LONG).show();
        } else if (result.equals("BLOCKED")) {
            log = activity.getResources().getString(R.string.file_fast_access) + tokenId + " " + activity.getResources().getString(R.string.file_fast_access_ko) + ":" + activity.getString(R.string.open_door_blocked);
            activity.writeLog(log);
            Toast.makeText(activity.getApplicationContext(), activity.getString(R.string.open_door_blocked), Toast.LENGTH_LONG).show();
        } else if (result.equals("EXCEPTION")) {
            log = activity.getResources().getString(R.string.file_fast_access) + tokenId + " " + activity.getResources().getString(R.string.file_fast_access_ko) + ":" + activity.getString(R.string.open_door_fail_general_exception);
            activity.writeLog(log);
            Toast.makeText(activity.getApplicationContext(), activity.getString(R.string.open_door_fail_general_exception), Toast.LENGTH_LONG).show();
        } else if (result.equals("GATE_KO")) {
            log = activity.getResources().getString(R.string.file_fast_access) + tokenId + " " + activity.getResources().getString(R.string.file_fast_access_ko) + ":" + activity.getString(R.string.open_door_fail_gate_ko);
            activity.writeLog(log);
            Toast.makeText(activity.getApplicationContext(), activity.getString(R.string.open_door_fail_gate_ko), Toast.LENGTH_LONG).show();
        } else if (result.equals("GATE_UNAUTH")) {
            log = activity.getResources().getString(R.string.file_fast_access) + tokenId + " " + activity.getResources().getString(R.string.file_fast_access_ko) + ":" + activity.getString(R.string.open_door_fail_gate_unauth);
            activity.writeLog(log);
            Toast.makeText(activity.getApplicationContext(), activity.getString(R.string.open_door_fail_gate_unauth), Toast.LENGTH_LONG).show();
        } else if (result.equals("USER_KO")) {
            log = activity.getResources().getString(R.string.file_fast_access) + tokenId + " " + activity.getResources().getString(R.string.file_fast_access_ko) + ":" + activity.getString(R.string.open_door_fail_user_ko);
            activity.writeLog(log);
            Toast.makeText(activity.getApplicationContext(), activity.getString(R.string.open_door_fail_user_ko), Toast.LENGTH_LONG).show();
        } else if (result.equals("USER_UNAUTH")) {
            log = activity.getResources().getString(R.string.file_fast_access) + tokenId + " " + activity.getResources().getString(R.string.file_fast_access_ko) + ":" + activity.getString(R.string.open_door_fail_user_unauth);
            activity.writeLog(log);
            Toast.makeText(activity.getApplicationContext(), activity.getString(R.string.open_door_fail_user_unauth), Toast.LENGTH_LONG).show();
        } else if (result.equals("DOOR_EXCEPTION")) {
            log = activity.getResources().getString(R.string.file_fast_access) + tokenId + " " + activity.getResources().getString(R.string.file_fast_access_ko) + ":" + activity.getString(R.string.open_door_fail_door_exception);
            activity.writeLog(log);
            Toast.makeText(activity.getApplicationContext(), activity.getString(R.string.open_door_fail_door_exception), Toast.LENGTH_LONG).show();
        } else if (result.equals("DOOR_KO")) {
            log = activity.getResources().getString(R.string.file_fast_access) + tokenId + " " + activity.getResources().getString(R.string.file_fast_access_ko) + ":" + activity.getString(R.string.open_door_fail_door_ko);
            activity.writeLog(log);
            Toast.makeText(activity.getApplicationContext(), activity.getString(R.string.open_door_fail_door_ko), Toast.LENGTH_LONG).show();
        }
        else if (result.equals("USER_THRESHOLD")) {
            log = activity.getResources().getString(R.string.file_fast_access) + tokenId + " " + activity.getResources().getString(R.string.file_fast_access_ko) + ":" + activity.getString(R.string.open_door_fail_user_threshold);
            activity.writeLog(log);
            Toast.makeText(activity.getApplicationContext(), activity.getString(R.string.open_door_fail_user_threshold), Toast.LENGTH_LONG).show();
        } else if (result.equals("USER_TIME")) {
            log = activity.getResources().getString(R.string.file_fast_access) + tokenId + " " + activity.getResources().getString(R.string.file_fast_access_ko) + ":" + activity.getString(R.string.open_door_fail_user_time);
            activity.writeLog(log);
            Toast.makeText(activity.getApplicationContext(), activity.getString(R.string.open_door_fail_user_time), Toast.LENGTH_LONG).show();
        } else if (result.equals("USER_DATE")) {
            log = activity.getResources().getString(R.string.file_fast_access) + tokenId + " " + activity.getResources().getString(R.string.file_fast_access_ko) + ":" + activity.getString(R.string.open_door_fail_user_date);
            activity.writeLog(log);
            Toast.makeText(activity.getApplicationContext(), activity.getString(R.string.open_door_fail_user_date), Toast.LENGTH_LONG).show();
        } else if (result.equals("USER_NODATA")) {
            log = activity.getResources().getString(R.string.file_fast_access) + tokenId + " " + activity.getResources().getString(R.string.file_fast_access_ko) + ":" + activity.getString(R.string.open_door_fail_user_nodata);
            activity.writeLog(log);
            Toast.makeText(activity.getApplicationContext(), activity.getString(R.string.open_door_fail_user_nodata), Toast.LENGTH_LONG).show();
        } else if (result.equals("USER_HOLIDAY")) {
            log = activity.getResources().getString(R.string.file_fast_access) + tokenId + " " + activity.getResources().getString(R.string.file_fast_access_ko) + ":" + activity.getString(R.string.open_door_fail_user_holiday);
            activity.writeLog(log);
            Toast.makeText(activity.getApplicationContext(), activity.getString(R.string.open_door_fail_user_holiday), Toast.LENGTH_LONG).show();
        }
        else if (result.equals("USER_ERROR")) {
            log = activity.getResources().getString(R.string.file_fast_access) + tokenId + " " + activity.getResources().getString(R.string.file_fast_access_ko) + ":" + activity.getString(R.string.open_door_fail_user_error);
            activity.writeLog(log);
            Toast.makeText(activity.getApplicationContext(), activity.getString(R.string.open_door_fail_user_error), Toast.LENGTH_LONG).show();
        }
        else if (result.equals("GATE_DISABLED")) {
            log = activity.getResources().getString(R.string.file_fast_access) + tokenId + " " + activity.getResources().getString(R.string.file_fast_access_ko) + ":" + activity.getString(R.string.open_door_fail_gate_disabled);
            activity.writeLog(log);
            Toast.makeText(activity.getApplicationContext(), activity.getString(R.string.open_door_fail_gate_disabled), Toast.LENGTH_LONG).show();
        }
        else if (result.equals("WRONG_INPUT")) {
            log = activity.getResources().getString(R.string.file_fast_access) + tokenId + " " + activity.getResources().getString(R.string.file_fast_access_ko) + ":" + activity.getString(R.string.open_door_fail_wrong_input);
            activity.writeLog(log);
            Toast.makeText(activity.getApplicationContext(), activity.getString(R.string.open_door_fail_wrong_input), Toast.LENGTH_LONG).show();
        }
        else if (result.equals("PREVIOUS_POLICY_NOT_FOUND_FACE")) {
            log = activity.getResources().getString(R.string.file_fast_access) + tokenId + " " + activity.getResources().getString(R.string.file_fast_access_ko) + ":" + activity.getString(R.string.open_door_fail_previous_policy_not_found_face);
            activity.writeLog(log);
            Toast.makeText(activity.getApplicationContext(), activity.getString(R.string.open_door_fail_previous_policy_not_found_face), Toast.LENGTH_LONG).show();
        }
        else if (result.equals("INSERT_KM_MANDATORY")) {
            log = activity.getResources().getString(R.string.file_fast_access) + tokenId + " " + activity.getResources().getString(R.string.file_fast_access_ko) + ":" + activity.getString(R.string.open_door_fail_insert_km_mandatory);
            activity.writeLog(log);
            Toast.makeText(activity.getApplicationContext(), activity.getString(R.string.open_door_fail_insert_km_mandatory), Toast.LENGTH_LONG).show();
        }
        else if (result.equals("UNLOCK_OK")) {
            log = activity.getResources().getString(R.string.file_fast_access) + tokenId + " " + activity.getResources().getString(R.string.file_fast_access_ko) + ":" + activity.getString(R.string.unlock_ok);
            activity.writeLog(log);
            Toast.makeText(activity.getApplicationContext(), activity.getString(R.string.unlock_ok), Toast.LENGTH_LONG).show();
        }
        else if (result.equals("LOCK_OK")) {
            log = activity.getResources().getString(R.string.file_fast_access) + tokenId + " " + activity.getResources().getString(R.string.file_fast_access_ko) + ":" + activity.getString(R.string.lock_ok);
            activity.writeLog(log);
            Toast.makeText(activity.getApplicationContext(), activity.getString(R.string.lock_ok), Toast.LENGTH_LONG).show();
        }
        else if (result.equals("BOOKING_EMPTY")) {
            log = activity.getResources().getString(R.string.file_fast_access) + tokenId + " " + activity.getResources().getString(R.string.file_fast_access_ko) + ":" + activity.getString(R.string.booking_empty);
            activity.writeLog(log);
            Toast.makeText(activity.getApplicationContext(), activity.getString(R.string.booking_empty), Toast.LENGTH_LONG).show();
        }
        // This runs after every branch, including codes that match none of them. An unlisted code
        // writes no log line and shows no toast, but the callback still runs.
        resultCallback.onSuccess("");
    }

    /**
     * Shows a notice with one button. OK calls onChoices(null), the same method the OK buttons of
     * the other dialogs use.
     */
    public static void showLocationInsertAlert(final ChoiceCallback callback, ELCBaseActivity activity) {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(activity);
        alertDialog.setTitle(R.string.title_attention);
        alertDialog.setMessage(activity.getResources().getString(R.string.location_insert));
        alertDialog.setNegativeButton(activity.getResources().getString(R.string.ok_button), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // The null argument carries no data, so the caller learns only that OK was
                // pressed.
                callback.onChoices(null);
            }
        });
        alertDialog.show();
    }

    /**
     * Asks before switching server. urlServer fills the format argument of the
     * change_server_attempt string.
     */
    public static void showChangeServerDialog(final ChoiceCallback callback, final ELCBaseActivity activity, String urlServer) {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(activity);
        alertDialog.setTitle(R.string.title_attention);
        alertDialog.setMessage(activity.getResources().getString(R.string.change_server_attempt, urlServer));
        alertDialog.setNegativeButton(activity.getResources().getString(R.string.ok_button), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // Both buttons pass null. The caller can tell them apart only by the method
                // called: onChoices for OK and onChoice for cancel.
                callback.onChoices(null);
            }
        });
        alertDialog.setPositiveButton(activity.getResources().getString(R.string.annulla_alert), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                callback.onChoice(null);
            }
        });
        alertDialog.show();
    }

    /**
     * Shows the caller's title and message with one OK button that calls onChoices(null). Back-key
     * cancel reaches the callback through no path.
     */
    public static void showMessageDialog(final ChoiceCallback callback, final ELCBaseActivity activity, String title, String message) {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(activity);
        alertDialog.setTitle(title);
        alertDialog.setMessage(message);
        alertDialog.setNegativeButton(activity.getResources().getString(R.string.ok_button), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                callback.onChoices(null);
            }
        });
        alertDialog.show();
    }

    /**
     * Shows three caller-labelled buttons. Each button passes a one-element array holding its own
     * label, so the caller finds the pressed button by comparing strings. If two labels are equal,
     * the caller cannot tell those two buttons apart.
     */
    public static void showThreeButtonDialog(final ChoiceCallback callback, final ELCBaseActivity activity, String title, String message, final String positive, final String negative, final String neutral) {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(activity);
        alertDialog.setTitle(title);
        alertDialog.setMessage(message);
        alertDialog.setPositiveButton(positive, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // For example, if positive is "Yes", a click on that button passes {"Yes"} to
                // onChoices.
                String[] choice = {positive};
                callback.onChoices(choice);
            }
        });
        alertDialog.setNegativeButton(negative, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                String[] choice = {negative};
                callback.onChoices(choice);
            }
        });
        alertDialog.setNeutralButton(neutral, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                String[] choice = {neutral};
                callback.onChoices(choice);
            }
        });
        alertDialog.show();
    }

    public static void showNoBeaconAlert(Activity activity) {
        // Any exception thrown while building or showing the dialog is caught and dropped. The
        // call never fails, but the alert may not appear.
        try {
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(activity);
            alertDialog.setTitle(R.string.title_attention);
            alertDialog.setMessage(activity.getResources().getString(R.string.no_beacon_in_nearby));
            alertDialog.setNegativeButton(activity.getResources().getString(R.string.ok_button), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            alertDialog.show();
        } catch (Exception e) {
        }
    }

    /**
     * Acts only when cloudResult contains the WAITING_NEXT_POLICY_FACE marker. Any other value
     * returns with no log line, no toast and no callback.
     */
    public static void showWaitingForFaceMessage(final ELCBaseActivity activity, final String cloudResult, final String tokenId, ResultCallback callback) {
        String log = "";
        // The text after the toast message is the third piece of cloudResult split on "_" only
        // when there are exactly three pieces; otherwise it is "-". For example, "x_y_z" gives
        // "z", and "a_b" or a four-piece value gives "-".
        String[] splitted = cloudResult.split("_");
        String message = splitted.length == 3 ? splitted[2] : "-";
        if (cloudResult.contains("WAITING_NEXT_POLICY_FACE")) {
            // This log line ends at ":" with no detail text after it, unlike the lines written by
            // showOpenDoorResult.
            log = activity.getResources().getString(R.string.file_fast_access) + tokenId + " " + activity.getResources().getString(R.string.file_fast_access_wating_face) + ":";
            activity.writeLog(log);
            // The callback runs before the toast is built, so the caller's follow-up starts first.
            callback.onSuccess("");
            Toast.makeText(activity.getApplicationContext(), activity.getString(R.string.open_door_fail_waiting_for_face) + " " + message, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Offers a retry or a return to login after a server error. OK calls onChoices(null), and the
     * go-to-login button calls onChoice(null).
     */
    public static void showServerErrorDialog(final ChoiceCallback callback, final ELCBaseActivity activity) {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(activity);
        alertDialog.setTitle(R.string.title_attention);
        alertDialog.setMessage(activity.getResources().getString(R.string.server_error_retry));
        alertDialog.setNegativeButton(activity.getResources().getString(R.string.ok_button), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                callback.onChoices(null);
            }
        });
        alertDialog.setPositiveButton(activity.getResources().getString(R.string.go_to_login), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                callback.onChoice(null);
            }
        });
        alertDialog.show();
    }

    /**
     * Here OK is in the positive slot and cancel in the negative slot, both set by resource ID.
     * The callback mapping stays the same: onChoices for OK and onChoice for cancel.
     */
    public static void showConfirmDialog(final ChoiceCallback callback, final ELCBaseActivity activity, String title, String message) {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(activity);
        alertDialog.setTitle(title);
        alertDialog.setMessage(message);
        alertDialog.setPositiveButton(R.string.ok_button, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                callback.onChoices(null);
            }
        });
        alertDialog.setNegativeButton(R.string.annulla_alert, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                callback.onChoice(null);
            }
        });
        alertDialog.show();
    }

    /**
     * Behaves like showThreeButtonDialog, but the parameters come in the order negative, positive,
     * neutral. If arguments are written in the other method's order, the labels land in different
     * button slots.
     */
    public static void showThreeButtonChoiceDialog(final ChoiceCallback callback, final ELCBaseActivity activity, String title, String message, final String negative, final String positive, final String neutral) {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(activity);
        alertDialog.setTitle(title);
        alertDialog.setMessage(message);
        alertDialog.setNegativeButton(negative, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                String[] result = new String[]{negative};
                callback.onChoices(result);
            }
        });
        alertDialog.setPositiveButton(positive, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                String[] result = new String[]{positive};
                callback.onChoices(result);
            }
        });
        alertDialog.setNeutralButton(neutral, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                String[] result = new String[]{neutral};
                callback.onChoices(result);
            }
        });
        alertDialog.show();
    }

    /**
     * Like the other one-button alerts below, the button only closes the dialog and no callback is
     * called.
     */
    public static void showNoEmailAlert(Activity activity) {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(activity);
        alertDialog.setTitle(R.string.title_attention);
        alertDialog.setMessage(activity.getResources().getString(R.string.no_email_fund));
        alertDialog.setNegativeButton(activity.getResources().getString(R.string.ok_button), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        alertDialog.show();
    }

    public static void showNoPhoneNumberAlert(Activity activity) {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(activity);
        alertDialog.setTitle(R.string.title_attention);
        alertDialog.setMessage(activity.getResources().getString(R.string.no_phone_number_fundend));
        alertDialog.setNegativeButton(activity.getResources().getString(R.string.ok_button), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        alertDialog.show();
    }

    public static void showNoPinAlert(Activity activity) {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(activity);
        alertDialog.setTitle(R.string.title_attention);
        alertDialog.setMessage(activity.getResources().getString(R.string.login_no_pin_alert_subtitle));
        alertDialog.setNegativeButton(activity.getResources().getString(R.string.ok_button), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        alertDialog.show();
    }

    public static void showNoServerAlert(Activity activity) {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(activity);
        alertDialog.setTitle(R.string.title_attention);
        alertDialog.setMessage(activity.getResources().getString(R.string.no_server_founded_subtitle));
        alertDialog.setNegativeButton(activity.getResources().getString(R.string.ok_button), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        alertDialog.show();
    }

    /**
     * The activity is used only to build the dialog; the button only closes it.
     */
    public static void showRenewCredentialAlert(final Activity activity) {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(activity);
        alertDialog.setTitle(R.string.title_attention);
        alertDialog.setMessage(activity.getResources().getString(R.string.renew_credential_alert_text));
        alertDialog.setNegativeButton(activity.getResources().getString(R.string.ok_button), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        alertDialog.show();
    }
}
