/*
 * STAND-IN: a plain stand-in for the edition that reads the licence dongle, a device that is not rebuilt. No dongle is read here.
 * It adds nothing to LicenseChecker, so its licence check refuses like every other edition.
 */
package com.sylelin.dogcheck;

import com.sylelin.license.LicenseChecker;

public class DogReader extends LicenseChecker {
}
