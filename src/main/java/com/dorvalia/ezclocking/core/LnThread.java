/*
 * Base class for a worker thread fed by a small event queue. Any thread calls sendMessage to
 * enqueue an LnEvent, and run takes events off one at a time and hands each to the subclass's
 * processEvent. The queue is guarded by a ReentrantLock, and a flag plus monitor wakes the worker
 * when the queue goes from empty to one event. A second flag plus monitor lets the caller of a
 * synchronous event block until the worker has processed it. Results go back through
 * dispatchEvent, which posts to a Handler so responseEvent runs on that Handler's thread, and the
 * loop ends when isTerminateEvent returns true or the thread is interrupted.
 */
package com.dorvalia.ezclocking.core;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.util.LinkedList;
import java.util.Queue;
import java.util.Random;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public abstract class LnThread extends Thread implements Handler.Callback {
	private Queue<LnEvent> m_pMsgQueue;
	private Object m_pSendWaitCond;
	private Object m_pResponseWaitCond;
	private Lock m_pMsgLock;
	private Handler m_pUIHandler;
	private boolean m_bSendWaitCheck;
	private boolean m_bResponseWaitCheck;
	public LnThread(){
		m_pMsgQueue = new LinkedList<LnEvent>();
		m_pSendWaitCond = new Object();
		m_pResponseWaitCond = new Object();
		m_pMsgLock = new ReentrantLock();
		
		// Handler(Callback) binds to the Looper of the constructing thread, so the object must be
		// created on a thread that has a Looper for responses to arrive there.
		m_pUIHandler = new Handler(this);
	}
	
	
	public void sendMessage(LnEvent event){
		m_pMsgLock.lock();
		// When more than five events are waiting, the caller backs off once for a random 0 to 999
		// ms and then enqueues anyway, so the queue can still grow past six.
		if(m_pMsgQueue.size() > 5){
			Log.d("TimeClock", "msg buffer full!!!! wait for dequeue");
			m_pMsgLock.unlock();
			try {
				Thread.sleep(new Random().nextInt(1000));
			} catch (InterruptedException e) {
				e.printStackTrace();
			}			
			m_pMsgLock.lock();			
		} 
		m_pMsgQueue.add(event);
		// Only the empty-to-one transition signals the worker. The flag keeps the wake-up even if
		// the worker is not yet waiting on the monitor.
		if(m_pMsgQueue.size() == 1){
			synchronized(m_pSendWaitCond){
				m_bSendWaitCheck = true;
				m_pSendWaitCond.notify();				
			}
		}
		m_pMsgLock.unlock();
		// synchronous events block until the worker has processed them
		if(event.getSync() == true){
			synchronized(m_pResponseWaitCond){
				while(m_bResponseWaitCheck == false){			
					try {
						m_pResponseWaitCond.wait();
					} catch (InterruptedException e) {
					}				
				}
				// Reset so the next synchronous sender waits for its own completion.
				m_bResponseWaitCheck = false;
			}
		}
	}
	public void dispatchEvent(LnEvent pEvent){		
	  	Message msg = m_pUIHandler.obtainMessage();
	  	msg.obj = pEvent;
	  	m_pUIHandler.sendMessage(msg);		
	}
	
	@Override
	public boolean handleMessage(Message msg) {
		LnEvent event = (LnEvent)msg.obj;
		responseEvent(event);
		return false;
	}
	public abstract void responseEvent(LnEvent event);
	public abstract void processEvent(LnEvent event);
	public abstract boolean isTerminateEvent(LnEvent event);
	public void run() {
		boolean bQuit = false;
		while(Thread.interrupted()==false && bQuit == false){
			m_pMsgLock.lock();
			if(m_pMsgQueue.size() == 0){
				m_pMsgLock.unlock();
				synchronized(m_pSendWaitCond){
					while(m_bSendWaitCheck == false){			
						try {
							m_pSendWaitCond.wait();
						} catch (InterruptedException e) {
				            // An interrupt while waiting sets both flags, so the inner wait loop
				            // ends and the outer loop then stops.
				            bQuit = true;
				            Log.d("TimeClock", "Interrupted");
							e.printStackTrace();
							m_bSendWaitCheck = true;
						}
					}
					m_bSendWaitCheck = false;
				}
				m_pMsgLock.lock();
			} 
			if(m_pMsgQueue.size() > 0){
				LnEvent event = m_pMsgQueue.peek();
				// The event is removed and the lock released before processEvent, so senders can
				// keep enqueueing while an event is processed.
				m_pMsgQueue.remove();
				m_pMsgLock.unlock();
				processEvent(event);
				if(event.getSync() == true){
					synchronized(m_pResponseWaitCond){
						m_bResponseWaitCheck = true;
						m_pResponseWaitCond.notify();
					}					
				}
				
				// Checked only after the event has been processed and any synchronous sender
				// released.
				bQuit = this.isTerminateEvent(event);			
				
			} else {
				m_pMsgLock.unlock();
			}
		}	
	}
}
