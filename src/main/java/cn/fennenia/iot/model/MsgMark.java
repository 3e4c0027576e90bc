/*
 * A LitePal row that keeps a start and an end message id for one username and mjid pair. Both ids
 * can be read back, while username and mjid can only be set.
 */
package cn.fennenia.iot.model;

import org.litepal.crud.DataSupport;

/**
 * 已同步的安全消息 id 范围（startid..endid），按用户名 username 和主控 mjid 区分。
 */
public class MsgMark extends DataSupport {
	private int startid;
	private int endid;
	private String username;
	private String mjid;

	public int getStartid() {
		return startid;
	}

	public void setStartid(int startid) {
		this.startid = startid;
	}

	public int getEndid() {
		return endid;
	}

	public void setEndid(int endid) {
		this.endid = endid;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public void setMjid(String mjid) {
		this.mjid = mjid;
	}
}
