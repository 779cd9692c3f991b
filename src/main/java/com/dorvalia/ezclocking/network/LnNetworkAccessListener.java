/*
 * Callback the network thread uses to hand each finished response event to its owner.
 */
package com.dorvalia.ezclocking.network;

public interface LnNetworkAccessListener 
{
	public boolean onNetworkResponse(LnNetworkAccessResponseEvent pResponseEvent);
}
