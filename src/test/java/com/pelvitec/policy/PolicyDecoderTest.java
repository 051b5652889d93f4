package com.pelvitec.policy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.pelvitec.wbxml.WbxmlWriter;

import java.io.ByteArrayInputStream;

import org.junit.Test;

public class PolicyDecoderTest {

    private static WbxmlWriter provision(String status) throws Exception {
        WbxmlWriter w = new WbxmlWriter();
        w.startTag(901).writeTag(907, "1").startTag(902).startTag(903)
            .writeTag(904, "MS-WAP-Provisioning-XML").writeTag(907, status).writeTag(905, "77");
        return w;
    }

    @Test
    public void legacyDocumentGivesStrongPasswordAndRemoteWipeIsKept() throws Exception {
        WbxmlWriter w = provision("1");
        w.writeTag(906, "<wap-provisioningdoc><characteristic type=\"SecurityPolicy\">"
                + "<parm name=\"4131\" value=\"0\"/></characteristic><characteristic type=\"Registry\">"
                + "<parm name=\"AEFrequencyValue\" value=\"5\"/><parm name=\"DeviceWipeThreshold\" value=\"6\"/>"
                + "<parm name=\"MinimumPasswordLength\" value=\"8\"/><parm name=\"PasswordComplexity\" value=\"0\"/>"
                + "</characteristic></wap-provisioningdoc>");
        w.endTag().endTag().emptyTag(908).endTag().endDocument();
        PolicyDecoder decoder = new PolicyDecoder();
        assertTrue(decoder.decode(new ByteArrayInputStream(w.toBytes())));
        PasswordPolicy policy = decoder.getHolder().getPolicy();
        assertEquals("77", decoder.getHolder().getPolicyId());
        assertEquals(64, policy.getPasswordMode());
        assertEquals(8, policy.getMinPasswordLength());
        assertEquals(6, policy.getMaxPasswordFails());
        assertEquals(300, policy.getMaxScreenLockTime());
        assertTrue(policy.isRequireRemoteWipe());
    }

    @Test
    public void policyStatusOtherThanOneDecodesToNothing() throws Exception {
        WbxmlWriter w = provision("2");
        w.endTag().endTag().endTag().endDocument();
        PolicyDecoder decoder = new PolicyDecoder();
        assertFalse(decoder.decode(new ByteArrayInputStream(w.toBytes())));
    }
}
