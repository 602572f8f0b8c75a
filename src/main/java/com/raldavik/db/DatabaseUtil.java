/*
 * Wraps DatabaseHelper with one method per insert, delete, update or query on the info, musicinfo
 * and favoritemusic tables. Each method opens the writable database, runs its statements, closes
 * any cursor and then closes the database, so no connection or cursor is kept between calls. The
 * info rows are keyed by path and thread id, the musicinfo rows are matched by local_id or by
 * song_location, and the favoritemusic rows are keyed by local_id. The favorites query also reads
 * MusicService.localListCache, so local favorites show up only while that cache lists them.
 */
package com.raldavik.db;

import MusicUtils.MusicUtils_2;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.raldavik.domain.ItemRecord;
import com.raldavik.domain.MyMusic;
import com.raldavik.service.MusicService;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class DatabaseUtil {
	public static final String lock="访问";
	private DatabaseHelper helper;			//数据库的帮助器
	public DatabaseUtil(Context context) {
		// DatabaseHelper ignores the name and version passed here and always uses its own file
		// name and schema version.
		this.helper = new DatabaseHelper(context, "downloadFile.db", null, 1);
	}
	/**
	 * 说明：info表  通过插入下载信息
	 * @param local_id 本地编号
	 * @param path 下载路径
	 * @param threadid 线程ID
	 * @param downloadlength 下载长度
	 */
	public void insert(int local_id,String path,int threadid,int downloadlength){
			 SQLiteDatabase db = helper.getWritableDatabase();
			 db.execSQL("INSERT INTO info(local_id,path,threadid,downloadlength) VALUES (?,?,?,?)", 
					 	new Object[]{local_id,path,threadid,downloadlength});
			 print("成功添加");
			 db.close();
		
	}
	/**
	 * 说明：musicinfo表  通过插入下载信息
	 * @param local_id 本地编号
	 * @param song_name 歌名
	 * @param artist_name 歌手名
	 * @param album_logo 专辑图片Http路径
	 * @param song_location 音乐下载地址
	 * @param song_local_location 音乐保存本地地址
	 * @param isDownloading 该音乐是否正在下载 
	 */
	public void insertMusicInfo(int local_id,String song_name,String artist_name,String album_logo,String song_location,String song_local_location,int isDownloading){
				 SQLiteDatabase db = helper.getWritableDatabase();
				 db.execSQL("INSERT INTO musicinfo(local_id,song_name,artist_name,album_logo,song_location,song_local_location,isdownloading) VALUES (?,?,?,?,?,?,?)", 
						 	new Object[]{local_id,song_name,artist_name,album_logo,song_location,song_local_location,isDownloading});
				 print("成功添加音乐信息");
				 db.close();
	}
	/**
	 * 说明：favoritemusic表  通过插入收藏信息
	 * @param local_id 本地编号
	 * @param song_name 歌名
	 * @param artist_name 歌手名
	 * @param album_name 专辑名
	 * @param album_logo 专辑图片Http路径
	 * @param song_location 音乐下载地址
	 * @param type 类型
	 * @param display_name 保存名称
	 * @param isLocal 是不是本地音乐
	 * @param bitrate 码率
	 */
	public void insertFavorite(int local_id,String song_name,String artist_name,String album_name,String album_logo,int duration,long size,String song_location,String type,String display_name,int isLocal,int bitrate){
		 SQLiteDatabase db = helper.getWritableDatabase();
		 db.execSQL("INSERT INTO favoritemusic(local_id,song_name,artist_name,album_name,album_logo,duration,size,type,display_name,song_location,islocal,bitrate) VALUES (?,?,?,?,?,?,?,?,?,?,?,?)", 
				 	new Object[]{local_id,song_name,artist_name,album_name,album_logo,duration,size,type,display_name,song_location,isLocal,bitrate});
		 print("成功收藏音乐");
		 db.close();
     }
	/**
	 * 移除收藏
	 */
	public void removeFavorite(int local_id){
		SQLiteDatabase db = helper.getWritableDatabase();
			 // Deletes every favorite row with this local_id, so duplicate favorites are removed
			 // together; an id with no row changes nothing.
			 db.execSQL("delete from  favoritemusic where local_id="+local_id);
			 db.close();
	}
	/**
	 * 查询当前是否被收藏
	 * @param local_id 本地编号
	 * @return 1 已收藏，2 未收藏
	 */
	public int queryIfIsFavorite(int local_id){
		     SQLiteDatabase db = helper.getWritableDatabase();
			 Cursor cursor = db.rawQuery("SELECT * FROM favoritemusic where local_id="+local_id, null);
			 // The flag stays at 2 unless at least one row matches, so duplicate rows still give
			 // 1.
			 int isFavorite=2;
			 if (cursor.moveToNext()) {
				 isFavorite=1;
			 }
			 if(cursor!=null){
			      cursor.close();
			 }
			 db.close();
			 return isFavorite;
	
	}
	
	/**
	 * 查询列表中每首音乐是否被收藏
	 * @param list 音乐列表
	 * @return 每首音乐对应的标记，1 已收藏，2 未收藏
	 */
	public List<Integer> queryIfIsFavorite(List<MyMusic> list){
			 SQLiteDatabase db = helper.getWritableDatabase();
			 List<Integer> isFavoriteList=new ArrayList<Integer>();
             // A null list gives an empty result instead of throwing.
             if(list!=null){
    			 for(int i=0;i<list.size();i++){
    				 // Runs one query per song, and each result goes to the same index as its
    				 // song, so the returned list lines up with the input list.
    				 Cursor cursor = db.rawQuery("SELECT * FROM favoritemusic where local_id="+list.get(i).getLocal_id(), null);
  			        if (cursor.moveToNext()) {
  			        	isFavoriteList.add(1);
  			        }else{
  			        	isFavoriteList.add(2);
  			        }
  			        if(cursor!=null){
  			             cursor.close();
  			        }   
    				
    			 }
			 }
			 db.close();
			 return isFavoriteList;
	
	}
	/**
	 * 查询收藏列表，本地音乐只保留仍在本地列表中的
	 * @return 收藏的音乐列表
	 */
	public List<MyMusic> queryFavorite(){
			 SQLiteDatabase db = helper.getWritableDatabase();
			 Cursor cursor = db.rawQuery("SELECT * FROM favoritemusic ", null);
			 MyMusic mm;
			 List<MyMusic> list=new ArrayList<MyMusic>();
			 List<Integer> localID=new ArrayList<Integer>();
			 // The ids are copied once before the row loop, but contains is a linear scan, so the
			 // filter costs the number of rows times the cache size.
			 for(MyMusic m:MusicService.localListCache){
				    localID.add(m.getLocal_id());
			   }
			 while (cursor.moveToNext()) {
				 // Because && binds tighter than ||, rows with islocal other than 1 are always
				 // kept, and rows with islocal 1 are kept only while their local_id is in the
				 // cache. For example, a local favorite with local_id 7 is skipped when no cached
				 // song has id 7, but its row stays in the table.
				 if(cursor.getInt(cursor.getColumnIndex("islocal"))!=1||cursor.getInt(cursor.getColumnIndex("islocal"))==1&&localID.contains(cursor.getInt(cursor.getColumnIndex("local_id")))){			 
				 mm=new MyMusic();
				 mm.setLocal_id(cursor.getInt(cursor.getColumnIndex("local_id")));
				 mm.setSong_name(cursor.getString(cursor.getColumnIndex("song_name")));
				 mm.setArtist_name(cursor.getString(cursor.getColumnIndex("artist_name")));
				 mm.setAlbum_name(cursor.getString(cursor.getColumnIndex("album_name")));
				 mm.setAlbum_logo(cursor.getString(cursor.getColumnIndex("album_logo")));
				 mm.setDuration(cursor.getInt(cursor.getColumnIndex("duration")));
				 mm.setSize(cursor.getLong(cursor.getColumnIndex("size")));
				 mm.setSong_location(cursor.getString(cursor.getColumnIndex("song_location")));
				 mm.setDisplay_name(cursor.getString(cursor.getColumnIndex("display_name")));
				 mm.setType(cursor.getString(cursor.getColumnIndex("type")));
				 mm.setIslocal(cursor.getInt(cursor.getColumnIndex("islocal")));
				 mm.setBitrate(cursor.getInt(cursor.getColumnIndex("bitrate")));
				 MusicUtils_2.println("告诉我你的bit是多少啊啊啊啊"+mm.getBitrate());
			     list.add(mm);
				 }
		     }
			 if(cursor!=null){
			      cursor.close();
			 }
			 db.close();
			 return list;
	
	}
	/**
	 * 说明：info表 通过删除下载信息
	 * 
	 * @param path
	 *            下载路径
	 * @param threadid
	 *            线程ID
	 */
	public void delete(String path, int threadid) {
		SQLiteDatabase db = helper.getWritableDatabase();
		// Removes only the single row for this path and thread, so the other thread rows of the
		// same download stay.
		db.execSQL("DELETE FROM info WHERE path = ? AND threadid = ?",
				new Object[] { path, threadid });
		print("成功删除");
		db.close();
	}
	/**
	 * 说明：musicinfo表 通过删除下载信息
	 * 
	 * @param local_id
	 *            本地编号
	 */
	public void delete(int local_id) {
		         SQLiteDatabase db = helper.getWritableDatabase();
				 db.execSQL("DELETE FROM musicinfo WHERE local_id = ?", 
						    new Object[]{local_id });
				 print("成功删除");
				 db.close();
	}
	/**
	 * 说明：info表 通过删除下载信息
	 * 
	 * @param local_id
	 *            本地编号
	 */
	public void deleteRecord(int local_id) {
		       SQLiteDatabase db = helper.getWritableDatabase();
			   // Matches on local_id alone, so it removes every thread row with that id whatever
			   // their paths.
			   db.execSQL("DELETE FROM info WHERE local_id = ? ",
					new Object[] {local_id});
			   db.close();
	}
	/**
	 * 清空数据库
	 */
	public void clear(){
		SQLiteDatabase db = helper.getWritableDatabase();
		// The favoritemusic table is not touched, so favorites survive a clear.
		db.execSQL("DELETE FROM musicinfo");
		db.execSQL("DELETE FROM info");
		db.close();
	}
	
	
	/**
	 * 说明：更改下载信息通过下载路径,线程ID更新下载长度
	 * 
	 * @param path
	 *            下载路径
	 * @param threadid
	 *            线程ID
	 * @param downloadlength
	 *            下载长度
	 */
	public void update(String path, int threadid, int downloadlength) {
		SQLiteDatabase db = helper.getWritableDatabase();
		// Rows with no match for this path and thread are not created here, so insert must run
		// first or the new length is lost.
		db.execSQL("UPDATE info SET downloadlength = ? WHERE path = ? AND threadid = ?", 
				   new Object[] { downloadlength, path, threadid });
		db.close();
	}
	/**
	 * 说明：通过原下载地址更新下载状态和下载地址
	 * 
	 * @param suburl
	 *            原下载地址
	 * @param song_location
	 *            新下载地址
	 * @param state
	 *            下载状态
	 */
	public void updateSong_location(String suburl,String song_location,int state) {
			SQLiteDatabase db = helper.getWritableDatabase();
			// Every row whose song_location equals the old URL gets the new one, so later lookups
			// by the old URL through updateState or queryDownloadState no longer find it.
			db.execSQL("UPDATE musicinfo SET isdownloading = ? , song_location= ? WHERE song_location = ?", 
					 	new Object[] { state, song_location, suburl });
			db.close();
    }
	/**
	 * 说明：更正正在下载时的标签
	 * 
	 * @param suburl
	 *            下载地址
	 * @param state
	 *            下载状态
	 */
	public void updateState(String suburl,int state) {
			SQLiteDatabase db = helper.getWritableDatabase();
			// Changes every row with this URL; an unknown URL updates nothing and raises no error.
			db.execSQL("UPDATE musicinfo SET isdownloading = ? WHERE song_location = ?", 
					 	new Object[] { state, suburl });
			db.close();
    }
	/**
	 * 说明：将所有正在下载的音乐信息恢复
	 * 
	 * @param state 下载状态
	 */
	public void updateAllState(int state) {
			SQLiteDatabase db = helper.getWritableDatabase();
			// Only rows whose flag is exactly 1 change; rows with any other value keep it.
			db.execSQL("UPDATE musicinfo SET isdownloading = ? where isdownloading = 1 ", 
					 	new Object[] { state });
			db.close();
    }
	/**
	 * 说明：查询文件下载信息
	 * 
	 * @param path
	 *            下载路径
	 * @param threadid
	 *            线程ID
	 * @return 下载信息对象
	 */
	public ItemRecord query(String path, int threadid) {
		SQLiteDatabase db = helper.getWritableDatabase();
		Cursor cursor = db.rawQuery("SELECT path,threadid,downloadlength FROM info WHERE path = ? AND threadid = ?",
					new String[] { path, Integer.toString(threadid) });
		ItemRecord data = null;
		// Reads only the first matching row; null is returned when this path and thread have no
		// record.
		if (cursor.moveToNext()) {
			data = new ItemRecord(cursor.getString(0), cursor.getInt(1),cursor.getInt(2));
		}
		if (cursor != null) {
			cursor.close();
		}
		db.close();
		return data;
	}
	/**
	 * 说明：查询文件下载路径
	 * 
	 * @return 路径列表
	 */
	public List<String> query(String path) {
		print("List<String> query 开始");				 
		SQLiteDatabase db = helper.getWritableDatabase();
		// Returns each path stored in info once, no matter how many thread rows it has.
		Cursor cursor = db.rawQuery("SELECT DISTINCT path FROM info", null);
		List<String> arrayList = new ArrayList<String>();
		while (cursor.moveToNext()) {
			arrayList.add(cursor.getString(0));
		}
		if (cursor != null) {
			cursor.close();
		}
		db.close();
		print("List<String> query 结束");	
		return arrayList;
	}
	/**
	 * 说明：查询音乐信息，只返回本地文件仍存在的
	 * 
	 * @return 音乐信息列表
	 */
	public List<MyMusic> queryMusicinfo(){
		SQLiteDatabase db = helper.getWritableDatabase();
		// The ascending sort puts lower isdownloading values first in the result.
		Cursor cursor = db.rawQuery("SELECT * FROM musicinfo order by isdownloading ASC", null);
		List<MyMusic> list = new ArrayList<MyMusic>();
		MyMusic musicinfo;
		File temp;
		while (cursor.moveToNext()) {
			 temp=new File(cursor.getString(cursor.getColumnIndex("song_local_location")));
			 // Rows whose saved file is gone are left out of the result, but they are not deleted
			 // from the table.
			 if(temp.exists()){
			 musicinfo=new MyMusic();
			 musicinfo.setLocal_id(cursor.getInt(cursor.getColumnIndex("local_id")));
			 musicinfo.setAlbum_logo(cursor.getString(cursor.getColumnIndex("album_logo")));
			 musicinfo.setSong_name(cursor.getString(cursor.getColumnIndex("song_name")));
			 musicinfo.setArtist_name(cursor.getString(cursor.getColumnIndex("artist_name")));
			 musicinfo.setSong_location(cursor.getString(cursor.getColumnIndex("song_location")));
			 musicinfo.setSong_local_location(temp.getPath());
			 list.add(musicinfo);
			 }
		}
		if(cursor!=null){
			cursor.close();
		}
		db.close();
		return  list;
		
	}
	/**
	 * 说明：查询音乐的本地保存地址
	 * 
	 * @param mm 音乐对象
	 * @return 本地保存地址，没有记录时为空字符串
	 */
	public String querySongLocalLocation(MyMusic mm){
	    String string="";
	    SQLiteDatabase db = helper.getWritableDatabase();
		// This is a distinct query on local_id, so duplicate rows with the same location collapse;
		// when locations differ, the first row read is used.
		Cursor cursor = db.query(true, "musicinfo", new String[]{"song_local_location"}, "local_id = ?", new String[] { String.valueOf(mm.getLocal_id()) }, null, null, null, null, null);
		if (cursor.moveToNext()) {
			 // The result stays empty when no musicinfo row has this local_id, so callers must
			 // check for the empty string and not for null.
			 string=cursor.getString(cursor.getColumnIndex("song_local_location"));
		}
		if(cursor!=null){
			cursor.close();
		}
		db.close();
	    return string;
	}
	/**
	 * 说明：查询音乐是否正在下载
	 * 
	 * @param suburl 下载地址
	 * @return 标签
	 */
	public int queryDownloadState(String suburl){
		     // The result stays 0 when no row has this download URL, and that is the same value as
		     // a stored flag of 0.
		     int isDownloading=0;
			 SQLiteDatabase db = helper.getWritableDatabase();
			 Cursor cursor = db.rawQuery("SELECT isdownloading FROM musicinfo where song_location= ? ", 
					        new String[] { suburl });
			 if (cursor.moveToNext()) {
				 // When several rows share the URL, only the first row's flag is returned.
				 isDownloading = cursor.getInt(cursor.getColumnIndex("isdownloading"));
			 }
			 if(cursor!=null){
			      cursor.close();
			 }
			 db.close();
			 return isDownloading;
	}
	   
	/**
	 * Writes progress messages to the Android debug log under the class's own tag.
	 */
	private void print(String s){
           Log.d("DatabaseUtil", s);
     }
}
