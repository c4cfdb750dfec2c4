/*
 * The constructor builds MainGame with this MIDlet and shows it at once; startApp, pauseApp and
 * destroyApp are left empty.
 */
package unnamed;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class FireMIDlet extends MIDlet {

    public FireMIDlet() {
        MainGame m = new MainGame(this);
        Display.getDisplay(this).setCurrent(m);
    }

    public void startApp() throws MIDletStateChangeException {
    }

    public void pauseApp() {
    }

    public void destroyApp(boolean unconditional) {
    }
}
