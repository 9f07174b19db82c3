/*
 * Result of saving a site's tokens: Registered on success, Failed on IOException.
 */
package ds.enovia.apps.msf.sharepointRegister;

public enum SPAppRegistrationEnum
{
	Registered,
	Failed
}
