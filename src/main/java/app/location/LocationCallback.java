/*
 * Receives GPS fixes, cell or network fixes, and GPS availability changes.
 */
package app.location;

public interface LocationCallback {
	public void onGpsFix(LocationInfo location);
	public void onCellFix(LocationInfo location);
	public void onAvailabilityChanged(boolean enabled);
}
