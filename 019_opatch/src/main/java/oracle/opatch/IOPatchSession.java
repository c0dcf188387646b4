/*
 * Contract for a session that processes an Oracle home and reports whether it uses OUI.
 */
package oracle.opatch;

public interface IOPatchSession
{
	public void process(String oracleHome) throws Throwable;
	public boolean isOUIBased();

}
