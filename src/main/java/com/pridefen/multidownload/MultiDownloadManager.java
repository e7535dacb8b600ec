/*
 * Static entry point that drives DownloadService through Intents: start and stop send the FileInfo
 * as a serializable "fileInfo" extra with the matching action, destory sends only an action, and
 * the getters read extras back out of received Intents. The FileInfo's isEnd flag acts as a guard,
 * so a start is only sent for a file that is not already marked as running.
 */
package com.pridefen.multidownload;

import android.content.Context;
import android.content.Intent;
import android.support.annotation.Keep;
import android.util.Log;

import com.pridefen.multidownload.util.Logger;
import com.pridefen.multidownload.util.PackageHelper;
import com.pridefen.multidownload.entitis.FileInfo;
import com.pridefen.multidownload.service.DownloadService;

@Keep
public class MultiDownloadManager {
	public static void openDebug(boolean open) {
		Logger.debug = open;
	}
	
	/**
	 * Returns false without sending anything when context or fileInfo is null, the network is
	 * unavailable, or isEnd is already false; the flag is set to false only after startService has
	 * returned without throwing.
	 */
	public static boolean startDownloadFile(Context context, FileInfo fileInfo) {
		boolean isOK = false;

		if (context != null && fileInfo != null && PackageHelper.isNetworkAvailable(context) && fileInfo.isEnd()) {
			try {
				Intent intent = new Intent(context, DownloadService.class);
				intent.setAction(DownloadService.ACTION_START);
				intent.putExtra("fileInfo", fileInfo);
				context.startService(intent);
				fileInfo.setEnd(false);
				isOK = true;
			} catch (Exception e) {
				Log.w("CTService", "DownloadService not exists please check your manifest");
			}
		}

		return isOK;
	}

	public static boolean stopDownloadFile(Context context, FileInfo fileInfo) {
		boolean isOK = false;
		if (context != null && fileInfo != null) {
			try {
				Intent intent = new Intent(context, DownloadService.class);
				intent.setAction(DownloadService.ACTION_STOP);
				intent.putExtra("fileInfo", fileInfo);
				context.startService(intent);
				// Marks the caller's FileInfo as ended, so a later startDownloadFile call passes
				// its isEnd check.
				fileInfo.setEnd(true);
				isOK = true;
			} catch (Exception e) {

			}
		}

		return isOK;
	}

	/**
	 * 销毁所有下载任务
	 * 
	 * @param context
	 */
	public static boolean destory(Context context) {
		boolean isOK = false;
		try {
			Intent intent = new Intent(context, DownloadService.class);
			intent.setAction(DownloadService.ACTION_DESTORY);
			context.startService(intent);
			isOK = true;
		} catch (Exception e) {

		}
		return isOK;
	}

	public static FileInfo getFileInfo(Intent intent) {
		return (FileInfo)intent.getSerializableExtra("fileInfo");
	}
	
	/**
	 * These read int extras and return 0 when the key is absent.
	 */
	public static int getFileId(Intent intent) {
		return intent.getIntExtra("id", 0);
	}
	
	public static int getFileFinished(Intent intent) {
		return intent.getIntExtra("finished", 0);
	}
	
}
