/*
 * Mutable record of one fix, filled in by the trackers; -1 and Integer.MAX_VALUE mark fields not
 * set.
 */
package app.location;

public class LocationInfo {
    public enum Provider {
        GPS,
        GSM
    }

    public Long timestamp;
	public int cellId=-1;
	public int lac=-1;
	public int mnc=-1;
	public int mcc=-1;
	/**
	 * Both trackers compare coordinates against this sentinel to decide validity.
	 */
	public double latitude=Integer.MAX_VALUE;
	public double longitude=Integer.MAX_VALUE;
	public int signal=-1;
	public Provider provider=Provider.GSM;
	public float speed=-1;
	public double altitude=-1;
	public float accuracy=-1;
	public boolean valid=false;
}
