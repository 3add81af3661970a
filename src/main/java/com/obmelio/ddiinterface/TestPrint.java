/*
 * Runs a fixed print check against the Ddi thermal-printer calls. testP initializes the system,
 * builds one text-control block and encodes a fixed string as GB2312, then opens the printer,
 * applies two ioctl settings, prints the text and reads the status, stopping at the first nonzero
 * result. testP2 initializes and returns the library's own printer test result.
 */
package com.obmelio.ddiinterface;

import android.util.Log;

import com.obmelio.ddiinterface.struct.StrPrnTextCtrl;

import java.io.UnsupportedEncodingException;

import app.text.StringUtils;

public class TestPrint {

    private String tag="TestPrint";

    public int testP(){

        // System init comes before any printer call, and both test methods start with it.
        Ddi.ddi_ddi_sys_init();
        Log.d(tag,"TestPrint step >>>>>>>>>>>>1");
        StrPrnTextCtrl textCtrl = new StrPrnTextCtrl();
        int intStatus = 0;
        byte[] pchstring = null;

        textCtrl.setOffset(0);
        textCtrl.setAlign(0);
        textCtrl.setAscsize(6);
        textCtrl.setAsczoom(0);
        textCtrl.setNativesize(0);
        textCtrl.setNativezoom(0);
        textCtrl.setFont(2);

        try {
            pchstring = "\u56fd\u56fd\u56fd\u56fd\u56fd\u56fd\u56fd\u56fd\u56fd\u56fd\u56fd\u56fd\u56fd\u56fd\u56fd\u56fd\u56fd\u56fd\u56fd\u56fd\u56fd\u56fd\u56fd\u56fd\u56fd\u56fd\u56fd\u56fd\u56fd\u56fd\u56fd\u56fd\u679c\u679c".getBytes("GB2312");
        } catch (UnsupportedEncodingException e) {
            // If the GB2312 encoding fails, the trace is printed and pchstring stays null for the
            // print call below.
            e.printStackTrace();
        }


        Log.d(tag,"TestPrint step >>>>>>>>>>>>2");
        intStatus = Ddi.ddi_thmprn_open();
        // Every failing step returns its nonzero status; a full run returns the get_status value.
        if(intStatus != 0){
            StringUtils.logStatus(intStatus ,"打开打印机状态为：",tag);
            return intStatus;
        }

        Log.d(tag,"TestPrint step >>>>>>>>>>>>3");
        intStatus = Ddi.ddi_thmprn_ioctl(1,1,0);
        if(intStatus != 0){
            StringUtils.logStatus(intStatus ,"设置打印灰度状态为：",tag);
            return intStatus;
        }

        Log.d(tag,"TestPrint step >>>>>>>>>>>>4");
        intStatus = Ddi.ddi_thmprn_ioctl(3,0,0);
        if(intStatus != 0){
            StringUtils.logStatus(intStatus ,"设置打印行间距为：",tag);
            return intStatus;
        }

        Log.d(tag,"TestPrint step >>>>>>>>>>>>5");
        intStatus = Ddi.ddi_thmprn_print_text(textCtrl,pchstring);
        // Unlike the earlier steps, the print status is logged even when it is zero.
        StringUtils.logStatus(intStatus ,"打印状态为：",tag);
        if(intStatus != 0){
            return intStatus;
        }

        Log.d(tag,"TestPrint step >>>>>>>>>>>>6");
        intStatus = Ddi.ddi_thmprn_get_status();
        // This ioctl runs after the status has been read, and its own result is discarded.
        Ddi.ddi_thmprn_ioctl(2,150,0);
        return intStatus;
    }




    /**
     * Skips the open and ioctl steps and returns the self-test status directly.
     */
    public int testP2(){
        Ddi.ddi_ddi_sys_init();
        return Ddi.ddi_thmprn_test();
    }
}
