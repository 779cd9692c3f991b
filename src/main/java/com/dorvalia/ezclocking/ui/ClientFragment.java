/*
 * Shows the logged-in user's QR code ID, its expiry date and a paged list of clock activities.
 * onAttach creates the activity table. onResume then wires the export and expiry buttons, makes
 * sure a future expiry is stored in the preferences, draws the QR code and requests the first page
 * of activities. The QR text joins the user ID and the expiry, is encrypted with MCrypt and drawn
 * as a bitmap that the export button shares. Activity pages arrive in onNetworkResponse, which
 * puts the received page in the table and rebuilds the list, and the paging and refresh actions
 * send new requests at other offsets.
 */
package com.dorvalia.ezclocking.ui;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.dorvalia.ezclocking.R;
import com.dorvalia.ezclocking.core.LnClockActivity;
import com.dorvalia.ezclocking.core.LnPreference;
import com.dorvalia.ezclocking.core.LnUser;
import com.dorvalia.ezclocking.network.LnNetworkAccessResponseEvent;
import com.dorvalia.qrencoder.QRCodeEncoder;
import com.dorvalia.security.MCrypt;

import java.util.Calendar;
import java.util.Date;

import junit.framework.Assert;

import org.json.JSONObject;

public class ClientFragment extends LnFragment {
    private ImageView m_pClientQRCodeImageView;
    private Button m_pClientQRCodeExpiryButton;
    /**
     * Last bitmap drawn by updateQRCode and the one the export button sends; it stays null until
     * the first successful draw.
     */
    private Bitmap m_pQRCodeBitmap;
    private Activity m_pActivity;
    /**
     * Working copy of the expiry date: onResume loads it from the stored preference, and the date
     * picker overwrites it before deciding whether to save.
     */
    private Calendar m_pClientExpiryCalendar;
    
    /**
     * Holds the received activity pages. It is created in onAttach with MAX_TABLE_ROWS rows per
     * page, and each successful activity response clears and refills it.
     */
    private LnTable<LnClockActivity> m_pActivityTable;
    private LinearLayout m_pActivityListTableLayout;
    /**
     * Rows per page for every activity request and table rebuild; it is public and not final, so
     * changing it affects all later requests.
     */
    public static int MAX_TABLE_ROWS = 5;
    
