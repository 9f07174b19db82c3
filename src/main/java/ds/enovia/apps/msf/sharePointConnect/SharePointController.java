/*
 * Handles a SharePoint connect request made on a logged-in session. The constructor reads the
 * SPAppToken and SPHostUrl parameters and looks up the client secret registered for that host. It
 * then decodes the context token as a JWT, checks its HMAC signature and expiry, and saves the
 * extracted refresh token through SharePointRegister. Any failed step calls the private IsFaulted,
 * which sets state to FAULTED and records the message. All work runs inside the constructor, so
 * callers can read the result right away through IsFaulted(), getErrorMessage and getTraces.
 */
package ds.enovia.apps.msf.sharePointConnect;

import com.matrixone.servlet.Framework;

import ds.enovia.apps.msf.sharepointRegister.SPAppDetails;
import ds.enovia.apps.msf.sharepointRegister.SPAppRegistrationEnum;
import ds.enovia.apps.msf.sharepointRegister.SharePointRegister;

import jakarta.json.Json;
import jakarta.json.JsonObject;
import jakarta.servlet.http.HttpServletRequest;

import java.io.StringReader;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import matrix.db.Context;

import org.apache.commons.codec.binary.Base64;

public class SharePointController 
{
	/**
	 * Filled from the SPAppToken parameter; decodeContext splits it on dots into header, payload
	 * and signature segments.
	 */
	private String            contextToken        = null;
	private HttpServletRequest currentRequest     = null;
	private String            spHostUrl           = null;
	private String            clientSecret        = null;
	/**
	 * Set by decodeContext from the refreshtoken claim and stays null until a token decodes.
	 */
	private String            refreshToken        = null;
	private Context           context             = null;
	
	private String            state               = CREATED;
	private String            errorMessage        = null;
	/**
	 * Collects every log line and fault message so the caller can read the whole run through
	 * getTraces.
	 */
	private String            traces              = "";
	
	public  final static String CREATED           = "created";
	public  final static String FAULTED           = "faulted";
	public  final static String STARTED           = "started";
	
	private static final boolean NO_LOG            = false;

	private static final String SPAPPTOKEN         = "SPAppToken";
	private static final String SPHOSTURLPARAM     = "SPHostUrl";
	private static final String SPSITEURLPARAM     = "SPSiteUrl";
	
	public SharePointController(HttpServletRequest crntReq)
	{
		currentRequest = crntReq;
		
		Initialize();
	}
	
	private void Initialize()
	{
		LogMessage("\n\nSharePoint controller initiated\n");
		
		try
		{
			// A null context means the session has no logged-in user, so no request parameters are
			// read.
			context = Framework.getContext(currentRequest.getSession()); 

			if (null == context)
			{
				IsFaulted("Not authorized to access this resource");
				return;
			}
			else
			{
				LogMessage("SharePoint site attempting to connect");

				// Only the first value of each parameter is kept. An exception while reading one
				// entry is logged and the loop moves on to the next entry.
				for (Map.Entry<String, String[]> entry : currentRequest.getParameterMap().entrySet())
				{
					try
					{
						if (entry.getKey().equals(SPAPPTOKEN)) 
							contextToken = entry.getValue()[0];
						else 
							if (entry.getKey().equals(SPHOSTURLPARAM)) 
								spHostUrl = entry.getValue()[0];
						
					}
					catch(Exception exc)
					{
						LogMessage(exc.getMessage());
					}
				}
				
				if (null == spHostUrl || spHostUrl.trim().equals("") ||
					null == contextToken || contextToken.trim().equals(""))
				{
					IsFaulted("SharePoint connection request did not send connection information" +
							"\nSharePoint url: " + spHostUrl);
				}
				else
				{
					LogMessage("SharePoint connect request sent connection information" +
							"\nSharePoint url: " + spHostUrl);

					SPAppDetails spAppDetails = SharePointRegister.GetSPAppDetailsRegisteredForSite(context, spHostUrl);
					
					boolean notFound = false;
					// The assignment inside the condition stores clientSecret for verifySignature.
					// notFound marks a site that was found but has no secret, so the message adds
					// "properly".
					if (null == spAppDetails || (notFound = (null == (clientSecret = spAppDetails.getClientSecret()))))
					{
						IsFaulted("The site that attempted to connect is not registered " + (notFound ? "properly" : "") + " with ENOVIA");
					}
					else
					{
						String strError = decodeContext(true);
						
						if (null != strError)
						{
							IsFaulted(strError);
						}
						else
						{
							// The access-token argument is the context token with a marker string
							// in front.
							SPAppRegistrationEnum appRegEnum = SharePointRegister.RegisterSharePointAppTokens(context, spHostUrl, 
									contextToken, refreshToken, "#ACCESS TOKEN#" + contextToken);
							
							// The extra IsFaulted() check adds this message only when no fault is
							// already recorded.
							if (!(SPAppRegistrationEnum.Registered.equals(appRegEnum)) && null == IsFaulted())
							{
								IsFaulted("Failed to save the refresh / context token");
							}
							else
							{
								LogMessage("SharePoint refresh / context token saved");
							}
						}
					}
				}
			}
		}
		catch(Exception exc)
		{
			// Exceptions thrown by the steps above, including malformed token segments or JSON,
			// land here and are recorded as a fault, with the stack trace appended to traces.
			IsFaulted(exc.getClass().getName() + " exception due: " + exc.getMessage());
			traces = traces + "\n\n ## Stack Trace:\n" + Arrays.toString(exc.getStackTrace()) + "\n\n";
			
			exc.printStackTrace();
		}
	}
	
