/*
 * Per-user rule binding one user to an activity. It holds a permission value, expected clock-in
 * and clock-out times, an expiry, a payment type, a location clock-in flag and the last clocking
 * time, all set and read through plain accessors. LnClockActivity identifies a rule by its
 * activity ID and by the user ID of the user set with setRuleUser, so both must be set before the
 * rule is added there.
 */
package com.dorvalia.ezclocking.core;

import java.io.Serializable;
import java.sql.Time;
import java.util.Date;

public class LnClockRule implements Serializable {
	private static final long serialVersionUID = 1L;
	private int m_iRuleID;
    private int m_iActivityID;
    private int m_iActivityOwnerID;
    private int m_iPermission;
    private Time m_iExpectClockIn;
    private Time m_iExpectClockOut;
    private int m_iExpectExpiry;
    private boolean m_bExpectLocationClockInEn;
    private int m_iExpectPaymentType;
    /**
     * The user this rule applies to. Its getUserID is the key LnClockActivity searches rules by,
     * so it must be non-null once the rule is in an activity's list.
     */
    private LnUser m_pCurrentUser;
    private int m_iUserID;
    private Date m_pLastClockingTime;

    /**
     * All fields start at zero, false or null, and the caller fills them through the setters.
     */
    public LnClockRule(){
    }
    public void setRuleID(int iVal){
    	m_iRuleID = iVal;
    }
    public int getRuleID(){
        return m_iRuleID;
    }

    /**
     * Must equal the owning activity's ID when the rule is passed to LnClockActivity.addRule, or
     * the add fails its assertion.
     */
    public void setActivityID(int iVal){
    	m_iActivityID = iVal;
    }
    public int getActivityID(){
        return m_iActivityID;
    }

    public void setActivityOwnerID(int iVal){
    	m_iActivityOwnerID = iVal;
    }
    public int getActivityOwnerID(){
        return m_iActivityOwnerID;
    }

    public void setPermission(int iVal){
    	m_iPermission = iVal;
    }
    public int getPermission(){
        return m_iPermission;
    }

    public void setExpectClockIn(Time pTime){
    	m_iExpectClockIn = pTime;
    }
    public Time getExpectClockIn(){
        return m_iExpectClockIn;
    }
    public void setExpectClockOut(Time pTime){
    	m_iExpectClockOut = pTime;
    }
    public Time getExpectClockOut(){
        return m_iExpectClockOut;
    }
    public void setExpectExpiry(int iVal){
    	m_iExpectExpiry = iVal;
    }
    public int getExpectExpiry(){
        return m_iExpectExpiry;
    }
    public void setExpectLocationClockInEn(boolean bEnable){
    	m_bExpectLocationClockInEn = bEnable;
    }
    public boolean getExpectLocationClockInEn(){
        return m_bExpectLocationClockInEn;
    }
    public void setExpectPaymentType(int iVal){
    	m_iExpectPaymentType = iVal;
    }
    public int getExpectPaymentType(){
        return m_iExpectPaymentType;
    }
    public void setLastClockingTime(Date pTime){
    	m_pLastClockingTime = pTime;
    }
    public Date getLastClockingTime(){
        return m_pLastClockingTime;
    }

    /**
     * Replacing the user on a rule already stored in an activity changes which user ID that rule
     * is found under.
     */
    public void setRuleUser(LnUser user){
    	m_pCurrentUser = user;
    }
    public LnUser getRuleUser(){
        return m_pCurrentUser;
    }
}
