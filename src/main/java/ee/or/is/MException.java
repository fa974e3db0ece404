/*
 * Exception whose text is built from an optional code, message and up to two details, joined by
 * spaces; most constructors write that text to the log at once, and toString returns it.
 */
package ee.or.is;

public class MException extends ExceptionIS {
	
	  private static final long serialVersionUID = 1L;	

	/**
	 * Null only after the Throwable-only constructor, so toString then falls back to the
	 * superclass text.
	 */
	StringBuffer Msg = null; // veateade
	
	
	public MException(String msg)
    {
      super(msg);
      this.Msg = new StringBuffer(msg);
      Log.info(this.Msg.toString());
    }

    public MException(String msg, Throwable cause)
    {
      super(msg, cause);
      this.Msg = new StringBuffer(msg);
      // Logs the built text via toString, then the cause as a separate entry.
      Log.info(toString());
      Log.info(cause);
    }

    public MException(String code, String msg)
    {
      super(msg);
      this.Msg = new StringBuffer("");
      // Null parts are skipped; code "E1" with msg "bad" gives "E1 bad".
      if(code != null) Msg.append(code + " ");
      if(msg != null) Msg.append(msg);
      Log.info(Msg.toString());
    }

    public MException(String code, String msg, String sDetail1, String sDetail2)
    {
      super(msg);
      this.Msg = new StringBuffer("");
      if(code != null) Msg.append(code + " ");
      // Each present part gets a trailing space, so ("E1", "bad", null, "x") gives "E1 bad x ".
      if(msg != null) Msg.append(msg + " ");
      if (sDetail1 != null) Msg.append(sDetail1 + " ");
      if (sDetail2 != null) Msg.append(sDetail2 + " ");
      Log.info(Msg.toString());
    }
    
    public MException(Throwable cause)
    {
      super(cause);
    }

    public MException(String code, String msg, String sDetail1, String sDetail2, Exception ex)
    {
      super(msg, ex);
      this.Msg = new StringBuffer("");
      if(code != null) Msg.append(code + " ");
      if(msg != null) Msg.append(msg + " ");
      if (sDetail1 != null) Msg.append(sDetail1 + " ");
      if (sDetail2 != null) Msg.append(sDetail2 + " ");
      // The cause message goes last with no trailing space.
      if (ex != null) Msg.append(ex.getMessage());
      Log.info(Msg.toString());
    }

    public String toString()
    {
      return Msg != null ? Msg.toString() : super.toString();
    }

}
