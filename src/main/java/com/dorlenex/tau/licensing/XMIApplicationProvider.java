/*
 * Gates the checkouts of a modelling-framework license adapter on a shared secret. setSecret
 * stores a value and an IRPApplication in static fields, and getSecret derives the expected value
 * from that application's build number. createLicenseAdapter returns an adapter whose granting
 * paths all go through doCheckout, which succeeds only while the stored secret matches the derived
 * one. Every other checkout throws LicenseException, so setSecret must run before any checkout can
 * succeed.
 */
package com.dorlenex.tau.licensing;

import com.dorlenex.mdw.core.model.io.ConnectorDescriptor;
import com.dorlenex.mdw.corext.app.ApplicationProvider;
import com.dorlenex.mdw.corext.app.InternalApplication;
import com.dorlenex.mdw.corext.security.LicenseAdapter;
import com.dorlenex.mdw.corext.security.LicenseData;
import com.dorlenex.mdw.corext.security.LicenseException;
import com.dorlenex.mdw.corext.security.LicenseFeature;
import com.telelogic.rhapsody.core.IRPApplication;

import java.io.File;

public class XMIApplicationProvider implements ApplicationProvider {

    private static final String METAMODEL_RHAPSODY = "rhapsody";
    private static final String APPLICATION_ID = "tau.xmi";
    private static final String APPLICATION_NAME = "Rhapsody Embedded On-Demand";

    /**
     * Static, so one registration applies to every adapter this class creates; both stay null
     * until setSecret is called.
     */
    private static Object SECRET = null;
    private static IRPApplication APPLICATION = null;

    /**
     * Registers the secret and the Rhapsody application it is validated against.
     */
    public static void setSecret(Object secret, IRPApplication application) {
        SECRET = secret;
        APPLICATION = application;
    }

    @Override
    public InternalApplication createApplication() {
        return new InternalApplication() {
            @Override
            public String getName() {
                return APPLICATION_NAME;
            }

            @Override
            public String getID() {
                return APPLICATION_ID;
            }
        };
    }

    @Override
    public LicenseAdapter createLicenseAdapter() {
        return new LicenseAdapter() {

            @Override
            public LicenseData checkoutMetamodel(String metamodelId, boolean requiredByProvider) throws SecurityException {
                // Only the metamodel id "rhapsody" can be granted; a null id fails equals and
                // falls through to the exception.
                if (METAMODEL_RHAPSODY.equals(metamodelId)) {
                    return doCheckout();
                }
                throw new LicenseException("No license.");  
            }

            @Override
            public LicenseData checkoutLaunchEvaluation(File launchFile) throws SecurityException {
                throw new LicenseException("No license.");
            }

            @Override
            public LicenseData checkoutLaunchEvaluation() throws SecurityException {
                throw new LicenseException("No license.");
            }

            @Override
            public LicenseData checkoutImportRulesComposer() throws SecurityException {
                throw new LicenseException("No license."); 
            }

            @Override
            public LicenseData checkoutImportMetamodel() throws SecurityException {
                throw new LicenseException("No license.");  
            }

            @Override
            public LicenseData checkoutIDE() throws SecurityException {
                throw new LicenseException("No license."); 
            }

            @Override
            public LicenseData checkoutDeployProject() throws SecurityException {
                throw new LicenseException("No license.");  
            }

            @Override
            public LicenseData checkoutConnector(String metamodelID, ConnectorDescriptor connector) throws SecurityException {
                // Connector checkouts ignore both arguments and depend solely on the secret check.
                return doCheckout();
            }

            @Override
            public LicenseData checkout(LicenseFeature feature) throws SecurityException {
                // Matching is by feature name only; the feature's version is not consulted.
                if ("MDW_RHAPSODY_APP_READER".equals(feature.getName())) {
                    return doCheckout();
                }
                throw new LicenseException("No license.");  
            }

            @Override
            public void checkin(LicenseData license) {
                // nothing to release: checkouts only validate the secret
            }

            // Shared by the granting paths, so a secret mismatch makes all of them throw the same
            // LicenseException.
            private LicenseData doCheckout() throws SecurityException {
                if (isSECRETValid()) {
                    // A new LicenseData is built per call, and checkin keeps no record of it.
                    return new LicenseData(new LicenseFeature(APPLICATION_ID, "1.0"));
                }
                throw new LicenseException("No license.");            
            }
        };
    }

    private static boolean isSECRETValid() {
        // A non-String secret or an unset application fails here without calling getSecret, so
        // getBuildNo is never reached with a null application.
        if ((SECRET instanceof String) && (APPLICATION != null)) {
            return SECRET.equals(getSecret(APPLICATION));
        }
        return false;
    }

    /**
     * Computes the secret from the application's build number.
     * @return The secret to set to MDW.
     */
    public static String getSecret(IRPApplication app) {
        // The two int hash codes are added with wrapping, so a sum past Integer.MAX_VALUE turns
        // negative: 2147483647 + 1 gives "-2147483648".
        return String.valueOf(app.getBuildNo().hashCode() + XMIApplicationProvider.class.getName().hashCode());
    }
}
