/*
 * Lets a controller close the screen that shows its login page.
 */
package games.my.mrgs.authentication.internal;

/**
 * The screen that shows a login page. A controller closes it through dismiss once it has a result.
 */
public interface WebViewInterface {

    void dismiss();
}
