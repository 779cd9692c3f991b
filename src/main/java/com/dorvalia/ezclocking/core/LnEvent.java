package com.dorvalia.ezclocking.core;

/**
 * Base of every event passed between LnThread workers, the fragments and the web app bridge: an
 * event type, a sync flag and three free arguments.
 */
public class LnEvent {
	private int m_iEventType;
	private boolean m_bSync;
	private Object m_pArg0;
	private Object m_pArg1;
	private Object m_pArg2;

	public LnEvent(int iEventType, boolean bSync, Object pArg0, Object pArg1, Object pArg2) {
		m_iEventType = iEventType;
		m_bSync = bSync;
		m_pArg0 = pArg0;
		m_pArg1 = pArg1;
		m_pArg2 = pArg2;
	}

	public int getEventType() {
		return m_iEventType;
	}

	public void setEventType(int iEventType) {
		m_iEventType = iEventType;
	}

	public boolean getSync() {
		return m_bSync;
	}

	public Object getArg0() {
		return m_pArg0;
	}

	public void setArg0(Object pArg0) {
		m_pArg0 = pArg0;
	}

	public Object getArg1() {
		return m_pArg1;
	}

	public void setArg1(Object pArg1) {
		m_pArg1 = pArg1;
	}

	public Object getArg2() {
		return m_pArg2;
	}
}
