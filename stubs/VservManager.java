// Plain stand-in for the Vserv ad SDK (VservManager): it shows no ad. The start "ad" hands
// straight back to the MIDlet's startMainApp(); the end "ad" ends the MIDlet.
import java.lang.reflect.InvocationTargetException;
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
		try {
			midlet.getClass().getMethod("startMainApp").invoke(midlet);
		} catch (InvocationTargetException e) {
			Throwable cause = e.getCause();
			if (cause instanceof RuntimeException) {
				throw (RuntimeException) cause;
			}
			if (cause instanceof Error) {
				throw (Error) cause;
			}
			throw new RuntimeException(cause);
		} catch (ReflectiveOperationException e) {
			throw new RuntimeException(e);
		}
	}

	public void showAtEnd() {
		midlet.notifyDestroyed();
	}
}
