/*
 * Loads a text-headed mesh resource into an M3G Mesh with per-triangle hit tests and a table of
 * transformed vertex coordinates. The public constructor picks an Appearance from the path and
 * passes it to the private constructor, which parses the file and builds the mesh. If the static
 * hasReflection flag is set before construction, a companion "_r" file supplies a second texture
 * coordinate set and the reflection texture is bound to texture unit 1. The private constructor
 * clears hasReflection on success and on failure, so each model that needs the reflection layer
 * must set it again.
 */
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.m3g.Appearance;
import javax.microedition.m3g.Mesh;
import javax.microedition.m3g.TriangleStripArray;
import javax.microedition.m3g.VertexArray;
import javax.microedition.m3g.VertexBuffer;

public final class CarModel extends Model {
   /**
    * Scale and bias for the reflection texture coordinates, read by loadReflectionCoords from the
    * companion file's header; they stay 0 when no reflection is loaded.
    */
   private float texOffsetU;
   private float texOffsetV;
   public static boolean hasReflection = false;
   private TriangleHitTest[] triangles = null;
   /**
    * Holds every position component after the same transform as the hit triangles, so vertex v's
    * components sit at 3v, 3v+1 and 3v+2.
    */
   private float[] heights = null;
   private float scale;
   private float offset;
   /**
    * Divisor applied to position scale and bias; the constructor sets it to 1.0, so it leaves
    * values unchanged.
    */
   private float unit;

   public CarModel(TextureCache textures, String modelPath, String texturePath, int textureMode, boolean flag, boolean secondFlag) {
      // Paths containing "za" or "zc", or equal to "/models/ps" or "/models/z" (compareTo is 0
      // only on an exact match), get makeAppearanceWithCulling; every other path gets
      // makeTexturedAppearance.
      this(modelPath, modelPath.indexOf("za") < 0 && modelPath.indexOf("zc") < 0 && modelPath.indexOf("zc") < 0 && modelPath.compareTo("/models/ps") != 0 && modelPath.compareTo("/models/z") != 0?makeTexturedAppearance(textures, texturePath, textureMode, false):makeAppearanceWithCulling(textures, texturePath, false, GameState.vibrationOn, 162), false);
   }

