/**
 * Tests whether an x,y point lies in a triangle using barycentric coordinates relative to the
 * first corner, with the edge dot products and their inverse determinant computed once in the
 * constructor. It also keeps the triangle's normalized plane from the cross product of two edges,
 * and getPlane hands out a new plane from PlaneFactory built from it.
 */
public final class TriangleHitTest
{
	private float m_dot00 = 0.0f;
	private float m_dot01 = 0.0f;
	private float m_dot11 = 0.0f;
	private float m_invDenom = 0.0f;

	private Vector3 m_edge00 = null;
	private Vector3 m_edge01 = null;

	private float  m_offsetX = 0.0f;
	private float  m_offsetY = 0.0f;

	private Plane m_plane = null;

	private static Vec2 s_hitPos = new Vec2(0, 0);

	// Hit test for the triangle given by its three corners.
	public TriangleHitTest(float x0, float y0, float z0,
		   				   float x1, float y1, float z1,
		   				   float x2, float y2, float z2)
	{
		m_edge00 = new Vector3(x2 - x0, y2 - y0, z2 - z0);
		m_edge01 = new Vector3(x1 - x0, y1 - y0, z1 - z0);

		m_dot00 = Vec2.dotPoints(m_edge00, m_edge00);
		m_dot01 = Vec2.dotPoints(m_edge00, m_edge01);
		m_dot11 = Vec2.dotPoints(m_edge01, m_edge01);
		m_invDenom = 1.0f/(m_dot00 * m_dot11 - m_dot01 * m_dot01);

		m_offsetX = x0;
		m_offsetY = y0;

		// Calculate the plane of the triangle.
		Vector3 planeNormal = new Vector3(0, 0, 0);
		planeNormal.setCross(m_edge00, m_edge01);

		// d is minus the normal dotted with corner 0, so n·p + d is 0 for points on the plane.
		m_plane = new Plane(planeNormal.getX(),
		                    planeNormal.getY(),
		                    planeNormal.getZ(),
		    	           -(planeNormal.getX() * x0 +
		               	     planeNormal.getY() * y0 +
			                 planeNormal.getZ() * z0));

		m_plane.normalize();
	}

	public final boolean containsPoint(float x, float y)
	{
		s_hitPos.set(x - m_offsetX, y - m_offsetY);

		float dot02 = Vec2.dotPointVector(m_edge00, s_hitPos);
		float dot12 = Vec2.dotPointVector(m_edge01, s_hitPos);

		// Use Cramer's rule to solve Ax = b. -1% error bounds to avoid errors on shared edges.
		float u = (m_dot11 * dot02 - m_dot01 * dot12) * m_invDenom;
		float v = (m_dot00 * dot12 - m_dot01 * dot02) * m_invDenom;

		// The 0.01 slack accepts points just outside, e.g. u 0.5 and v 0.505 sum to 1.005 and
		// count as inside.
		if (u >= -0.01 && v >= -0.01 && u + v <= 1.01)
		{
			return true;
		}
		return false;
	}

	public final Plane getPlane()
	{
		return PlaneFactory.instance.createPlane(m_plane.getNormalX(), m_plane.getNormalY(), m_plane.getNormalZ(), m_plane.getD());
	}
}
