// Plain stand-in for the Vserv ad SDK (VservManager): it shows no ad. The start "ad" hands
// straight back to the MIDlet's startMainApp(); the end "ad" ends the MIDlet.
import java.util.Hashtable;

import javax.microedition.midlet.MIDlet;

public class VservManager {
	/** Set once the start ad is done; the MIDlet's startApp/pauseApp test it. */
	public static boolean startMainApp;

	private final MIDlet midlet;

	public VservManager(MIDlet midlet, Hashtable config) {
		this.midlet = midlet;
	}

	public void showAtStart() {
		startMainApp = true;
		((DR) midlet).startMainApp();
	}

	public void showAtEnd() {
		midlet.notifyDestroyed();
	}
}
