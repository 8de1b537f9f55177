/*
 * Turns scanned QR text into a QrcodeData according to its prefix. RFV01 text is decoded by a
 * per-character shift and then read as tab-separated KEY=VALUE pairs. KTTQR text is read as a JSON
 * object. Any other prefix, or KTTQR text that is not valid JSON, returns null. Keys that are
 * missing leave their fields as empty strings, and unknown keys are ignored.
 */
package com.ObviMex.site;

import org.json.JSONObject;

public class QrcodeManager {
	public static String RFV01_NAME = "RFV01";
	public static byte RFV01_MAX_CODE = '~';
	public static byte RFV01_MIN_CODE = '!';
	public static byte RFV01_CHECH_CDDE = 0x35;
	public static String RFV01_KEY = "4893296715876423";
	
	public static String KTTQR_NAME = "KTTQR";

	/**
	 * Characters from '!' to '~' (94 codes) are shifted by the key character at position i modulo
	 * the key length, minus RFV01_CHECH_CDDE, and wrapped back into that range. Any other
	 * character is copied unchanged. decrypted must be at least as long as encrypted.
	 */
	private void rfv01_decryption(char[] decrypted, String encrypted) {
		int key_size = RFV01_KEY.length();
		char[] qrcode = encrypted.toCharArray();
		char[] key = RFV01_KEY.toCharArray();
		int i;
		
		for (i = 0; i < qrcode.length; i++) {
			if (RFV01_MIN_CODE <= qrcode[i]
					&& qrcode[i] <= RFV01_MAX_CODE) {
				decrypted[i] = (char) ((qrcode[i] + key[i % key_size]) - RFV01_CHECH_CDDE);
				// The wrap moves a result back by one range width. For example, 128 (two past '~')
				// becomes 128+33-126-1 = 34, and 31 (two below '!') becomes 31+126-33+1 = 125.
				if (decrypted[i] > RFV01_MAX_CODE) {
					decrypted[i] = (char) ((decrypted[i] + RFV01_MIN_CODE)
							- RFV01_MAX_CODE - 1);
				} else if (decrypted[i] < RFV01_MIN_CODE) {
					decrypted[i] = (char) ((decrypted[i] + RFV01_MAX_CODE)
							- RFV01_MIN_CODE + 1);
				}
			} else {
				decrypted[i] = qrcode[i];
			}
		}
	}

	public class QrcodeData {
		String domainUrl = "";
		String publicIP = "";
		String privateIP = "";
		String p2pUrl = "";
		String userID = "";
		String port = "";
	}

	public QrcodeData qrcodeDecryption(String qrcode) {

		QrcodeData dvrData = null;
		
		if ( qrcode.startsWith(RFV01_NAME) ) {
			char[] qrcodeDecText = new char[qrcode.length() - RFV01_NAME.length()];
			rfv01_decryption(qrcodeDecText, qrcode.substring(RFV01_NAME.length(), qrcode.length()));
			
    	    String result = new String(qrcodeDecText);
    	    char[] tap = new char[1];
    	    tap[0] = '\t';
    	    String[] ss = result.split(new String(tap));
    	    dvrData = new QrcodeData();
    	    for (String s : ss) {
    	    	// A limit of 2 keeps any '=' inside the value. Parts without '=' are skipped.
    	    	String[] split = s.split("=", 2);
    	    	if (split.length == 2) {
    	    		if (split[0].equals("IP1")) {
    	    			dvrData.publicIP = split[1];
    	    		} else if (split[0].equals("IP2")) {
    	    			dvrData.privateIP = split[1];
    	    		} else if (split[0].equals("HOST")) {
    	    			dvrData.domainUrl = split[1];
    	    		} else if (split[0].equals("P2P")) {
    	    			dvrData.p2pUrl = split[1];
    	    		} else if (split[0].equals("PORT")) {
    	    			dvrData.port = split[1];
    	    		} else if (split[0].equals("ID")) {
    	    			dvrData.userID = split[1];
    	    		}
    	    	}
    	    }
    	    
		} else if ( qrcode.startsWith(KTTQR_NAME) ) {
			String json = qrcode.substring(KTTQR_NAME.length(), qrcode.length());

			dvrData = new QrcodeData();

			JSONObject obj;
			try {
				obj = new JSONObject(json);
			} catch (Exception e) {
				return null;
			}

			try { dvrData.port = obj.getString("port"); } catch (Exception e) {}
			try { dvrData.userID = obj.getString("user"); } catch (Exception e) {}
			try { dvrData.domainUrl = obj.getString("domain"); } catch (Exception e) {}
			try { dvrData.publicIP = obj.getString("publicip"); } catch (Exception e) {}
		} else {
			dvrData = null;
		}
		
		return dvrData;
	}
}
