/*
 * Lists the downloaded chapters that can still be played from disk, as recorded by DownHistory.
 */
package com.velrelor.app.xwywuxtfc.uitl;

import android.content.Context;

import com.velrelor.app.xwywuxtfc.info.MusicInfo;
import com.velrelor.app.xwywuxtfc.provider.DownHistory;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class MusicUtils {

	/**
	 * queryMusic的来源：已下载的音频
	 */
	public static final int START_FROM_DOWN = 3;

	/**
	 * 查询本地音频。from为START_FROM_DOWN(3)时返回已下载完成、文件仍在的音频
	 * （islocal=true，data为文件路径），按书再按章节排序；其他来源没有记录，返回null。
	 */
	public static List<MusicInfo> queryMusic(Context context, int from) {
		if (from != START_FROM_DOWN) {
			return null;
		}
		List<MusicInfo> list = new ArrayList<>();
		for (MusicInfo info : DownHistory.getInstance(context).getDownAudio()) {
			// Records whose file was deleted are skipped, so the result can be shorter than the
			// download history but keeps its order.
			if (new File(info.data).exists()) {
				list.add(info);
			}
		}
		return list;
	}
}
