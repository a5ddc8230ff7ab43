/*
 * Licence checkouts for the workbench; each returns the granted licence data and signals refusal
 * by throwing SecurityException, which LicenseException extends. Model.read calls
 * checkoutConnector and then, through the connector context, the generic checkout, while
 * MetamodelManager calls checkoutMetamodel with requiredByProvider false.
 */
package com.dorlenex.mdw.corext.security;

import com.dorlenex.mdw.core.model.io.ConnectorDescriptor;

import java.io.File;

/**
 * Grants or refuses the workbench's licence checkouts; a refusal throws.
 */
public interface LicenseAdapter {

	LicenseData checkoutMetamodel(String metamodelId, boolean requiredByProvider) throws SecurityException;

	LicenseData checkoutLaunchEvaluation(File launchFile) throws SecurityException;

	LicenseData checkoutLaunchEvaluation() throws SecurityException;

	LicenseData checkoutImportRulesComposer() throws SecurityException;

	LicenseData checkoutImportMetamodel() throws SecurityException;

	LicenseData checkoutIDE() throws SecurityException;

	LicenseData checkoutDeployProject() throws SecurityException;

	LicenseData checkoutConnector(String metamodelID, ConnectorDescriptor connector) throws SecurityException;

	LicenseData checkout(LicenseFeature feature) throws SecurityException;

	void checkin(LicenseData license);
}
