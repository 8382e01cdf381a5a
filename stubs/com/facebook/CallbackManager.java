// Stand-in for the Facebook SDK's CallbackManager (com.facebook:facebook-core): only its factory is
// called; in the cloud the dialogs answer without onActivityResult.
package com.facebook;

public interface CallbackManager {

    final class Factory {
        public static CallbackManager create() {
            return new CallbackManager() {
            };
        }
    }
}
