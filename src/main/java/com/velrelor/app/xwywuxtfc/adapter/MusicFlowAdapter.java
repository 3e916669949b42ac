/*
 * A menu adapter for one audio item that acts just as OverFlowAdapter: the constructor passes the
 * context and rows on, and row clicks go to the inherited listener.
 */
package com.velrelor.app.xwywuxtfc.adapter;

import android.content.Context;

import com.velrelor.app.xwywuxtfc.info.MusicInfo;

import java.util.List;

/**
 * 一个音频的更多菜单（NetMoreFragment）：行与点击方式同OverFlowAdapter，
 * 点击监听器为继承来的MusicFlowAdapter.OnRecyclerViewItemClickListener。
 * musicInfo是菜单所属的音频，行的动作由NetMoreFragment按行号处理。
 */
public class MusicFlowAdapter extends OverFlowAdapter {

	public MusicFlowAdapter(Context context, List<OverFlowItem> list, MusicInfo musicInfo) {
		super(context, list);
	}
}