   private CarModel(String path, Appearance appearance, boolean reserved) {
      try {
         InputStream in;
         StreamReader.readLine(in = ResourceArchive.open(path));
         StreamReader.readLine(in);
         StreamReader.readLine(in);
         this.scale = Float.valueOf(StreamReader.readLine(in));
         StreamReader.readLine(in);
         this.offset = Float.valueOf(StreamReader.readLine(in));
         StreamReader.readLine(in);
         float texScale = Float.valueOf(StreamReader.readLine(in));
         StreamReader.readLine(in);
         float texBias = Float.valueOf(StreamReader.readLine(in));
         // Each vertex record is five ints (x, y, z, u, v), each truncated to a signed byte.
         short vertexCount = (short)StreamReader.readInt(in);
         byte[] positions = new byte[vertexCount * 3];
         byte[] texCoords = new byte[vertexCount << 1];

         int count;
         for(count = 0; count < vertexCount; ++count) {
            positions[count * 3] = (byte)StreamReader.readInt(in);
            positions[count * 3 + 1] = (byte)StreamReader.readInt(in);
            positions[count * 3 + 2] = (byte)StreamReader.readInt(in);
            texCoords[count << 1] = (byte)StreamReader.readInt(in);
            texCoords[(count << 1) + 1] = (byte)StreamReader.readInt(in);
         }

         count = (short)StreamReader.readInt(in);
         int[] stripLengths = new int[count];

         for(count = 0; count < stripLengths.length; ++count) {
            stripLengths[count] = StreamReader.readInt(in);
         }

         // The index count is stored as two ints, high then low byte; for example 1 and 44 give
         // 256 + 44 = 300 indices.
         count = StreamReader.readInt(in);
         int index = StreamReader.readInt(in);
         int[] indices = new int[(count << 8) + index];

         for(index = 0; index < indices.length; ++index) {
            indices[index] = StreamReader.readInt(in);
         }

         in.close();
         // Two byte components per texture coordinate, matching texCoords.
         VertexArray texArray;
         (texArray = new VertexArray(vertexCount, 2, 1)).set(0, vertexCount, texCoords);
         VertexArray reflectionArray = null;
         if(hasReflection) {
            // loadReflectionCoords writes into the same texCoords array that was passed to
            // texArray just above, and returns null if reading fails.
            byte[] reflectionCoords = this.loadReflectionCoords(path + "_r", texCoords);
            (reflectionArray = new VertexArray(vertexCount, 2, 1)).set(0, vertexCount, reflectionCoords);
         }

         VertexBuffer buffer = new VertexBuffer();
         // Adding 128 × scale to the bias makes signed bytes act as unsigned ones: a stored byte b
         // maps to (b + 128) × scale + bias. With texScale 0.01 and texBias 0, b = -128 gives 0
         // and b = 127 gives 2.55.
         float[] texBiasArray = new float[]{texScale * 128.0F + texBias, texScale * 128.0F + texBias};
         this.unit = 1.0F;
         // The same unsigned shift is applied to each position axis; all three use the same scale
         // and offset.
         float[] bias = new float[]{(this.scale * 128.0F + this.offset) / this.unit, (this.scale * 128.0F + this.offset) / this.unit, (this.scale * 128.0F + this.offset) / this.unit};
         buffer.setTexCoords(0, texArray, texScale, texBiasArray);
         VertexArray positionArray;
         (positionArray = new VertexArray(vertexCount, 3, 1)).set(0, vertexCount, positions);
         buffer.setPositions(positionArray, this.scale / this.unit, bias);
         TriangleStripArray strips = new TriangleStripArray(indices, stripLengths);
         this.mesh = new Mesh(buffer, strips, null);
         // With no Material, M3G disables lighting for this appearance.
         appearance.setMaterial(null);
         float[] reflectionBias;
         if(hasReflection) {
            // The reflection set uses texOffsetU as scale and texOffsetV as bias, with the same
            // 128 shift as the base set.
            reflectionBias = new float[]{128.0F * this.texOffsetU + this.texOffsetV, 128.0F * this.texOffsetU + this.texOffsetV};
            buffer.setTexCoords(1, reflectionArray, this.texOffsetU, reflectionBias);
            this.reflectionTexture = Assets.textures.getTexture("/tex/r.png", false);
            appearance.setTexture(1, this.reflectionTexture);
         }

         hasReflection = false;
         this.mesh.setAppearance(0, appearance);
         this.texture = appearance.getTexture(0);
         // A match only counts after index 0 because indexOf must be greater than 0. Paths with
         // "bonus" or "lights" get 2.5; otherwise the tests for rally, fashion, cool, suv and cx
         // are tried in that order, and a path that matches none keeps its existing scale.
         if(path.indexOf("bonus") <= 0 && path.indexOf("lights") <= 0) {
            if(path.indexOf("rally") > 0) {
               this.setScale(0.96F, 0.96F, 0.9F);
            } else if(path.indexOf("fashion") > 0) {
               this.setScale(0.95F, 0.95F, 0.95F);
            } else if(path.indexOf("cool") > 0) {
               this.setScale(0.86F, 0.86F, 0.86F);
            } else if(path.indexOf("suv") > 0) {
               this.setScale(0.95F, 0.95F, 0.95F);
            } else if(path.indexOf("cx") > 0 || path.indexOf("bonus") > 0 || path.indexOf("lights") > 0) {
               this.setScale(2.0F, 2.0F, 2.0F);
            }
         } else {
            this.setScale(2.5F, 2.5F, 2.5F);
         }

         // collision triangles, mapped into a halved, shifted model space
         this.triangles = new TriangleHitTest[indices.length / 3];

         // Indices are read in consecutive triples. Each corner's x and y are shifted by 1 and
         // halved, while z is only halved; for example, a transformed x of 0.5 becomes 0.75.
         for(index = 0; index < this.triangles.length; ++index) {
            int v0 = indices[index * 3];
            int v1 = indices[index * 3 + 1];
            int v2 = indices[index * 3 + 2];
            this.triangles[index] = new TriangleHitTest((positions[v0 * 3] * this.scale / this.unit + bias[0] + 1.0F) / 2.0F, (positions[v0 * 3 + 1] * this.scale / this.unit + bias[0] + 1.0F) / 2.0F, (positions[v0 * 3 + 2] * this.scale / this.unit + bias[0]) / 2.0F, (positions[v1 * 3] * this.scale / this.unit + bias[0] + 1.0F) / 2.0F, (positions[v1 * 3 + 1] * this.scale / this.unit + bias[0] + 1.0F) / 2.0F, (positions[v1 * 3 + 2] * this.scale / this.unit + bias[0]) / 2.0F, (positions[v2 * 3] * this.scale / this.unit + bias[0] + 1.0F) / 2.0F, (positions[v2 * 3 + 1] * this.scale / this.unit + bias[0] + 1.0F) / 2.0F, (positions[v2 * 3 + 2] * this.scale / this.unit + bias[0]) / 2.0F);
         }

         this.heights = new float[positions.length];

         for(index = 0; index < this.heights.length; ++index) {
            // Unlike the triangle corners, every component here, z included, gets the +1 before
            // halving.
            this.heights[index] = (positions[index] * this.scale / this.unit + bias[0] + 1.0F) / 2.0F;
         }
      } catch (IOException e) {
         // A read failure leaves mesh, triangles and heights at whatever step the load had
         // reached.
         e.printStackTrace();
      } finally {
         hasReflection = false;
      }

   }

   /**
    * Reads the companion "_r" path with the same layout, keeping only texture coordinates and the
    * two reflection offsets.
    */
   private byte[] loadReflectionCoords(String path, byte[] coords) {
      try {
         InputStream in;
         StreamReader.readLine(in = ResourceArchive.open(path));
         StreamReader.readLine(in);
         StreamReader.readLine(in);
         // The companion file's scale and offset are parsed and discarded; only its texture scale
         // and bias are kept.
         Float.valueOf(StreamReader.readLine(in)).floatValue();
         StreamReader.readLine(in);
         Float.valueOf(StreamReader.readLine(in)).floatValue();
         StreamReader.readLine(in);
         this.texOffsetU = Float.valueOf(StreamReader.readLine(in));
         StreamReader.readLine(in);
         this.texOffsetV = Float.valueOf(StreamReader.readLine(in));
         short vertexCount = (short)StreamReader.readInt(in);

         int slot;
         // The vertex count comes from the companion file, so it must not exceed the main file's
         // count, because coords is sized from the main file.
         for(int i = 0; i < vertexCount; ++i) {
            StreamReader.readInt(in);
            StreamReader.readInt(in);
            StreamReader.readInt(in);
            byte u = (byte)StreamReader.readInt(in);
            byte v = (byte)StreamReader.readInt(in);
            coords[slot = i << 1] = u;
            coords[slot + 1] = v;
         }

         in.close();
         return coords;
      } catch (IOException e) {
         // On failure the caller gets null instead of coordinates.
         System.out.println(e.getMessage());
         return null;
      }
   }
}
