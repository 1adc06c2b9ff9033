import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Plays this player from timestamped keyframes read off a stream instead of its own physics.
 * readState turns each newer keyframe into per-second rates towards the target position and
 * angles, updatePhysics advances the position by those rates, and postPhysics pushes position,
 * velocity and angle steps into the body. While no keyframe is running both fall back to
 * SantaPlayer, and syncBodyPosition stops any running one.
 */
public final class KeyframePlayer extends SantaPlayer
{
	private Vector3 m_velocity = null;
	private float   m_rotationDelta = 0.0f;
	private float   m_pitchDelta   = 0.0f;
	private float   m_rollDelta  = 0.0f;

	private boolean m_interpolating   = false;
	private boolean m_keyFrameApplied = false;

	private long    m_lastRead;

	private Vector3 m_positionRate = null;

	private float   m_endTime  = 0.0f;
	private float   m_duration = 0.0f;
	private float   m_transTime = 0.0f;

	public KeyframePlayer(TextureCache cache, InputStream input, int playerIndex, TileGrid grid, int slot)
	{
		super(cache, input, playerIndex, grid, slot);
		m_velocity = new Vector3(0, 0, 0);
		m_positionRate = new Vector3(0, 0, 0);
	}

	public final void readState(DataInputStream stream)
		throws IOException
	{
		// m_endTime is 0 here on every call, since it starts at 0 and is reset at the end, so each
		// keyframe is spread over 0.25 seconds.
		float endTime =  m_endTime + 1.0f/4.0f;

		long currentTime = stream.readLong();
		// Keyframes whose timestamp is not newer than the last accepted one are skipped before
		// anything else is read.
		if (currentTime <= m_lastRead)
		{
			return;
		}
		m_lastRead = currentTime;

		m_duration = endTime - m_endTime;
		m_transTime = 0;

		float x = stream.readFloat();
		float y = stream.readFloat();
		float z = stream.readFloat();

		GameView.scale = y;

		// Example: a target x of 10 with the body at 8 gives a rate of 8 per second, reaching 10
		// after 0.25 seconds of updates.
		m_positionRate.set((x - getBody().getPositionX())/m_duration,
					 (y - getBody().getPositionY())/m_duration,
				     (z - getBody().getPositionZ())/m_duration);

		m_endTime = endTime;

		// The fields after the position come in this fixed order: velocity, rotation, pitch, tilt,
		// scroll, spin and two touch values.
		m_velocity.set(stream.readFloat(), stream.readFloat(), stream.readFloat());

		m_rotationDelta = (stream.readFloat() - getBody().getRotation())/m_duration;
		// Pitch and roll are taken relative to the smoothed pitch and tilt.
		m_pitchDelta   = (stream.readFloat() - getBody().getSmoothedPitch())/m_duration;
		m_rollDelta  = (stream.readFloat() - getBody().getSmoothedTilt())/m_duration;

		getBody().setScroll(stream.readFloat());
		getBody().setSpin(stream.readFloat());
		getBody().updateTouch(stream.readFloat(), stream.readFloat());

		m_interpolating   = true;
		m_keyFrameApplied = true;

		m_endTime = 0.0f;
	}

	public final void applyFriction(float delta)
	{
	}

	public final void recenterSteer()
	{
	}

	public final void updatePhysics(float delta)
	{
		if (!m_interpolating)
		{
		    super.updatePhysics(delta);
		    // Clearing the flag here makes postPhysics also take the superclass path in this
		    // frame.
		    m_keyFrameApplied = false;
		    return;
		}

		stepDone = false;

		bodyPosition.add(m_positionRate.getX() * delta,
		               m_positionRate.getY() * delta,
		 	           m_positionRate.getZ() * delta);

		m_transTime += delta;

		velocity.set(m_velocity.getX(), m_velocity.getY(), m_velocity.getZ());

		if (m_transTime > m_duration)
		{
			// Interpolation ends once accumulated time passes the duration, so the next frame
			// returns to SantaPlayer physics.
			m_interpolating = false;
		}
	}

	public final void postPhysics(float delta)
	{
		if (m_keyFrameApplied == false)
		{
			super.postPhysics(delta);
			return;
		}

		airTime = 0.0f;

		body.setVelocity(velocity.getX(), velocity.getY(), velocity.getZ());
		body.moveTo(bodyPosition.getX(), bodyPosition.getY(), bodyPosition.getZ(), true);

		body.addTilt(m_rollDelta * delta);
		body.addTargetPitch(m_pitchDelta * delta);
		body.addRotation(m_rotationDelta * delta);

		body.clearScrollLimit();

		airTime = 0.0f;

		if (m_transTime > m_duration)
		{
			m_keyFrameApplied = false;
		}
	}

	public final void syncBodyPosition()
	{
		super.syncBodyPosition();
		m_interpolating   = false;
		m_keyFrameApplied = false;
	}
}
