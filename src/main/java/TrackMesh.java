/*
 * Builds a textured track mesh from a line-based resource and keeps collision data for it. The
 * public constructors only choose the Appearance. The private one parses a header of scale,
 * offset, texture scale and bias, then byte positions and texture coordinates, strip lengths and
 * indices, and builds an M3G Mesh. From the same bytes it precomputes hit-test triangles, a
 * normalized vertex copy and a height range for the getters. The static textureEnabled flag adds a
 * second texture layer to the next mesh built when GameView.mode exceeds 1, and it is false again
 * once a constructor finishes.
 */
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.m3g.Appearance;
import javax.microedition.m3g.Mesh;
import javax.microedition.m3g.TriangleStripArray;
import javax.microedition.m3g.VertexArray;
import javax.microedition.m3g.VertexBuffer;

public class TrackMesh extends Model {

    public final TriangleHitTest[] getTriangles() {
        return triangles;
    }

    private TriangleHitTest[] triangles = null;
    private float[] vertices = null;
    private int[] indices = null;
    private float heightRange = 0;

    public static boolean textureEnabled = false;

    public TrackMesh(TextureCache cache, String resourceName, String textureName) {
        this(resourceName, makeAppearanceDepth(cache, textureName, GameState.cullMode, false, true), false);
    }

    public TrackMesh(TextureCache cache, String resourceName, String textureName, int wrapMode, boolean appearanceFlag) {
        this(resourceName, makeTexturedAppearance(cache, textureName, wrapMode, appearanceFlag), false);
    }

    public TrackMesh(TextureCache cache, String resourceName, String textureName, int wrapMode, boolean appearanceFlag, boolean bakeZOffset) {
        // Names containing "za" or "zc", or equal to "/models/ps" or "/models/z", get the culling
        // appearance with GameState.vibrationOn and 162; every other name gets the plain textured
        // appearance.
        this(resourceName, (resourceName.indexOf("za") >= 0 || resourceName.indexOf("zc") >= 0 || resourceName.indexOf("zc") >= 0 || resourceName.compareTo("/models/ps") == 0 || resourceName.compareTo("/models/z") == 0) ? makeAppearanceWithCulling(cache, textureName, appearanceFlag, GameState.vibrationOn, 162) : makeTexturedAppearance(cache, textureName, wrapMode, appearanceFlag), bakeZOffset);
    }

