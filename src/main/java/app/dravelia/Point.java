package app.dravelia;

/**
 * Mutable, with public fields; isInsideRect may rewrite the corner points it is given.
 */
public final class Point {
    public int x;
    public int y;

	public Point(final int x, final int y)
	{
		this.x = x;
		this.y = y;
	}

	// Normalizes the two corners in place so that rectPoint1 is the top-left one,
	// then tests whether point lies inside the rectangle. Degenerate rectangles never match.
		public static boolean isInsideRect(final Point point, final Point rectPoint1, final Point rectPoint2)
	{
		boolean result = true;
		
		// If both corners share an x or a y, the rectangle has no area; the corners are left
		// untouched and no point matches.
		if (rectPoint1.x == rectPoint2.x || rectPoint1.y == rectPoint2.y){
			result = false;
		}
		
		if(result == true)
		{
			if (rectPoint1.x > rectPoint2.x)
			{
				int temp = rectPoint1.x;
				rectPoint1.x = rectPoint2.x;
				rectPoint2.x = temp;
			}
			
			if (rectPoint1.y > rectPoint2.y)
			{
				int temp = rectPoint1.y;
				rectPoint1.y = rectPoint2.y;
				rectPoint2.y = temp;
			}
			
			result = true;
		}

		// Edges are inclusive. For corners (10,20) and (2,5), normalized to (2,5) and (10,20), the
		// point (10,5) matches.
		if (result == false || point.x < rectPoint1.x || point.x > rectPoint2.x || point.y < rectPoint1.y || point.y > rectPoint2.y) {
			result = false;
		}
		
		return result;
	}

	public final void set(final int x, final int y)
	{
		this.x = x;
		this.y = y;
	}
}
