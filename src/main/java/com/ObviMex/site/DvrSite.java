/*
 * Holds one recorder site: address, port, login, push-notification state, and a second group of
 * rinfra_ fields that setRinfraSite fills.
 */
package com.ObviMex.site;

import android.graphics.Bitmap;

public class DvrSite
{
	public String	m_strName = "";
	public String	m_strIP = "";
	public int		m_iPort = 0;
	public String	m_strID = "";
	public String	m_strPW = "";

	public String	m_Mac = "";
	/**
	 * Set to 1 by DvrSiteList.chagnePushStatus once this site's m_Mac appears in the given MAC
	 * list; reset to 0 whenever the IP, MAC or push flag changes.
	 */
	public int	m_pushSt = 0;
	public boolean	m_pushEn = false;
	public boolean	m_sha256pw = false;

	public boolean	rinfra_enable = false;
	public String	rinfra_user = "";
	public String	rinfra_kps112msg = "";
	public String	rinfra_policy = "";
	public boolean	rinfra_is_guard = false;
	public Bitmap	rinfra_image = null;

	public DvrSite()
	{
	}
	
	public DvrSite(String strName, String strMac)
	{
		m_strName = strName;
		m_Mac = strMac;
	}
	
	/**
	 * Turns on the rinfra fields and puts the policy name into m_Mac, the field DvrSiteList
	 * compares against MAC strings.
	 */
	public void setRinfraSite(String policy, String policynm, String uid, boolean is_guard)
	{
		rinfra_enable = true;
		rinfra_policy = policy;
		m_Mac = policynm;
		rinfra_user = uid;
		rinfra_is_guard = is_guard;
	}

}
