package ds.enovia.apps.msf.sharepointRegister;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

import matrix.db.Context;

public class SharePointRegister
{
	private static final String CLIENTSECRET       = ".clientSecret";
	private static final String CONTEXTTOKEN       = ".contextToken";
	private static final String REFRESHTOKEN       = ".refreshToken";
	private static final String ACCESSTOKEN        = ".accessToken";

	public static SPAppDetails GetSPAppDetailsRegisteredForSite(Context context, String spHostUrl) throws IOException
	{
		Properties register = Open();

		// A site counts as registered when any of the four keys exists, but the details carry only
		// the client secret, which is null when only token keys exist.
		for (String key : new String[] { CLIENTSECRET, CONTEXTTOKEN, REFRESHTOKEN, ACCESSTOKEN })
		{
			if (register.containsKey(spHostUrl + key))
			{
				return new SPAppDetails(register.getProperty(spHostUrl + CLIENTSECRET));
			}
		}
		// Null means none of the four keys exists for this exact URL string.
		return null;
	}

	public static SPAppRegistrationEnum RegisterSharePointAppTokens(Context context, String spHostUrl,
			String contextToken, String refreshToken, String accessToken)
	{
		try
		{
			Properties register = Open();
			// Properties rejects a null value, so a null token throws NullPointerException, which
			// is not caught below.
			register.setProperty(spHostUrl + CONTEXTTOKEN, contextToken);
			register.setProperty(spHostUrl + REFRESHTOKEN, refreshToken);
			register.setProperty(spHostUrl + ACCESSTOKEN, accessToken);

			// FileOutputStream truncates the file before the full set of entries is stored.
			try (OutputStream out = new FileOutputStream(RegisterFile()))
			{
				register.store(out, null);
			}
			return SPAppRegistrationEnum.Registered;
		}
		catch (IOException exc)
		{
			return SPAppRegistrationEnum.Failed;
		}
	}

	private static File RegisterFile()
	{
		// The path comes from the system property sharepoint.register, else a file in the working
		// directory.
		return new File(System.getProperty("sharepoint.register", "sharepoint-register.properties"));
	}

	private static Properties Open() throws IOException
	{
		Properties register = new Properties();
		File file = RegisterFile();

		// A missing file gives empty properties, so the first save creates it.
		if (file.exists())
		{
			try (InputStream in = new FileInputStream(file))
			{
				register.load(in);
			}
		}
		return register;
	}
}
