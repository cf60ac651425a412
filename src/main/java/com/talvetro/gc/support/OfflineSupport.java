/*
 * Keeps a list of pending order IDs in memory and mirrors it to an app-private file, with one
 * encrypted ID per line. The nested class reads the file once, when the class is first used. Each
 * add or remove rewrites the whole file. Calling lauch posts each pending ID to the server, and an
 * OK reply drops that ID.
 */
package com.talvetro.gc.support;

import android.text.TextUtils;
import android.util.Log;

import com.talvetro.gc.CryptUtils;
import com.talvetro.gc.DGCInternal;
import com.talvetro.gc.request.DataRequest;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.HashMap;

public class OfflineSupport 
{
	/**
	 * One shared cipher instance encrypts each line on save and decrypts it on load.
	 */
	private static CryptUtils sCryptUtils = new CryptUtils("supports");
	
	// 枫樹付金流離線支援
	// orderID 加密儲存於檔案，直到 server 回應 OK 才移除
	// 調用 lauch 時，把未完成的金流重新送出
	public static class GFanPaymentSupport 
	{
		private static final String FILE = "GFanPaymentSupport";
		
		private static final String TAG = FILE;
		
		/**
		 * Duplicate IDs are allowed, and remove drops only the first match.
		 */
		private static ArrayList<String> sOrderIdList = new ArrayList<String>();
		
		static
		{
			// Runs once, on first use of the class, so the list starts from the file's contents.
			load();
		}
		
		public static void addOfflineSupport(String orderId)
		{
			if(!TextUtils.isEmpty(orderId))
			{
				sOrderIdList.add(orderId);
				save();
			}
		}
		
		private static void remove(String orderId)
		{
			if(!TextUtils.isEmpty(orderId))
			{
				sOrderIdList.remove(orderId);
				save();
			}
		}
		
		public static void lauch()
		{
			for(String orderId : sOrderIdList)
			{
				new DataRequest()
				{
					@Override
					public String getPath()
					{
						return "paymentcallback/fromsdk";
					}
	
					@Override
					public String getMethod()
					{
						return "POST";
					}
	
					@Override
					public HashMap<String, String> getData()
					{
						HashMap<String, String> map = new HashMap<String, String>();
						map.put("order_id", orderId);
						return map;
					}
					
					@Override
					public void onSuccess(String response)
					{
						// Any reply that starts with OK counts as done; after a failure or any
						// other reply, the ID stays for the next lauch.
						if(response.startsWith("OK"))
						{
							remove(orderId);
						}
					}
					
					@Override
					public void onFail(String error)
					{
					}
				}.makeRequest();
			}
		}
		
		private static void load()
		{
			// A missing or unreadable file leaves the list empty, because the IOException is
			// swallowed.
			sOrderIdList.clear();
			
			FileInputStream fis = null;
			BufferedReader br = null;

			try {
				fis = DGCInternal.getInstance().getApplicationConext().openFileInput(FILE);
				br = new BufferedReader(new InputStreamReader(fis), 128);
				String line;
				while ((line = br.readLine()) != null)
				{
					sOrderIdList.add(sCryptUtils.decrypt(line));
				}
			} catch (IOException e) {
			} finally {
				if (fis != null) {
					try {
						fis.close();
					} catch (IOException e) {
					}
				}
				if (br != null) {
					try {
						br.close();
					} catch (IOException e) {
					}
				}
			}
		}
		
		private static void save()
		{
			FileOutputStream fos = null;
			BufferedWriter bw = null;

			try {
				// Mode 0 is private mode and truncates the file, so the lines written here replace
				// the old list exactly.
				fos = DGCInternal.getInstance().getApplicationConext().openFileOutput(FILE, 0);
				bw = new BufferedWriter(new OutputStreamWriter(fos), 128);
				for(String id : sOrderIdList)
				{
					bw.write(sCryptUtils.encrypt(id));
					bw.write("\n");
				}
				bw.flush();
			} catch (IOException e) {
				Log.e(TAG, e.getMessage());
			} finally {
				if (fos != null) {
					try {
						fos.close();
					} catch (IOException e) {
					}
				}
				if (bw != null) {
					try {
						bw.close();
					} catch (IOException e) {
					}
				}
			}
		}
	}
}
