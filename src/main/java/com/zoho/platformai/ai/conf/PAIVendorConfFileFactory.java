/*
 * Loads a JSON vendor file into static tables and answers, for one vendor, which call settings
 * apply to an endpoint and model. initialize parses each vendor entry into a Vendor_Pojo and
 * attaches it to one API record per api name. It then records that record's list position under
 * each endpoint and model the api lists. getMultipleConf intersects the position sets for the
 * requested endpoint and model, then takes the requested vendor's Vendor_Pojo from each matching
 * API record. The tables are static and shared by every instance, and lookups answer only after
 * initialize has reached state 1.
 */
package com.zoho.platformai.ai.conf;

import com.zoho.platformai.ai.constants.PlatformAIConstants.AIVendor;
import com.zoho.platformai.constants.Endpoint;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class PAIVendorConfFileFactory implements PAIVendorConfFactoryBase
{
	/**
	 * One vendor entry from the file: its main URL, timeouts, string extra parameters and optional
	 * alternate URLs. A single instance is shared by every api listed under that entry.
	 */
	private static class Vendor_Pojo
	{
		public String                           base_url;
		public AIVendor                         ai_vendor;
		public Integer                          read_timeout;
		public Integer                          connection_timeout;
		
		/**
		 * One element of an entry's alternate_urls array; initialize requires all five of its
		 * fields.
		 */
		private static class AlternateUrl
		{
			String baseUrl;
			Integer maxConnections;
			Integer urlWeight;
			Integer readTimeout;
			Integer connectionTimeout;
			
			public AlternateUrl(String baseUrl, Integer maxConnections, Integer urlWeight, Integer readTimeout, Integer connectionTimeout)
			{
				super();
				
				this.baseUrl            = baseUrl;
				this.maxConnections     = maxConnections;
				this.urlWeight          = urlWeight;
				this.readTimeout        = readTimeout;
				this.connectionTimeout  = connectionTimeout;
			}
		}
		
		public        HashMap<String, String>           extra_params = new HashMap<>();
		public        List<AlternateUrl>                alternateUrlList = new ArrayList<>();
		
		/**
		 * extra_params is null when the file entry has none, and the map then stays empty;
		 * otherwise each key is copied in with a string value.
		 */
		public Vendor_Pojo(String base_url, AIVendor ai_vendor, int connection_timeout, int read_timeout, JSONObject extra_params)
		{
			this.base_url = base_url;
			this.ai_vendor = ai_vendor;
			this.read_timeout = read_timeout;
			this.connection_timeout = connection_timeout;
			
			if(extra_params !=null)
			{
				Set<String> keySet = extra_params.keySet();
				keySet.forEach(i-> this.extra_params.put(i, extra_params.getString(i)));
			}
		}
	}
	
	/**
	 * Groups the vendor entries that serve one api name. Equality and hash use only that name, so
	 * contains and getIndex find the record another vendor entry already created for the same api.
	 */
	private static class API
	{
		private HashMap<AIVendor, Vendor_Pojo> vendorPojoMaps;
		private String api;

		public API(String api)
		{
			super();
			this.api = api;
		}
		
		/**
		 * The map is created on the first insert. A later entry for the same vendor and api
		 * replaces the earlier one, so the last one in the file wins.
		 */
		public void putVendorPojo(AIVendor ai_vendor, Vendor_Pojo vendorPojo)
		{
			if(vendorPojoMaps == null)
			{
				vendorPojoMaps = new HashMap<>();
			}
			vendorPojoMaps.put(ai_vendor, vendorPojo);
		}
		
		@Override
		public boolean equals(Object api)
		{
			if(this == api)
			{
				return true;
			}
			
			if(!(api instanceof API api1))
			{
				return false;
			}
			
			return Objects.equals(this.api, api1.api);
		}
		
		@Override
		public int hashCode()
		{
			return Objects.hash(api);
		}
	}
	
	/**
	 * -1 means initialize was never called, 2 means loading is in progress, 1 means loading
	 * finished and 0 means the file was bad. getMultipleConf answers only in state 1.
	 */
	private static int initializationState = -1;
	
	/**
	 * A record's position in this list is the integer stored in endpointApiList and modelApiList,
	 * and records are only appended, so positions stay valid. Each record has putVendorPojo called
	 * before it is added, so its map is not null when getMultipleConf reads it.
	 */
	public static List<API> vendorAPIList = new ArrayList<>();
	
	/**
	 * Maps an endpoint to the positions of the API records that list it; if records 0 and 2 both
	 * list an endpoint, its set is {0, 2}.
	 */
	public static Map<Endpoint, Set<Integer>> endpointApiList = new HashMap<>();
	
	/**
	 * Maps a model name to the positions of the API records that list it, in the same form as
	 * endpointApiList.
	 */
	public static Map<String, Set<Integer>> modelApiList      = new HashMap<>();
	
	private static final Logger LOGGER = Logger.getLogger(PAIVendorConfFileFactory.class.getName());

	/**
	 * Reads to end of stream in 4096-byte chunks and decodes only once at the end, so a UTF-8
	 * character split across two chunks still decodes whole. The stream is left open for the
	 * caller to close.
	 */
	public static String readFileInputStreamAsString(FileInputStream fis) throws IOException 
	{
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int bytesRead;

        while ((bytesRead = fis.read(buffer)) != -1) {
            baos.write(buffer, 0, bytesRead);
        }

        return baos.toString(StandardCharsets.UTF_8);
    }
	
	/**
	 * Fills the static tables from the JSON file at confFilePath.
	 * Nothing is cleared first, so calling it twice appends duplicate entries. A missing path
	 * leaves the state at 2, which makes every lookup return empty.
	 */
	public static void initialize(String confFilePath)
	{
		Long startTime = System.currentTimeMillis();
		
		// Set before the file is opened, so lookups return empty until the whole file has been
		// parsed.
		initializationState = 2;

		File file = new File(confFilePath);
		
		if (file.exists() && file.isFile()) 
		{
			try (FileInputStream fis = new FileInputStream(file)) 
			{
				JSONObject jsonObject = new JSONObject(readFileInputStreamAsString(fis));
		        
		        // Any missing required key throws. Entries already read stay in the tables, but the
		        // catch below sets state 0, so lookups do not answer from a partial mapping.
		        if(!jsonObject.has("data"))
		        {
		        	throw new Exception("data not found");
		        }
		        
		        JSONArray data = jsonObject.getJSONArray("data");
		        
		        for(int i=0; i < data.length(); i++)
		        {
		        	JSONObject vendorObject = data.getJSONObject(i);
		        	
		        	String baseurl           = null;
		        	Integer readTimeout      = null;	
		        	Integer connectionTimeout = null;
		        	AIVendor aiVendor;
		        	
		        	if(!vendorObject.has("base_url"))
		        	{
		        		throw new Exception("not found :: base_url");
		        	}
		        	
		        	baseurl = vendorObject.getString("base_url");
		        	
		        	if(!vendorObject.has("read_timeout"))
		        	{
		        		throw new Exception("not found :: read_timeout");
		        	}
		        	
		        	readTimeout = vendorObject.getInt("read_timeout");

		        	if(!vendorObject.has("connection_timeout"))
		        	{
		        		throw new Exception("not found :: connection_timeout");
		        	}
		        	
		        	connectionTimeout = vendorObject.getInt("connection_timeout");
		        	
		        	if(!vendorObject.has("ai_vendor"))
		        	{
		        		throw new Exception("not found :: ai_vendor");
		        	}
		        	
		        	// The ai_vendor text becomes the AIVendor key that getMultipleConf later uses
		        	// to pick this entry from each API record.
		        	aiVendor = AIVendor.getAIVendorObj(AIVendor.getAIVendor(vendorObject.getString("ai_vendor")));
		        	
		        	JSONObject extraParams = null;
		        	
		        	if(vendorObject.has("extra_params"))
		        	{
		        		extraParams = vendorObject.getJSONObject("extra_params");
		        	}
		        	
		        	// Built once per vendor entry and shared by every api below, so the alternate
		        	// list assigned below is seen through all of them.
		        	Vendor_Pojo vp = new Vendor_Pojo(baseurl, aiVendor, connectionTimeout, readTimeout, extraParams);
		        	
		        	if(vendorObject.has("alternate_urls"))
		        	{
		        		JSONArray alternateUrls = vendorObject.getJSONArray("alternate_urls");
		        		
		        		List<Vendor_Pojo.AlternateUrl> alternateUrlList = new ArrayList<>();
		        		
		        		for(int alternateIndex = 0; alternateIndex < alternateUrls.length(); alternateIndex++)
		        		{
		        			JSONObject alternateUrl	   = alternateUrls.getJSONObject(alternateIndex);
		        			
		        			String alternateBaseUrl	   = null;
		        			Integer urlWeight          = null;
		        			Integer maxConnections     = null;
		        			Integer alternateReadTimeout    = null;
		        			Integer alternateConnectionTimeout = null;
		        			
		        			if(!alternateUrl.has("base_url"))
		        			{
		        				throw new Exception("not found :: base_url");
		        			}
		        			
		        			alternateBaseUrl = alternateUrl.getString("base_url");
		        			
		        			if(!alternateUrl.has("url_weights"))
		        			{
		        				throw new Exception("not found :: url_weights");
		        			}
		        			
		        			urlWeight = alternateUrl.getInt("url_weights");
		        			
		        			if(!alternateUrl.has("max_connections"))
		        			{
		        				throw new Exception("not found :: max_connections");
		        			}
		        			
		        			maxConnections = alternateUrl.getInt("max_connections");
		        			
		        			if(!alternateUrl.has("read_timeout"))
		        			{
		        				throw new Exception("not found :: read_timeout");
		        			}
		        			
		        			alternateReadTimeout = alternateUrl.getInt("read_timeout");
		        			
		        			if(!alternateUrl.has("connection_timeout"))
		        			{
		        				throw new Exception("not found :: connection_timeout");
		        			}
		        			
		        			alternateConnectionTimeout = alternateUrl.getInt("connection_timeout");
		        			
		        			Vendor_Pojo.AlternateUrl alternateUrlObj = new Vendor_Pojo.AlternateUrl(alternateBaseUrl, maxConnections, urlWeight, alternateReadTimeout, alternateConnectionTimeout);
		        			
		        			alternateUrlList.add(alternateUrlObj);
		        		}
		        		
		        		// Replaces the constructor's empty list only when alternate_urls is
		        		// present; an empty array still gives an empty list.
		        		vp.alternateUrlList = alternateUrlList;
		        	}
		        	
		        	if(!vendorObject.has("apis"))
		        	{
		        		throw new Exception("not found :: apis");
		        	}
		        	
		        	JSONArray apiObjects = vendorObject.getJSONArray("apis");
		        	
		        	for(int apiIndex=0; apiIndex < apiObjects.length(); apiIndex++)
		        	{
		        		JSONObject apiObj = apiObjects.getJSONObject(apiIndex);
		        		
		        		if(!apiObj.has("api"))
		        		{
		        			throw new Exception("not found :: api");
		        		}
		        		
		        		String api = apiObj.getString("api");
		        		
		        		// A probe keyed by name only; if an equal record already exists, the
		        		// vendor entry goes into that record and this probe is dropped.
		        		API apiHolder = new API(api);

		        		if(vendorAPIList.contains(apiHolder))
		        		{
		        			// forEach updates every equal record, which matters only when the list
		        			// holds duplicates from an earlier initialize.
		        			vendorAPIList.forEach(existingApi->
		        			{
		        				if(existingApi.equals(apiHolder))
		        				{
		        					existingApi.putVendorPojo(aiVendor, vp);
		        				}
		        			});
		        		}
		        		else
		        		{
		        			apiHolder.putVendorPojo(aiVendor, vp);
		        			vendorAPIList.add(apiHolder);
		        		}
		        		
		        		if(!apiObj.has("endpoints"))
		        		{
		        			throw new Exception("not found :: endpoints");
		        		}
		        		
		        		JSONArray endpoints = apiObj.getJSONArray("endpoints");
		        		
		        		
		        		for(int endpointIndex = 0; endpointIndex < endpoints.length(); endpointIndex++)
		        		{
		        			Endpoint endpoint = Endpoint.valueOf(endpoints.getString(endpointIndex));
		        			
		        			if(endpointApiList.containsKey(endpoint))
		        			{
		        				// getIndex returns the first record with this api name, so the
		        				// position is the same whether the record was just added or
		        				// already existed.
		        				endpointApiList.get(endpoint).add(getIndex(vendorAPIList, apiHolder));
		        			}
		        			else
		        			{
		        				Set<Integer> apiSet = new HashSet<>();
		        				apiSet.add(getIndex(vendorAPIList, apiHolder));
		        				
		        				endpointApiList.put(endpoint, apiSet);
		        			}
		        		}
		        		
		        		// Unlike the other keys, models has no has check before it is read; a
		        		// missing array makes getJSONArray throw, and the general catch turns that
		        		// into state 0.
		        		JSONArray models = apiObj.getJSONArray("models");
		        		
		        		for(int modelIndex = 0; modelIndex < models.length(); modelIndex++)
		        		{
		        			String model = models.getString(modelIndex);
		        			
		        			if(modelApiList.containsKey(model))
		        			{
		        				modelApiList.get(model).add(getIndex(vendorAPIList, apiHolder));
		        			}
		        			else
		        			{
		        				Set<Integer> apiSet = new HashSet<>();
		        				apiSet.add(getIndex(vendorAPIList, apiHolder));
		        				
		        				modelApiList.put(model, apiSet);
		        			}
		        		}
		        	}
		        }
		        
		        Long endTime = System.currentTimeMillis();
		        
		        LOGGER.log(Level.SEVERE, "\n\nTime taken for initialization :: {0}\n\n", new String[]{String.valueOf((endTime - startTime))});
		        // Reached only after every entry has parsed, so state 1 means all three tables are
		        // complete for this file.
		        initializationState = 1;
		    } 
			catch (IOException e) 
			{
				// An IOException leaves the state at 2, so lookups return empty; the catch below
				// handles missing keys and bad values and marks the file bad.
				LOGGER.log(Level.SEVERE, "Exception while reading vendor conf file", e);
		    }
			catch(Exception e)
			{
				LOGGER.log(Level.SEVERE, e.getMessage());
				initializationState = 0;
		    }
		}
	}
	
	/**
	 * A linear scan by api name that returns -1 when nothing matches. In initialize the record was
	 * just found or added, so a match exists there.
	 */
	public static int getIndex(List<API> apis, API api)
	{
		for(int i=0;i <apis.size(); i++)
		{
			if(apis.get(i).equals(api))
			{
				return i;
			}
		}
		
		return -1;
	}

	@Override
	public CallConfiguration[] getMultipleConf(int aiVendor, String endpoint, String model, String baseModel) throws Exception 
	{
		if(initializationState == 1)
		{
			Long startTime = System.currentTimeMillis();
			
			Set<Integer> endpointAPIs = endpointApiList.get(Endpoint.valueOf(endpoint));
			
			Set<Integer> modelAPIs;
			
			// A non-empty baseModel takes priority and model is then ignored; a null or empty
			// baseModel falls back to model.
			if(baseModel != null && !baseModel.isEmpty())
			{
				modelAPIs = modelApiList.get(baseModel);
			}
			else
			{
				modelAPIs = modelApiList.get(model);
			}
			
			if(endpointAPIs == null || modelAPIs == null)
			{
				return new CallConfiguration[] {};
			}
			
			Set<Integer> intersection = new HashSet<>(endpointAPIs);
			
			// Keeps only the API records that serve both the endpoint and the model: an endpoint
			// set {0, 2} and a model set {2, 3} leave {2}.
			intersection.retainAll(modelAPIs);
			
			if(intersection.isEmpty())
			{
				return new CallConfiguration[] {};
			}
			
			Iterator<Integer> apiIterator = intersection.iterator();
			
			ArrayList<CallConfiguration> callConfigurations = new ArrayList<>();
			
			// Results come in HashSet iteration order, not file order. Records with no entry for
			// the requested vendor are skipped, so the array can be empty even when the
			// intersection is not.
			while(apiIterator.hasNext())
			{
				Integer index = apiIterator.next();
				
				API api  = vendorAPIList.get(index);
				
				Vendor_Pojo vendorPojo = api.vendorPojoMaps.get(AIVendor.getAIVendorObj(aiVendor));
				
				if(vendorPojo!=null)
				{
					CallConfiguration callConfiguration = new CallConfiguration();
					
					callConfiguration.setBaseURL(vendorPojo.base_url);
					callConfiguration.setReadTimeout(vendorPojo.read_timeout);
					callConfiguration.setConnectionTimeout(vendorPojo.connection_timeout);
					callConfiguration.setApi(api.api);
					
					if(vendorPojo.extra_params != null)
					{
						Set<String> keySet = vendorPojo.extra_params.keySet();
						keySet.forEach(i->callConfiguration.putExtraParam(i, vendorPojo.extra_params.get(i)));
					}
					
					callConfigurations.add(callConfiguration);
				}
			}
			
			Long endTime = System.currentTimeMillis();
			
	        LOGGER.log(Level.SEVERE, "\n\ntime taken to fetch :: {0}\n\n", new String[]{String.valueOf((endTime - startTime))});
			
			return callConfigurations.toArray(new CallConfiguration[]{});
		}
		
		// Any state other than 1 gives an empty array, not an exception.
		return new CallConfiguration[] {};
	}

	@Override
	public CallConfiguration getConf(int aiVendor, String endpoint, String model, String baseModel) throws Exception 
	{
		// Throws whatever the arguments; lookups from the file go through getMultipleConf.
		throw new Exception("Model API Endpoint Vendor mapping not exists");
	}
	
	/**
	 * Builds settings from the Configuration that ConfigurationFactory returns for fileIdentifier,
	 * copying only the base URL and the two timeouts.
	 */
	public CallConfiguration getConfFromPropertiesFile(String serverDir, String fileIdentifier) throws Exception
	{
		Configuration conf = ConfigurationFactory.getInstance(serverDir, fileIdentifier, null);
		
		CallConfiguration callConfiguration = new CallConfiguration();
		
		callConfiguration.setBaseURL(conf.getBaseURL());
		callConfiguration.setReadTimeout(conf.getReadTimeout());
		callConfiguration.setConnectionTimeout(conf.getConnectionTimeout());
		
		return callConfiguration;
	}
}
