/*
 * Callbacks that each receive a RegistrationManager.Result for phone or email login, sign-up or
 * password reset.
 */
package com.cynerix.goup.signup;

public interface RegistrationManagerListener {

	void onLoginByPhone(RegistrationManager.Result result, int userId);
	/**
	 * Email variants also hand back an id, email and password with the result.
	 */
	void onLoginByEmail(RegistrationManager.Result result, int id, String email, String password);
	
	void onSignUpByPhone(RegistrationManager.Result result);
	void onSignUpByEmail(RegistrationManager.Result result, int id, String email, String password);
	
	void onResetPassword(RegistrationManager.Result result);
}
