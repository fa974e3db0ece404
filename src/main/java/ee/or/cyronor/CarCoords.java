/*
 * Keeps a path as a fixed-capacity buffer of up to 195 points, stored as interleaved x,y pairs,
 * plus a separate current point dX0, dY0. The bulk setters, add methods and start methods fill the
 * buffer and move the current point, and the length and speed helpers measure from it. When the
 * array is null, only the current point is tracked.
 */
package ee.or.cyronor;

import ee.or.selnevio.Projection;
import ee.or.is.GlobalFunc;

import java.awt.geom.Point2D;

public class CarCoords
{	private int iCount = 0;
	public int getCount() { return iCount; }
	private int nCount = 195;
	public boolean isFull()
	{	if(iCount>=nCount)
			return true;
		return false;
	}
	private double[] Coords = null;	//sequentially
	public double[] getCoords(){ return Coords; }
    public Point2D[] getCoords2D()
    {   Point2D[] aCoords = new Point2D.Double[iCount];
        for( int i = iCount; --i >= 0; )
            aCoords[i] = getCoord(i);
        return aCoords;
    }
    /**
     * Falls back to the current point for index 0 while nothing is stored; any other out-of-range
     * index gives null.
     */
    public Point2D getCoord( int i )
    {   return Coords != null && i >= 0 && i < iCount ?
            new Point2D.Double(Coords[i*2],Coords[i*2+1]):
            (iCount == 0 && i == 0 ?
			new Point2D.Double(dX0, dY0):
			null);
    }
	/**
	 * last point becomes the current coordinate
	 */
	public void setCoords( double[] aCoords  )
	{	int iNewCount = aCoords!=null?aCoords.length:0;
		if( iNewCount > 0 )
		{	iCount = iNewCount/2;
			if( iCount > nCount )
			{	iCount = nCount;
				iNewCount = iCount*2;
			}

			for( int i = iNewCount; --i >= 0; )
				Coords[i] = aCoords[i];

			dX0 = Coords[iNewCount-2];
			dY0 = Coords[iNewCount-1];
			if (!hasValidCoord()){
            	iCount = 0;
            	dY0 = 0.0;
            	dX0 = 0.0;
			}
		}
		else
		{	iCount = 0;
			dY0 = 0.0;
			dX0 = 0.0;
		}
	}
    public void setCoords( Point2D[] aCoords  )
    {   int iNewCount = aCoords!=null?aCoords.length:0;
        if( iNewCount > 0 )
        {   iCount = iNewCount;
            if( iCount > nCount )
                iCount = nCount;

            for( int i = iCount; --i >= 0; )
                setCoord(i,aCoords[i]);

            dX0 = Coords[iCount*2-2];
            dY0 = Coords[iCount*2-1];
			if (!hasValidCoord()){
            	iCount = 0;
            	dY0 = 0.0;
            	dX0 = 0.0;
			}
        }
        else
        {   iCount = 0;
            dY0 = 0.0;
            dX0 = 0.0;
        }
    }
	/**
	 * Dropping the array makes later add and start calls move only the current point.
	 */
	public void setCoords()
	{	Coords = null;
	}
	public void setCoord( int i, Point2D aCoord )
	{	if( aCoord != null && Coords != null )
		{	Coords[i*2] = aCoord.getX();
			Coords[i*2+1] = aCoord.getY();
			if( i >= iCount )
				iCount = i+1;
		}
	}
	private double dX0 = 0.0, dY0 = 0.0;
	public double getCoordX(){ return dX0; }
	public double getCoordY(){ return dY0; }
    public Point2D getCoord(){ return new Point2D.Double( dX0, dY0 ); }
	public boolean hasValidCoord(){ 
		if (dX0>0 && dY0>0) 
			return true;
		return false;
		}
    /**
     * Moves the current point a fraction dT toward the target; for example, x 100 moving toward
     * 200 with dT 0.25 gives 125.
     */
    public void setCoord( double dX, double dY, double dT )
    {	dX0 += (dX-dX0)*dT;
    	dY0 += (dY-dY0)*dT;
    }
	public void setCoord( double dX, double dY )
	{	dX0 = dX;
		dY0 = dY;
	}
	public CarCoords(){
		// Room for nCount+1 points, with x and y interleaved; the spare slot takes one append
		// after isFull turns true, and restart() carries it over.
		Coords = new double[(nCount+1)*2];
		}
	public CarCoords( double[] aCoords )
	{	Coords = new double[(nCount+1)*2];		
			setCoords(aCoords);
	}
    public CarCoords( Point2D[] aCoords )
    {   Coords = new double[(nCount+1)*2];
        setCoords(aCoords);
    }
	/**
	 * Copies only the current point; Coords stays null, so the copy tracks a position without a
	 * path.
	 */
	public CarCoords(CarCoords aCarCoords)
	{	dX0 = aCarCoords.dX0;
		dY0 = aCarCoords.dY0;
	}

