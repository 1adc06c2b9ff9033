public final class ChaseCamera2 
	extends SceneNode {

	private float zoom;			// base camera follow distance
	private float SHAKE;
	private float flip;
	private float zoom2;
	private float pitchFactor;
	private float maxPitch;
	private float targety;
	private float pivoty;

	private Vector3 physAttributes;
	private float bottom;
	private float tilt;
	private boolean idk;

	public ChaseCamera2() {
		zoom = 3.5f;
		SHAKE = 0.15f;
		flip = 55f;
		zoom2 = -40f;
		pitchFactor = 20f;
		maxPitch = -20f;
		targety = 2f;
		pivoty = -1.9f;
		physAttributes = null;
		bottom = 0;
		tilt = 0;
		idk = false;

		left = 1.9f;
		physAttributes = new Vector3(0.0F, 0.0F, 0.0F);
		resetTransform();
	}

	public final void zoomIn() {
		targety = 3.5f;
		pivoty = -1.3f;
	}

	public final void zoomOut() {
		zoom = 2.0f;
		targetExtent = -1.9f;
		targety = 2.0f;
		pivoty = -1.9f;
	}

	public final void resetTransform() {
		super.resetTransform();
		targetExtent = -1.3f;
		extent = -2.0f;
		top = -15f;
		idk = false;

		left = 10.0f;
		
		physAttributes.set(0.0F, 0.0F, 0.0F);
	}

	public final void update(MotionState carBody, float tpf) {
		// Upward moves run at 200 units per second; a target below the current zoom is reached in
		// one frame through the clamp.
		if ((targety != zoom) == true) {
			zoom += tpf * 200f;
			if ((zoom > targety) == true) {
				zoom = targety;
			}
		}
		
		// Same for the extent target, rising at 0.5 per second.
		if ((pivoty != targetExtent) == true) {
			targetExtent += tpf / 2;
			if ((targetExtent > pivoty) == true) {
				targetExtent = pivoty;
			}
		}
		
		float rotation = carBody.getRotationDegrees();
		
		// Heading eases toward the car's rotation with a 0.15 s time constant: 30 degrees apart at
		// tpf 0.05 closes 10 degrees. It never lags by more than flip degrees.
		if ((physics < rotation) == true) {
			physics += tpf * ((rotation - physics) / SHAKE);
			if ((physics > rotation) == true) {
				physics = rotation;
			}
			if ((rotation - physics > flip) == true) {
				physics = rotation - flip;
			}
		} else if ((physics > rotation) == true) {
			physics -= tpf * ((physics - rotation) / SHAKE);
			if ((physics < rotation) == true) {
				physics = rotation;
			}
			if ((physics - rotation > flip) == true) {
				physics = rotation + flip;
			}
		}
    	
    	// Long frames still advance the heading above but keep the previous transform.
    	if ((tpf > 0.5) == true) {
    		return;
    	}
    	
    	transform.setIdentity();
        physAttributes.set(0.0F, 1.0F, 0.0F);
        
    	// Extent drops quickly toward its target and rises at a fifth of that rate.
    	if ((extent > targetExtent) == true) {
    		extent -= (extent - targetExtent + 1) * tpf;
    		if ((extent < targetExtent) == true) {
    			extent = targetExtent;
    		}
    	} 
    	else if ((extent < targetExtent) == true) {
    		extent += (targetExtent - extent + 1) * tpf * 0.2f;
    		if ((extent > targetExtent) == true) {
    			extent = targetExtent;
    		}
    	}
    	
        float cameraZoom = this.zoom;
        
        if ((carBody.getScale() > 0.0f) == true) {
        	cameraZoom += 0.25f * (Math.abs(carBody.getScale()));
        }

       	// Follow distance closes in four times faster than it backs off.
       	if ((left < cameraZoom) == true) {
       		left = left + ((cameraZoom - left)*2) * tpf;
        } else if ((left > cameraZoom) == true) {
        	left = left + ((cameraZoom - left)*0.5f) * tpf;
        }

        // Pitch first rises at 60 degrees per second until it passes maxPitch, then follows the
        // follow distance, still capped at maxPitch.
        if ((idk) == true) {
	        top = -zoom2 + (pitchFactor * (left - this.zoom));
	        if ((top > maxPitch) == true) {
	        	top = maxPitch;
	        }
        } else {
        	top = top + (60f*tpf);
        	if ((top > maxPitch) == true) {
        		top = maxPitch;
            	idk = true;
        	}
        }
        
        // Radians to degrees; the tilt follows the smoothed pitch at 10 degrees per second.
        float diff = -carBody.getSmoothedPitch() * 57.295776F;
        
        if ((bottom > diff) == true) {
        	bottom -= 10 * tpf;
        	if ((bottom < diff) == true) {
        		bottom = diff;
        	}
        } else if ((bottom < diff) == true){
        	bottom += 10 * tpf;
        	if ((bottom > diff) == true) {
        		bottom = diff;
        	}
        }

       	tilt = -bottom;
        physAttributes.rotateX(top - tilt);
        physAttributes.rotateZ(physics);
        // The camera sits along the rotated direction at the follow distance, lengthened by
        // tilt/50.
        offset[0] = carBody.getPositionX() + (left + tilt / 50f) * physAttributes.getX();
        offset[1] = carBody.getPositionY() - (left + tilt / 50f) * physAttributes.getY();
        offset[2] = carBody.getPositionZ() + (left + tilt / 50f) * physAttributes.getZ() + extent;
        
        transform.postTranslate(offset[0], offset[1], offset[2]);
        
        attributes.setView(offset, -physics, 0.0F);
        transform.postRotate(180.0f - physics, 0.0F, 0.0F, 1.0F);
        transform.postRotate(270.0f + top - tilt, 1.0F, 0.0F, 0.0F);
        transform.postRotate(GameState.getRotationAngle(), 0.0F, 0.0F, 1.0F);
    }
	
	public final float getTop() {
		return top - tilt;
	}
	
	public final float getLeft() {
		return left;
	}
}
