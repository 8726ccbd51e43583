package com.obtarel.serverlist;

/**
 * One game server of the server list: its id, name, state (serverStatus) and url (host[:port],
 * without a scheme). Servers sort newest first, by descending id, so the newest server is the
 * default choice. A new ServerInfo has id -1, no server.
 */
public class ServerInfo implements Comparable<ServerInfo> {
	private int mServerId = -1;
	private String name;
	private String url;
	private int status;

	public int getmServerId() {
		return mServerId;
	}

	public void setServerId(int serverId) {
		this.mServerId = serverId;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	@Override
	public int compareTo(ServerInfo another) {
		return Integer.compare(another.mServerId, mServerId);
	}
}
