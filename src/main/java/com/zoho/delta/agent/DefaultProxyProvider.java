/*
 * Supplies proxy settings read from conf/um_proxy.props under the server home. Before reading, the
 * password cipher is initialized with the key from um_instance.config. A stored password that is
 * encrypted is decrypted in memory. A plaintext password is written back to the file encrypted,
 * with a backup that is restored if the write fails. Any error is logged and getProxyProperties
 * returns null.
 */
package com.zoho.delta.agent;

import com.adventnet.tools.update.UpdateManagerUtil;
import com.zoho.tools.util.CryptoHelper;
import com.zoho.tools.util.FileUtil;
import com.zoho.tools.util.ProxyProperties;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class DefaultProxyProvider implements ProxyProvider 
{
    
	private static final Logger LOGGER = Logger.getLogger("DefaultProxyProvider");
    
    /**
     * Gets the default proxy properties defined in <b>um_proxy.props</b> file.
     * 
     * @return Proxy Properties
     */
    
	@Override
	public ProxyProperties getProxyProperties() 
	{
		try
        {
            // The cipher is initialized only when the instance config exists; otherwise write
            // stores the password as given.
            Path um_instance = Paths.get(DeltaAgentUtil.server_home, "conf", "um_instance.config");
            if (Files.exists(um_instance)) 
            {
                CryptoHelper.initialize(UpdateManagerUtil.getInstanceConfig(um_instance.toString()).getEncryptionKey());
            }
			return readProxyProps();
        }
        catch(Exception e)
        {
            LOGGER.log(Level.SEVERE, e.getMessage(), e);
        }
        // Also reached when readProxyProps returns null because um_proxy.props is absent.
        return null;
	}
	
	private ProxyProperties readProxyProps() throws Exception 
    {
        File umProxyProps = Paths.get(DeltaAgentUtil.server_home, "conf", "um_proxy.props").toFile();
        ProxyProperties props = null;
        // A missing file yields null rather than empty properties.
        if (Files.exists(umProxyProps.toPath())) 
        {
            boolean isReWrite = false;
            try(FileInputStream fis = new FileInputStream(umProxyProps)) 
            {
                Properties properties = new Properties();
                props = new ProxyProperties();
                properties.load(fis);
                props.setProxyAddress(properties.getProperty("PROXY_ADDRESS", ""));
                props.setProxyPort(properties.getProperty("PROXY_PORT", ""));
                props.setProxyUserName(properties.getProperty("PROXY_USERNAME", ""));
                String password = properties.getProperty("PROXY_PASSWORD", "");
                // An empty password is kept as empty and never triggers a rewrite.
                if (password != null && !password.isEmpty()) 
                {
                    if (CryptoHelper.isEncrypted(password)) 
                    {
                        password = CryptoHelper.decrypt(password);
                    } 
                    else 
                    {
                        // Only a non-empty password that is not encrypted marks the file for
                        // rewriting.
                        isReWrite = true;
                    }
                }
                props.setProxyPass(password);
            }
            // The rewrite happens after the input stream is closed, because write replaces this
            // same file.
            if (isReWrite) 
            {
                write(props);
                LOGGER.log(Level.INFO, "Proxy password encrypted and successfully written to um_proxy.props file");
            }
        }
        return props;
    }
    
    private void write(ProxyProperties props) throws Exception 
    {
        File umProxyProps = Paths.get(DeltaAgentUtil.server_home, "conf", "um_proxy.props").toFile();
        File umProxyProps_temp = Paths.get(DeltaAgentUtil.server_home, "conf", "um_proxy.props.old").toFile();
        // Nothing is written, and no backup is made, for null properties.
        if (props == null) 
        {
            return;
        }
        if (Files.exists(umProxyProps.toPath())) 
        {
            // Moves the current file to the ".old" backup so it can be restored if storing fails.
            FileUtil.moveDirectory(umProxyProps, umProxyProps_temp);
        }
        try(FileOutputStream fos = new FileOutputStream(umProxyProps)) 
        {
            Properties properties = new Properties();
            properties.put("PROXY_ADDRESS", props.getProxyAddress() != null ? props.getProxyAddress() : "");
            properties.put("PROXY_PORT", props.getProxyPort() != null ? props.getProxyPort() : "");
            properties.put("PROXY_USERNAME", props.getProxyUserName() != null ? props.getProxyUserName() : "");
            if (CryptoHelper.isInitialized()) 
            {
                // Decrypts first so that a value that is already encrypted is not encrypted twice.
                if (CryptoHelper.isEncrypted(props.getProxyPass())) 
                {
                    props.setProxyPass(CryptoHelper.decrypt(props.getProxyPass()));
                }
                properties.put("PROXY_PASSWORD", (props.getProxyPass() != null) ? CryptoHelper.encrypt(props.getProxyPass()) : "");
            } 
            else 
            {
                properties.put("PROXY_PASSWORD", props.getProxyPass() != null ? props.getProxyPass() : "");
            }
            properties.store(fos, "Proxy Settings");
            // The backup is deleted only after the new properties are stored.
            Files.deleteIfExists(umProxyProps_temp.toPath());
            LOGGER.log(Level.INFO, "Stored Proxy information successfully");
        } 
        catch (Exception e) 
        {
            // Removes the partly written file, moves the backup back, then rethrows.
            Files.deleteIfExists(umProxyProps.toPath());
            FileUtil.moveDirectory(umProxyProps_temp, umProxyProps);
            throw e;
        }
    }
    
}