    /**
     * Rebuilds the list from one page: one inflated row per item, then a control row with the page
     * number and previous/next buttons. The layout is emptied first so that repeated responses
     * replace the rows rather than stacking them.
     */
    private void updateActivityLayoutTable(LinearLayout tableLayout, LnPage<LnClockActivity> pPage){
        tableLayout.removeAllViews();
        tableLayout.removeAllViewsInLayout();
        
        for(int i = 0; i < pPage.getPageSize(); i++){            
            LnClockActivity activity = pPage.getItem(i);
            
            LinearLayout ll= (LinearLayout) LayoutInflater.from(getActivity()).inflate(R.layout.layout_activity_view,
                    null, false);
 
            TextView titleTextView = (TextView)ll.findViewById(R.id.activityTitleTextView);
            titleTextView.setText(activity.getTitle());
            TextView ownernameTextView = (TextView)ll.findViewById(R.id.activityOwnernameTextView);
            ownernameTextView.setText(activity.getActivityOwnerName());
            final Button ruleViewButton = (Button) ll.findViewById(R.id.ruleViewButton);            
            // The view id carries the row index for the click handler
            ruleViewButton.setId(i);            
            ruleViewButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Maps the view id back to a page and a row in the table; an id of 7 with 5
                    // rows per page gives page 1, row 2.
                    int pageIdx = v.getId() / m_pActivityTable.getPageMaxRows();
                    int offset = v.getId() % m_pActivityTable.getPageMaxRows();
                    
                    // Opens a ClockFragment for the tapped activity, passing the activity object
                    // and the current user's ID as arguments.
                    ClockFragment f = new ClockFragment();
                    Bundle bundle = new Bundle();                                     
                    LnPage<LnClockActivity> pActivityPage = m_pActivityTable.getPage(pageIdx);
                    LnClockActivity pActivity = pActivityPage.getItem(offset);
                    LnUser user = getSetting().loadLoginUser();
                    bundle.putSerializable("LnClockActivityObject", pActivity);
                    bundle.putInt("ClockUserID", user.getUserID());
                    f.setArguments(bundle);
                    moveToFragment(f, true);                                      
                }
            });
            tableLayout.addView(ll);
        }
        // Page numbers start at one: offset 10 with 5 rows per page gives 10 / 5 + 1 = page 3.
        int currentPage = pPage.getOffset() / pPage.getMaxRows() + 1;
        // Total pages are rounded up: 12 items at 5 rows gives 12 / 5 = 2, plus one for the
        // remainder, so 3. Zero items give 0 pages, shown as Page :1/0.
        int totalPage   = pPage.getTotalSize() / pPage.getMaxRows();
        
        if(pPage.getTotalSize() % pPage.getMaxRows()!=0) totalPage++;
        String pageInfoText = "Page :" + currentPage + "/" + totalPage;
        
        LinearLayout ctrll= (LinearLayout) LayoutInflater.from(getActivity()).inflate(R.layout.layout_page_control,
                null, false);

        TextView pageInfoTextView = (TextView)ctrll.findViewById(R.id.pageInfoTextView);
        pageInfoTextView.setText(pageInfoText);
        
        // The view ids carry the offsets of the previous and next pages
        Button previousButton = (Button) ctrll.findViewById(R.id.button_previous);
        // On the first page this offset is negative, but the button stays disabled below, so the
        // negative offset is never sent.
        previousButton.setId(pPage.getOffset() - pPage.getMaxRows());
        previousButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                reloadActivityTable(v.getId(), MAX_TABLE_ROWS);
            }
        });
        Button nextButton = (Button) ctrll.findViewById(R.id.button_next);
        nextButton.setId(pPage.getOffset() + pPage.getMaxRows());
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                reloadActivityTable(v.getId(), MAX_TABLE_ROWS);
            }
        });
        
        // Both buttons start disabled and are enabled only when the neighbouring page exists: next
        // when items remain past this page, previous when the offset is at least one page in. With
        // 12 items at offset 10, next stays off and previous turns on.
        nextButton.setEnabled(false);
        previousButton.setEnabled(false);
        
        if(pPage.getOffset()+pPage.getMaxRows() < pPage.getTotalSize()) 
            nextButton.setEnabled(true);
        if(pPage.getOffset() - pPage.getMaxRows() >= 0)
            previousButton.setEnabled(true);
        
        tableLayout.addView(ctrll);
    }
    
    /**
     * Only sends a request; the table and the list change later, when the reply reaches
     * onNetworkResponse.
     */
    public void reloadActivityTable(int offset, int maxrows){
        requestActivityView(offset, maxrows);
    }
    
    /**
     * Shares the bitmap by first inserting it into the device media store, which returns a content
     * URI string, then offering a chooser of apps that accept a send intent with that stream
     * attached.
     */
    public void sendMail(Bitmap bitmapImage) {
        String pathofBmp = MediaStore.Images.Media.insertImage(m_pActivity.getContentResolver(),
                bitmapImage, "ezclockingclient.bmp", null);
        // the media store gives no path when it can't keep the image
        if(pathofBmp == null){
            setToastText("Can't export the image!!!!");
            return;
        }
        Uri bmpUri = Uri.parse(pathofBmp);
        Intent exportIntent = new Intent(android.content.Intent.ACTION_SEND);
        exportIntent.putExtra(Intent.EXTRA_SUBJECT, "EZClocking ID");
        exportIntent.putExtra(Intent.EXTRA_TEXT, "Your EZClocking QRCode ID is attached");
        exportIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        exportIntent.putExtra(Intent.EXTRA_STREAM, bmpUri);
        exportIntent.setType("image/png");
        // ActivityNotFoundException is caught before the general case so that a missing handler
        // gets its own message.
        try {
            startActivity(Intent.createChooser(exportIntent, "Export QRCode..."));
        }catch(ActivityNotFoundException ex){
            setToastText("There are no email clients installed!!!!");            
        }catch (Exception e) {
            setToastText("Can't export the image!!!!");
        }
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Log.d("Dorvalia", "ClientFragment onOptionsItemSelected!!!!");
        switch (item.getItemId()) {
            case R.id.action_refresh:
                // Refresh restarts from offset 0 with the table's current page size; the base
                // class result is returned in every case.
                reloadActivityTable(0, m_pActivityTable.getPageMaxRows());
                break;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }
    @Override
    public void onAttach(Activity activity){
        super.onAttach(activity);
        m_pActivity = activity;
        // Each attach makes a new table, so pages kept from an earlier attach are dropped.
        m_pActivityTable = new LnTable<LnClockActivity>(MAX_TABLE_ROWS);
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_client, container, false);
        
        return rootView;
    }

    @Override
    public void onResume(){
        Log.d("Dorvalia", "ClientFragment onResume!!!!");
        super.onResume();

        // All views here are found through the host activity, so the fragment layout must be
        // attached before onResume runs; lookups and listeners are redone on every resume.
        Button clientExportQRCodeButton = (Button)m_pActivity.findViewById(R.id.clientExportQRCodeButton);
        clientExportQRCodeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                        sendMail(m_pQRCodeBitmap);
            }
        });
        
        m_pClientQRCodeImageView = (ImageView)m_pActivity.findViewById(R.id.clientQRCodeImageView);

        LnUser user = getSetting().loadLoginUser();
        // A missing login user fails a JUnit assertion, which throws AssertionFailedError and
        // stops the resume here.
        if(user == null)
            Assert.assertTrue("User not login !!!", false);
  
        LnPreference preference = getSetting().loadPreferrence();
        // On first use, a default expiry is stored so that later resumes read it back. Nothing
        // stored loads as the current time, which the scanner already counts as expired, and a
        // stored expiry that has passed is replaced the same way.
        if(preference == null || preference.getQRCodeExpiry().after(new Date()) == false){
            // the loaded preference keeps its camera choice
            if(preference == null)
                preference = new LnPreference();

            // The default expiry is 23:59:59 on the day 356 days after today. The day field
            // overflows the month, and Calendar, which is lenient by default, rolls it into the
            // right month and year.
            Calendar today = Calendar.getInstance();
            m_pClientExpiryCalendar = Calendar.getInstance();
            m_pClientExpiryCalendar.set(today.get(Calendar.YEAR), today.get(Calendar.MONTH), 
                    today.get(Calendar.DAY_OF_MONTH)+356, 23, 59, 59);
            preference.setQRCodeExpiry(m_pClientExpiryCalendar.getTime());
            getSetting().savePreferrence(preference);
        }
       
        TextView t = (TextView)m_pActivity.findViewById(R.id.usernameTextView);
        t.setText(user.getUserName());
        t = (TextView)m_pActivity.findViewById(R.id.emailTextView);
        t.setText(user.getEmail());
        
        // The working calendar is reset from the stored expiry on each resume, whether this resume
        // just wrote it or it was already there.
        m_pClientExpiryCalendar = Calendar.getInstance();        
        m_pClientExpiryCalendar.setTime(preference.getQRCodeExpiry());
        
        m_pClientQRCodeExpiryButton = (Button) m_pActivity.findViewById(R.id.clientExpiryQRCodeButton);
        m_pClientQRCodeExpiryButton.setText(getResources().getString(R.string.dialog_qrcode_expired_title)
            +":"+DateFormat.format("yyyy-MM-dd", m_pClientExpiryCalendar.getTime()));
        m_pClientQRCodeExpiryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The picker opens on the current working expiry date.
                DatePickerDialog dpd = new DatePickerDialog(m_pActivity, new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, final int year, final int monthOfYear, final int dayOfMonth) {
                        if (view.isShown()) {
                            // The old date is captured before the working calendar is overwritten,
                            // so it can be put back if the new date is rejected.
                            final int iYear = m_pClientExpiryCalendar.get(Calendar.YEAR);
                            final int iMonthOfYear = m_pClientExpiryCalendar.get(Calendar.MONTH);
                            final int iDayOfMonth = m_pClientExpiryCalendar.get(Calendar.DAY_OF_MONTH);
                            // The cutoff is today at midnight. Picking today becomes 23:59:59
                            // today and passes, while picking yesterday becomes 23:59:59 yesterday
                            // and fails.
                            Calendar today = Calendar.getInstance();
                            today.set(today.get(Calendar.YEAR), today.get(Calendar.MONTH), 
                                    today.get(Calendar.DAY_OF_MONTH), 0, 0, 0);
                            
                            // The button shows the new date before it is checked, so a rejected
                            // date stays visible until the alert is confirmed.
                            m_pClientExpiryCalendar.set(year, monthOfYear, dayOfMonth, 23, 59, 59);
                            m_pClientQRCodeExpiryButton.setText(getResources().getString(R.string.dialog_qrcode_expired_title)
                                    +":"+DateFormat.format("yyyy-MM-dd", m_pClientExpiryCalendar.getTime()));
                            
                            if(m_pClientExpiryCalendar.after(today)){
                                // The preference is loaded again so that the save keeps its other
                                // settings; this relies on onResume having stored one.
                                LnPreference preference = getSetting().loadPreferrence();
                                preference.setQRCodeExpiry(m_pClientExpiryCalendar.getTime());
                                getSetting().savePreferrence(preference);                            
                                // The QR text includes the expiry, so a new date needs a redraw.
                                updateQRCode();
                            }
                            else{
                                // Restore the previous expiry date once the alert is confirmed
                                DialogInterface.OnClickListener positiveListener = new DialogInterface.OnClickListener(){
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        m_pClientExpiryCalendar.set(iYear, iMonthOfYear, iDayOfMonth, 23, 59, 29);
                                        m_pClientQRCodeExpiryButton.setText(getResources().getString(R.string.dialog_qrcode_expired_title)
                                                +":"+DateFormat.format("yyyy-MM-dd", m_pClientExpiryCalendar.getTime()));
                                    }            
                                };
                                showAlertDialog(getResources().getString(R.string.dialog_qrcode_expired_title),
                                        "", false, false, positiveListener, null);
                            }
                            Log.d("Dorvalia", "m_pActivityStartDateFilterButton Clicked!!!!");
                        }
                    }
                }, m_pClientExpiryCalendar.get(Calendar.YEAR), m_pClientExpiryCalendar.get(Calendar.MONTH), 
                        m_pClientExpiryCalendar.get(Calendar.DAY_OF_MONTH));
                
                dpd.show();
            }
        });
       
        // Drawn after the expiry has been settled, since the encoded text includes the stored
        // expiry.
        updateQRCode();
        
        m_pActivityListTableLayout =  (LinearLayout)m_pActivity.findViewById(R.id.activityListLayout);
       
        // Asks for the first page; the list appears when onNetworkResponse handles the reply.
        reloadActivityTable(0, m_pActivityTable.getPageMaxRows());
    } 
    
    /**
     * Builds the QR payload from the stored login user and expiry, encrypts it and draws it at
     * seven eighths of the screen's shorter side; a 1080 x 1920 display gives 1080 * 7 / 8 = 945
     * pixels.
     */
    public void updateQRCode(){
        WindowManager manager = (WindowManager)m_pActivity.getSystemService(Context.WINDOW_SERVICE);
        
        Display display = manager.getDefaultDisplay();

        int width = display.getWidth();
        int height = display.getHeight();
        int smallerDimension = width < height ? width : height;
        smallerDimension = smallerDimension * 7 / 8;  
        
        LnUser user = getSetting().loadLoginUser();
        LnPreference preference = getSetting().loadPreferrence();
        
        try {        
            // The tag, UID= and exp= fields are joined with colons, and the expiry is given in
            // epoch milliseconds.
            String tagText = "L2=1";
            String uidText = "UID=" + user.getUserID();
            String expText = "exp=" + preference.getQRCodeExpiry().getTime();
            String qrText = tagText + ":" + uidText + ":" + expText;
            MCrypt mcrypt = new MCrypt();                     
            // The encrypted bytes are turned into text with MCrypt.bytesToHex, because the QR
            // encoder takes a string.
            String encryptedText = MCrypt.bytesToHex( mcrypt.encrypt(qrText));      
    
            QRCodeEncoder qrCodeEncoder = new QRCodeEncoder(encryptedText, null,
                    "TEXT_TYPE", BarcodeFormat.QR_CODE.toString(), smallerDimension);
            m_pQRCodeBitmap = qrCodeEncoder.encodeAsBitmap();
            // A failed assertion throws an Error rather than an Exception, so the catch blocks
            // below don't absorb it.
            if(m_pQRCodeBitmap == null)
                Assert.assertTrue("QREncode Failed", false);
            m_pClientQRCodeImageView.setImageBitmap(m_pQRCodeBitmap);
        } catch (WriterException e) {
            Log.e("Dorvalia", "Could not encode barcode", e);
            Assert.assertTrue(e.toString(), false);
        }  catch (IllegalArgumentException e) {
            Log.e("Dorvalia", "Could not encode barcode", e);
            Assert.assertTrue(e.toString(), false);
        }catch (Exception e) {
            Assert.assertTrue(e.toString(), false);
        }
    }
    
    @Override
    public void onPause(){
        super.onPause();
        Log.d("Dorvalia", "ClientFragment onPause!!!!");
    } 
    @Override
    public void onDestroy() {
        Log.d("Dorvalia", "ClientFragment onDestroy!!!!");
        super.onDestroy();
    } 
    /**
     * Each outgoing request shows the progress dialog before it is passed on.
     */
    @Override    
    public void sendNetworkMessage(int iEventType, Object pArg0, Object pArg1, Object pArg2, boolean bSync){
        showProgressDialog();  
        super.sendNetworkMessage(iEventType, pArg0, pArg1, pArg2, bSync);
    }    
    @Override
    public boolean onNetworkResponse(LnNetworkAccessResponseEvent pEvent){
        // Handles only activity-view replies with LN_OK or a connection error; anything else,
        // including other codes for this event, falls through to the base class.
        boolean retVal = false;
        // Hidden for every response, whether or not this class handles it.
        hideProgressDialog();
        switch(pEvent.getEventType()){
            // Activity view event
            case LnNetworkAccessResponseEvent.LN_ACTIVITY_VIEW_EVENT:{
                Log.d("Dorvalia", "LN_ACTIVITY_VIEW_EVENT!!!!");
                switch(pEvent.getResponseCode()){
                    case LnNetworkAccessResponseEvent.LN_OK:
                        JSONObject jsonObject = (JSONObject)pEvent.getArg1();
                        LnPage<LnClockActivity> page =  parseActivityView(jsonObject);
                        
                        // The table is cleared before the page is added, so it only ever holds the
                        // latest page, together with the server's total count for paging.
                        m_pActivityTable.clear();
                        m_pActivityTable.setPageMaxRows(MAX_TABLE_ROWS);
                        m_pActivityTable.setTotalItemSize(page.getTotalSize());
                        m_pActivityTable.addPage(page);       
                        updateActivityLayoutTable(m_pActivityListTableLayout, page);
                        retVal = true;
                        break;
                    case LnNetworkAccessResponseEvent.LN_NETWORK_CONNECTION_ERROR:
                        retVal = true;
                        break;
                }
            }
            break;
        }
        if(retVal==false)
            retVal = super.onNetworkResponse(pEvent);
        return retVal;
    }
}
