/*
 * Fills a ConfigurationBase from a vendor-specific properties file, after first applying proxy and
 * timeout values from properties the caller supplies. The constructor picks the file name from the
 * vendor id and runs loadHttpProps on the supplied properties. init then reads the file, and
 * loadProps passes each key that is present to its matching setter. A key absent from a source
 * leaves the current value untouched. Read errors are swallowed, so a missing or unreadable file
 * yields only the values set before it.
 */
package com.zoho.platformai.ai.conf;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Properties;
import java.util.Set;

public class PropertyConfiguration extends ConfigurationBase 
{
	private static final String HTTP_PROXY_ENABLE                 = "http.proxy.enable";
	private static final String HTTP_PROXY_DOMAIN                 = "http.proxy.domain";
	private static final String HTTP_PROXY_PORT                   = "http.proxy.port";
	private static final String HTTP_PROXY_USERNAME               = "http.proxy.username";
	private static final String HTTP_PROXY_PASSWORD               = "http.proxy.password";
	private static final String HTTP_READ_TIMEOUT                 = "http.read.timeout";
	private static final String HTTP_CONNECTION_TIMEOUT           = "http.connection.timeout";
	private static final String TEXT_COMPLETION_TEMPERATURE       = "ai.text.completion.temperature";
	private static final String TEXT_COMPLETION_MAX_TOKENS       = "ai.text.completion.tokens.max";
	private static final String TEXT_COMPLETION_MODEL        = "ai.text.completion.model";
	private static final String TEXT_COMPLETION_TOP_P         = "ai.text.completion.top_p";
	private static final String TEXT_COMPLETION_CHOICES         = "ai.text.completion.choices";
	private static final String IMAGE_GENERATION_LIMIT         = "ai.image.generate.limit";
	private static final String IMAGE_GENERATION_SIZE          = "ai.image.generate.size";
	private static final String IMAGE_GENERATION_MODEL          = "ai.image.generate.model";
	private static final String CHAT_COMPLETION_MODEL         = "ai.chat.completion.model";
	
	private static final String BASE_URL                          = "api.base.url";
	private static final String MODEL_ENABLED                     = "ai.model.enable";
	private static final String CHAT_MODEL                        = "ai.model.chat";
	private static final String COMPLETION_MODEL                  = "ai.model.completion";
	private static final String DEFAULT_MODEL                     = "ai.model.default";
	private static final String DEFAULT_API                 = "ai.api.default";
	private static final String EMBED_TEXT_MODEL                  = "ai.model.embedtext";
	private static final String SUMMARIZE_MODEL                   = "ai.model.summarize";
	private static final String CODE_MODEL                        = "ai.model.code";
	private static final String PROJECT_ID                        = "ai.project.id";
	private static final String SERVER_LOCATION                        = "ai.server.location";

	/**
	 * additionalProperties must not be null, because loadHttpProps calls getProperty on it
	 * directly.
	 */
	public PropertyConfiguration(String serverDir, String aiVendor, Properties additionalProperties)
	{
		String propertyFileName = null;
		
		// An id not listed here leaves propertyFileName null, and the concatenation below then
		// builds a path ending in the text "null"; if no such file exists, nothing is loaded from
		// a file.
		switch(aiVendor)
		{
			case "openai" :
			{
				propertyFileName = "openai.properties";
				break;
			}
			case "anthropic" :
			{
				propertyFileName = "anthropic.properties";
				break;
			}
			case "google_palm" :
			{
				propertyFileName = "googlepalm.properties";
				break;
			}
			case "google_ai" :
			{
				propertyFileName = "googleai.properties";
				break;
			}
			case "cohere" :
			{
				propertyFileName = "cohere.properties";
				break;
			}
			case "google_vertex" :
			{
				propertyFileName = "googlevertex.properties";
				break;
			}
			case "zia" :
			{
				propertyFileName = "zia.properties";
				break;
			}
			case "zoho_analytics" :
			{
				propertyFileName = "zohoanalytics.properties";
				break;
			}
			case "iam" :
			{
				propertyFileName = "iam.properties";
				break;
			}
			case "azure_oai" :
			{
				propertyFileName = "azure_oai.properties";
				break;
			}
			case "zia_crm" :
			{
				propertyFileName = "zia_crm.properties";
				break;
			}
			case "deepseek" :
			{
				propertyFileName = "deepseek.properties";
				break;
			}
			case "siliconflow" :
			{
				propertyFileName = "siliconflow.properties";
				break;
			}
			case "ollama" :
			{
				propertyFileName = "ollama.properties";
				break;
			}
		}
		
		String propertyFilePath							  = serverDir + "/conf/PlatformAI/";
		// Runs before init, so a connection or read timeout in the vendor file overrides the one
		// from additionalProperties; proxy settings come only from additionalProperties.
		loadHttpProps(additionalProperties);
		init(propertyFilePath + propertyFileName);
	}
	
