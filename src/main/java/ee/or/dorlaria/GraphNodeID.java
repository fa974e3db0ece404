package ee.or.dorlaria;

public class GraphNodeID {

/*
       Auxiliary class to links from the nodes in the graph
     */
    int iID;      // Node ID
    int i;        // Node index

    public GraphNodeID() {

    }

    /**
     * Index -1 while only the node ID is known.
     */
    public GraphNodeID(int iID) {
        i       = -1;
        this.iID = iID;
    }

    public GraphNodeID(int i, int iID) {
        this.i       = i;
        this.iID = iID;
    }

    public int getID() {
        return iID;
    }


}
