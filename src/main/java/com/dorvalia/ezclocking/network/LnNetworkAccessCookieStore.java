/*
 * Adapts Apache HttpClient's CookieStore to LnSetting: every add, clear, expiry purge and read
 * goes straight to the settings object, so cookies outlive each short-lived HTTP client that uses
 * this store.
 */
package com.dorvalia.ezclocking.network;

import com.dorvalia.ezclocking.core.LnSetting;

import java.util.Date;
import java.util.List;

import org.apache.http.client.CookieStore;
import org.apache.http.cookie.Cookie;

public class LnNetworkAccessCookieStore implements CookieStore 
{

	private LnSetting m_pSetting = null;
	
	public LnNetworkAccessCookieStore(LnSetting pSetting) {
		m_pSetting = pSetting;
	}

	public void addCookie(Cookie cookie) {
		m_pSetting.saveCookie(cookie);
	}

	public void clear() {
		m_pSetting.deleteCookies();
	}

	public boolean clearExpired(Date date) {
		return m_pSetting.deleteExpiredCookies(date);
	}

	public List<Cookie> getCookies() {
		return m_pSetting.loadCookies();
	}

}
