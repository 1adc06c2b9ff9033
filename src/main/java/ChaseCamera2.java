/**
 * Follows a moving body with a camera each frame. update reads the MotionState's rotation,
 * position, scale and smoothed pitch, and eases heading, height, distance, pitch and slope toward
 * their goals. It then turns pitch, tilt and heading into a direction vector that places the
 * camera, and fills the inherited transform and frustum. zoomIn and zoomOut only set goal values
 * that later update calls approach. resetTransform, run by the constructor, restores the starting
 * height, pitch and distance and clears direction.
 */
public final class ChaseCamera2 
	extends SceneNode {

	private float zoom;			// base camera follow distance
	/**
	 * Seconds; the heading closes its gap to the body's rotation at gap/headingDelay degrees per
	 * second.
	 */
	private float headingDelay;
	private float maxHeadingLag;
	private float pitchBias;
	private float pitchFactor;
	private float maxPitch;
	/**
	 * Goal for zoom, set by zoomIn and zoomOut and approached in update.
	 */
	private float targetZoom;
	/**
	 * Goal that update moves targetHeight to, set by zoomIn and zoomOut.
	 */
	private float finalHeight;

	/**
	 * Reused each update: reset to (0,1,0), then rotated by pitch minus tilt about X and by
	 * heading about Z to give the camera's offset from the body.
	 */
	private Vector3 direction;
	/**
	 * Degrees, following the body's smoothed pitch at 10 degrees per second; tilt is its negation.
	 */
	private float slope;
	private float tilt;
	/**
	 * False until the first pitch ramp reaches maxPitch; after that, pitch is derived from
	 * distance.
	 */
	private boolean pitchSettled;

	public ChaseCamera2() {
		zoom = 3.5f;
		headingDelay = 0.15f;
		maxHeadingLag = 55f;
		pitchBias = -40f;
		pitchFactor = 20f;
		maxPitch = -20f;
		targetZoom = 2f;
		finalHeight = -1.9f;
		direction = null;
		slope = 0;
		tilt = 0;
		pitchSettled = false;

		// Overwritten with 10 by resetTransform below.
		distance = 1.9f;
		// Created before resetTransform, which calls direction.set on it.
		direction = new Vector3(0.0F, 0.0F, 0.0F);
		resetTransform();
	}

	/**
	 * Only goals change here; update moves zoom and targetHeight toward them over later frames.
	 */
	public final void zoomIn() {
		targetZoom = 3.5f;
		finalHeight = -1.3f;
	}

	public final void zoomOut() {
		// Unlike zoomIn, zoom and targetHeight are set directly, so the change shows on the next
		// update.
		zoom = 2.0f;
		targetHeight = -1.9f;
		targetZoom = 2.0f;
		finalHeight = -1.9f;
	}

	public final void resetTransform() {
		super.resetTransform();
		targetHeight = -1.3f;
		height = -2.0f;
		pitch = -15f;
		pitchSettled = false;

		distance = 10.0f;
		
		direction.set(0.0F, 0.0F, 0.0F);
	}

	public final void update(MotionState carBody, float tpf) {
		if (targetZoom != zoom) {
			// Zoom only grows here: when the target is below, one step overshoots and is clamped,
			// so zoom snaps down at once.
			zoom += tpf * 200f;
			if (zoom > targetZoom) {
				zoom = targetZoom;
			}
		}
		
		// Same for the height target, rising at 0.5 per second.
		if (finalHeight != targetHeight) {
			targetHeight += tpf / 2;
			if (targetHeight > finalHeight) {
				targetHeight = finalHeight;
			}
		}
		
		float rotation = carBody.getRotationDegrees();
		
		// Heading eases toward the car's rotation with a 0.15 s time constant: 30 degrees apart at
		// tpf 0.05 closes 10 degrees. It never lags by more than maxHeadingLag degrees.
		if (heading < rotation) {
			heading += tpf * ((rotation - heading) / headingDelay);
			if (heading > rotation) {
				heading = rotation;
			}
			if (rotation - heading > maxHeadingLag) {
				heading = rotation - maxHeadingLag;
			}
		} else if (heading > rotation) {
			heading -= tpf * ((heading - rotation) / headingDelay);
			if (heading < rotation) {
				heading = rotation;
			}
			if (heading - rotation > maxHeadingLag) {
				heading = rotation + maxHeadingLag;
			}
		}
    	
    	// Frames longer than 0.5 s keep the eased heading, zoom and height target but leave the
    	// camera transform as it was.
    	if (tpf > 0.5) {
    		return;
    	}
    	
    	transform.setIdentity();
        direction.set(0.0F, 1.0F, 0.0F);
        
    	// Height drops quickly toward its target and rises at a fifth of that rate.
    	if (height > targetHeight) {
    		height -= (height - targetHeight + 1) * tpf;
    		if (height < targetHeight) {
    			height = targetHeight;
    		}
    	} 
    	else if (height < targetHeight) {
    		// E.g. height -2.0, target -1.3 and tpf 0.1: it rises (0.7 + 1) * 0.1 * 0.2 = 0.034.
    		height += (targetHeight - height + 1) * tpf * 0.2f;
    		if (height > targetHeight) {
    			height = targetHeight;
    		}
    	}
    	
        float cameraZoom = this.zoom;
        
        if (carBody.getScale() > 0.0f) {
        	cameraZoom += 0.25f * (Math.abs(carBody.getScale()));
        }

       	// Distance grows toward cameraZoom at twice the gap per second and shrinks at half the
       	// gap; from 10 toward 3.5 at tpf 0.1 it moves to 9.675.
       	if (distance < cameraZoom) {
       		distance = distance + ((cameraZoom - distance)*2) * tpf;
        } else if (distance > cameraZoom) {
        	distance = distance + ((cameraZoom - distance)*0.5f) * tpf;
        }

        if (pitchSettled) {
	        // Capped at maxPitch, so pitch goes below -20 only when distance is more than 3 under
	        // zoom; e.g. 3.1 under gives 40 - 62 = -22.
	        pitch = -pitchBias + (pitchFactor * (distance - this.zoom));
	        if (pitch > maxPitch) {
	        	pitch = maxPitch;
	        }
        } else {
        	// From the reset value of -15, the first step already exceeds maxPitch, so the ramp
        	// settles on the first full update.
        	pitch = pitch + (60f*tpf);
        	if (pitch > maxPitch) {
        		pitch = maxPitch;
            	pitchSettled = true;
        	}
        }
        
        // Radians to degrees; the tilt follows the smoothed pitch at 10 degrees per second.
        float targetSlope = -carBody.getSmoothedPitch() * 57.295776F;
        
        if (slope > targetSlope) {
        	slope -= 10 * tpf;
        	if (slope < targetSlope) {
        		slope = targetSlope;
        	}
        } else if (slope < targetSlope){
        	slope += 10 * tpf;
        	if (slope > targetSlope) {
        		slope = targetSlope;
        	}
        }

       	tilt = -slope;
        direction.rotateX(pitch - tilt);
        direction.rotateZ(heading);
        // Y is subtracted and height is added to Z; tilt/50 stretches the distance with the slope.
        position[0] = carBody.getPositionX() + (distance + tilt / 50f) * direction.getX();
        position[1] = carBody.getPositionY() - (distance + tilt / 50f) * direction.getY();
        position[2] = carBody.getPositionZ() + (distance + tilt / 50f) * direction.getZ() + height;
        
        transform.postTranslate(position[0], position[1], position[2]);
        
        // The frustum gets the camera position and the negated heading; the rotations below use
        // the same heading, pitch and tilt.
        frustum.setView(position, -heading, 0.0F);
        transform.postRotate(180.0f - heading, 0.0F, 0.0F, 1.0F);
        transform.postRotate(270.0f + pitch - tilt, 1.0F, 0.0F, 0.0F);
        transform.postRotate(GameState.getRotationAngle(), 0.0F, 0.0F, 1.0F);
    }
	
	/**
	 * Combined angle, matching the X rotation applied to the direction vector.
	 */
	public final float getPitch() {
		return pitch - tilt;
	}
	
	public final float getDistance() {
		return distance;
	}
}
