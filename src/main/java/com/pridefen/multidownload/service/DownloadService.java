/*
 * Background service that runs downloads requested through Intents. Each command is handled on
 * DownloadTask.EXECUTOR: a start runs InitThread, which follows 302 redirects, reads
 * Content-Length, preallocates the target file and posts MSG_INIT to mHandler. The handler then
 * loads or creates the file's chunks, starts one DownloadThread per unfinished chunk, registers
 * the task in mTasks under the file id and broadcasts ACTION_START. Stop and destroy act only on
 * tasks already in mTasks: they set the task's destroyed flag, and destroy also closes each task's
 * storage.
 */
package com.pridefen.multidownload.service;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.annotation.Keep;
import android.util.Log;

import com.pridefen.multidownload.MultiDownloadManager;
import com.pridefen.multidownload.util.Logger;
import com.pridefen.multidownload.util.PackageHelper;
import com.pridefen.multidownload.util.SslHelper;
import com.pridefen.multidownload.entitis.FileChunk;
import com.pridefen.multidownload.entitis.FileInfo;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

@Keep
@SuppressLint("HandlerLeak")
public class DownloadService extends Service {

	public static final String ACTION_START = "CM_ACTION_START";
	public static final String ACTION_STOP = "CM_ACTION_STOP";
	public static final String ACTION_DESTORY = "CM_ACTION_DESTORY";
	public static final String ACTION_UPDATE = "CM_ACTION_UPDATE";
	public static final String ACTION_FINISHED = "CM_ACTION_FINISHED";
	public static final String ACTION_ERROR = "CM_ACTION_ERROR";
	public static final int MSG_INIT = 0;// 初始化
	/**
	 * Tasks are keyed by FileInfo id; the map is written in handleMessage and read by commands
	 * running on the executor, hence a ConcurrentHashMap.
	 */
	private Map<Integer, DownloadTask> mTasks = new ConcurrentHashMap<Integer, DownloadTask>();

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		Logger.log("service destory!");
		destory();
		super.onDestroy();
	}

	/**
	 * 销毁
	 */
	private void destory() {
		// Sets destroyed on every task and closes its chunk storage; the tasks stay in the map
		// afterwards.
		if (mTasks != null && mTasks.size() > 0) {
			Set<Integer> taskIds = mTasks.keySet();
			for (int i : taskIds) {
				mTasks.get(i).destroyed = true;
				DownloadTask task = mTasks.get(i);
				if (task.storage != null) {
					task.storage.close();
				}
			}
		}
	}

	@Override
	public int onStartCommand(final Intent intent, int flags, final int startId) {
		// The whole command runs on the executor, so onStartCommand returns at once; a null intent
		// is ignored.
		DownloadTask.EXECUTOR.execute(new Runnable() {
			@Override
			public void run() {
				Logger.log("start service intent:" + intent + ",id:" + startId);
				if (intent != null) {
					if (ACTION_START.equals(intent.getAction())) {
						FileInfo fileInfo = (FileInfo) intent.getSerializableExtra("fileInfo");

						InitThread initThread = new InitThread(fileInfo);
						DownloadTask.EXECUTOR.execute(initThread);

					} else if (ACTION_STOP.equals(intent.getAction())) {
						FileInfo fileInfo = (FileInfo) intent.getSerializableExtra("fileInfo");// 从集合中取出下载任务

						// A start whose InitThread has not yet reached MSG_INIT has no entry here,
						// so stopping it at that point does nothing.
						DownloadTask task = mTasks.get(fileInfo.getId());
						if (task != null) {
							task.destroyed = true;
						}
					} else if (ACTION_DESTORY.equals(intent.getAction())) {
						destory();
						// Stops the service only if startId is the latest start request, so a
						// command delivered after this one keeps the service running.
						stopSelf(startId);
					}
				}
			}
		});

		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Handler() binds to the looper of the thread that constructs the service, so the MSG_INIT
	 * work, including storage reads and writes, runs on that thread.
	 */
	Handler mHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case MSG_INIT:// 初始化
				FileInfo fileInfo = (FileInfo) msg.obj;
				DownloadTask task = new DownloadTask(DownloadService.this, fileInfo, fileInfo.getThreadCount());
				// 读取已保存的分段，没有时按线程数切分文件并保存
				List<FileChunk> chunks = task.storage.getChunks(task.fileInfo.getUrl());
				task.threads = new ArrayList<DownloadTask.DownloadThread>();
				if (chunks.size() == 0) {
					long length = task.fileInfo.getLength();
					// Example: length 10 and threadCount 3 give blockSize 3 and chunks 0-2, 3-5
					// and 6-9; the last chunk always ends at length-1 so that it takes the
					// remainder.
					long blockSize = length / task.threadCount;
					for (int i = 0; i < task.threadCount; i++) {
						long start = i * blockSize;
						long end = (i + 1) * blockSize - 1L;
						if (i == task.threadCount - 1) {
							end = length - 1L;
						}
						FileChunk chunk = new FileChunk(i, task.fileInfo.getUrl(), start, end);
						chunks.add(chunk);
						// New chunks are stored, so a later start of the same url finds them and
						// reuses them instead of splitting the file again.
						task.storage.insertChunk(chunk);
					}
				}
				// 已完成的分段只累计进度，其余分段启动下载线程
				for (FileChunk chunk : chunks) {
					if (DownloadTask.isChunkFinished(chunk)) {
						// Finished chunks only add to the task's finished total, so progress
						// starts from the bytes already saved.
						task.finished += chunk.finished;
						continue;
					}
					DownloadTask.DownloadThread thread = task.new DownloadThread(chunk);
					DownloadTask.EXECUTOR.execute(thread);
					task.threads.add(thread);
				}

				mTasks.put(fileInfo.getId(), task);// 初始化后把任务放进集合里
				// The broadcast is limited to this app's package and carries the FileInfo with its
				// length now filled in.
				Intent intent = new Intent(DownloadService.ACTION_START);
				intent.setPackage(getPackageName());
				intent.putExtra("fileInfo", fileInfo);
				intent.putExtra("pkg", PackageHelper.getPackageName(getApplicationContext()));
				sendBroadcast(intent);

				break;
			default:
				break;
			}
		};
	};

	/**
	 * 使用HttpURLConnection获取文件长度并初始化下载任务的线程
	 * 
	 */
	final class InitThread extends Thread {

		private FileInfo fileInfo = null;
		private HttpURLConnection connection = null;
		private RandomAccessFile outputFile = null;

		public InitThread(FileInfo fileInfo) {
			this.fileInfo = fileInfo;
		}

		@Override
		public void run() {
			try {
				String url = fileInfo.getUrl();
				// The loop exists only to follow HTTP 302: each Location header becomes the next
				// url, 200 breaks out, and any other code throws into the error path.
				while (true) {
					Logger.log("DownloadService >> handleConnection >> url >>> " + url);
					// 建立一个远程连接句柄，此时尚未真正连接
					connection = (HttpURLConnection) new URL(url).openConnection();
					// HTTPS connections get their socket factory from SslHelper, and they get a
					// hostname verifier only when SslHelper returns one.
					if(connection instanceof HttpsURLConnection){
						SSLSocketFactory sslSocketFactory = SslHelper.getSocketFactory();
						((HttpsURLConnection)connection).setSSLSocketFactory(sslSocketFactory);
						
						HostnameVerifier hostnameVerifier = SslHelper.getHostnameVerifier();
						if(hostnameVerifier!=null){
							((HttpsURLConnection)connection).setHostnameVerifier(hostnameVerifier);
						}
					}
					// 设置连接超时时间（秒数取自fileInfo）
					connection.setConnectTimeout(fileInfo.getTimeOut() * 1000);
					connection.setReadTimeout(20 * 1000);
					// 设置http请求使用GET方法，表示客户端欲从服务器端获取内容
					connection.setRequestMethod("GET");

					// 响应码= 200 成功。此时正常可以从服务端读取流
					int responseCode = connection.getResponseCode();
					Logger.log("DownloadService >> http code:" + responseCode);
					switch (responseCode) {
					case HttpURLConnection.HTTP_OK: // 正常响应
						handle200(connection);
						break;
					case HttpURLConnection.HTTP_MOVED_TEMP: // = 302 重定向到新URL
						handle302(connection);
						url = connection.getHeaderField("Location"); // 获取新的下载地址
						connection.disconnect();
						continue;// 跳转到循环开始
					default:
						throw new IOException("http code:" + responseCode);
					}
					break;
				}

			} catch (Exception e) {
				fileInfo.setError(true);

				// 自动重试一次；重试再失败或被拒绝（如无网络）时发送错误广播
				boolean retry = fileInfo.isAutoRetry();
				// autoRetry is cleared first, so if the retried attempt also fails it goes
				// straight to the broadcast.
				fileInfo.setAutoRetry(false);
				if (!retry || !MultiDownloadManager.startDownloadFile(getApplicationContext(), fileInfo)) {
					Intent errorBCintent = new Intent(ACTION_ERROR);
					errorBCintent.setPackage(getPackageName());
					errorBCintent.putExtra("fileInfo", fileInfo);
					errorBCintent.putExtra("pkg", PackageHelper.getPackageName(getApplicationContext()));
					sendBroadcast(errorBCintent);
				}

				Logger.log("get http err:" + Log.getStackTraceString(e));
			}finally{
				// Runs after both success and failure; outputFile is only set by handle200, so it
				// is null when the failure happens before preallocation.
				if(connection!=null){
					connection.disconnect();
				}
				try {
					if(outputFile!=null){
						outputFile.close();
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			super.run();
		}

		/**
		 * 处理302状态码重定向
		 * 
		 * @param conn
		 */
		private void handle302(HttpURLConnection conn) {
			Logger.log("DownloadService >> handle302 >>> ");
		}

		/**
		 * 处理200状态码下载开始
		 * 
		 * @param conn
		 * @throws IOException
		 */
		private void handle200(HttpURLConnection conn) throws IOException {
			Logger.log("DownloadService >> handle200 >>> ");
			// A missing header maps to -1, so a missing, zero or negative length ends in the
			// IOException below; a non-numeric value throws from parseLong and reaches the same
			// catch.
			String lengthField = conn.getHeaderField("Content-Length"); // 取长度（可超过2GB）
			long contentLength = lengthField == null ? -1 : Long.parseLong(lengthField.trim());
			if (contentLength > 0) {
				File dir = new File(fileInfo.getSaveDir());
				if (!dir.exists()) {
					dir.mkdirs();
				}

				File file = new File(dir, fileInfo.getFileName());
				// Mode rwd writes content synchronously, and setLength gives the file its final
				// size before any chunk is written.
				outputFile = new RandomAccessFile(file, "rwd");
				outputFile.setLength(contentLength);
				fileInfo.setLength(contentLength);
				Message msg = Message.obtain();
				msg.obj = fileInfo;
				msg.what = MSG_INIT;
				// Chunk setup is handed to mHandler; the task only becomes visible in mTasks after
				// that message has been handled.
				mHandler.sendMessage(msg);
			} else {
				throw new IOException("no content length");
			}
		}

	}
}
