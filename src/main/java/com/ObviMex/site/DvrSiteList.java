/*
 * Keeps the process-wide list of DvrSite entries and stores it on disk. On first use it loads from
 * one of three files, in order of preference: a legacy binary file, which is converted and
 * deleted; a plain JSON file, which is re-saved encrypted and deleted; or the encrypted JSON file.
 * Every method that changes a site ends with Save, which rewrites the whole list. When
 * RappManager.mUseRinfra is set, nothing is loaded or saved, so the list starts empty and lives
 * only in memory.
 */
package com.ObviMex.site;

import android.content.Context;

import com.ObviMex.Dlog;
import com.ObviMex.RappManager;
import com.ObviMex.push.DvrPush;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONObject;

public class DvrSiteList
{
	/**
	 * Created lazily by getInstance. Only the Context from the first call is used for loading;
	 * later calls return the same instance.
	 */
	private static DvrSiteList		mInstanceSiteList = null;
	public Vector<DvrSite>			m_vecDVR = new Vector<DvrSite>();

	private static final String OLD_FILE_NAME = "dvrinfo.dat";
	private static final String NEW_FILE_NAME = "newDvrinfo.json";
	private static final String CIPHER_FILE_NAME = "cipherDvrinfo.json";

	/**
	 * True in rinfra mode. The constructor, Save, changeMac and sha256PW all check it, so no site
	 * file is read or written in that mode.
	 */
	private boolean isNoSave() {
		if (RappManager.mUseRinfra) {
			return true;
		}

		return false;
	}

	private DvrSiteList(Context context)
	{
		if(isNoSave() == true) {
			return;
		}

		Initialize(context);
	}
	
	public static DvrSiteList getInstance(Context context)
	{
		if(mInstanceSiteList == null)
		{
			mInstanceSiteList = new DvrSiteList(context);
		}
		return mInstanceSiteList;
	}

	// if do exists old file return true
	public boolean check_old_list_file(Context mcontext)
	{
		File f = new File(mcontext.getFilesDir().getAbsolutePath()+"/"+OLD_FILE_NAME);
		return f.exists();
	}

	public void remove_list_file(Context mcontext)
	{
		File f = new File(mcontext.getFilesDir().getAbsolutePath()+"/"+OLD_FILE_NAME);
		f.delete();
	}

	/**
	 * Save runs before the legacy file is removed, so the converted sites are written to the
	 * encrypted file before the binary copy is gone.
	 */
	public void Initialize(Context mcontext)
	{
		if(check_old_list_file(mcontext)) {
			InitializeOld(mcontext);
			Save(mcontext);
			remove_list_file(mcontext);
		} else {
			InitializeNew(mcontext);
		}
	}


	/**
	 * Reads the legacy format, with integers big-endian (the ByteBuffer default). It is a 4-byte
	 * site count, then for each site: a length byte and the name bytes, a length byte and the IP,
	 * a 4-byte port, a length byte and the ID, and a length byte and the password. Any exception
	 * is logged and ends the read, leaving the sites parsed so far in the list.
	 */
	public void InitializeOld(Context mcontext)
	{
		byte[] temp = new byte[256];
		ByteBuffer buffer = ByteBuffer.allocate(8);
		FileInputStream fileInputStream = null;

		try
		{
			fileInputStream = mcontext.openFileInput(OLD_FILE_NAME);

			fileInputStream.read(temp, 0, 4);
			buffer.clear();
			buffer.put(temp, 0, 4);
			buffer.rewind();
			// For example, leading bytes 00 00 00 02 give iSize 2, so two site records follow.
			int iSize = buffer.getInt();

			m_vecDVR.clear();

			for(int i=0; i<iSize; i++)
			{
				DvrSite dvrSite = new DvrSite();

				int iStringLen = 0;

				//---------------------------------------------------

				fileInputStream.read(temp, 0, 1);
				iStringLen = temp[0];
				fileInputStream.read(temp, 0, iStringLen);

				dvrSite.m_strName = new String(temp, 0, iStringLen);

				//---------------------------------------------------

				fileInputStream.read(temp, 0, 1);
				iStringLen = temp[0];
				fileInputStream.read(temp, 0, iStringLen);

				dvrSite.m_strIP = new String(temp, 0, iStringLen);

				//---------------------------------------------------

				fileInputStream.read(temp, 0, 4);
				buffer.clear();
				buffer.put(temp, 0, 4);
				buffer.rewind();

				dvrSite.m_iPort = buffer.getInt();

				//---------------------------------------------------

				fileInputStream.read(temp, 0, 1);
				iStringLen = temp[0];
				fileInputStream.read(temp, 0, iStringLen);

				dvrSite.m_strID = new String(temp, 0, iStringLen);

				//---------------------------------------------------

				fileInputStream.read(temp, 0, 1);
				iStringLen = temp[0];
				fileInputStream.read(temp, 0, iStringLen);

				dvrSite.m_strPW = new String(temp, 0, iStringLen);

				m_vecDVR.add(dvrSite);
			}

			fileInputStream.close();
		}
		catch (Exception e)
		{
			Dlog.d("DVR_Manager", e.getMessage());
		}
		finally
		{
			try { if(fileInputStream != null) fileInputStream.close(); } catch (Exception e) {}
		}
	}

