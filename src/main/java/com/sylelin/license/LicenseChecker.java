package com.sylelin.license;

import com.sylelin.dataset.ReportLog;
import com.sylelin.dataset.ServerConfig;
import com.sylelin.dogcheck.RestrictedEdition;
import com.sylelin.dogcheck.ProEdition;
import com.sylelin.dogcheck.EnterpriseEdition;
import com.sylelin.dogcheck.DemoEdition;
import com.sylelin.dogcheck.DogReader;

import java.net.InetAddress;
import java.util.HashSet;

public class LicenseChecker{
	private static int mode = 1;//0=RestrictedEdition,1=DogReader,2=ProEdition,3=DemoEdition,0x5F2(1522)=EnterpriseEdition
	private static HashSet registeredClients = new HashSet();
	
	/**
	 * mode is a fixed static, so every call returns the same edition type. Any value not listed
	 * returns null.
	 */
	public static LicenseChecker createForMode(){
		if (mode == 0)
			return new RestrictedEdition();
		else if (mode == 1)
			return new com.sylelin.dogcheck.DogReader();
		else if (mode == 2)
			return new ProEdition();
		else if (mode == 3)
			return new DemoEdition();
		else if (mode == 1522)
			return new EnterpriseEdition();
		return null;
	}
	
	public String multiplyToString(int a,int b){
		return String.valueOf(a*b);
	}
	
	public int offsetByTwo(int a){
		return a+2;
	}
	public int offsetByTen(int a){
		return a+10;
	}
	
	public boolean isRestricted(){
		// Only modes 0 and 3 are restricted; every other mode skips the host check in
		// isAllowedHost.
		return (mode == 0)||(mode == 3);
	}
	public boolean isExpired() throws Exception{
		return false;
	}
	/**
	 * No edition here holds a valid licence, so the check refuses.
	 */
	public boolean isValid() throws Exception{
		return false;
	}
	public boolean isAllowedHost(String ip) throws Exception{
		String allow = "";
		if (isRestricted() == false)
			return true;
		allow = com.sylelin.dataset.ServerConfig.getLicensedHost();
		//my local IP
		InetAddress add = java.net.InetAddress.getLocalHost();
		String myIP = add.getHostAddress();
		if (myIP.equals(ip))
			return true;
		byte[] KH = {49,50,55,46,48,46,48,46,49};
		String loopIP = new String(KH);
		if (loopIP.equals(ip))
			return true;

		if (allow.equals(ip) == false){
			byte[] KB = {84,114,105,97,108,32,118,101,114,115,105,111,110,32,97,108,108,111,119,32,111,110,108,121,32,111,110,101,32,114,101,109,111,116,101,32,99,108,105,101,110,116,32,116,111,32,97,99,99,101,115,115,32,114,101,112,111,114,116,32,101,110,103,105,110,101,46,32,80,108,101,115,101,32,99,104,101,99,107,32,115,101,116,116,105,110,103,32,105,110,32,77,82,69,110,103,105,110,101,46,112,114,111,112,46};
			byte[] KC = {65,108,108,111,119,101,100,32,73,80,32,105,115,58,32};
			byte[] KD = {44,32,98,117,116,32,99,117,114,114,101,110,116,32,114,101,109,111,116,101,32,104,111,115,116,32,105,115,58,32};
			// Two messages are set in succession; the second one carries the allowed and the
			// actual address.
			com.sylelin.dataset.ReportLog.setLastMessage(new String(KB));
			com.sylelin.dataset.ReportLog.setLastMessage(new String(KC)+allow+new String(KD)+ip);
		}
		return (allow.equals(ip));
	}
	/**
	 * Always returns true. Duplicate session IDs are ignored because the set keeps one copy.
	 */
	public boolean registerClient(String sessionID, int timeout) throws Exception{
		if (registeredClients.contains(sessionID) == false)
			registeredClients.add(sessionID);
		return true;
	}
}
