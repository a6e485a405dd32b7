package com.dalvato.sync.client.engine.engineclient;

/**
 * Credentials of the user for the current session; the launcher sets them from the sync account
 * before each sync.
 */
public class BUserInfos {

	private String _login;

	private String _password;

	public BUserInfos(Object a_Context) {
	}

	public String getLogin() {
		return _login;
	}

	public void setLogin(String a_Login) {
		_login = a_Login;
	}

	public String getPassword() {
		return _password;
	}

	public void setPassword(String a_Password) {
		_password = a_Password;
	}

	/**
	 * Forget the credentials.
	 */
	public void clean() {
		_login = null;
		_password = null;
	}
}
