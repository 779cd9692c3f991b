/*
 * Holds one page of rows for a paged list: the rows currently loaded, the offset where the page
 * starts and the total item count for the whole list. Rows are added with addItem and removed by
 * reference. The constructor calls clear, which sets offset and total to zero, so callers set both
 * after building a page.
 */
package com.dorvalia.ezclocking.ui;

import java.io.Serializable;
import java.util.ArrayList;

//   Page should be used with table
public class LnPage<T> implements Serializable  {

	private static final long serialVersionUID = 1L;

	// Public method
	public LnPage( int iMaxRows ){

		m_iMaxRows = iMaxRows;
		// The row limit only sizes the list; addItem never checks it, so a page can grow past
		// m_iMaxRows.
		m_pList = new ArrayList<T>(iMaxRows);

		clear();
	}

	public void setOffset( int val ){
		m_iOffset = val;
	}

	public int getOffset(){
		return m_iOffset;
	}

	public int getMaxRows(){
		return m_iMaxRows;
	}

	public void setTotalSize( int val ){
		m_iTotalItems = val;
	}

	public int getTotalSize(){
		return m_iTotalItems;
	}

	public void clear(){
		m_pList.clear();
		m_iOffset = 0;
		m_iTotalItems = 0;
	}

	public void addItem( T val ){
		m_pList.add( val );
	}

	public int removeItem( T val ){
		int removeIdx = -1;
		for( int i=0; i< m_pList.size(); i++){
			// Matching uses ==, not equals(), so an equal but distinct object is not found and -1
			// is returned.
			if( getItem(i) == val ) {
				removeIdx = i;
				break;
			}
		}

		if( removeIdx >= 0 ){
			m_pList.remove( removeIdx );
		}

		return removeIdx;
	}

	public T getItem( int pos ){
		return m_pList.get( pos );
	}

	public int getPageSize(){
		return  m_pList.size();
	}

	// Private data
	private int m_iOffset;
	private int m_iTotalItems;
	private int m_iMaxRows;

	private ArrayList<T> m_pList;
}
