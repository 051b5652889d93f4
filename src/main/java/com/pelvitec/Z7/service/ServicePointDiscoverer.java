/*
 * Asks a global discovery server, over one HTTP GET, which relay host, port and brand id this
 * client should use, and stores the answer in the session's server settings. start drives the
 * sequence: buildQueryUrl adds device and provisioning values to the discovery address,
 * sendDiscoveryRequest fetches the body, and parseResponse reads the XML and applies it. The state
 * field records the outcome, which isDiscoveryPending reports together with whether discovery is
 * enabled at all, and reset returns it to unknown. A changed relay address also clears the
 * endpoint data in the session's secret store.
 */
package com.pelvitec.Z7.service;

import com.pelvitec.collection.ErrorCodes;
import com.pelvitec.contacts.ClientCore;
import com.pelvitec.contacts.ConnectionManager;
import com.pelvitec.provisioning.EndpointInfo;
import com.pelvitec.provisioning.ProvisioningMessage;
import com.pelvitec.provisioning.TransportAddress;
import com.pelvitec.Z7.R;
import com.pelvitec.Z7.logging.Prefs;
import com.pelvitec.Z7.logging.UnsharedCommon;
import com.pelvitec.Z7.logging.Z7Logger;
import com.pelvitec.Z7.service.settings.GeneralSettings;
import com.pelvitec.Z7.service.settings.PreferenceKeys;
import com.pelvitec.Z7.util.TextCodec;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.logging.Level;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * The class tries to retrieve Z7 service point from global discovery server
 * 
 */
public class ServicePointDiscoverer
{
    private final static String SERVICE_DISCOVERY_COMPONENT = "Z7ServicePointDiscoverer";

    /** discovery request has succeeded */
    private static final int STATE_DISCOVERABLE = 2;

    /** discovery request has failed */
    private static final int STATE_UNDISCOVERABLE = 3;

    /** discovery has not been started */
    private static final int STATE_UNKNOWN = 0;

    /** discovery is in progress */
    private static final int STATE_STARTED = 1;

    /** Internal state */
    private int state = STATE_UNKNOWN;

    /**
     * Service point controller instance
     */
    private final ClientCore session;

    /**
     * Receives the new relay address through submitMsisdn when parseResponse sees a changed relay.
     */
    private ConnectionManager brandSettings;

    /**
     * Supplies the discovery server address, and receives the relay host, port and brand id read
     * from the response.
     */
    private final GeneralSettings relayInfo;

    /**
     * Supplies the device values put in the query string, plus the isEnabled flag checked when the
     * server answers 404.
     */
    private final PreferenceKeys deviceInfo;

    /**
     * Creates controller for discoverer 
     */
    public ServicePointDiscoverer(ClientCore session)
    {
        super();
        this.session = session;
        this.brandSettings = session.getConnectionController();
        this.relayInfo = session.getServerInfo();
        this.deviceInfo = session.getClientConfig();
    }

    /**
     * Initiates service point discovery if possible
     */
    public void start()
    {
        // Only a running discovery blocks a new one. After success or failure, start runs the
        // whole request again without needing reset.
        if(this.state ==  STATE_STARTED)
        {
            if(Z7Logger.isLoggable(Level.WARNING))
            {
                Z7Logger.log(Level.WARNING, SERVICE_DISCOVERY_COMPONENT, "service discovery already started");
            }
            return;
        }

        this.state = STATE_STARTED;
        try
        {
            // sendDiscoveryRequest returns null on every failure it handles itself. parseResponse
            // then throws on the null body, so those failures also end in STATE_UNDISCOVERABLE.
            String response = sendDiscoveryRequest();
            parseResponse(response);
            // Reached only when parsing did not throw, including when the response changed no
            // setting.
            this.state = STATE_DISCOVERABLE;
        }
        catch(Exception ex)
        {
            if(Z7Logger.isLoggable(Level.SEVERE))
            {
                Z7Logger.logThrown(Level.SEVERE, SERVICE_DISCOVERY_COMPONENT, "Service discovery failed", ex);
            }
            this.state = STATE_UNDISCOVERABLE;
        }

    }

