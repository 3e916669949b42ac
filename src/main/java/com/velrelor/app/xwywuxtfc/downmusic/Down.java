/*
 * Builds a download-task intent for the app's own download service from a song's URL, cover and
 * metadata, then starts that service. Name, artist and album are sent DES-encrypted when
 * encryption succeeds, otherwise as given. A null cover or URL shows a short toast and starts
 * nothing.
 */
package com.velrelor.app.xwywuxtfc.downmusic;

import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import com.velrelor.app.xwywuxtfc.commons.Urls;
import com.velrelor.app.xwywuxtfc.uitl.file.DesUtil;

/**
 * 下载歌曲专辑等
 *
 */
public class Down {
	private static String TAG="Down";
	/**
	 * 发送下载任务到下载服务
	 * @param context
	 * @param downUrl
	 * @param cover
	 * @param bookname
	 * @param artist
	 * @param album
	 */
	public static void downBook(Context context,String downUrl,String cover,String bookname,String artist,String album){
		Boolean encrypted=false;
		DesUtil desUtil=new DesUtil("YOUR_DES_KEY");
		String encryptedBookname=null;
		String encryptedArtist=null;
		String encryptedAlbum=null;
		try {
			encryptedAlbum=desUtil.encrypt(album);
			encryptedBookname=desUtil.encrypt(bookname);
			encryptedArtist=desUtil.encrypt(artist);
			// Set only after all three encrypt calls return, so any single failure sends every
			// field unencrypted instead of a mix.
			encrypted=true;//到此如果没有出错，那么DES加密成功
		} catch (Exception e) {
			e.printStackTrace();
			encrypted=false;//不然就是加密失败了，那么使用原先传进来的值
		}
		// The cover is sent as the task id, so a missing cover blocks the task just as a missing
		// URL does.
		if(cover==null||downUrl==null){
			Toast.makeText(context,"\u8be5\u6b4c\u66f2\u6ca1\u6709\u4e0b\u8f7d\u8fde\u63a5", Toast.LENGTH_SHORT).show();
		}else{
			Intent it=new Intent("com.velrelor.app.xwywuxtfc.downtaskadd");
			it.setAction("com.velrelor.app.xwywuxtfc.downtaskadd");//发送一个下载任务
			it.putExtra("id", cover);
			// The passed URL is relative: "a/b.mp3" becomes Urls.NET_MP3 followed by "a/b.mp3".
			it.putExtra("url", Urls.NET_MP3+downUrl);
			if(encrypted){//如果加密成功，书名、专辑名、歌手名都加密后传递
				it.putExtra("name", encryptedBookname);
				it.putExtra("artist", encryptedArtist);
				it.putExtra("album",encryptedAlbum);
			}else{//如果没有加密，那就用原来的
				it.putExtra("name", bookname);
				it.putExtra("artist", artist);
				it.putExtra("album",album);
			}
			// Naming the package makes the intent explicit, which recent Android releases require
			// for startService.
			it.setPackage("com.velrelor.app.xwywuxtfc");
			context.startService(it);
		}
	
	}
}
