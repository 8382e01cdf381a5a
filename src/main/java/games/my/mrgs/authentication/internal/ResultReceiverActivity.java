/*
 * Acts as a trampoline activity: it reads a ResultReceiver from the "SRC_RESULT" extra and a
 * target intent from "DST_INTENT", starts the target for result, and relays the returned intent
 * back through the receiver under "ACTIVITY_RESULT". If either extra is missing, it logs the
 * problem, sends RESULT_CANCELED with an empty Bundle when a receiver is available, and finishes.
 */
package games.my.mrgs.authentication.internal;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.ResultReceiver;

import games.my.mrgs.MRGSLog;

public class ResultReceiverActivity extends Activity {

    private ResultReceiver resultReceiver;

    @Override
    protected void onStart() {
        super.onStart();
        // onStart runs again when the launched screen returns, before onActivityResult; the
        // receiver is set by the first run, which alone launches.
        if (resultReceiver != null) {
            return;
        }

        final Bundle extras = getIntent().getExtras();
        resultReceiver = extras.getParcelable("SRC_RESULT");
        if (resultReceiver == null) {
            closeWithError("receiver no set!!!");
            return;
        }

        final Intent dstIntent = extras.getParcelable("DST_INTENT");
        if (dstIntent == null) {
            closeWithError("destination intent no set!!!");
            return;
        }

        // Request code 9001 is matched in onActivityResult; a result with any other request code
        // is ignored and the activity stays open.
        startActivityForResult(dstIntent, 9001);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 9001) {
            // The destination's result code is not forwarded: the receiver always gets RESULT_OK,
            // and data may be null, for example after the user backs out.
            close(data);
        }
    }

    /**
     * When SRC_RESULT itself is missing the receiver is still null, so the method only logs and
     * finishes.
     */
    private void closeWithError(String reason) {
        MRGSLog.d("ResultReceiverActivity failed: " + reason);
        if (resultReceiver != null) {
            resultReceiver.send(Activity.RESULT_CANCELED, new Bundle());
        }
        finish();
    }

    private void close(Intent data) {
        final Bundle result = new Bundle();
        result.putParcelable("ACTIVITY_RESULT", data);
        resultReceiver.send(Activity.RESULT_OK, result);
        finish();
    }
}
