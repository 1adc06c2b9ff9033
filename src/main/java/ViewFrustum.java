/**
 * Culls circles in the x, y plane against a view wedge. setView keeps the given position array,
 * not a copy, and rotates the unit x-axis by the view angle plus 90, plus 35 and minus 35 degrees
 * into unit normals for three lines; the third coefficient of each makes its line pass through the
 * position, so normal·(x, y) + c is a signed distance. isInsideLeft accepts a circle not wholly on
 * the negative side of the left line; isInView needs distance to the top line above -radius and to
 * the right line below radius. The third setView argument is unused.
 */
public final class ViewFrustum
{
  private static float[] baseDirection = { 1.0F, 0.0F };
  private float[] leftPlane = {
    0.0F, 0.0F, 0.0F };
  private float[] rightPlane = {
    0.0F, 0.0F, 0.0F };
  private float[] topPlane = {
    0.0F, 0.0F, 0.0F };
  private float[] position = {
    0.0F, 0.0F, 0.0F };

  private float angle = 0.0F;

  private float[] rotated = new float[2];

  // Rotates a 2D vector by the given angle in degrees and stores it in rotated
  private void rotate2D(float[] vector, float degrees) {
    float radians;
    float sin = (float)Math.sin(radians = (float)Math.toRadians(degrees));
    float cos = (float)Math.cos(radians);

    this.rotated[0] = (vector[0] * cos - vector[1] * sin);
    this.rotated[1] = (vector[0] * sin + vector[1] * cos);
  }

  public final void setView(float[] viewPosition, float viewAngle, float ignored)
  {
    this.position = viewPosition;
    this.angle = viewAngle;

    rotate2D(baseDirection, this.angle + 90.0F);
    this.leftPlane[0] = this.rotated[0];
    this.leftPlane[1] = this.rotated[1];

    rotate2D(baseDirection, this.angle + 35.0F);
    this.topPlane[0] = this.rotated[0];
    this.topPlane[1] = this.rotated[1];

    rotate2D(baseDirection, this.angle - 35.0F);
    this.rightPlane[0] = this.rotated[0];
    this.rightPlane[1] = this.rotated[1];

    this.leftPlane[2] = (-(this.leftPlane[0] * this.position[0] + this.leftPlane[1] * this.position[1]));

    this.rightPlane[2] = (-(this.rightPlane[0] * this.position[0] + this.rightPlane[1] * this.position[1]));

    this.topPlane[2] = (-(this.topPlane[0] * this.position[0] + this.topPlane[1] * this.position[1]));
  }

  public final boolean isInsideLeft(float x, float y, float radius)
  {
    if (this.leftPlane[0] * x + this.leftPlane[1] * y + this.leftPlane[2] > -radius)
      return true;
    return false;
  }

  public final boolean isInView(float x, float y, float radius)
  {
    boolean insideTop = this.topPlane[0] * x + this.topPlane[1] * y + this.topPlane[2] > -radius;

    boolean insideRight = this.rightPlane[0] * x + this.rightPlane[1] * y + this.rightPlane[2] < radius;

    if ((insideTop) && (insideRight))
      return true;
    return false;
  }

  public final float getX() {
    return this.position[0];
  }

  public final float getY() {
    return this.position[1];
  }
}
