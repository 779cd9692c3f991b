/*
 * Serializable user record with an ID, name, e-mail, password, visit count and picture ID, all set
 * and read through plain accessors without checks. LnSetting stores and reloads the ID, name,
 * e-mail and password of the logged-in user, and LnClockActivity matches rules by getUserID.
 */
package com.dorvalia.ezclocking.core;

import java.io.Serializable;

public class LnUser implements Serializable {
	private static final long serialVersionUID = 1L;

	private int m_iUserID;
    private String  m_pUserName;
    private String m_pEmail;
    private String m_pPassword;
    private int m_iVisitedCount;
    private int m_iPictureID;
    

    public LnUser(){
    }
    /**
     * The ID is the key LnClockActivity matches rules on, so changing it on a user already
     * attached to a rule changes which lookups find that rule.
     */
    public void setUserID(int id){
    	m_iUserID = id;
    }
    public int getUserID(){
        return m_iUserID;
    }
    public void setEmail(String email){
    	m_pEmail = email;
    }
    public String getEmail(){
        return m_pEmail;
    }    
    public void setPassword(String password){
    	m_pPassword = password;
    }
    public String getPassword(){
        return m_pPassword;
    }    
    public void setVisited(int count){
		m_iVisitedCount = count;
    }
    public int getVisited(){
        return m_iVisitedCount;
    }
    public void setUserName(String name){
    	m_pUserName = name;
    }
    public String getUserName(){
        return m_pUserName;
    }
    public void setPictureID(int val){
    	m_iPictureID = val;
    }
    public int getPictureID(){
        return m_iPictureID;
    }
    
}
