/*
 * STAND-IN: a plain stand-in for the enterprise edition.
 * It adds nothing to LicenseChecker, so its licence check refuses like every other edition.
 */
package com.sylelin.dogcheck;

import com.sylelin.license.LicenseChecker;

public class EnterpriseEdition extends LicenseChecker {
}
