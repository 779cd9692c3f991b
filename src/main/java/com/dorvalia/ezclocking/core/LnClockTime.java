/*
 * A single clocking record: which user clocked on which activity, when, and at what latitude and
 * longitude, plus a clock ID. It is a serializable value object with only getters and setters and
 * no checks, so every field stays at zero or null until it is set.
 */
package com.dorvalia.ezclocking.core;

import java.io.Serializable;
import java.util.Date;

public class LnClockTime implements Serializable {
	private static final long serialVersionUID = 1L;
	private int m_iClockID;
    private int m_iUserID;
    private int m_iActivityID;
    private Date m_pClockTime;
    private float m_fLatitude;
    private float m_fLongitude;

    public LnClockTime(){

    }
    public void setUserID(int iVal){
    	m_iUserID = iVal;
    }
    public int getUserID(){
        return m_iUserID;
    }

    public void setActivityID(int iVal){
    	m_iActivityID = iVal;
    }
    public int getActivityID(){
        return m_iActivityID;
    }

    public void setClockID(int iVal){
    	m_iClockID = iVal;
    }
    public int getClockID(){
        return m_iClockID;
    }
    /**
     * Keeps the given Date reference itself, so later changes to that Date object show through
     * this record.
     */
    public void setClockTime(Date pTime){
    	m_pClockTime = pTime;
    }
    public Date getClockTime(){
        return m_pClockTime;
    }
    public void setLatitude(float iVal){
    	m_fLatitude = iVal;
    }
    public float getLatitude(){
        return m_fLatitude;
    }
    public void setLongitude(float iVal){
    	m_fLongitude = iVal;
    }
    public float getLongitude(){
        return m_fLongitude;
    }
}
