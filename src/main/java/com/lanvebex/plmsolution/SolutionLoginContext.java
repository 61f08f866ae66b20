/*
 * Carries per-login state to the extension services: the resolved solution, the mask profile, the
 * crypt service and the key token.
 */
package com.lanvebex.plmsolution;

import com.lanvebex.vplmsecurity.security.CryptService;

public final class SolutionLoginContext {

	ISolution _solution;
	String _mask_profile;
	CryptService _cryptService;
	String _keyToken;
	
	public SolutionLoginContext(
					ISolution in_Solution,
					String in_MaskProfile,
					CryptService in_cryptService,
					String in_KeyToken) {
		_solution=in_Solution;
		_mask_profile=in_MaskProfile;
		_cryptService=in_cryptService;
		_keyToken=in_KeyToken;
	}

	/**
	 * SolutionServices creates this with a null solution and token, and getSolutionFromContext
	 * then fills both through these setters.
	 */
	public void setSolution(ISolution in_solution) {
		_solution=in_solution;
	}
	public void setKeyToken(String in_keyToken) {
		_keyToken=in_keyToken;
	}

	public ISolution getSolution() {
		return _solution;
	}
	public String getMaskProfile() {
		return _mask_profile;
	}
	public CryptService getCryptService() {
		return _cryptService;
	}
	public String getKeyToken() {
		return _keyToken;
	}
}