	private void init(String filePath) 
	{
		// loadProperties returns null only when the path is not an existing regular file; a file
		// that fails partway gives a partial set, which is still applied.
		Properties properties = loadProperties(filePath);
		
		if(properties != null)
		{
			loadProps(properties);
		}
	}
	
	/**
	 * Loads from an open stream, applies the values only if at least one key was read, and always
	 * closes the stream. Any exception, including a bad number inside loadProps, ends quietly and
	 * keeps the setters that already ran.
	 */
	private void init(InputStream inputStream) 
	{
		Properties properties = new Properties();
		
		try 
		{
			properties.load(inputStream);
			
			if(properties.size() > 0)
			{
				loadProps(properties);
			}
		} 
		catch (Exception e) 
		{
			return;
		}
		finally
		{
			if(inputStream != null)
			{
				try 
				{
					inputStream.close();
				}
				catch(IOException e)
				{
					//ignore
				}
			}
		}
	}
	
	/**
	 * Returns null for a missing path or a directory. An IOException during load is ignored, and
	 * whatever was read up to that point is returned.
	 */
	private static Properties loadProperties( String filePath )
	{
		File confFile = new File(filePath);
		
		if(! (confFile.exists() && confFile.isFile() ))
		{
			return null;
		}
		
		Properties properties = new Properties();
		
		try (BufferedReader reader = new BufferedReader(new FileReader(confFile)))
		{
			properties.load(reader);
		} 
		catch (IOException e) 
		{
			//ignore
		}
		
		return properties;
	}
	
	/**
	 * Updates only keys already in map, overwriting them with the file's values. Keys not in the
	 * file keep their values, and file keys missing from the map are not added. When the map has
	 * keys, the file must exist, since a null Properties would reach isNotNull.
	 */
	public static void getProperties(String filePath, HashMap<String, String> map)
	{
		Properties properties = loadProperties(filePath);
		
		Set<String> keySet = map.keySet();
		
		Iterator<String> i = keySet.iterator();
		
		while(i.hasNext())
		{
			String key = i.next();
			
			if(isNotNull(properties, key))
			{
				map.put(key, getString(properties, key));
			}
		}
	}
	
	/**
	 * A proxy domain alone turns the proxy on; port, user name and password are each applied on
	 * their own, only when present.
	 */
	private void loadHttpProps(Properties properties) 
	{
		if(isNotNull(properties,HTTP_PROXY_DOMAIN))
		{
			setProxyEnabled(true);
			setProxyHostName(getString(properties, HTTP_PROXY_DOMAIN));
		}
		if(isNotNull(properties,HTTP_PROXY_PORT))
		{
			setProxyPort(getInt(properties, HTTP_PROXY_PORT));
		}
		if(isNotNull(properties,HTTP_PROXY_USERNAME))
		{
			setProxyUserName(getString(properties, HTTP_PROXY_USERNAME));
		}
		if(isNotNull(properties,HTTP_PROXY_PASSWORD))
		{
			setProxyPassword(getString(properties, HTTP_PROXY_PASSWORD));
		}
		if(isNotNull(properties,HTTP_CONNECTION_TIMEOUT))
		{
			setConnectionTimeout(getInt(properties, HTTP_CONNECTION_TIMEOUT));
		}
		if(isNotNull(properties,HTTP_READ_TIMEOUT))
		{
			setReadTimeout(getInt(properties, HTTP_READ_TIMEOUT));
		}
	}
	
