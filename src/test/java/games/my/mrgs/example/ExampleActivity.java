/*
 * Starts the SDK in debug mode from onCreate, using the server address passed in the intent, and
 * then sets the player's user id.
 */
package games.my.mrgs.example;

import android.app.Activity;
import android.os.Bundle;

import games.my.mrgs.MRGSPlatform;
import games.my.mrgs.MRGSUsers;
import games.my.mrgs.MRGService;
import games.my.mrgs.MRGServiceParams;

/**
 * The host part a game writes: it starts the SDK from its first activity and logs its player in.
 * The SDK server's address comes in the "host" extra.
 */
public class ExampleActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MRGServiceParams params = MRGServiceParams.init("example-app", "example-secret", MRGSPlatform.ANDROID);
        params.setDebuggable(true);
        // getStringExtra returns null when the intent has no "host" extra, and that null is passed
        // on as it is.
        params.setHost(getIntent().getStringExtra("host"));
        MRGService.service(this, params);
        MRGSUsers.getInstance().setUserId("example-player");
    }
}