    /**
     * Appends the device and client parameters to the discovery server address.
     */
    private String buildQueryUrl(String servicePointQueryURL)
    {
        // Each value comes from the client config getter named here. A null value is skipped, and
        // msisdn is also skipped when it is blank after trimming. These four are appended as they
        // are, while maker, model and version are URL-encoded.
        String imei = this.deviceInfo.getPrefDefault();
        String mnc = this.deviceInfo.getPrefGroup();
        String mcc = this.deviceInfo.getPrefLabel();
        String msisdn = this.deviceInfo.getPrefKey();

        String secureKey = "YOUR_SECURE_KEY";
        String posQueryURL = servicePointQueryURL + "?secureKey="  + secureKey;
        if(imei != null)
        {
            posQueryURL += "&imei=" + imei;
        }

        if(mnc != null)
        {
            posQueryURL += "&mnc=" + mnc;
        }

        if(mcc != null)
        {
            posQueryURL += "&mcc=" + mcc;
        }

        if(msisdn != null)
        {
            if(msisdn.trim().length() > 0)
            {
                posQueryURL += "&msisdn=" + msisdn;
            }
        }

        ProvisioningMessage message = session.getSecretStore().getProvisioningMessage();
        if(message != null)
        {
            // Present only when the secret store holds a provisioning message. The single-argument
            // URLEncoder.encode uses the platform default charset.
            posQueryURL += "&maker=" + URLEncoder.encode(message.getAttribute(102));
            posQueryURL += "&model=" + URLEncoder.encode(message.getAttribute(103));
            posQueryURL += "&version=" + URLEncoder.encode(message.getIdentifier());
        }

        if(Z7Logger.isLoggable(Level.FINE))
        {
            // the secure key is masked in the log
            Z7Logger.log(Level.FINE, SERVICE_DISCOVERY_COMPONENT, "POS query = " + posQueryURL.replace(secureKey, "***"));
        }

        return posQueryURL;
    }

    /**
     * Sends the discovery request.
     * 
     * @return response content or <code>null</code> if the request failed
     */
    private String sendDiscoveryRequest()
    {

        
        // Sets a process-wide system property, so connection reuse is off for every later
        // HttpURLConnection in this process, not just this request.
        System.setProperty("http.keepAlive", "false");

        // buildQueryUrl is called outside the try below. Any exception it raises, such as from
        // URL-encoding a null attribute, propagates to start's catch instead of being logged here.
        String posQueryURL = buildQueryUrl(relayInfo.getGsdAddress());

        try
        {
            // Create a URL for the desired page
            URL url;
            try
            {
                url = new URL(posQueryURL);
            }
            catch(MalformedURLException ex)
            {
                if(Z7Logger.isLoggable(Level.SEVERE))
                {
                    Z7Logger.logThrown(Level.SEVERE, SERVICE_DISCOVERY_COMPONENT, "Malformed URL " + posQueryURL, ex);
                }
                return null;
            }

            HttpURLConnection conn;
            try
            {
                conn = (HttpURLConnection)url.openConnection();
            }
            catch(IOException ex)
            {
                if(Z7Logger.isLoggable(Level.SEVERE))
                {
                    Z7Logger.logThrown(Level.SEVERE, SERVICE_DISCOVERY_COMPONENT, "Connection failed to " + posQueryURL,
                            ex);
                }
                return null;
            }

            conn.setRequestMethod("GET");

            conn.setInstanceFollowRedirects(true);
            conn.setDoOutput(true);
            conn.setDoInput(true);
            // The call waits at most 30 seconds to connect and 60 seconds per read, and start
            // blocks its calling thread for that time.
            conn.setConnectTimeout(30000);
            conn.setReadTimeout(60000);

            conn.connect();

            int responseCode = conn.getResponseCode();
            if(Z7Logger.isLoggable(Level.INFO))
            {
                Z7Logger.log(Level.INFO, SERVICE_DISCOVERY_COMPONENT, "HTTP Response code : " + responseCode);
            }

            // Redirects are followed, so a 302 here means the final response itself was a 302.
            // Either code leads to reading the body as the discovery answer.
            if(responseCode == 200 || responseCode == 302)
            {
                conn.getResponseMessage();

                String contentType = conn.getContentType();
                int contentLength = conn.getContentLength();
                String contentEncoding = conn.getContentEncoding();

                if(Z7Logger.isLoggable(Level.FINEST))
                {
                    Z7Logger.log(Level.FINEST, SERVICE_DISCOVERY_COMPONENT, " Content-type: " + contentType);
                }

                if(Z7Logger.isLoggable(Level.FINEST))
                {
                    Z7Logger.log(Level.FINEST, SERVICE_DISCOVERY_COMPONENT, " Content-length: " + contentLength);
                }

                if(Z7Logger.isLoggable(Level.FINEST))
                {
                    Z7Logger.log(Level.FINEST, SERVICE_DISCOVERY_COMPONENT, " Content-encoding: " + contentEncoding);
                }

                // The stream is closed only when reading succeeds; if reading throws, the outer
                // catch logs it and null is returned.
                InputStream is = conn.getInputStream();

                String content = TextCodec.readStreamToString(is, contentEncoding);
                is.close();

                if(Z7Logger.isLoggable(Level.FINE))
                {
                    Z7Logger.log(Level.FINE, SERVICE_DISCOVERY_COMPONENT, " Content:\n" + content);
                }

                return content;
            }
            else if (responseCode == HttpURLConnection.HTTP_NOT_FOUND)
            {
                // A 404 is logged with one of two causes, depending on whether the server settings
                // require a SIM card and the client config reports not enabled. Either way the
                // method returns null.
                if (relayInfo.isSimCardRequired() && !deviceInfo.isEnabled())
                {
                    // Also log that this problem could be due to the SIM card missing...
                    if(Z7Logger.isLoggable(Level.SEVERE))
                        Z7Logger.log(Level.SEVERE, SERVICE_DISCOVERY_COMPONENT, "discovery request failed, sim card missing?");
                }
                else
                {
                    // Log the original error
                    if(Z7Logger.isLoggable(Level.SEVERE))
                        Z7Logger.log(Level.SEVERE, SERVICE_DISCOVERY_COMPONENT, "discovery request failed, no connectors?");
                }
            }
            else
            {
                // Any other status is logged with the error text for REQUEST_FAILED and yields
                // null.
                if(Z7Logger.isLoggable(Level.SEVERE))
                {
                    Z7Logger.log(Level.SEVERE, SERVICE_DISCOVERY_COMPONENT,
                            "discovery request failed, " + UnsharedCommon.getErrorText(ErrorCodes.REQUEST_FAILED.hashCode()));
                }
            }
        }
        catch(Exception ex)
        {
            if(Z7Logger.isLoggable(Level.SEVERE))
            {
                Z7Logger.logThrown(Level.SEVERE, SERVICE_DISCOVERY_COMPONENT, "Exception while sending discovery request", ex);
            }
        }

        // Shared exit for every failure branch that does not return early.
        return null;
    }

