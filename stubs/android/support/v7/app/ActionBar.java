// Stand-in for the support library's ActionBar (appcompat-v7, obfuscated members), forwarding to the platform ActionBar.
package android.support.v7.app;

public class ActionBar {

    private final android.app.ActionBar actionBar;

    ActionBar(android.app.ActionBar actionBar) {
        this.actionBar = actionBar;
    }

    /** show */
    public void a() {
        actionBar.show();
    }

    /** setDisplayHomeAsUpEnabled */
    public void a(boolean showHomeAsUp) {
        actionBar.setDisplayHomeAsUpEnabled(showHomeAsUp);
    }

    /** setTitle */
    public void a(int resId) {
        actionBar.setTitle(resId);
    }

    /** Its meaning is lost in the obfuscated name; nothing to do. */
    public void b() {
    }

    /** setHomeButtonEnabled */
    public void b(boolean enabled) {
        actionBar.setHomeButtonEnabled(enabled);
    }

    /** setDisplayUseLogoEnabled */
    public void c(boolean useLogo) {
        actionBar.setDisplayUseLogoEnabled(useLogo);
    }
}
