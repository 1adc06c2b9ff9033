import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Plays a player's motion from recorded keyframes by interpolating between them, in place of
 * simulating physics.
 */
public final class KeyframePlayer extends SantaPlayer
{
	private Vector3 m_delta = null;
	private float   m_pitchDelta = 0.0f;
	private float   m_yawDelta   = 0.0f;
	private float   m_rollDelta  = 0.0f;

	private boolean m_interpolating   = false;
	private boolean m_keyFrameApplied = false;

	private long    m_lastRead;

	private Vector3 m_delta2 = null;

	private float   m_endTime  = 0.0f;
	private float   m_duration = 0.0f;
	private float   m_transTime = 0.0f;

	public KeyframePlayer(TextureCache cache, InputStream input, int charId, TileGrid grid, int level)
	{
		super(cache, input, charId, grid, level);
		m_delta = new Vector3(0, 0, 0);
		m_delta2 = new Vector3(0, 0, 0);
	}

	public final void readState(DataInputStream buffer)
		throws IOException
	{
		// Each keyframe is spaced a quarter of a time unit after the last, so m_duration is always
		// 0.25.
		float endTime =  m_endTime + 1.0f/4.0f;

		long currentTime = buffer.readLong();
		// Frames with a timestamp no newer than the last one are dropped, so out-of-order frames
		// are ignored.
		if (currentTime <= m_lastRead)
		{
			return;
		}
		m_lastRead = currentTime;

		m_duration = endTime - m_endTime;
		m_transTime = 0;

		float x = buffer.readFloat();
		float y = buffer.readFloat();
		float z = buffer.readFloat();

		GameView.scale = y;

		// The per-step velocity moves the body to the frame position over m_duration: a gap of 1
		// over 0.25 gives 4 per unit.
		m_delta2.set((x - getBody().getPositionX())/m_duration,
					 (y - getBody().getPositionY())/m_duration,
				     (z - getBody().getPositionZ())/m_duration);

		m_endTime = endTime;

		m_delta.set(buffer.readFloat(), buffer.readFloat(), buffer.readFloat());

		m_pitchDelta = (buffer.readFloat() - getBody().getRotation())/m_duration;
		// Yaw and roll are taken relative to the smoothed pitch and tilt.
		m_yawDelta   = (buffer.readFloat() - getBody().getSmoothedPitch())/m_duration;
		m_rollDelta  = (buffer.readFloat() - getBody().getSmoothedTilt())/m_duration;

		getBody().setScroll(buffer.readFloat());
		getBody().setSpin(buffer.readFloat());
		getBody().updateTouch(buffer.readFloat(), buffer.readFloat());

		m_interpolating   = true;
		m_keyFrameApplied = true;

		// m_endTime is reset here, so the next frame again computes its end as 0.25.
		m_endTime = 0.0f;
	}

	public final void applyFriction(float gameSpeed)
	{
	}

	public final void recenterSteer()
	{
	}

	public final void updatePhysics(float gameSpeed)
	{
		if (!m_interpolating)
		{
		    super.updatePhysics(gameSpeed);
		    m_keyFrameApplied = false;
		    return;
		}

		stepDone = false;

		bodyPosition.add(m_delta2.getX() * gameSpeed,
		               m_delta2.getY() * gameSpeed,
		 	           m_delta2.getZ() * gameSpeed);

		m_transTime += gameSpeed;

		velocity.set(m_delta.getX(), m_delta.getY(), m_delta.getZ());

		// Interpolation stops after the duration is passed, and the base physics resume on the
		// next step.
		if (m_transTime > m_duration)
		{
			m_interpolating = false;
		}
	}

	public final void postPhysics(float gameSpeed)
	{
		if (m_keyFrameApplied == false)
		{
			super.postPhysics(gameSpeed);
			return;
		}

		// The time in air is cleared both before and after the updates.
		airTime = 0.0f;

		body.setVelocity(velocity.getX(), velocity.getY(), velocity.getZ());
		body.moveTo(bodyPosition.getX(), bodyPosition.getY(), bodyPosition.getZ(), true);

		body.addTilt(m_rollDelta * gameSpeed);
		body.addTargetPitch(m_yawDelta * gameSpeed);
		body.addRotation(m_pitchDelta * gameSpeed);

		body.clearScrollLimit();

		airTime = 0.0f;

		// The keyframe is held until the same duration ends, matching updatePhysics.
		if (m_transTime > m_duration)
		{
			m_keyFrameApplied = false;
		}
	}

	/**
	 * Syncing to the body position ends any keyframe in progress.
	 */
	public final void syncBodyPosition()
	{
		super.syncBodyPosition();
		m_interpolating   = false;
		m_keyFrameApplied = false;
	}
}