    /**
     * Parses the discovery response and applies the received relay address, port and brand id.
     */
    private void parseResponse(String responseBody)
    {
        String relayHost = null;
        Integer relayPort = -1;
        String brandId = null;

        boolean redirect = false;
        boolean relayServerOverridden = false;
        boolean brandIdDefined = false;

        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        // the response must not pull in external entities
        try
        {
            // Parsers that lack this feature throw here; that is ignored, and entity-reference
            // expansion is still turned off below.
            dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        }
        catch(Exception ignored)
        {
        }
        dbf.setExpandEntityReferences(false);
        try
        {
            // A null body throws NullPointerException here, which the catch below wraps in a
            // RuntimeException.
            InputStream gsdStream = new ByteArrayInputStream((responseBody.getBytes("UTF-8")));
            Node gsdNode = dbf.newDocumentBuilder().parse(gsdStream);

            Element rootElement = ((Document)gsdNode).getDocumentElement();
            // getElementsByTagName searches the root's descendants, not the root itself, so
            // gsd-response must be nested under another element. Otherwise item(0) is null and the
            // next call throws, failing the parse.
            NodeList responseElements = rootElement.getElementsByTagName("gsd-response");

            Node gsdResponse = responseElements.item(0);
            Node node;

            NodeList nodeList = gsdResponse.getChildNodes();

            // Only direct children of the first gsd-response are read, and text nodes such as
            // whitespace are passed over because their names never match. If a tag repeats, the
            // last value wins.
            for(int i = 0; i < nodeList.getLength(); i++)
            {
                node = nodeList.item(i);
                String nodeName = node.getNodeName();

                if(nodeName.equals("relayHost"))
                {
                    // An empty element has no first child, so getNodeValue throws and the whole
                    // response is rejected.
                    relayHost = node.getFirstChild().getNodeValue();

                    if(Z7Logger.isLoggable(Level.INFO))
                    {
                        Z7Logger.log(Level.INFO, SERVICE_DISCOVERY_COMPONENT, "relayHost = " + node.getFirstChild().getNodeValue());
                    }
                }
                else if(nodeName.equals("relayPort"))
                {
                    /* Throws an exception is the string contains something other that an interger.*/
                    try
                    {
                        // A non-numeric port leaves relayPort at -1, which is still passed to
                        // setRelayPort below.
                        relayPort = Integer.parseInt(node.getFirstChild().getNodeValue());
                    }
                    catch (NumberFormatException e)
                    {
                        if(Z7Logger.isLoggable(Level.WARNING))
                        {
                            Z7Logger.logThrown(Level.WARNING, SERVICE_DISCOVERY_COMPONENT, "Received port value was invalid.", e);
                        }
                    }

                    if(Z7Logger.isLoggable(Level.INFO))
                    {
                        Z7Logger.log(Level.INFO, SERVICE_DISCOVERY_COMPONENT, "relayPort = " + node.getFirstChild().getNodeValue());
                    }
                }
                else if(nodeName.equals("brandId"))
                {
                    // The flag is set before the value is read, but a failure while reading aborts
                    // the parse anyway, so brandId is applied only once its text was read.
                    brandIdDefined = true;
                    brandId = node.getFirstChild().getNodeValue();

                    if(Z7Logger.isLoggable(Level.INFO))
                    {
                        Z7Logger.log(Level.INFO, SERVICE_DISCOVERY_COMPONENT, "brandId = " + node.getFirstChild().getNodeValue());
                    }
                }
                else if(nodeName.equals("redirectUrl"))
                {
                    // Only the presence of redirectUrl matters; its value is read and discarded,
                    // and the response is refused below.
                    redirect = true;
                    node.getFirstChild().getNodeValue();
                }
            }

        }
        catch(Exception ex)
        {
            throw new RuntimeException("Failed to parse the service discovery response", ex);
        }

        /* checks if target relay has been forced */
        if(redirect)
        {
            // Thrown after parsing but before any setting is written, so a redirect response
            // leaves the relay settings untouched.
            throw new RuntimeException("Redirect not supported by service discovery");
        }

        // Sets the relay address and port from the gsd response.
        boolean relayAddressChanged = relayInfo.setRelayAddress(relayHost);
        // setRelayPort sits on the left of ||, so it always runs even when the address changed.
        // The relay counts as overridden when either setter returns true. Missing elements pass
        // null and -1 to these setters.
        relayServerOverridden = relayInfo.setRelayPort(relayPort.intValue()) || relayAddressChanged;

        if(relayServerOverridden)
        {
            // A port-only change skips this clearing and keeps the stored endpoint.
            if(relayAddressChanged)
            {
                /* Clear SA data as it's under different RS */
                session.getSecretStore().setEndpoint((EndpointInfo)null, (TransportAddress)null);
                session.getSecretStore().clear();
            }
            // Uses the values read back from relayInfo after both setters ran, joined as
            // host:port.
            brandSettings.submitMsisdn(relayInfo.getRelayAddress() + ":" + relayInfo.getRelayPort());

            Prefs preferences = UnsharedCommon.getDefaultPrefs();

            // The flag is set for an address change and a port-only change alike.
            preferences.edit().putBoolean("instance_brand_settings_update_required", true).commit();
        }

        if(brandIdDefined)
        {
            // The brand id is stored whenever the element was present, whether or not the relay
            // changed.
            relayInfo.setBrandId(brandId);
        }
    }

