/*
 * Holds the account settings for an ActiveSync server and turns them into the request path and the
 * headers of each request. The setters for user, password and device id clear the cached query
 * string and Authorization value that depend on them, and the private getters rebuild those lazily
 * on next use. setHost and setAcceptUntrustedCerts both recompute the protocol byte passed to
 * setProtocol, so they may be called in either order. Subclasses supply the DeviceType text
 * through buildUrl and the User-Agent through getUserAgent.
 */
package com.pelvitec.activesync;

import com.pelvitec.eas.http.EasEndpoint;
import com.pelvitec.eas.http.EasRequest;
import com.pelvitec.eas.http.Header2;
import com.pelvitec.util.text.Base64;

import java.net.URLEncoder;

public abstract class ActiveSyncConnectionInfo extends EasEndpoint {
    public static final String[] SUPPORTED_VERSIONS = new String[] {"2.5", "12.0"};
    private String user;
    private String password;
    private String deviceId;
    private String protocolVersion = "12.0";
    private String policyKey;
    private String authorizationHeader;
    private String queryParams;
    private boolean secure;
    private boolean acceptUntrustedCerts;

    @Override
    public void setHost(String host) {
        this.secure = host.regionMatches(true, 0, "https", 0, 5);

        int p = host.indexOf("://");
        if (p > 0) {
            host = host.substring(p + "://".length());
        }

        p = host.indexOf("/");
        if (p > 0)
            host = host.substring(0, p);

        super.setHost(host);

        updateSecurityFlag();
    }

    // 0: plain, 1: SSL with valid certificates, 2: SSL accepting any certificate
    private void updateSecurityFlag() {
        setProtocol(this.secure ? (this.acceptUntrustedCerts ? (byte) 2 : (byte) 1) :
                (byte) 0);
    }

    public String getUser() {
        return this.user;
    }

    public void setUser(String user) {
        // Both cached values embed the user name, so both are dropped and rebuilt on next use.
        this.queryParams = null;
        this.authorizationHeader = null;
        this.user = user;
    }

    public String getPassword() {
        return this.password;
    }

    public void setPassword(String password) {
        this.authorizationHeader = null;
        this.password = password;
    }

    public String getDeviceId() {
        return this.deviceId;
    }

    public void setDeviceId(String deviceId) {
        this.queryParams = null;
        this.deviceId = deviceId;
    }

    public String getProtocolVersion() {
        return this.protocolVersion;
    }
    
    public void setProtocolVersion(String protV) {
    	this.protocolVersion = protV;
    }

    public void setPolicyKey(String policyKey) {
        // An empty key is stored as null so addHeaders omits the X-MS-PolicyKey header instead of
        // sending it blank.
        if ((policyKey != null) && (policyKey.length() == 0))
            this.policyKey = null;
        else
            this.policyKey = policyKey;
    }

    public void addHeaders(EasRequest request) {
        request.addHeader(new Header2("Authorization", getAuthorizationHeader()));

        if (getProtocolVersion() != null)
            request.addHeader(new Header2("MS-ASProtocolVersion", getProtocolVersion()));

        request.addHeader(new Header2("Connection", "keep-alive"));
        request.addHeader(new Header2("User-Agent", getUserAgent()));
        if (this.policyKey != null)
            request.addHeader(new Header2("X-MS-PolicyKey", this.policyKey));
    }

    public void setAcceptUntrustedCerts(boolean acceptAll) {
        this.acceptUntrustedCerts = acceptAll;

        updateSecurityFlag();
    }

    @Override
    public String buildRequestPath(EasRequest request) {
        // The result is getUrl() plus "?Cmd=" and the command, then the cached
        // "&User=...&DeviceId=...&DeviceType=..." string; a request-level device id, when set, is
        // appended as is after that.
        String cmd = getUrl() + "?Cmd=" + request.getCommand() + getQueryParams();

        if (request.getDeviceId() != null) cmd += request.getDeviceId();

        return cmd;
    }

    private String getQueryParams() {
        if (this.queryParams == null) buildQueryParams();

        return this.queryParams;
    }

    private String getAuthorizationHeader() {
        if (this.authorizationHeader == null) buildAuthorizationHeader();

        return this.authorizationHeader;
    }

    private void buildQueryParams() {
        // The user name is URL-encoded, but the device id and the buildUrl() value go in
        // unencoded; because the result is cached, a changed buildUrl() value shows up only after
        // setUser or setDeviceId clears the cache.
        this.queryParams = ("&User=" + URLEncoder.encode(getUser()) + "&DeviceId=" + getDeviceId() + "&DeviceType=" + buildUrl());
    }

    private void buildAuthorizationHeader() {
        // The "user:password" bytes are encoded with Base64 flag 2, and the header value is cached
        // until setUser or setPassword clears it.
        this.authorizationHeader = ("Basic " + Base64.encodeToString((getUser() + ":" + getPassword()).getBytes(), 2));
    }

    public String getProvisioningContentType() {
    	// Only the exact string "12.0" selects the WBXML type; "2.5", any other value or null
    	// selects the XML type.
    	return "12.0".equals(protocolVersion)?"MS-EAS-Provisioning-WBXML":"MS-WAP-Provisioning-XML";
    }

	public boolean isLegacyProtocol() {		
		return "2.5".equals(protocolVersion);
	}
	
	public abstract String buildUrl();

    public abstract String getUserAgent();
}
