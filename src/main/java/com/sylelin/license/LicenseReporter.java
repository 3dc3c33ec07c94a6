package com.sylelin.license;

import com.sylelin.dataset.DataRecord2;
import com.sylelin.dataset.StringDecoder;

import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetAddress;

public class LicenseReporter{
	private static byte reportFileName[] = {108,105,99,101,110,115,101,46,100,97,116};

    /**
     * Each resolved address is followed by ';', so a non-empty result always ends with ';'. Any
     * exception yields "@" instead, so this method never throws.
     */
    private static String getLocalIpAddresses() {
		try{
    		String addread = InetAddress.getLocalHost().getHostAddress();
    		String ret = "";
    		InetAddress iadr[] = InetAddress.getAllByName(addread);
    		for (int i=0;i<iadr.length;i++){
        		ret += iadr[i].getHostAddress() + ";";
    		}
    		return ret;
		}catch(Exception e){
			return "@";
		}
	}

	/**
	 * Output is one ">>>"-prefixed entry per line, joined with CRLF, in this fixed order. Every
	 * exception is swallowed, so callers get no signal when the report is not written.
	 */
	public static void writeSystemReport(){
		try{
			String cmd = "";
			byte AG[] = {117,110,97,109,101,32,45,97};
			byte AH[] = {105,102,99,111,110,102,105,103,32,45,97};
			byte AI[] = {108,97,110,115,99,97,110};
			byte AJ[] = {100,109,101,115,103,124,103,114,101,112,32,97,100,100,114,101,115,115};
			byte AK[] = {117,110,97,109,101,32,45,77,117};
			byte AL[] = {108,115,99,102,103,32,45,118,108,32,101,110,116,48};

			StringDecoder sd = new StringDecoder();
			cmd += ">>>" + sd.decode(new String(AG));
			cmd += "\r\n>>>" + sd.decode(new String(AH));
			cmd += "\r\n>>>" + sd.decode(new String(AI));
			cmd += "\r\n>>>" + sd.decode(new String(AJ));
			cmd += "\r\n>>>" + sd.decode(new String(AK));
			cmd += "\r\n>>>" + sd.decode(new String(AL));
			cmd += "\r\n>>>" + getLocalIpAddresses();
			try{
				// Detection only checks whether this class can be loaded; nothing is instantiated.
				Class.forName("com.ibm.as400.access.AS400");
				cmd += "\r\n>>>Is AS400";
			}catch(Exception e){
				cmd += "\r\n>>>Not AS400";
			}
			
			// The whole text is base64-encoded once and then both printed and written. The
			// platform default charset is used for both conversions.
			String cmd2 = DataRecord2.base64Encode(cmd.getBytes());
			System.out.println(cmd2);
			// The target file is relative to the working directory and is overwritten rather than
			// appended.
			FileOutputStream fos = new FileOutputStream(new String(reportFileName));
			fos.write(cmd2.getBytes());
			fos.close();
		}catch(Exception e){
		}
	}

	private static String decodeText(String txt) throws IOException{
		StringDecoder sd = new StringDecoder();
		return sd.decode(txt);
	}

	/**
	 * Same layout as writeSystemReport, but with no IP or AS400 lines, and it writes to the
	 * caller's file name.
	 */
	public static void writeReport(String ffname, boolean frag){
		try{
			String cmd = "";
			byte AG[] = {117,110,97,109,101,32,45,97};
			byte AH[] = {105,102,99,111,110,102,105,103,32,45,97};
			byte AM[] = {102,105,110,100,32,47,32,45,110,97,109,101,32,117,110,97,109,101};
			byte AN[] = {102,105,110,100,32,47,32,45,110,97,109,101,32,105,102,99,111,110,102,105,103};
			byte AI[] = {108,97,110,115,99,97,110};
			byte AJ[] = {100,109,101,115,103,124,103,114,101,112,32,97,100,100,114,101,115,115};
			byte AK[] = {117,110,97,109,101,32,45,77,117};
			byte AL[] = {108,115,99,102,103,32,45,118,108,32,101,110,116,48};
			byte AO[] = {87,82,75,76,78,75};

			StringDecoder sd = new StringDecoder();
			cmd += ">>>" + sd.decode(new String(AG));
			cmd += "\r\n>>>" + sd.decode(new String(AH));
			cmd += "\r\n>>>" + sd.decode(new String(AI));
			cmd += "\r\n>>>" + sd.decode(new String(AJ));
			cmd += "\r\n>>>" + sd.decode(new String(AK));
			cmd += "\r\n>>>" + sd.decode(new String(AL));
			cmd += "\r\n>>>" + sd.decode(new String(AO));
			// extra entries only when requested
			if (frag){
				cmd += "\r\n>>>" + sd.decode(new String(AM));
				cmd += "\r\n>>>" + sd.decode(new String(AN));
			}

			String cmd2 = DataRecord2.base64Encode(cmd.getBytes());
			System.out.println(cmd2);
			FileOutputStream fos = new FileOutputStream(ffname);
			fos.write(cmd2.getBytes());
			fos.close();
		}catch(java.io.IOException e){
			System.out.println(e);
		}catch(Exception f){			
		}
	}
}