	/**
	 * Each key is applied only when present, so a partial file changes only the settings it names.
	 * A non-numeric value for a number key makes its parse throw, which stops the keys after it.
	 */
	private void loadProps(Properties properties) 
	{
		if(isNotNull(properties,TEXT_COMPLETION_MODEL))
		{
			setTextCompletionModel(getString(properties, TEXT_COMPLETION_MODEL));
		}
		if(isNotNull(properties,TEXT_COMPLETION_TEMPERATURE))
		{
			setTextCompletionTemperature(getFloat(properties, TEXT_COMPLETION_TEMPERATURE));
		}
		if(isNotNull(properties,TEXT_COMPLETION_TOP_P))
		{
			setTextCompletionTopP(getFloat(properties, TEXT_COMPLETION_TOP_P));
		}
		if(isNotNull(properties,TEXT_COMPLETION_MAX_TOKENS))
		{
			setTextCompletionMaxTokens(getInt(properties, TEXT_COMPLETION_MAX_TOKENS));
		}
		if(isNotNull(properties,TEXT_COMPLETION_CHOICES))
		{
			setTextCompletionChoices(getInt(properties, TEXT_COMPLETION_CHOICES));
		}
		if(isNotNull(properties,IMAGE_GENERATION_LIMIT))
		{
			setImageGenerationLimit(getInt(properties, IMAGE_GENERATION_LIMIT));
		}
		if(isNotNull(properties,IMAGE_GENERATION_SIZE))
		{
			setImageGenerationSize(getString(properties, IMAGE_GENERATION_SIZE));
		}
		if(isNotNull(properties,IMAGE_GENERATION_MODEL))
		{
			setImageGenerationModel(getString(properties, IMAGE_GENERATION_MODEL));
		}
		if(isNotNull(properties,CHAT_COMPLETION_MODEL))
		{
			setChatCompletionModel(getString(properties, CHAT_COMPLETION_MODEL));
		}
		if(isNotNull(properties,BASE_URL))
		{
			setBaseURL(getString(properties, BASE_URL));
		}
		if(isNotNull(properties,HTTP_CONNECTION_TIMEOUT))
		{
			setConnectionTimeout(getInt(properties, HTTP_CONNECTION_TIMEOUT));
		}
		if(isNotNull(properties,HTTP_READ_TIMEOUT))
		{
			setReadTimeout(getInt(properties, HTTP_READ_TIMEOUT));
		}
		if(isNotNull(properties,DEFAULT_API))
		{
			setDefaultAPI(getString(properties, DEFAULT_API));
		}
		if(isNotNull(properties,DEFAULT_MODEL))
		{
			setDefaultModel(getString(properties, DEFAULT_MODEL));
		}
		if(isNotNull(properties,CHAT_MODEL))
		{
			setChatModel(getString(properties, CHAT_MODEL));
		}
		if(isNotNull(properties,EMBED_TEXT_MODEL))
		{
			setEmbedTextModel(getString(properties, EMBED_TEXT_MODEL));
		}
		if(isNotNull(properties,SUMMARIZE_MODEL))
		{
			setSummarizeModel(getString(properties, SUMMARIZE_MODEL));
		}
		if(isNotNull(properties,COMPLETION_MODEL))
		{
			setCompletionModel(getString(properties, COMPLETION_MODEL));
		}
		if(isNotNull(properties,MODEL_ENABLED))
		{
			// Boolean.parseBoolean gives true only for "true" in any letter case; any other value
			// turns this off.
			setIsDefaultModelEnabled(getBoolean(properties, MODEL_ENABLED));
		}
		if(isNotNull(properties,CODE_MODEL))
		{
			setCodeModel(getString(properties, CODE_MODEL));
		}
		if(isNotNull(properties,SERVER_LOCATION))
		{
			setServerLocation(getString(properties, SERVER_LOCATION));
		}
		if(isNotNull(properties, PROJECT_ID))
		{
			setProjectID(getString(properties, PROJECT_ID));
		}
	}
	
	/**
	 * A key set to an empty string counts as present here, and the getters then parse that empty
	 * text.
	 */
	private static boolean isNotNull(Properties properties,String key) 
	{
		return properties.getProperty(key) != null;
	}
	
	private static String getString(Properties properties, String key) 
	{
		return properties.getProperty(key);
	}
	
	private static Float getFloat(Properties properties, String key) 
	{
		// Throws NumberFormatException for text that is not a float.
		return Float.parseFloat(properties.getProperty(key));
	}
	
	private static Boolean getBoolean(Properties properties, String key) 
	{
		return Boolean.parseBoolean(properties.getProperty(key));
	}
	
	private static Integer getInt(Properties properties, String key) 
	{
		// Integer.parseInt does not trim, and Properties.load keeps trailing spaces in a value, so
		// "30 " throws NumberFormatException.
		return Integer.parseInt(properties.getProperty(key));
	}
}