	/**
	 * Prefers the plain JSON file if it exists, otherwise reads the encrypted one and decrypts it
	 * in place. If neither file exists, openFileInput throws; the exception is logged and the list
	 * stays as it was.
	 */
	public void InitializeNew(Context mcontext)
	{
		boolean doSave = false;
		File f = new File(mcontext.getFilesDir().getAbsolutePath()+"/"+NEW_FILE_NAME);

		try {
			byte mbuf[];

			// Reaching the else branch sets doSave before any reading. From then on, the plain
			// file is deleted and the current list saved, even if parsing stops partway.
			if(f.exists() == false) {
				// encrypted site list
				FileInputStream finput = mcontext.openFileInput(CIPHER_FILE_NAME);
	                        int size = (int)finput.getChannel().size();
				mbuf = new byte[size];
				finput.read(mbuf);
				finput.close();
				RappManager.cipherCFBDec(mbuf, 0, size);
			} else {
				// plain site list; deleted and saved encrypted below
				doSave = true;
				FileInputStream finput = mcontext.openFileInput(NEW_FILE_NAME);
	                        int size = (int)finput.getChannel().size();
				mbuf = new byte[size];
				finput.read(mbuf);
				finput.close();
			}

			String siteData = new String(mbuf);

			JSONObject obj = new JSONObject(siteData);
			JSONArray siteListJson = obj.getJSONArray("siteList");

			m_vecDVR.clear();

			// name, ip, port, id and pw are required. A missing one throws and ends the loop, so
			// the sites already added are kept. The four optional keys fall back to the DvrSite
			// defaults.
			for (int i=0; i<siteListJson.length(); i++) {
				DvrSite site = new DvrSite();
				JSONObject post = siteListJson.getJSONObject(i);
				site.m_strName = post.getString("name");
				site.m_strIP = post.getString("ip");
				site.m_iPort = post.getInt("port");
				site.m_strID = post.getString("id");
				site.m_strPW = post.getString("pw");

				try { site.m_Mac = post.getString("mac"); } catch(Exception ex) {}
				try { site.m_pushSt = post.getInt("pushSt1"); } catch(Exception ex) {}
				try { site.m_pushEn = post.getBoolean("pushEn"); } catch(Exception ex) {}
				try { site.m_sha256pw = post.getBoolean("sha256pw"); } catch(Exception ex) {}

				m_vecDVR.add(site);
			}
		} catch (Exception e) {
			Dlog.d("devtest", "InitializeNew error "+e);
		}

		if(doSave == true) {
			f.delete();
			Save(mcontext);
		}
	}

	public int GetSize()
	{
		return m_vecDVR.size();
	}
	
	/**
	 * Returns null only when the list is empty. On a non-empty list, an index out of range throws
	 * ArrayIndexOutOfBoundsException.
	 */
	public DvrSite GetDVR(int index)
	{
		if(m_vecDVR.size() > 0)
        return m_vecDVR.elementAt(index);
		
		return null;
	}
	
	public void AddDVR(DvrSite element, Context context)
	{
		m_vecDVR.add(element);
		Save(context);
	}

	/**
	 * Builds {"siteList":[...]} from every site, encodes it with the platform default charset,
	 * encrypts the bytes in place with cipherCFBEnc and overwrites the cipher file. Failures are
	 * only logged.
	 */
	public void Save(Context mcontext) {
		if(isNoSave() == true) {
			return;
		}

		JSONObject obj = new JSONObject();

		try {
			JSONArray siteListJson = new JSONArray();

			for (int i=0; i<m_vecDVR.size(); i++)
			{
				JSONObject post = new JSONObject();

				DvrSite dvrsite = m_vecDVR.elementAt(i);

				// A name whose encoded length is 50 bytes or more is cut one character at a time
				// until it is under 50 bytes. The cut changes the in-memory site too. For example,
				// 30 three-byte characters (90 bytes) become 16 characters: cutting to 17 still
				// gives 51 bytes, while 16 gives 48.
				if(dvrsite.m_strName.getBytes().length >= 50) {
					Dlog.d("devtest", "NAME SIZE OVER = "+dvrsite.m_strName.getBytes().length +", "+dvrsite.m_strName.length());

					for (int j = dvrsite.m_strName.length()-1; j > 0; j--) {
						String nn = dvrsite.m_strName.substring(0, j);
						if(nn.getBytes().length <50) {
							dvrsite.m_strName = nn;
							Dlog.d("devtest", "NAME SIZE OVER 2 = "+dvrsite.m_strName+", "+dvrsite.m_strName.getBytes().length +", "+dvrsite.m_strName.length() );
							break;
						}
					}
				}

				post.put("name", dvrsite.m_strName);
				post.put("ip", dvrsite.m_strIP);
				post.put("port", dvrsite.m_iPort);
				post.put("id", dvrsite.m_strID);
				post.put("pw", dvrsite.m_strPW);

				post.put("mac", dvrsite.m_Mac);
				post.put("pushSt1", dvrsite.m_pushSt);
				post.put("pushEn", dvrsite.m_pushEn);
				post.put("sha256pw", dvrsite.m_sha256pw);

				siteListJson.put(post);
			}

			obj.put("siteList", siteListJson);

			FileOutputStream fileOutputStream = mcontext.openFileOutput(CIPHER_FILE_NAME, Context.MODE_PRIVATE);

			byte mbuf[] = obj.toString().getBytes();
			RappManager.cipherCFBEnc(mbuf, 0, mbuf.length);

			fileOutputStream.write(mbuf);
			fileOutputStream.flush();
			fileOutputStream.close();
		} catch (Exception e) {
			Dlog.d("devtest","Save"+ e.getMessage());
		}
	}

