// Stand-in for the PLM platform's web framework, a host program that is not rebuilt here:
// hands back the Context that the platform's login left in the session, or null.
package com.matrixone.servlet;

import jakarta.servlet.http.HttpSession;

import matrix.db.Context;

public class Framework
{
	public static final String CONTEXT = "matrix.db.Context";

	public static Context getContext(HttpSession session)
	{
		return (Context) session.getAttribute(CONTEXT);
	}
}