	// Signature and expiration are only checked when verify is true
	private String decodeContext(boolean verify) throws Exception
	{
		// Maps the JWT alg header to a Java Mac algorithm name. Any other alg gives null, and
		// Mac.getInstance then throws inside verifySignature.
		HashMap<String, String> algoCorresp = new HashMap<String, String>();
		algoCorresp.put("HS256", "HmacSHA256");
		algoCorresp.put("HS384", "HmacSHA384");
		algoCorresp.put("HS512", "HmacSHA512");
		
		// A token with fewer than three segments throws when a missing segment is read, and
		// Initialize catches that exception.
		String[] tokenParts = contextToken.split("\\.");

        String header = new String(Base64.decodeBase64(tokenParts[0]), "UTF-8");
        String headerCheck = Json.createReader(new StringReader(header)).readObject().getString("alg");
        String signAlgo = algoCorresp.get(headerCheck);

        String payload = new String(Base64.decodeBase64(tokenParts[1]), "UTF-8");
        JsonObject claims = Json.createReader(new StringReader(payload)).readObject();

        if (verify && !(verifySignature(tokenParts, signAlgo)))
        {
        	return "Requesting site signature could not be verified";
        }
        
        if (verify && !verifyExpiration(claims))
        {
        	return "Refresh token is already expired";
        }
        
        // When verify is true, this is reached only after both checks pass. A missing claim yields
        // null and an error message.
        refreshToken = claims.getString("refreshtoken", null);

        if (null == refreshToken)
        {
        	return "Failed to decode refresh token from contextToken";
        }
        return null;
	}
	
    private boolean verifySignature(String[] tokenParts, String algo) throws Exception 
    {
        // The registered client secret is Base64-decoded and used as the HMAC key.
        byte[] sigSecret = Base64.decodeBase64(clientSecret);
        Mac mac = Mac.getInstance(algo);
        mac.init(new SecretKeySpec(sigSecret, algo));
        
        // The signed input is the header and payload segments exactly as received, joined by a
        // dot.
        StringBuilder sb = new StringBuilder(tokenParts[0]);
        sb.append(".");
        sb.append(tokenParts[1]);
        
        byte[] digest = mac.doFinal(sb.toString().getBytes());
                
        // The signature segment is decoded back to raw bytes and compared byte for byte with the
        // computed digest.
        byte[] encoded = Base64.decodeBase64(tokenParts[2]);
        
        if (MessageDigest.isEqual(digest, encoded)) 
        {
            return true;
        }
        else 
        {
            return false;
        }
    }
    
    private boolean verifyExpiration(JsonObject jsonObject) throws Exception
    {
        long expValue = 0;
        // A missing exp claim leaves expValue at 0, so verified stays false and the token is
        // treated as expired.
        if (jsonObject.containsKey("exp"))
        {
            expValue = jsonObject.getInt("exp");
        }

        boolean verified = false;

        if (expValue != 0) 
        {
            //get current epoch time and check that it is not past expire time.
        	long currentLongTime = System.currentTimeMillis() / 1000L;
            // Both values are in epoch seconds and the test is strict: with exp 1000, a current
            // time of 999 passes and 1000 fails.
            if (currentLongTime < expValue) 
            {
                verified = true;
            }
        }
        return verified;
    }
    
    private void IsFaulted(String strErrorMessage)
    {
    	state = FAULTED;
    	errorMessage = strErrorMessage;
    	
    	String strTrace = "\n\n ## \n ## Controller FAULTED due: " + strErrorMessage + "\n ## \n\n";
    	traces += strTrace;
    	
    	System.out.println(strTrace);
    }
    
    public String IsFaulted()
    {
    	// Returns the stored message only while the state is FAULTED; otherwise it returns null,
    	// meaning no fault.
    	return (FAULTED.equals(state)) ? errorMessage: null;
    }
	
	private void LogMessage(String Message)
	{
		// Each embedded newline is followed by a tag, so every line of a multi-line message is
		// labelled in the trace.
		String strTrace = "\n" +
				Message.replaceAll("\n", "\n ## SharePointController: ") +
				"\n";
		
		traces += strTrace;
		
		System.out.println(strTrace);
	}

	public String getErrorMessage() 
	{
		return errorMessage;
	}

	public String getTraces() 
	{
		return traces;
	}
}