    private TrackMesh(String resourceName, Appearance appearance, boolean bakeZOffset) {
        // Resource names may carry a trailing '!' marker
        if(resourceName.indexOf("!") > 0) {
            // Any '!' past the first character drops the last character, so the marker must be
            // last to be the character removed.
            resourceName = resourceName.substring(0, resourceName.length() - 1);
        }
        try {
            InputStream is = ResourceArchive.open(resourceName);
            // The header alternates lines: scale follows three skipped lines, and offset, texScale
            // and texBias each follow one skipped line.
            StreamReader.readLine(is);
            StreamReader.readLine(is);
            StreamReader.readLine(is);
            float scale = Float.valueOf(StreamReader.readLine(is));
            StreamReader.readLine(is);
            float offset = Float.valueOf(StreamReader.readLine(is));
            StreamReader.readLine(is);
            float texScale = Float.valueOf(StreamReader.readLine(is));
            StreamReader.readLine(is);
            float texBias = Float.valueOf(StreamReader.readLine(is));
            // Each vertex is five integers (X, Y, Z and two texture coordinates), each narrowed to
            // a byte.
            short vertexCount = (short)StreamReader.readInt(is);
            byte[] vertexData = new byte[vertexCount * 3];
            byte[] texCoordData = new byte[(vertexCount << 1)];
            float rawMinZ = 1000.0f;
            float maxZ = -1000.0f;
            for(int i=0;i<vertexCount;i++) {
                vertexData[i * 3] = (byte)StreamReader.readInt(is);
                vertexData[i * 3 + 1] = (byte)StreamReader.readInt(is);
                vertexData[i * 3 + 2] = (byte)StreamReader.readInt(is);
                texCoordData[i << 1] = (byte)StreamReader.readInt(is);
                texCoordData[(i << 1) + 1] = (byte)StreamReader.readInt(is);
            }
            short stripCount = (short)StreamReader.readInt(is);
            int[] stripLengths = new int[stripCount];
            for(int i=0;i<stripCount;i++) {
                stripLengths[i] = StreamReader.readInt(is);
            }
            int blockCount = StreamReader.readInt(is);
            // The index count arrives as a number of 256-index blocks plus a remainder: 2 blocks
            // and 10 give 522 indices.
            int[] indices = new int[(blockCount << 8) + StreamReader.readInt(is)];
            for(int i=0;i<indices.length;i++) {
                indices[i] = StreamReader.readInt(is);
            }
            is.close();
            VertexArray texCoordArray = new VertexArray(vertexCount, 2, 1);
            texCoordArray.set(0, vertexCount, texCoordData);
            // A GameView.mode of 1 or less turns the second texture layer off for this mesh.
            if(GameView.mode <= 1) {
                textureEnabled = false;
            }

            VertexBuffer vertexBuffer = new VertexBuffer();
            float texOffset = texScale * 128.0f + texBias;
            // A position byte b maps to b * scale + bias; with scale 0.01 and offset -1.0, bias is
            // 0.28 and b = 72 lands at 1.0. Texture coordinates use texScale and texBias the same
            // way.
            float bias = scale * 128.0f + offset;
            vertexBuffer.setTexCoords(0, texCoordArray, texScale, new float[]{texOffset, texOffset});
            for(int i=0;i<vertexCount;i++) {
                // Only vertices whose scaled Y lies outside the open range (-1, 1) count toward
                // the height extremes.
                if((vertexData[i * 3 + 1] * scale + bias <= -1.0f || vertexData[i * 3 + 1] * scale + bias >= 1.0f) && (vertexData[i * 3 + 2] * scale + bias) / 2.0f > maxZ) {
                    maxZ = (vertexData[i * 3 + 2] * scale + bias) / 2.0f;
                }
                if((vertexData[i * 3 + 1] * scale + bias <= -1.0f || vertexData[i * 3 + 1] * scale + bias >= 1.0f) && (vertexData[i * 3 + 2] * scale + bias) / 2.0f < rawMinZ) {
                    rawMinZ = (vertexData[i * 3 + 2] * scale + bias) / 2.0f;
                }
            }
            // Extremes within 0.01 of zero snap to 0. If no vertex qualifies, the ±1000 starting
            // values survive both passes and heightRange ends as -2000.
            float minZ = Math.abs(rawMinZ) < 0.01 ? 0.0f : rawMinZ;
            maxZ = Math.abs(maxZ) < 0.01 ? 0.0f : maxZ;
            heightRange = maxZ - minZ;
            // zShift is bias in byte units, truncated: bias 0.28 with scale 0.01 gives 28.
            byte zShift = (byte)(bias / scale);
            // Z bias applied to the vertex positions; zero when the offset is baked into the vertices
            float biasZ = bias;
            if(bakeZOffset) {
                for(int i=0;i<vertexCount;i++) {
                    // The byte addition wraps past 127, and Z values within 0.05 of zero after
                    // scaling snap to 0.
                    vertexData[i * 3 + 2] += zShift;
                    if(vertexData[i * 3 + 2] * scale > -0.05f && vertexData[i * 3 + 2] * scale < 0.05f) {
                        vertexData[i * 3 + 2] = 0;
                    }
                }
                biasZ = 0.0f;
            }
            VertexArray vertexArray = new VertexArray(vertexCount, 3, 1);
            vertexArray.set(0, vertexCount, vertexData);
            vertexBuffer.setPositions(vertexArray, scale, new float[]{bias, bias, biasZ});
            TriangleStripArray triangleStripArray = new TriangleStripArray(indices, stripLengths);
            this.mesh = new Mesh(vertexBuffer, triangleStripArray, null);
            // This clears the material on the Appearance object passed in.
            appearance.setMaterial(null);
            if(textureEnabled) {
                VertexArray texCoordArray2 = new VertexArray(vertexCount, 2, 1);
                byte[] texCoordData2 = new byte[vertexCount * 2];
                for(int i=0;i<vertexCount;i++) {
                    // The second layer maps X and Y from [-1, 1] to bytes 0 to 128, read back at
                    // 1/128. X = 0 gives 64, or 0.5, while exactly 1 gives 128, which the byte
                    // cast wraps to -128.
                    texCoordData2[i << 1] = (byte)((vertexData[i * 3] * scale + bias + 1.0f) / 2.0f * 128.0f);
                    texCoordData2[(i << 1) + 1] = (byte)((vertexData[i * 3 + 1] * scale + bias + 1.0f) / 2.0f * 128.0f);
                }
                texCoordArray2.set(0, vertexCount, texCoordData2);
                vertexBuffer.setTexCoords(1, texCoordArray2, 0.0078125f, null);
                texture = Assets.textures.getTexture("/tex/ts3.png", false);
                appearance.setTexture(1, texture);
            }
            textureEnabled = false;
            mesh.setAppearance(0, appearance);
            // Scales are picked by a substring found past index 0, first match only, so a name
            // with both "bonus" and "suv" gets 2.5.
            if(resourceName.indexOf("bonus") > 0) {
                setScale(2.5f, 2.5f, 2.5f);
            } else if(resourceName.indexOf("fashion") > 0) {
                setScale(0.95f, 0.95f, 0.95f);
            } else if(resourceName.indexOf("cool") > 0) {
                setScale(0.86f, 0.86f, 0.86f);
            } else if(resourceName.indexOf("suv") > 0) {
                setScale(0.95f, 0.95f, 0.95f);
            }
            // Indices are read as consecutive, non-overlapping triples; a remainder of one or two
            // indices makes no triangle.
            triangles = new TriangleHitTest[indices.length / 3];
            for(int i=0;i<triangles.length;i++) {
                int idx0 = indices[i * 3];
                int idx1 = indices[i * 3 + 1];
                int idx2 = indices[i * 3 + 2];
                // X and Y are mapped to [0,1] via (v+1)/2 and Z is halved without the +1, matching
                // the height-range scale; a baked Z already holds its bias.
                triangles[i] = new TriangleHitTest((vertexData[idx0 * 3] * scale + bias + 1.0f) / 2.0f, (vertexData[idx0 * 3 + 1] * scale + bias + 1.0f) / 2.0f, (vertexData[idx0 * 3 + 2] * scale + biasZ) / 2.0f, (vertexData[idx1 * 3] * scale + bias + 1.0f) / 2.0f, (vertexData[idx1 * 3 + 1] * scale + bias + 1.0f) / 2.0f, (vertexData[idx1 * 3 + 2] * scale + biasZ) / 2.0f, (vertexData[idx2 * 3] * scale + bias + 1.0f) / 2.0f, (vertexData[idx2 * 3 + 1] * scale + bias + 1.0f) / 2.0f, (vertexData[idx2 * 3 + 2] * scale + biasZ) / 2.0f);
            }
            for(int i=0;i<vertexCount;i++) {
                // This pass starts from the first pass's extremes, so it can only widen them. It
                // uses biasZ so that baked Z values are measured as stored.
                if((vertexData[i * 3 + 1] * scale + bias <= -1.0f || vertexData[i * 3 + 1] * scale + bias >= 1.0f) && (vertexData[i * 3 + 2] * scale + biasZ) / 2.0f > maxZ) {
                    maxZ = (vertexData[i * 3 + 2] * scale + biasZ) / 2.0f;
                }
                if((vertexData[i * 3 + 1] * scale + bias <= -1.0f || vertexData[i * 3 + 1] * scale + bias >= 1.0f) && (vertexData[i * 3 + 2] * scale + biasZ) / 2.0f < minZ) {
                    minZ = (vertexData[i * 3 + 2] * scale + biasZ) / 2.0f;
                }
            }
            heightRange = maxZ - minZ;
            this.vertices = new float[vertexData.length];
            for(int i=0;i<this.vertices.length;i++) {
                // All three components, Z included, use (v * scale + bias + 1) / 2, unlike the
                // triangles' Z.
                this.vertices[i] = (vertexData[i] * scale + bias + 1.0f) / 2.0f;
            }
            this.indices = indices;
        } catch(IOException ex) {
            // On a read failure the stack trace is printed, triangles, vertices and indices stay
            // null, and no mesh is assigned.
            ex.printStackTrace();
        } finally {
            textureEnabled = false;
        }
    }

    public final float[] getVertices() {
        return vertices;
    }

    public final int[] getIndices() {
        return indices;
    }

    public final float getHeightRange() {
        return heightRange;
    }

}
