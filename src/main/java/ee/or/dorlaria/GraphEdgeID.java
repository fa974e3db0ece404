package ee.or.dorlaria;

/**
 * Two node ID in order min..max
 *
 */
public class GraphEdgeID {
  int iSourceID;
  int iEndID;
  int i;

  /**
   * Constructor
   * @param i
   * @param iSourceID
   * @param iEndID
   */
  public GraphEdgeID(int i, int iSourceID, int iEndID) {
    // i is kept as given; only node IDs get ordered.
    this.i = i;
    set(iSourceID, iEndID);
  }

  /**
   * 
   * @param iSourceID
   * @param iEndID
   */
  public void set(int iSourceID, int iEndID) {
    // Ordering makes A-B and B-A equal: set(7, 3) stores 3 and 7.
    if (iSourceID <= iEndID) {
      this.iSourceID = iSourceID;
      this.iEndID = iEndID;
    } else {
      this.iSourceID = iEndID;
      this.iEndID = iSourceID;
    }
  }

  /**
   * Source node ID (lowest)
   * @return
   */
  public int getSourceID() {
    return iSourceID;
  }

  /**
   * End node ID (highes)
   * @return
   */
  public int getEndID() {
    return iEndID;
  }
}
