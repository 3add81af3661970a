/*
 * Thin Java wrapper over a native decoder library that a static block loads. Each public method
 * forwards to exactly one native method. Only initDecoder hands back the native status; decode,
 * the symbology toggles, the limit setters and close discard theirs.
 */
package com.talrolia.decoder;

import android.util.Log;

public class Decoder {  
	static
	{
	   try {	    
				 // Runs once, when the class is first initialized, before any native method is
				 // called.
				 System.loadLibrary("DCL" );		 
				
		} catch (Exception e) {
			e.printStackTrace();
			Log.d("Decoder.java", "decoder control layer so loaded error");
		}				
		
	}
	
    private native int InitDecoder(int  baudrate,int decoderid);
    private native int DecodeImage(byte[] image,DecodeResult decodeResult,int imageWidth,int imageHeight);//所用的这个方法
    private native int EnableSymbology(int codeID);//启用码制
    private native int SetDecodeAttemptLimit(int attempt);//设置解码最多试的次数
    private native int SetDecodeSearchLimit(int searchlimit);//设置解码搜索
    private native int DisableSymbology(int codeID);//禁用码制
    private native int Disconnect();

    public final int initDecoder(int  baudrate,int decoderid) {
        // This is the only wrapper whose native status reaches the caller.
        return InitDecoder(baudrate, decoderid);
    }
    
	public final void decode(byte[] image ,DecodeResult decodeResult,int imageWidth,int imageHeight) {
	     DecodeImage(image, decodeResult, imageWidth, imageHeight);
	};
	
	public final void enableSymbology(int codeID) {
	         EnableSymbology(codeID);
	 	};
	
    public final void applyDefaultAttemptLimit() {
             // Applies a fixed attempt limit of 400; callers cannot choose the value.
             SetDecodeAttemptLimit(400);
     	};
     	
    public final void applyDefaultSearchLimit() {
	           // Applies a fixed search limit of 200.
	           SetDecodeSearchLimit(200);
		};
		
		public final void disableSymbology(int codeID) {
	          DisableSymbology(codeID);
			};
	
		public final void close() {
	           // The native Disconnect result is dropped, so callers get no close status.
	           Disconnect();
			};	   			
}