	/**
	 * The guard only checks that the list is not empty; selIndex must still be in range.
	 */
	public void DeleteDVR(int selIndex, Context mcontext)
	{
		if(m_vecDVR.size() > 0)
        {
			m_vecDVR.removeElementAt(selIndex);
			Save(mcontext);
        }
	}
	
	/**
	 * Copies the edited fields into the stored object, so existing references to that site see the
	 * changes. The comparisons must run before the assignments below overwrite the old values. A
	 * new IP clears the MAC and registration, toggling push clears registration, and a new
	 * password clears m_sha256pw so that sha256PW hashes it again.
	 */
	public void ModifyDVR(DvrSite element, int selIndex, Context mcontext)
	{
		DvrSite e = m_vecDVR.elementAt(selIndex);

		if(e.m_strIP.compareTo(element.m_strIP) != 0) {
			e.m_Mac = "";
			e.m_pushSt = 0;
		}

		if(e.m_pushEn !=element.m_pushEn){
			e.m_pushSt = 0;
		}

		if(e.m_strPW.compareTo(element.m_strPW) != 0) {
			e.m_sha256pw = false;
		}

		e.m_iPort = element.m_iPort;
		e.m_strName = element.m_strName;
		e.m_strID = element.m_strID;
		e.m_strIP = element.m_strIP;
		e.m_strPW = element.m_strPW;
		e.m_pushEn = element.m_pushEn;

		Save(mcontext);
	}

	/**
	 * Disables push on every site and writes the file only if at least one site was enabled.
	 */
	public void allPushDisable(Context mcontext){
		boolean find = false;
		for (DvrSite e : m_vecDVR) {
			if(e.m_pushEn == true) {
				e.m_pushEn = false;
				e.m_pushSt = 0;
				find = true;
			}
		}

		if(find)
			Save(mcontext);
	}

	/**
	 * When the MAC differs, it resets registration, interrupts the DvrPush thread and saves. An
	 * equal MAC causes no change and no write.
	 */
	public void changeMac(DvrSite e,String mac, Context mcontext)
	{
		if(isNoSave() == true) {
			return;
		}

		if(e.m_Mac.compareTo(mac) != 0 ) {
			e.m_pushSt = 0;
			e.m_Mac = mac;
			DvrPush.getInstance(mcontext).threadInterrupt();
			Save(mcontext);
		}
	}



	/**
	 * Only the first macCount entries of mMacList are checked, so macCount must not exceed the
	 * array length. Sites already at status 1 are left alone, and Save runs only if some site
	 * changed from 0 to 1.
	 */
	public void chagnePushStatus(String[] mMacList,int macCount,  Context mcontext){
		boolean changed = false;

		for (DvrSite e : m_vecDVR) {
			for(int i=0; i< macCount; i++){
				if(e.m_Mac.compareTo(mMacList[i]) == 0 && e.m_pushSt ==0) {
					e.m_pushSt = 1;
					changed = true;
				}
			}
		}

		if(changed)
			Save(mcontext);
	}


	/**
	 * Replaces the stored password with the hex form of the bytes from RappManager.sha256, and
	 * sets m_sha256pw so it is never hashed twice. If sha256 returns null, nothing changes.
	 */
	public void sha256PW(DvrSite e, Context context){
		if(isNoSave() == true) {
			return;
		}

		if(e.m_sha256pw == false) {
			byte pw_buf[] = RappManager.sha256(e.m_strPW);
			if(pw_buf != null) {
				String pw = "";
				for (byte b : pw_buf) {
					// Each byte becomes two lowercase hex digits, high nibble first. The masks
					// work on the int value, so a negative byte such as 0xF3 gives "f3", and 0x0A
					// gives "0a".
					pw += Integer.toString((b & 0xf0) >> 4, 16);
					pw += Integer.toString(b & 0x0f, 16);
				}

				e.m_strPW = pw;
				e.m_sha256pw = true;

				Save(context);
			}
		}
	}


}