	public void addCoord()
	{	if( Coords != null )
		{	Coords[iCount*2] = dX0;
			Coords[iCount*2+1] = dY0;
			iCount++;
		}
	}
	public void addCoord( Point2D aCoord )
	{	if( aCoord != null )
			addCoord( aCoord.getX(), aCoord.getY() );
	}
	public void addCoord( double dX, double dY )
	{	if( Coords != null )
		{	Coords[iCount*2] = dX;
			dX0 = dX;
			Coords[iCount*2+1] = dY;
			dY0 = dY;
			iCount++;
		}
		else
		{	dX0 = dX;
			dY0 = dY;
		}
	}
	public void start( double dX, double dY )
	{	if( Coords != null )
		{	Coords[0] = dX;
			dX0 = dX;
			Coords[1] = dY;
			dY0 = dY;
			iCount = 1;
		}
		else
		{	dX0 = dX;
			dY0 = dY;
		}
	}
	public void start()
	{	if( Coords != null )
		{	Coords[0] = dX0;
			Coords[1] = dY0;
			iCount = 1;
		}
	}
    public void start( Point2D aCoord )
    {	if( aCoord == null )
            start();
		else
            if( Coords != null )
            {	Coords[0] = dX0;
                Coords[1] = dY0;
                iCount = 1;
                if( aCoord != null  )
                {	dX0 = Coords[2] = aCoord.getX();
                    dY0 = Coords[3] = aCoord.getY();
                    iCount++;
                }
            }
            else
            {	dX0 = aCoord.getX();
                dY0 = aCoord.getY();
            }
    }
	public void restart( Point2D aCoord )
	{	
		if( aCoord == null )
			start();
		else
			if( Coords != null )
			{
				dX0 = Coords[0] = aCoord.getX();
				dY0 = Coords[1] = aCoord.getY();
				iCount = 1;
			}
			else
			{	dX0 = aCoord.getX();
				dY0 = aCoord.getY();
			}
	}
	public void recalc()
	{
	}
	/**
	 * Reads slot nCount-1 whatever iCount is, so it carries meaningful data only once the buffer
	 * has filled; when the spare slot is used, that point becomes the second point.
	 */
	public void restart()
	{	if( Coords != null )
		{	dX0 = Coords[0] = Coords[nCount*2-2];
			dY0 = Coords[1] = Coords[nCount*2-1];
			if( iCount > nCount )
			{	dX0 = Coords[2] = Coords[nCount*2];
				dY0 = Coords[3] = Coords[nCount*2+1];
				iCount = 2;
			}
			else
				iCount = 1;
		}
	}
	public int getLength( Point2D aCoord )
	{	return getLength( aCoord.getX(), aCoord.getY() );
	}
	public int getLength( double dX, double dY )
	{	return (int)Math.round(
		GlobalFunc.dLineLength( dX0, dY0, dX, dY )
		);
	}
	/**
	 * Gives the path length through Projection with the servlet's SRID; fewer than two points give
	 * 0.
	 */
	public int getLength()
	{	return iCount > 1 ?
			(int)Math.round(Projection.getLength(Coords,iCount,CarsServlet.COORD_SRID)) : 0;
	}
	/**
	 * Divides the straight distance from the current point by lTime and multiplies by 1000; for
	 * example, 50 over 5000 gives 10, and a non-positive lTime gives 0.
	 */
	public int getSpeed( double dX, double dY, long lTime )
	{	return lTime > 0 ? 
			(int)Math.round(
				GlobalFunc.dLineLength( 
					dX0, dY0, dX, dY )/lTime*1000
					) : 0;
	}
}
