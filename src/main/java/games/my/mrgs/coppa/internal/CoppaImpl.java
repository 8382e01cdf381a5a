/*
 * Runs the COPPA flow in three stages: a kept age answers at once; otherwise a background POST
 * asks the server whether COPPA applies; and where it does, a dialog on the UI thread asks the age
 * and keeps it. setUp must be called first, and results from the network or the dialog reach the
 * callback on the UI thread.
 */
package games.my.mrgs.coppa.internal;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.text.InputType;
import android.widget.EditText;

import androidx.annotation.NonNull;

import games.my.mrgs.MRGS;
import games.my.mrgs.MRGSError;
import games.my.mrgs.MRGService;
import games.my.mrgs.coppa.MRGSCOPPA;
import games.my.mrgs.internal.MRGSRestClient;
import games.my.mrgs.internal.MRGServiceImpl;
import games.my.mrgs.utils.MRGSThreadUtil;
import games.my.mrgs.utils.optional.BiConsumer;

import org.json.JSONObject;

import java.util.Locale;

/**
 * Asks the server's "coppa/" endpoint for the app it was set up with; where COPPA applies and no
 * age is kept yet, a dialog asks the player's age and the answer is kept in prefs "mrgscoppa".
 */
public class CoppaImpl extends MRGSCOPPA {
    private static final String PREFS = "mrgscoppa";
    private static final String AGE_KEY = "age";
    /**
     * Threshold used by resultOf.
     */
    private static final int COPPA_AGE = 13;

    /**
     * volatile so a setUp on one thread is seen by a flow started on another.
     */
    private volatile String appId;
    private volatile String secret;

    @Override
    public void setUp(@NonNull String appId, @NonNull String secret) {
        this.appId = appId;
        this.secret = secret;
    }

    @Override
    public void showCoppaFlowIfNeed(@NonNull Activity activity, @NonNull BiConsumer<Result, MRGSError> callback) {
        // Copied once so the check and the request below use the same id even if setUp runs again
        // meanwhile.
        final String id = appId;
        if (id == null || secret == null) {
            callback.accept(null, new MRGSError(-1, "COPPA is not set up"));
            return;
        }
        SharedPreferences prefs = activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        // Once an age is kept, the server is not asked again, so a player's answer stands until
        // reset clears it.
        if (prefs.contains(AGE_KEY)) {
            callback.accept(resultOf(prefs.getInt(AGE_KEY, 0)), null);
            return;
        }
        MRGSThreadUtil.invokeInBackground(() -> {
            boolean applies;
            try {
                // This cast needs MRGService's instance to be an MRGServiceImpl; anything else
                // throws into the catch below and reports as a failed check.
                MRGSRestClient client = new MRGSRestClient(((MRGServiceImpl) MRGService.getInstance()).getHost().makeEndpoint(id, "coppa/"));
                client.AddParam("appId", id);
                // The sign is the MD5 of the app id followed directly by the secret, e.g. id "1"
                // and secret "s" hash the string "1s".
                client.AddParam("sign", MRGS.md5(id + secret));
                client.AddParam("locale", Locale.getDefault().toString());
                client.Execute(MRGSRestClient.RequestMethod.POST);
                // Any status other than 200 is thrown into the catch, so it reports as a check
                // failure instead of being read.
                if (client.getResponseCode() != 200) {
                    throw new IllegalStateException("code " + client.getResponseCode());
                }
                // A missing or non-boolean "coppa" reads as false, which gives NOT_REQUIRED below.
                applies = new JSONObject(client.getResponse()).optBoolean("coppa");
            } catch (Exception e) {
                // Errors go back on the UI thread, like every other result from this background
                // path.
                MRGSThreadUtil.runOnUiThread(() -> callback.accept(null, new MRGSError(-1, "COPPA check failed: " + e.getMessage())));
                return;
            }
            MRGSThreadUtil.runOnUiThread(() -> {
                if (applies) {
                    askAge(activity, prefs, callback);
                } else {
                    callback.accept(Result.NOT_REQUIRED, null);
                }
            });
        });
    }

    private void askAge(@NonNull Activity activity, @NonNull SharedPreferences prefs, @NonNull BiConsumer<Result, MRGSError> callback) {
        EditText age = new EditText(activity);
        // Number-only keyboard; the text is still parsed and range-checked on OK.
        age.setInputType(InputType.TYPE_CLASS_NUMBER);
        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setTitle("How old are you?")
                .setView(age)
                .setCancelable(false)
                .setPositiveButton(android.R.string.ok, null)
                .create();
        dialog.show();
        // Set after show so that the dialog stays until a plausible age is entered.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
            int years;
            try {
                years = Integer.parseInt(age.getText().toString().trim());
            } catch (NumberFormatException e) {
                return;
            }
            // Ages outside 1 to 120 are ignored and the dialog stays, e.g. 0 or 150 do nothing.
            if (years <= 0 || years > 120) {
                return;
            }
            // Saved before the callback, so a flow started from within the callback finds the age
            // already kept.
            prefs.edit().putInt(AGE_KEY, years).apply();
            dialog.dismiss();
            callback.accept(resultOf(years), null);
        });
    }

    @NonNull
    private static Result resultOf(int age) {
        // e.g. 12 gives CHILD and 13 gives ADULT.
        return age < COPPA_AGE ? Result.CHILD : Result.ADULT;
    }

    /**
     * Forgets the kept age, so the next flow asks again.
     */
    public void reset() {
        // With no app context there is nothing to clear, and the call does nothing.
        Context context = MRGService.getAppContext();
        if (context != null) {
            // Clears the whole "mrgscoppa" file, which in this class holds only the age.
            context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().clear().apply();
        }
    }
}
