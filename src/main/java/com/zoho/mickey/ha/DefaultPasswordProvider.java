package com.zoho.mickey.ha;

import com.zoho.framework.utils.FileUtils;
import com.zoho.framework.utils.crypto.CryptoUtil;
import com.zoho.toolkit.filesync.internal.PasswordProvider;

import java.io.File;

/**
 * The password provider used when the replication conf names none ("repl.passwordprovider"):
 * the encrypted "repl.password" of the replication conf, decrypted.
 */
public class DefaultPasswordProvider implements PasswordProvider {

	@Override
	public char[] getPassword() throws Exception {
		// The replication conf is read again on every call. That conf is the HA conf itself when
		// "repl.conf" is unset.
		return CryptoUtil.decrypt(HAUtil.getValue(FileUtils.readPropertyFile(new File(HAUtil.getHAConfig().replConf())), "repl.password")).toCharArray();
	}
}
