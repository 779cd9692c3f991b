/*
 * Holds one clock activity's default clocking settings and the list of per-user rules attached to
 * it, and is serializable so it can be passed around whole. Rules are keyed by the user ID of
 * their rule user together with the activity ID. addRule and delRule both look rules up through
 * getRule and getRuleIndex, so every rule must carry a non-null rule user. addRule refuses a rule
 * for another activity, or a second rule for the same user, by failing a JUnit assertion.
 */
package com.dorvalia.ezclocking.core;

import java.io.Serializable;
import java.sql.Time;
import java.util.ArrayList;

import junit.framework.Assert;

public class LnClockActivity implements Serializable {
	private static final long serialVersionUID = 1L;
	private int m_iActivityID;
    private int m_iActivityOwnerID;
    private String m_pTitle;
    private String m_pActivityOwnerName;
    private Time 	m_iDefaultClockIn;
    private Time 	m_iDefaultClockOut;
    private int 	m_iDefaultExpiry;
    private boolean m_bDefaultLocationClockInEn;
    private int 	m_iDefaultPaymentType;
    // the ruling person for that activity
    private ArrayList<LnClockRule> m_pRuleList;


    /**
     * Starts with an empty rule list so the lookups never see null.
     */
    public LnClockActivity(){
        m_pRuleList = new ArrayList<LnClockRule>();
    }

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
    public void setActivityOwnerName(String name){
    	this.m_pActivityOwnerName = name;
    }
    public String getActivityOwnerName(){
        return m_pActivityOwnerName;
    }    
    public void setTitle(String title){
    	this.m_pTitle = title;
    }
    public String getTitle(){
        return m_pTitle;
    } 

    public void setDefaultClockIn(Time pTime){
    	m_iDefaultClockIn = pTime;
    }
    public Time getDefaultClockIn(){
        return m_iDefaultClockIn;
    }
    public void setDefaultClockOut(Time pTime){
    	m_iDefaultClockOut = pTime;
    }
    public Time getDefaultClockOut(){
        return m_iDefaultClockOut;
    }
    public void setDefaultExpiry(int iVal){
    	m_iDefaultExpiry = iVal;
    }
    public int getDefaultExpiry(){
        return m_iDefaultExpiry;
    }
    public void setDefaultLocationClockInEn(boolean bEnable){
    	m_bDefaultLocationClockInEn = bEnable;
    }
    public boolean getDefaultLocationClockInEn(){
        return m_bDefaultLocationClockInEn;
    }
    public void setDefaultPaymentType(int iVal){
    	m_iDefaultPaymentType = iVal;
    }
    public int getDefaultPaymentType(){
        return m_iDefaultPaymentType;
    }

    public void addRule(LnClockRule pRule){
    	if(pRule.getActivityID() != m_iActivityID){
    		// Assert.assertTrue with false always throws AssertionFailedError, so the rule is not
    		// added.
    		Assert.assertTrue("Attemp to assert wrong rule to wrong activit", false);
    	}
    	// The body repeats the same lookup each pass and only runs when the list is non-empty,
    	// which is the only case where a duplicate can exist.
    	for(int i=0; i<m_pRuleList.size(); i++){
    		if(this.getRule(pRule.getRuleUser().getUserID()) != null){
    			Assert.assertTrue(" rule already existed!!!", false);
    		}
    	}
    	this.m_pRuleList.add(pRule);
    }
    public void delRule(LnClockRule pRule){
    	// Looks the rule up by its user rather than by object identity, so a different LnClockRule
    	// object for the same user and activity removes the stored one.
    	LnClockRule existRule = this.getRule(pRule.getRuleUser().getUserID());
    	if(existRule == null){
    		Assert.assertTrue(" rule doesn't exist!!!", false);
    	} else {
    		this.m_pRuleList.remove(existRule);
    	}
    }    
    public LnClockRule getRule(int userID){
    	int iRuleIdx = getRuleIndex(userID);
    	if(iRuleIdx >= 0){
    		return this.m_pRuleList.get(iRuleIdx);
    	}
    	return null;
    }
    /**
     * Linear scan that returns the position of the first rule whose user ID matches and whose
     * activity ID equals this activity's current ID, or -1. A rule added before setActivityID
     * changed the ID is no longer found.
     */
    public int getRuleIndex(int userID){
    	for(int i=0; i<m_pRuleList.size(); i++){
    		if(m_pRuleList.get(i).getRuleUser().getUserID() == userID 
    				&& m_pRuleList.get(i).getActivityID() == m_iActivityID){
    			return i;
    		}
    	}
    	return -1;
    }
}
