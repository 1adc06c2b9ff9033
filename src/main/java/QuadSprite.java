/*
 * Wraps a textured square as an M3G Mesh built from one four-vertex triangle strip. A constructor
 * turns an LCDUI image into an RGB or RGBA Image2D, or takes a ready Texture2D. buildMesh then
 * sets culling, depth testing, perspective correction and optional alpha blending in a single
 * Appearance. render draws the mesh through the Renderer3D's Graphics3D with the caller's
 * transform.
 */
import javax.microedition.lcdui.Image;
import javax.microedition.m3g.Appearance;
import javax.microedition.m3g.CompositingMode;
import javax.microedition.m3g.Image2D;
import javax.microedition.m3g.Mesh;
import javax.microedition.m3g.PolygonMode;
import javax.microedition.m3g.Texture2D;
import javax.microedition.m3g.Transform;
import javax.microedition.m3g.TriangleStripArray;
import javax.microedition.m3g.VertexArray;
import javax.microedition.m3g.VertexBuffer;

public final class QuadSprite {
   /**
    * Corners at (±1, ±1, -1) in strip order; setPositions scales them by 2, so the square spans ±2
    * at z = -2.
    */
   private static final short[] VERTICES = new short[]{1, 1, -1, -1, 1, -1, 1, -1, -1, -1, -1, -1};
   /**
    * Texture coordinates of 0 to 100, multiplied by the 0.01 scale in setTexCoords, cover the
    * texture from 0 to 1.
    */
   private static final short[] TEX_COORDS = new short[]{100, 0, 0, 0, 100, 100, 0, 100};
   private static final int[] STRIP_LENGTHS = new int[]{4};
   private Appearance appearance;
   private Texture2D texture;
   private Mesh mesh = null;
   private float scaleX = -10.0F;
   private float scaleY = -10.0F;

   public QuadSprite(Image image) {
      // The RGB format drops alpha. This constructor uses depth testing, back-face culling and
      // perspective correction.
      this.buildMesh(this.createTexture(new Image2D(Image2D.RGB, image)), true, false, true);
   }

   public QuadSprite(Image image, boolean depthTest, boolean doubleSided, boolean perspectiveCorrect) {
      this.buildMesh(this.createTexture(new Image2D(Image2D.RGBA, image)), depthTest, doubleSided, perspectiveCorrect);
   }

   public QuadSprite(Texture2D texture, boolean depthTest, boolean doubleSided) {
      this.buildMesh(texture, depthTest, doubleSided, true);
   }

   private void buildMesh(Texture2D texture, boolean depthTest, boolean doubleSided, boolean perspectiveCorrect) {
      VertexArray positions = new VertexArray(VERTICES.length / 3, 3, 2);
      positions.set(0, VERTICES.length / 3, VERTICES);
      VertexArray texCoords = new VertexArray(TEX_COORDS.length / 2, 2, 2);
      texCoords.set(0, TEX_COORDS.length / 2, TEX_COORDS);
      VertexBuffer buffer = new VertexBuffer();
      buffer.setPositions(positions, 2.0F, null);
      buffer.setTexCoords(0, texCoords, 0.01F, null);
      TriangleStripArray stripArray = new TriangleStripArray(0, STRIP_LENGTHS);
      this.mesh = new Mesh(buffer, stripArray, null);
      PolygonMode polygonMode = new PolygonMode();
      polygonMode.setShading(PolygonMode.SHADE_FLAT);
      if (doubleSided) {
         polygonMode.setCulling(PolygonMode.CULL_NONE);
      } else {
         polygonMode.setCulling(PolygonMode.CULL_BACK);
      }

      // Depth test and depth write are switched together, so a sprite that does not test depth
      // also does not hide later geometry.
      polygonMode.setPerspectiveCorrectionEnable(perspectiveCorrect);
      CompositingMode compositingMode = new CompositingMode();
      compositingMode.setDepthTestEnable(depthTest);
      compositingMode.setDepthWriteEnable(depthTest);
      // Alpha blending is applied only when double-sided and the fullscreen setting is on.
      if (doubleSided && GameState.getFullscreen()) {
         compositingMode.setBlending(CompositingMode.ALPHA);
      }

      this.appearance = new Appearance();
      this.appearance.setPolygonMode(polygonMode);
      this.appearance.setCompositingMode(compositingMode);
      this.appearance.setTexture(0, texture);
      this.mesh.setAppearance(0, this.appearance);
   }

   private Texture2D createTexture(Image2D image) {
      this.texture = new Texture2D(image);
      this.texture.setBlending(Texture2D.FUNC_REPLACE);
      // Repeats horizontally and clamps vertically; nearest-pixel sampling from the base level
      // only.
      this.texture.setWrapping(Texture2D.WRAP_REPEAT, Texture2D.WRAP_CLAMP);
      this.texture.setFiltering(Texture2D.FILTER_BASE_LEVEL, Texture2D.FILTER_NEAREST);
      return this.texture;
   }

   /**
    * scaleX and scaleY start at -10, which skips the scaling. When it is applied, postScale
    * changes the caller's Transform object itself.
    */
   public final void render(Renderer3D renderer, Transform transform) {
      renderer.resetTransform();
      if (this.scaleX > 0.0F) {
         transform.postScale(this.scaleX, this.scaleY, 1.0F);
      }

      renderer.getGraphics3D().render(this.mesh, transform);
   }

   /**
    * Unlike render, this neither resets the renderer's transform nor applies any scale.
    */
   public final void renderRaw(Renderer3D renderer, Transform transform) {
      renderer.getGraphics3D().render(this.mesh, transform);
   }
}
