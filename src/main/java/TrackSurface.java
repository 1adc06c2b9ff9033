/**
 * Answers height and plane queries by scanning a TrackMesh's triangles in order and using the
 * first one that contains (x, y). With no triangles, or when no triangle contains the point, it
 * falls back to resetting the shared Display2.plane to (0, 0, -1, 0).
 */
public class TrackSurface {
   private TriangleHitTest[] triangles = null;

   public TrackSurface(TrackMesh mesh) {
      this.triangles = mesh.getTriangles();
   }

   public final float heightAt(float x, float y) {
      return this.triangles == null?0.0F:this.surfaceAt(x, y).heightAt(x, y);
   }

   public final Plane surfaceAt(float x, float y) {
      if(this.triangles == null) {
         return Display2.plane.setPlane(0.0F, 0.0F, -1.0F, 0.0F);
      } else {
         for(int i = 0; i < this.triangles.length; ++i) {
            if(this.triangles[i].containsPoint(x, y)) {
               return this.triangles[i].getPlane();
            }
         }

         return Display2.plane.setPlane(0.0F, 0.0F, -1.0F, 0.0F);
      }
   }

   public TrackSurface() {
   }
}