    /**
     * Checks if service point discovery is enabled
     * 
     * @return <code>true</code> if enabled, <code>false</code> otherwise
     */
    private boolean isDiscoveryEnabled()
    {
        // Discovery counts as enabled only when the resource value is nonzero and the account
        // store holds no accounts, so adding an account turns it off.
        return UnsharedCommon.getIntegerRes(R.integer.settings_enable_global_service_discovery_lookup) != 0
                && this.session.getAccountStore().getAccountCount() == 0;
    }

    /**
     * Checks the discovery state
     * 
     * @return <code>true</code> if discovery is disabled or has succeeded, <code>false</code> otherwise
     */
    public boolean isDiscoveryPending()
    {
        // For example, once an account exists this returns true, whatever the state.
        if(!this.isDiscoveryEnabled()) return true;

        switch(this.state)
        {
        // The unknown and started states both return false, as does a failed discovery below; only
        // success returns true.
        case STATE_UNKNOWN:
        case STATE_STARTED:
            return false;

        case STATE_DISCOVERABLE:
            return true;

        case STATE_UNDISCOVERABLE:
            return false;
        }

        return true;
    }

    /**
     * Resets the internal state.
     */
    public void reset()
    {
        // This does not stop a request in progress; a running start still writes its final state
        // afterwards.
        this.state = STATE_UNKNOWN;
    }

}
