/**
 * The intro race view (canvas stateMode 2): a plain race view. When the canvas rebuilds it during
 * a restart it calls syncClock, and the view then starts at the loading bar like a view whose
 * splash pictures were already shown, instead of showing the splash pictures again.
 */
public final class IntroScreen extends GameView
{
	private boolean clockSynced = false;
	
	public IntroScreen(MainGameCanvas canvas)
	{
		super(canvas);
	}
	
	public final void syncClock()
	{
		clockSynced = true;
	}
	
	public final void onReset()
	{
		super.onReset();
		if (clockSynced)
		{
			// Set after super.onReset so it overrides the state chosen there. State 20 is the
			// loading bar.
			state = 20;
		}
	}
}
