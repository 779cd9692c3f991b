/*
 * Serializable holder for two saved preferences, a QR-code expiry date and a camera index, which
 * LnSetting writes to and reads from its PREFERENCE store.
 */
package com.dorvalia.ezclocking.core;

import java.io.Serializable;
import java.util.Date;

public class LnPreference implements Serializable{
	private static final long serialVersionUID = 1L;
	private Date m_pQRExpiryDate;
	private int m_iCameraIdx;
	
	public LnPreference(){
		// A fresh object has camera index -1 and an expiry equal to the moment it was created;
		// loadPreferrence overrides the index with 0 when none is stored.
		m_iCameraIdx = -1;
		m_pQRExpiryDate = new Date();
	}
	public void setQRCodeExpiry(Date date){
		m_pQRExpiryDate = date;
	}
	public Date getQRCodeExpiry(){
		return m_pQRExpiryDate;
	}
	public void setCameraIdx(int iCameraIdx){
		this.m_iCameraIdx = iCameraIdx;
	}
	public int getCameraIdx(){
		return m_iCameraIdx;
	}
}
