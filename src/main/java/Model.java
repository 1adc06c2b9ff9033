/*
 * Builds M3G appearances from a texture cache and keeps one mesh's placement as three separate
 * transforms. The static factory chain passes GameState.vibrationOn on as the depth-write flag and
 * GameState.cullMode as the culling value, then assembles polygon, texture and compositing
 * settings. Instances hold translation, rotation and scale apart, so each can be reset on its own.
 * getCombinedTransform joins them on demand. The mesh field starts null and must be assigned
 * before setAlpha or setTexture is called, since both dereference it.
 */
import javax.microedition.m3g.Appearance;
import javax.microedition.m3g.CompositingMode;
import javax.microedition.m3g.Mesh;
import javax.microedition.m3g.PolygonMode;
import javax.microedition.m3g.Texture2D;
import javax.microedition.m3g.Transform;

public class Model {
	
	private Transform translation = null;
	private Transform rotation = null;
	private Transform scale = null;
	protected Mesh mesh = null;
	public Texture2D texture = null;
	public Texture2D reflectionTexture = null;
	/**
	 * One shared Transform is rebuilt and returned by every getCombinedTransform call, so a caller
	 * that keeps it sees the next rebuild.
	 */
	private Transform combinedTransform = new Transform();
	
	public static Appearance makeTexturedAppearance(TextureCache textureCache, String key, int culling, boolean blend){
		return makeAppearanceDepth(textureCache, key, culling, blend, GameState.vibrationOn);
	}
	
	public static Appearance makeAppearanceDepth(TextureCache textureCache, String key, int culling, boolean blend, boolean depthWrite){
		return makeAppearanceWithCulling(textureCache, key, blend, depthWrite, GameState.cullMode);
	}
	
	public static Appearance makeAppearanceWithCulling(TextureCache textureCache, String key, boolean blend, boolean depthWrite, int culling){
		
		Appearance appearance = new Appearance();
		
		PolygonMode pm = new PolygonMode();
		pm.setLocalCameraLightingEnable(false);
		pm.setShading(PolygonMode.SHADE_SMOOTH);
		pm.setTwoSidedLightingEnable(false);
		pm.setCulling(culling);
		pm.setPerspectiveCorrectionEnable(GameState.perspectiveCorrection);
		
		// Blending is only kept for "ts4"/"ts2" textures in fullscreen mode
		if((key.indexOf("ts4") <= 0 && key.indexOf("ts2") <= 0) || !GameState.getFullscreen())
		{
			// The indexOf tests need a match past the first character, so a key that starts with
			// "ts4" or "ts2" (indexOf 0) still loses blending.
			blend = false;
		}
		
		appearance.setPolygonMode(pm);
		// The texture is requested with the adjusted blend flag, so non-matching keys always ask
		// the cache for the non-blended variant.
		appearance.setTexture(0, textureCache.getTexture(key, blend));
		
		CompositingMode compositing = new CompositingMode();
		
		// In fullscreen every appearance ends with ALPHA blending and alpha writes on, whatever
		// blend is; otherwise the CompositingMode keeps M3G defaults.
		if(GameState.getFullscreen())
		{
			if(blend)
			{
				compositing.setBlending(CompositingMode.ALPHA);
			}
			
			 compositing.setBlending(CompositingMode.ALPHA);
			 compositing.setAlphaWriteEnable(true);
		}
		
		// A false depthWrite turns off both depth writing and depth testing.
		if(!depthWrite)
		{
			compositing.setDepthWriteEnable(false);
			compositing.setDepthTestEnable(false);
		}
		
		appearance.setCompositingMode(compositing);
		
		return appearance;
	}

	
	
	
	/**
	 * All three parts start as identity, so getCombinedTransform yields identity until a setter
	 * runs.
	 */
	public Model() {
		translation = new Transform();
		translation.setIdentity();
		
		rotation = new Transform();
		rotation.setIdentity();
		
		scale = new Transform();
		scale.setIdentity();
	}


	public final void setAlpha(float alpha) {
		mesh.setAlphaFactor(alpha);
	}


	public final void setTexture(String key) {
		mesh.getAppearance(0).setTexture(0, Assets.textures.getTexture(key, true));
	}
	
	/**
	 * Replaces the previous translation rather than adding to it.
	 */
	public final void setPosition( float x, float y, float z ) {
		translation.setIdentity();
		translation.postTranslate(x, y, z);
	}


	/**
	 * Starts a fresh rotation; further postRotate calls then accumulate on top of it.
	 */
	public final void rotate( float angle, float x, float y, float z ) {
		rotation.setIdentity();
		postRotate( angle, x, y, z );
	}


	public final void postRotate( float angle, float x, float y, float z ) {
		rotation.postRotate( angle, x, y, z );
	}

	public final void setScale( float sx, float sy, float sz ) {
		
		scale.setIdentity();		
		scale.postScale(sx,sy,sz);
	}


	public final Mesh getMesh() {
		return mesh;
	}
	
	/**
	 * Built as translation × rotation × scale, so vertices are scaled first, then rotated, then
	 * moved.
	 */
	public final Transform getCombinedTransform() {
		combinedTransform.setIdentity();
		
		combinedTransform.postMultiply(translation);
		combinedTransform.postMultiply(rotation);
		combinedTransform.postMultiply(scale);
		
		return combinedTransform;
	}	
}
