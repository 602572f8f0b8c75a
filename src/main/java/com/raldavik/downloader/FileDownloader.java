package com.raldavik.downloader;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.raldavik.db.DatabaseUtil;
import com.raldavik.domain.MyMusic;
import com.raldavik.listener.CompleteListener;

import java.io.File;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;

import raldavik.RaldaVik;

/**
 * Downloads one song over HTTP into RaldaVik.Music + name + ".mp3" with one thread (threadid 0).
 * The bytes saved so far are kept in the info table under the url, so a pause, or a new start,
 * goes on from there. The handler gets message 0 with "filelength", then 1 with "currentlength".
 */
public class FileDownloader {
	private MyMusic music;
	private String url;
	private Handler handler;
	private DatabaseUtil databaseUtil;
	private File file;
	/**
	 * volatile, so that a setPause called from another thread is seen by the loop in load.
	 */
	private volatile boolean pause = false;

	public FileDownloader(MyMusic music, String url, String name, Handler handler, Context context) {
		this.music = music;
		this.url = url;
		this.handler = handler;
		databaseUtil = new DatabaseUtil(context);
		file = new File(RaldaVik.Music + name + ".mp3");
	}

	/** Starts the download; runs on the caller's thread until it ends or is paused. */
	public void Download(CompleteListener listener) throws Exception {
		// the musicinfo row the downloaded list reads, written once per song
		if (databaseUtil.querySongLocalLocation(music).equals(""))
			databaseUtil.insertMusicInfo(music.getLocal_id(), music.getSong_name(), music.getArtist_name(),
					music.getAlbum_logo(), url, file.getPath(), 1);
		// The progress row is made only once. A later start keeps the stored length and resumes
		// from it.
		if (databaseUtil.query(url, 0) == null)
			databaseUtil.insert(music.getLocal_id(), url, 0, 0);
		load(listener);
	}

	/** Stops the transfer after the part being written. */
	public void setPause() {
		pause = true;
	}

	/** Goes on from the stored length; runs on the caller's thread. */
	public void setResume(CompleteListener listener) throws Exception {
		pause = false;
		load(listener);
	}

	private void load(CompleteListener listener) throws Exception {
		// The row must already exist. Download creates it, so setResume works only after an
		// earlier Download.
		int done = databaseUtil.query(url, 0).downloadlength;
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		// For example, 40000 bytes saved asks for bytes=40000-, which is the rest of the file.
		conn.setRequestProperty("Range", "bytes=" + done + "-");
		// a server that ignores the range sends the whole file again
		if (conn.getResponseCode() != HttpURLConnection.HTTP_PARTIAL)
			done = 0;
		// Total length is the bytes kept plus the bytes still to come, e.g. 40000 + 60000 =
		// 100000.
		int fileLength = done + conn.getContentLength();
		send(0, "filelength", fileLength);
		// The music folder may not exist yet.
		file.getParentFile().mkdirs();
		InputStream in = conn.getInputStream();
		RandomAccessFile out = new RandomAccessFile(file, "rw");
		// Seeks to the saved end so new bytes follow the old ones. When done was reset to 0, the
		// file is written again from the start.
		out.seek(done);
		byte[] buffer = new byte[8192];
		int count;
		while (!pause && (count = in.read(buffer)) != -1) {
			out.write(buffer, 0, count);
			done += count;
			// Storing the length after each block lets a pause or crash resume from the last block
			// written.
			databaseUtil.update(url, 0, done);
			send(1, "currentlength", done);
		}
		out.close();
		in.close();
		conn.disconnect();
		// Only a finished transfer deletes the progress row and calls the listener. A paused one
		// keeps its row for setResume.
		if (!pause) {
			databaseUtil.delete(url, 0);
			listener.isComplete(fileLength);
		}
	}

	private void send(int what, String key, int value) {
		Message msg = handler.obtainMessage(what);
		Bundle data = new Bundle();
		data.putInt(key, value);
		msg.setData(data);
		handler.sendMessage(msg);
	}
}
