/*
 * One menu row: the title text and, as avatar, the drawable resource id that OverFlowAdapter
 * passes to setImageResource.
 */
package com.velrelor.app.xwywuxtfc.adapter;

/**
 * 更多菜单里的一行：标题和图标资源
 */
public class OverFlowItem {
	private String title;
	private int avatar;

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public int getAvatar() {
		return avatar;
	}

	public void setAvatar(int avatar) {
		this.avatar = avatar;
	}
}
