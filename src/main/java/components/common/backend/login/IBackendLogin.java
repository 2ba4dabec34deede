/*
 * Contract for a backend login source: returns the UserLogin for an HTTP request and exposes
 * no-login, branding and HMAC digest settings.
 */
package components.common.backend.login;

import javax.servlet.http.HttpServletRequest;

public interface IBackendLogin
{	
	public UserLogin getLogin(HttpServletRequest request) throws InterruptedException;
	
	public boolean isNoLogin();
	public void setNoLogin(boolean noLogin);
	public boolean isAllowBranding();
	public void setAllowBranding(boolean brandingAllowed);
	
	public String getHMACDigest(); 
}
