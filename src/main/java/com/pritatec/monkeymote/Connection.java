/*
 * Holds one server's host, port, label and password as entered in the launcher. Only password can
 * change after construction, so a screen can store a password typed in later on the same object.
 */
package com.pritatec.monkeymote;

/**
 * The server the user chose in the launcher. The activities read it from MonkeyMoteApp and clear
 * it when the session ends; password is null or empty until one is stored or typed in.
 */
public class Connection
{
	public final String host;
	public final int port;
	/**
	 * LauncherActivity passes null here.
	 */
	public final String name;
	public String password;

	public Connection(String host, int port, String name, String password)
	{
		this.host = host;
		this.port = port;
		this.name = name;
		this.password = password;
	}
}
