/*
 * Holds the client secret registered for one SharePoint site; it has no setter.
 */
package ds.enovia.apps.msf.sharepointRegister;

public class SPAppDetails
{
	private String            clientSecret        = null;

	public SPAppDetails(String strClientSecret)
	{
		clientSecret = strClientSecret;
	}

	public String getClientSecret()
	{
		return clientSecret;
	}
}
