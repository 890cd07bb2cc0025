/*
 * Declares a one-method callback that receives a result typed only as Object.
 */
package app.upload;

public interface ResultCallback
{
	public void onResult(Object object);
}
