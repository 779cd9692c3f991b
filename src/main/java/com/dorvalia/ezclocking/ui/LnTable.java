/*
 * Groups pages of one list. Every page must share the table's row limit and have its own offset,
 * and addPage enforces both with failing JUnit assertions, which throw AssertionFailedError.
 * m_iTotalPage is a separate counter that only addPage and removePage keep in step with the list.
 * The total item size is stored as given and is never worked out from the pages.
 */
package com.dorvalia.ezclocking.ui;

import java.io.Serializable;
import java.util.ArrayList;

import junit.framework.Assert;

public class LnTable<T> implements Serializable  {

	private static final long serialVersionUID = 1L;

	// Public methods
	public LnTable( int maxrows ){
		m_iMaxPageRows = maxrows;
		m_pTable = new ArrayList<LnPage<T>>();
		clear();
	}

	public void setTotalItemSize( int val ){
		m_iTotalItems = val;
	}

	public int getTotalItemSize( ){
		return m_iTotalItems;
	}

	public void clear(){
		// Each page is emptied before the list is dropped, so a caller still holding a page also
		// sees it cleared.
		for(int i=0; i< m_pTable.size(); i++){
			if( m_pTable.get(i) != null)
				m_pTable.get(i).clear();
		}
	    m_pTable.clear();

	    m_iTotalPage = 0;
	    m_iTotalItems = 0;
	}

	public void addPage( LnPage<T> val){

		// Rejects a page built with another row limit, for example a 20-row page added to a 10-row
		// table.
		if( val.getMaxRows() != m_iMaxPageRows )
			Assert.assertTrue("page rows != table max row (can't insert page to table)", false );

		for(int i=0; i < m_pTable.size(); i++ ){
			LnPage<T> page = m_pTable.get( i );
			// Pages are keyed by offset: a second page at offset 20 fails even if its rows differ.
			if( page.getOffset() == val.getOffset() ){
				Assert.assertTrue( "duplicate page!!! should not occur", false );
			}
		}
		m_pTable.add( val );
		m_iTotalPage++;
	}

	public int removePage( LnPage<T> val ){
		int removeIdx = -1;
		for( int i=0; i< m_pTable.size(); i++){
			if( getPage(i) == val ) {
				removeIdx = i;
				break;
			}
		}
		// Remove items
		if( removeIdx >= 0 ){
			LnPage<T> page = getPage( removeIdx );
			// The page is cleared as well as removed, so any outside reference sees an empty page
			// with offset 0.
			page.clear();
			m_pTable.remove( val );
			m_iTotalPage--;
		}

		return removeIdx;
	}

	public int removeItem( T val ){

		int removePageIdex = -1;
		for(int i=0; i< m_pTable.size(); i++){
			LnPage<T> page = getPage( i );
			for(int j=0; j< page.getPageSize() ; j++ ){
				// Matching is by reference. The result is the index of the last page that held
				// val, or -1 if no page did.
				if( page.getItem( j ) == val ){
					page.removeItem( val );
					removePageIdex = i;
				}
			}
		}
		return removePageIdex;
	}

	public LnPage<T> getPage( int pos ){
		return m_pTable.get( pos );
	}

	public int getTotalPage(){
		return m_iTotalPage;
	}

	public void setPageMaxRows( int val ){
		m_iMaxPageRows = val;
	}

	public int getPageMaxRows(){
		return m_iMaxPageRows;
	}

	// data
	private int m_iTotalPage;
	private int m_iTotalItems;
	private int m_iMaxPageRows;

	private ArrayList< LnPage<T> > m_pTable;
}
