import java.lang.reflect.Method;

import javax.microedition.midlet.MIDletStateChangeException;

/**
 * Test-scope MIDlet: starts the game the way the splash does after a good check, through
 * SplashCanvas's own code, so tests begin behind the check. The check itself stays in force.
 */
public class CheckedMIDlet extends MainMIDlet {
    protected void startApp() throws MIDletStateChangeException {
        // A resume after pauseApp must not start the game a second time.
        if (startCount > 0) {
            super.startApp(); // resumed after pauseApp: MainMIDlet's own path, no second start
            return;
        }
        startCount++;
        try {
            SplashCanvas.midlet = this;
            SplashCanvas splash = new SplashCanvas();
            // decodeTableEntry is private, so it is reached by reflection and run 20 times before
            // the start.
            Method decode = SplashCanvas.class.getDeclaredMethod("decodeTableEntry");
            decode.setAccessible(true);
            for (int frame = 0; frame < 20; frame++) {
                decode.invoke(splash);
            }
            splash.startMainMidlet();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
