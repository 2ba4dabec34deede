package components.common.mail.oauth;

/**
 * The application registration that signs in with OAuth client credentials.
 */
public class OAuthClient {
	public String clientId;
	public String tenantId;
	public String clientSecret;
}
