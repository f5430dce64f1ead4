/*
 * Converts agent JSON-template XML configuration files into WAF-NG policy XML and registers all
 * results as a single WAF policy. initConfigurations drives each file in turn: it validates the
 * file against the WAF-NG XSD or a merged service XSD it generates, collects named regexes,
 * rewrites the parsed DOM in place into policies holding jsonobject-policy and jsonarray-policy
 * elements, and writes it beside the source. Instance lists gather template definitions and
 * references across all files, so cross-file references are checked only after the last file. Any
 * failure reaches the caller as a RuntimeException carrying INVALID_CONFIGURATION.
 */
package com.zoho.security.wafng;

import com.adventnet.iam.security.IAMSecurityException;
import com.adventnet.iam.security.ParameterRule;
import com.adventnet.iam.security.RegexRule;
import com.adventnet.iam.security.SecurityFilterProperties;
import com.adventnet.iam.security.SecurityUtil;
import com.zoho.security.old.rule.policy.WAFPolicy;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;
import javax.xml.validation.Schema;
import javax.xml.validation.SchemaFactory;
import javax.xml.validation.Validator;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class AgentToWAFNGConvertor 
{
	private static final Logger LOGGER = Logger.getLogger(AgentToWAFNGConvertor.class.getName());
	private static final String INVALID_CONFIGURATION = "INVALID_JSON_TEMPLATE_CONFIGURATION_FOR_API_VALIDATION";
	
	//Suffix appended to the context name to identify the WAF-NG policy.
	static final String WAFNG_POLICY_IDENTIFIER="_JSON_VALIDATION_VIA_API";
	
	/**
	 * Static, so every converter instance shares the URL that initWafNgXSDFile stores;
	 * getWafNgXSDSourceForValidation and generateServiceWafNgXSDFile both read it.
	 */
	static URL wafNgXSDURL = null;
	private List<File> files = null;
	/**
	 * Regexes configured in the agent properties; getActualRegex checks them before the regexes
	 * declared in the converted files.
	 */
	private Map<String, RegexRule> regexRuleMapOfAgentConfFile = null;  
	private List<String> wafNgFormatFilePathList = new ArrayList<>();
	/**
	 * The full set of void-value names; includeGlobalConfigurations writes all four, while
	 * jsonValids keeps only those not listed in the agent's invalid-value list.
	 */
	private List<String> wafNgAllowedJsonInvalidValuesList= new ArrayList<>(Arrays.asList(
			"value.null", "value.empty", "jsonobject.empty", "jsonarray.empty"));
	/**
	 * Comma-joined list written as _c_void_value_list on every key whose allow-invalid is "false".
	 */
	private String jsonValids = null;
	/**
	 * Regex name to pattern source, filled by initRegexPattern and kept across files, so a file
	 * can use regexes declared in files converted before it; a repeated name takes the later
	 * value.
	 */
	private Map<String, String> regexRuleMapOfWAFNGConfFile = new HashMap<>();
	/**
	 * Defined and referred template names are pooled across all files and compared only after the
	 * loop in initConfigurations, so a template may be defined in a different file from where it
	 * is referred.
	 */
	private List<String> jsonObjTemplatesDefined = new ArrayList<>();
	private List<String> jsonArrTemplatesDefined = new ArrayList<>();
	private List<String> jsonObjTemplatesReferred = new ArrayList<>();
	private List<String> jsonArrTemplatesReferred = new ArrayList<>();
	/**
	 * Paths of generated service XSD copies; it stops a copy being generated twice and lists the
	 * files deleted once the policy is registered.
	 */
	private List<String> serviceWafNgXSDFilePathList = new ArrayList<>();
	
	private static final String WAFNG_XSD_FILENAME =  "security-wafng.xsd";
	
	public AgentToWAFNGConvertor(SecurityFilterProperties sfp, List<File> files)
	{
		this.regexRuleMapOfAgentConfFile = sfp.getRegexes();
		// The field initializer has already filled wafNgAllowedJsonInvalidValuesList when this
		// runs. For example, an invalid-value list holding only JSONNULL yields "value.empty,
		// jsonobject.empty, jsonarray.empty".
		jsonValids = String.join(", ", getWAFNGAllowedJsonInvalidValuesList(sfp.getJsonInvalidValuesList()));
		this.files = files;
	}
	
	/**
	 * Must be called after construction and before the WAF-NG policy is used; the order of files
	 * matters, because only the first file receives the global void.value.list configuration.
	 */
	public void initConfigurations()
	{
		try
		{
			// Loaded first because selecting and generating XSD sources both read wafNgXSDURL.
			initWafNgXSDFile();
			for(int i=0;i<files.size();i++) 
			{
				File file = files.get(i); 
				Document document = SecurityUtil.getDocumentBuilder().parse(file);
				Source xsdSourceForValidation = getWafNgXSDSourceForValidation(document, file.getParent());
				// Validation reads the file from disk again, not the parsed document, so it sees
				// the original markup before convertToWafNgFormat rewrites the DOM.
				validateXMLWithXSD(file, xsdSourceForValidation);
				// Regexes are collected before conversion so that getActualRegex can resolve names
				// declared in this file.
				initRegexPattern(document);
				// Every ".xml" in the path is replaced, so "conf/api.xml" is written as
				// "conf/api-wafng.xml".
				String wafNgFilePath = file.getPath().replace(".xml", "-wafng.xml");
				convertToWafNgFormat(document);
				if(i == 0)
				{
					includeGlobalConfigurations(document);        		
				}
				transformDocument(document, wafNgFilePath);
				wafNgFormatFilePathList.add(wafNgFilePath);
			}
			// Cross-file checks run only once every file has added its definitions and references.
			checkForArrayOfJsonObjDirectReference();
			validateJsonTemplatesDefined();
			// The policy name is the context name plus WAFNG_POLICY_IDENTIFIER, and its value
			// lists every written file, comma-separated in file order.
			WAFPolicy.init(SecurityFilterProperties.getContextName()+WAFNG_POLICY_IDENTIFIER,String.join(", ", wafNgFormatFilePathList));
			// Generated service XSDs are deleted only after a successful registration; the catch
			// below skips this loop.
			for(String serviceWafNgXSDFilePath: serviceWafNgXSDFilePathList)
			{
				new File(serviceWafNgXSDFilePath).delete();
			}
			LOGGER.log(Level.INFO, "Loaded JSON API validation configuration files with contextname : {0} ",new Object[]{SecurityFilterProperties.getContextName()});
		}
		catch(Exception e)
		{
			// Only the message is logged; the thrown exception carries the fixed
			// INVALID_CONFIGURATION text, not the cause.
			LOGGER.log(Level.SEVERE, "Exception occurred while converting WAF-Agent Conf to WAF-NG Format : {0} ",new Object[]{e.getMessage()});
			throw new RuntimeException(INVALID_CONFIGURATION);
		}
	}
	
	
	/**
	 * A schema or parse failure is logged with the file name and rethrown as IAMSecurityException,
	 * which initConfigurations then turns into its own RuntimeException.
	 */
	private void validateXMLWithXSD(File xmlFile,Source xsdSource)
	{		
		SchemaFactory factory = SecurityUtil.createXMLSchemaFactory(false, true);
		try
		{
			Schema schema = factory.newSchema(xsdSource);
			Validator validator = schema.newValidator();
			validator.validate(new StreamSource(xmlFile));
		}
		catch(Exception e)
		{
			LOGGER.log(Level.SEVERE, "Schema validation failed, File: {0}, Exception: {1}",new Object[] {xmlFile.getName(), e.getMessage()});
			throw new IAMSecurityException("XML_VALIDATION_ERROR");
		}
	}
	
	/**
	 * Looks up the XSD through the context class loader and throws WAFNG_XSD_FILE_NOT_FOUND when
	 * it is not on the classpath.
	 */
	private void initWafNgXSDFile()
	{
		wafNgXSDURL = Thread.currentThread().getContextClassLoader().getResource(WAFNG_XSD_FILENAME);
		if(wafNgXSDURL == null)                        
		{
			LOGGER.log(Level.SEVERE, "Could not load the wafng xsd file for json api validation");
			throw new RuntimeException("WAFNG_XSD_FILE_NOT_FOUND");
		}
	}
	
	private Source getWafNgXSDSourceForValidation(Document xmlDocument,String xmlFileDirectory) throws Exception
	{
		// The attribute is read by its literal qualified name, so a document with no such
		// attribute gets an empty string and falls through to the bundled WAF-NG XSD.
		String serviceXSDFilePath = xmlDocument.getDocumentElement().getAttribute("xsi:noNamespaceSchemaLocation");
		// Documents that point at the base security XSD need no merged schema, so they use the
		// bundled WAF-NG XSD directly.
		if(!serviceXSDFilePath.isEmpty() && !serviceXSDFilePath.contains("security.xsd"))
		{
			// A schema location "service.xsd" next to the XML in dir becomes
			// "dir/service-wafng.xsd", resolved against the XML file's own directory.
			String  serviceWafNgXSDFilePath = xmlFileDirectory+File.separator+serviceXSDFilePath.replace(".xsd", "-wafng.xsd");
			// Several files can share one service XSD; the merged copy is generated only the first
			// time its path is seen.
			if(!serviceWafNgXSDFilePathList.contains(serviceWafNgXSDFilePath))
			{
				generateServiceWafNgXSDFile(new File(xmlFileDirectory+File.separator+serviceXSDFilePath), serviceWafNgXSDFilePath);
				serviceWafNgXSDFilePathList.add(serviceWafNgXSDFilePath);
			}
			return new StreamSource(serviceWafNgXSDFilePath);
		}
		return new StreamSource(wafNgXSDURL.toExternalForm());
	}
	
	//The method is to prepare WAFNG Service XSD for validation of service configuration file.
	private void generateServiceWafNgXSDFile(File serviceXSDFile,String serviceWafNgXSDFilePath) throws Exception
	{	
		// Merges the bundled WAF-NG schema into the service schema, matching tags by their literal
		// "xs:" names; the service XSD is expected to contain an xs:redefine element, which
		// receives the copied definitions.
		Document serviceXSDDocument = SecurityUtil.getDocumentBuilder().parse(serviceXSDFile);
		Document wafNgXSDDocument  = SecurityUtil.getDocumentBuilder().parse(wafNgXSDURL.openStream());
		Node serviceRedefineElement = serviceXSDDocument.getElementsByTagName("xs:redefine").item(0);
		NodeList attributeGroupList = serviceXSDDocument.getElementsByTagName("xs:attributeGroup");
		NodeList serviceCommonParamGroupList = null;
		// Finds the service's commonParamGroup attributes; when there is none, the list stays null
		// and keyAttrGroup is copied unchanged.
		for(int i=0;i<attributeGroupList.getLength();i++)
		{
			Element attributeGroup = (Element) attributeGroupList.item(i);
			if("commonParamGroup".equals(attributeGroup.getAttribute("name")))
			{
				serviceCommonParamGroupList = attributeGroup.getElementsByTagName("xs:attribute");
				break;
			}
		}
		// Each element child of the WAF-NG xs:redefine is copied into the service xs:redefine;
		// text and comment nodes are skipped.
		NodeList childnodes = wafNgXSDDocument.getElementsByTagName("xs:redefine").item(0).getChildNodes();
		for(int i=0;i<childnodes.getLength();i++)
		{
			Node child = childnodes.item(i);
			if(child instanceof Element)
			{
				// Adds the service's own common attributes to keyAttrGroup first, so key elements
				// in the service files still validate against those attributes.
				if(serviceCommonParamGroupList != null && "keyAttrGroup".equals(((Element) child).getAttribute("name")))
				{
					for(int j=0;j<serviceCommonParamGroupList.getLength();j++)
					{
						Node serviceCommonParamGroup = serviceCommonParamGroupList.item(j);
						child.appendChild(wafNgXSDDocument.importNode(serviceCommonParamGroup, true));
					}
				}
				// Imported with deep copy because the child belongs to the WAF-NG document and
				// cannot be appended across documents directly.
				serviceRedefineElement.appendChild(serviceXSDDocument.importNode(child, true));
			}
		}
		transformDocument(serviceXSDDocument,serviceWafNgXSDFilePath);        
	}
	
	private void initRegexPattern(Document document)
	{
		NodeList nodelist = document.getElementsByTagName("regex");
		for(int i=0; i<nodelist.getLength(); i++)
		{
			Node node = nodelist.item(i);
			if(node.getNodeType() == Node.ELEMENT_NODE)
			{
				Element element  = (Element) nodelist.item(i);
				String name = element.getAttribute("name");
				// Compiling rejects a bad pattern with PatternSyntaxException before conversion;
				// the stored value is the pattern source unchanged.
				String pattern = Pattern.compile(element.getAttribute("value")).toString();
				regexRuleMapOfWAFNGConfFile.put(name, pattern);
			}
		}
	}
	
	/**
	 * This method checks for JSONObject template.
	 * Constraints :
	 * key should not have attribute 'index' or the name 'IAMArray'. This should be array template
	 * value tag will not be there. This should be array template
	 */
	private boolean isJSONObjectTemplate(Element template)
	{
		// Only the first key decides; getElementsByTagName searches all descendants, so a value
		// element at any depth makes the template an array.
		NodeList keys = template.getElementsByTagName("key");
		if(keys.getLength()>0)
		{
			Element key = (Element) keys.item(0);
			if(key.hasAttribute("index") || "IAMArray".equals(key.getAttribute("name")))
			{
				return false;
			}
		}
		if(template.getElementsByTagName("value").getLength() > 0)
		{
			return false;
		}
		return true;
	}
	
	/**
	 * Runs in three passes over one DOM: it drops every top-level element except jsontemplates,
	 * turns each jsontemplate into a policy, and builds one extra policy for each dynamic template
	 * referred to while converting.
	 */
	private void convertToWafNgFormat(Document document) 
	{
		List<String> dynamicJsonTemplates = new ArrayList<>();	
		NodeList childnodes = document.getDocumentElement().getChildNodes();
		// Removing a child from the live child list shifts the later siblings down by one, so the
		// index steps back to visit the sibling that took the removed element's place.
		for(int i=0;i<childnodes.getLength();i++)
		{
			Node child = childnodes.item(i);
			if(child instanceof Element && !"jsontemplates".equals(child.getNodeName()))
			{
				document.getDocumentElement().removeChild(child);
				i--;
			}
		}
		

		// Both this list and the one below are live, so elements renamed later drop out of them.
		NodeList templatesNodes = document.getElementsByTagName("jsontemplates");
		
		for (int i=0;i<templatesNodes.getLength();i++) 
		{	
			if(templatesNodes.item(i) instanceof Element)
			{
				Element templatesElem = (Element) templatesNodes.item(i);
				// Direct key children of jsontemplates act as shared keys; they are detached here
				// and merged into every object template that lacks a key of the same name.
				NodeList parentKeys = templatesElem.getChildNodes();
				List<Element> parentKeyElementList = new ArrayList<>();
				// A removed parent key shifts the next sibling into index k, so k steps back to
				// visit it.
				for (int k=0;k<parentKeys.getLength();k++)
				{
					if(parentKeys.item(k) instanceof Element)
					{
						Element parentKey = (Element) parentKeys.item(k);
						if("key".equals(parentKey.getNodeName()))
						{
							parentKeyElementList.add(parentKey);
							templatesElem.removeChild(parentKey);
							k--;
						}
					}
				}
				// Renaming a converted jsontemplate removes it from this live list, so item(0) is
				// always the next unconverted template and the loop ends when none remain.
				NodeList nodes= templatesElem.getElementsByTagName("jsontemplate");
				while(nodes.getLength() > 0)
				{
					if(nodes.item(0) instanceof Element)
					{
						Element elem = (Element) nodes.item(0);
						String templateName = elem.getAttribute("name");
						Element jsonElement = null;
						// Decided before any key moves, because the check reads the template's own
						// key and value children.
						boolean isJSONObjectTemplate = isJSONObjectTemplate(elem);
						if(isJSONObjectTemplate)
						{
							jsonObjTemplatesDefined.add(templateName);
							jsonElement = document.createElement("jsonobject");
							// The ignore-extrakey flag becomes an ignore.extra.key configuration
							// child on the template, which is renamed to jsonobject-policy below.
							if(elem.hasAttribute("ignore-extrakey"))
							{
								Element configurations = createConfigurations(document, "ignore.extra.key", elem.getAttribute("ignore-extrakey"));
								elem.appendChild(configurations);
							}
						}
						else
						{
							jsonArrTemplatesDefined.add(templateName);
							jsonElement = document.createElement("jsonarray");
						}

						// Keys are converted before values; both calls move the template's
						// elements into jsonElement.
						convertJSONTemplateConfiguration(document, elem.getElementsByTagName("key"), parentKeyElementList, isJSONObjectTemplate, jsonElement,dynamicJsonTemplates);
						convertJSONTemplateConfiguration(document, elem.getElementsByTagName("value"), null, isJSONObjectTemplate, jsonElement,dynamicJsonTemplates);
						// jsonElement is attached only now; while it was detached, each key moved
						// into it left the template's live key list.
						elem.appendChild(jsonElement);
						if(isJSONObjectTemplate)
						{
							document.renameNode(elem, elem.getNamespaceURI(), "jsonobject-policy");	
						}
						else
						{
							document.renameNode(elem, elem.getNamespaceURI(), "jsonarray-policy");
						}
					}
				}
			}
		}
		renameTag(document,"jsontemplates","policies");
		/* The below section is used to handle the Agent API Validation via dynamic template.
		 * Convert the jsonobject-policy into a policy that refers a particular jsonobject-policy by a primary-key identifier
		 * Convert primary-key as static key i.e., a jsonobject definition always have a static key of type String.
		 */
		for(String dynamicTemplate:dynamicJsonTemplates)
		{
			Element newPolicy = document.createElement("policies");
			// A captured prefix of "orders" makes "orders." here, so a policy named
			// "orders.create" matches and gets primary-key value "create".
			String dynamicTemplatePrefix = getDynamicTemplatePrefix(dynamicTemplate)+".";
			String dynamicTemplatePrimaryKey = getDynamicTemplatePrimaryKey(dynamicTemplate);
			// Read after all templates in this document are renamed, so only policies defined in
			// this same file are candidates.
			NodeList nodes = document.getElementsByTagName("jsonobject-policy");
			Element newJsonObjectPolicy = document.createElement("jsonobject-policy");
			newJsonObjectPolicy.setAttribute("name",dynamicTemplate);
			newJsonObjectPolicy.setAttribute("primary-key",dynamicTemplatePrimaryKey);
			for(int i=0;i<nodes.getLength();i++)
			{
				if(nodes.item(i) instanceof Element)
				{
					Element elem = (Element) nodes.item(i);
					String templateName = elem.getAttribute("name");
					if(templateName.startsWith(dynamicTemplatePrefix))
					{
						Element key = document.createElement("key");
						key.setAttribute("name", dynamicTemplatePrimaryKey);
						key.setAttribute("value",templateName.substring(dynamicTemplatePrefix.length()));
						key.setAttribute("type", "String");                		
						// The jsonobject is copied, so its original policy keeps it and each
						// dynamic template gets its own copy.
						Node obj = elem.getElementsByTagName("jsonobject").item(0).cloneNode(true);
						obj.appendChild(key);
						newJsonObjectPolicy.appendChild(obj);
					}
				}
			}
			// Registered as an object template so references to the dynamic name pass
			// validateJsonTemplatesDefined.
			jsonObjTemplatesDefined.add(dynamicTemplate);
			newPolicy.appendChild(newJsonObjectPolicy);
			document.getDocumentElement().appendChild(newPolicy);
		}
		
	}
	
	/**
	 * Converts every element in keys into jsonElement, then for object templates adds each named
	 * shared parent key whose name the template did not itself configure, so a template's own key
	 * overrides a shared one.
	 */
	private void convertJSONTemplateConfiguration(Document document, NodeList keys, List<Element> parentKeyElementList, 
			boolean isJSONObjectTemplate, Element jsonElement,List<String> dynamicJsonTemplates)
	{
		List<String> configuredKeys = new ArrayList<>();
		// The length is captured once because the live list shrinks as each converted key is
		// appended to the detached jsonElement; item(0) is therefore always the next unconverted
		// element.
		for (int j=0, length=keys.getLength();j<length;j++)
		{
			Element key = (Element) keys.item(0);
			convertKeyConfiguration(document, key, isJSONObjectTemplate, jsonElement,dynamicJsonTemplates);
			if(key.hasAttribute("name"))
			{
				configuredKeys.add(key.getAttribute("name"));
			}
		}
		if(isJSONObjectTemplate && parentKeyElementList !=null)
		{
			for(Element key:parentKeyElementList)
			{
				if(key.hasAttribute("name") && !configuredKeys.contains(key.getAttribute("name")))
				{
					// A shallow clone carries attributes but no child elements, and gives each
					// template its own copy, so the same parent key can be added to many
					// templates.
					Element clonedParentKey = (Element) key.cloneNode(false);
					convertKeyConfiguration(document, clonedParentKey, isJSONObjectTemplate, jsonElement,dynamicJsonTemplates);
				}
			}
		}
	}
	
	/**
	 * Rewrites one key's attributes in place into WAF-NG names and defaults, records any template
	 * it refers to, and finally moves the key into jsonElement, renaming it to value for array
	 * templates.
	 */
	private void convertKeyConfiguration(Document document, Element key, boolean isJSONObjectTemplate, Element jsonElement,List<String> dynamicJsonTemplates)
	{
		String templateReferred = key.getAttribute("template");
		String type = key.getAttribute("type");
		String regex = key.getAttribute("regex");
		// A reference counts only when both template and type are set; type JSONObject means an
		// object template, and any other type means an array template.
		if(SecurityUtil.isValid(templateReferred) && SecurityUtil.isValid(type))
		{	
			boolean isvalidDynamicTemplate = isValidDynamicTemplateName(templateReferred);
			if("JSONObject".equals(type))
			{
				// Each dynamic template is recorded once per document, so only one extra policy is
				// built for it.
				if(isvalidDynamicTemplate && !dynamicJsonTemplates.contains(templateReferred))
				{
					dynamicJsonTemplates.add(templateReferred);
				}
				jsonObjTemplatesReferred.add(templateReferred);
			}
			else
			{
				if(isvalidDynamicTemplate)
				{
					LOGGER.log(Level.SEVERE, "Dynamic template conf for JSON Array is not supported in JSON API Validation. Template Name: {0}",templateReferred);
					throw new RuntimeException(INVALID_CONFIGURATION);
				}
				jsonArrTemplatesReferred.add(templateReferred);
			}
		}
		
		// Each rename is a no-op when the old attribute is absent or empty, so only configured
		// values move.
		renameAttribute(key, "template", "policy");
		renameAttribute(key, "min-occurrences", "min-occurrence");
		renameAttribute(key, "max-occurrences","max-occurrence");
		renameAttribute(key, "trim", "_pre_trim");
		// A key without array-size gets the default range "0-10".
		String arraySize = key.getAttribute("array-size");
		if(SecurityUtil.isValid(arraySize))
		{
			renameAttribute(key, "array-size", "_c_array_size");
		}
		else
		{
			key.setAttribute("_c_array_size", "0-10");
		}
		// An absent allow-invalid defaults to "true"; an explicit "false" also attaches the
		// filtered void value list in jsonValids.
		String allowInvalid = key.getAttribute("allow-invalid");
		if(SecurityUtil.isValid(allowInvalid))
		{
			renameAttribute(key, "allow-invalid","_c_allow_void");
			if("false".equals(allowInvalid))
			{
				key.setAttribute("_c_void_value_list", jsonValids);
			}
		}
		else
		{
			key.setAttribute("_c_allow_void", "true");
		}
		
	
		// A regex attribute may hold a regex name or a literal pattern; a key with a regex but no
		// type becomes a String key.
		if(SecurityUtil.isValid(regex))
		{
			key.setAttribute("regex", getActualRegex(regex));
			if(!SecurityUtil.isValid(type))
			{
				key.setAttribute("type", "String");
			}
		}
		
		// This tests the type as first read, so only keys declared String without a regex get the
		// catch-all pattern matching any non-empty text, newlines included.
		if("String".equals(type) && !SecurityUtil.isValid(regex))
		{
			key.setAttribute("regex", "[\\s\\S]+");
		}

		// With name-regex the key's name is itself a pattern: it moves into a name child, the
		// key's remaining attributes move onto a value child, and the key keeps only a limit.
		if("true".equals(key.getAttribute("name-regex")))
		{
			Element name = document.createElement("name");
			name.setAttribute("regex", getActualRegex(key.getAttribute("name")));
			name.setAttribute("type","String");
			key.appendChild(name);
			key.removeAttribute("name");
			key.removeAttribute("name-regex");
			// The number of matching names allowed defaults to 5 unless max-occurrence was given,
			// after the earlier rename from max-occurrences.
			String dynamicMaxOccurLimit = "5";
			if(key.hasAttribute("max-occurrence"))
			{
				dynamicMaxOccurLimit = key.getAttribute("max-occurrence");
				key.removeAttribute("max-occurrence");
			}
			Element value = document.createElement("value");
			// max-occurrence has already been removed, so it becomes the key's limit rather than a
			// value attribute.
			HashMap<String,String> attributesMap = SecurityUtil.convertToMap(key);
			for(Entry<String, String> attribute:attributesMap.entrySet())
			{
				value.setAttribute(attribute.getKey(), attribute.getValue());
				key.removeAttribute(attribute.getKey());
			}
			key.setAttribute("limit", dynamicMaxOccurLimit);
			key.appendChild(value);
		}
	
		
		if(!isJSONObjectTemplate)
		{
			document.renameNode(key, key.getNamespaceURI(), "value");
		}
		jsonElement.appendChild(key);
			
	}
	
	/**
	 * Applied once, to the first file only, and lists all four void values regardless of the agent
	 * settings.
	 */
	private void includeGlobalConfigurations(Document document)
	{
		Element configurations = createConfigurations(document, "void.value.list", String.join(", ", wafNgAllowedJsonInvalidValuesList));
		document.getDocumentElement().appendChild(configurations);
	}
	
	private Element createConfigurations(Document document, String name, String value)
	{
		Element configurations = document.createElement("configurations");
        Element configuration = document.createElement("configuration");
        configuration.setAttribute("name", name);
        configuration.setAttribute("value", value);
        configurations.appendChild(configuration);
        return configurations;
	}
	
	/**
	 * Normalizes the element tree, then writes the whole document indented to the given path,
	 * replacing any existing file.
	 */
	private void transformDocument(Document document,String wafNgFilePath) throws TransformerException
	{
		document.getDocumentElement().normalize();
		TransformerFactory transformerFactory = TransformerFactory.newInstance();
        Transformer transformer = transformerFactory.newTransformer();
        DOMSource source = new DOMSource(document);
        StreamResult result = new StreamResult(wafNgFilePath);
        transformer.setOutputProperty(OutputKeys.INDENT, "yes");
        transformer.transform(source, result);		
	}
	
	
	/**
	 * Agent-configured regexes win over file-declared ones with the same name; a string matching
	 * neither name is returned as a literal pattern.
	 */
	private String getActualRegex(String regex) 
	{
		if(regexRuleMapOfAgentConfFile.get(regex)!=null)
		{
			regex=regexRuleMapOfAgentConfFile.get(regex).getValue(); 
		}
		else if(regexRuleMapOfWAFNGConfFile.get(regex)!=null)
		{
			regex=regexRuleMapOfWAFNGConfFile.get(regex);
		}
		return regex;
	}
	
	private void renameTag(Document doc,String fromTag,String toTag)
	{
		NodeList nodes= doc.getElementsByTagName(fromTag);
		for (int i=0;i<nodes.getLength();i++) 
		{
			if(nodes.item(i) instanceof Element)
			{
				Element elem = (Element) nodes.item(i);
				doc.renameNode(elem, elem.getNamespaceURI(), toTag);
			}
		}
	}
	/**
	 * Copies the value to the new name and removes the old one, only when the old value passes
	 * SecurityUtil.isValid.
	 */
	private void renameAttribute(Element key,String oldName, String newName)
	{
		String ref = key.getAttribute(oldName);
		if(SecurityUtil.isValid(ref))
		{
			key.setAttribute(newName, ref);
			key.removeAttribute(oldName);
		}
	}
	
	/**
	 * A name referred with a non-JSONObject type but defined as an object template fails; the
	 * check works on a copy, so jsonArrTemplatesReferred keeps its entries for
	 * validateJsonTemplatesDefined.
	 */
	private void checkForArrayOfJsonObjDirectReference()
	{
		ArrayList<String> tempJsonArrTemplatesReferred= new ArrayList<>(jsonArrTemplatesReferred);
		tempJsonArrTemplatesReferred.retainAll(jsonObjTemplatesDefined);
		if (tempJsonArrTemplatesReferred.size() > 0)
		{
			LOGGER.log(Level.SEVERE, "Template : {0} ,is object template but directly referred as jsonarray. Please define a template for json array instead of direct reference", new Object[]{tempJsonArrTemplatesReferred});	
			throw new RuntimeException(INVALID_CONFIGURATION);
		}
	}
	private void validateJsonTemplatesDefined()
	{
		// Both lists are trimmed in place, so the fields hold only the missing names afterwards.
		jsonObjTemplatesReferred.removeAll(jsonObjTemplatesDefined);
		jsonArrTemplatesReferred.removeAll(jsonArrTemplatesDefined);
		if (jsonObjTemplatesReferred.size() > 0)
		{
			LOGGER.log(Level.SEVERE, "No configuration found for the json object templates : {0} ", new Object[]{jsonObjTemplatesReferred});											  
			throw new RuntimeException(INVALID_CONFIGURATION);	
		}
		if (jsonArrTemplatesReferred.size() > 0)
		{
			LOGGER.log(Level.SEVERE,  "No configuration found for the json array templates : {0} ", new Object[]{jsonArrTemplatesReferred});
			throw new RuntimeException(INVALID_CONFIGURATION);
		}
	}
	
	/**
	 * Works on a copy so the full four-value list stays intact for includeGlobalConfigurations.
	 */
	private List<String> getWAFNGAllowedJsonInvalidValuesList(List<SecurityFilterProperties.JSON_INVALID_VALUE_TYPE> json_Invalid_Values_List)
	{
		List<String> wafNgAllowedJsonInvalidValueList = new ArrayList<>(wafNgAllowedJsonInvalidValuesList);
		for (SecurityFilterProperties.JSON_INVALID_VALUE_TYPE type : json_Invalid_Values_List)
		{
			wafNgAllowedJsonInvalidValueList.remove(getWafNgJsonInvalidValueType(type));
		}
		return wafNgAllowedJsonInvalidValueList;
	}
	
	private String getWafNgJsonInvalidValueType(SecurityFilterProperties.JSON_INVALID_VALUE_TYPE type)
	{
		switch (type)
		{ 
			case JSONNULL: 
				return "value.null";
			case EMPTYSTRING: 
				return "value.empty";
				
			case EMPTYARRAY: 
				return "jsonarray.empty";
				
			case EMPTYOBJECT: 
				return "jsonobject.empty";
				
			// A null result removes nothing, because the list holds no null entry.
			default :
				return null;
		}
	}
	
	/*
	 * Method to validate the dynamic template name.
	 * Dynamic Template Format : ${property_key_name(template_prefix)static_template_name}
	 * The template prefix is mandatory and a static template name is not supported here.
	 */
	private boolean isValidDynamicTemplateName(String jsonTemplateName) 
	{
		// Names that do not start with "${" are plain references and return false; otherwise the
		// name must carry a template prefix and no static template name, or it is rejected.
		boolean isValid = false;
		if(jsonTemplateName.startsWith("${"))
		{
			Matcher matcher = ParameterRule.JSON_TEMPLATE_PATTERN.matcher(jsonTemplateName);
			if(matcher.find())
			{
				String templateParam = matcher.group(1) ;
				String templatePrefix= matcher.group(2); 
				String jsonStaticTemplate = matcher.group(3);
				// True needs a non-empty property part; the two checks below can still throw for
				// the same name.
				if(SecurityUtil.isValid(templateParam))
				{
					isValid =  true;
				}
				if(!SecurityUtil.isValid(templatePrefix))
				{
					LOGGER.log(Level.SEVERE, "templatePrefix is mandatory for dynamic template conf of JSON API Validation. Template Name : {0} ",new Object[]{jsonTemplateName});
					throw new RuntimeException(INVALID_CONFIGURATION);
				}
				if(SecurityUtil.isValid(jsonStaticTemplate))
				{
					LOGGER.log(Level.SEVERE, "static template is not supported in dynamic template conf of JSON API Validation. Template Name : {0} ",new Object[]{jsonTemplateName});
					throw new RuntimeException(INVALID_CONFIGURATION);
				}
			}
		}
		return isValid;
	}
	
	private String getDynamicTemplatePrefix(String jsonTemplateText) 
	{
		Matcher matcher = ParameterRule.JSON_TEMPLATE_PATTERN.matcher(jsonTemplateText);
		if(matcher.find())
		{
			String templatePrefix = matcher.group(2) ;
			if(SecurityUtil.isValid(templatePrefix))
			{
			   // Drops the first and last characters of the captured prefix, so "(orders)" gives
			   // "orders"; null is returned when the pattern or prefix is missing.
			   return templatePrefix.substring(1,templatePrefix.length()-1);
			}
			
		}
		return null;
	}

	    
	private String getDynamicTemplatePrimaryKey(String jsonTemplateText) 
	{
		Matcher matcher = ParameterRule.JSON_TEMPLATE_PATTERN.matcher(jsonTemplateText);
		if(matcher.find())
		{
			String templateParam = matcher.group(1) ;
			if(SecurityUtil.isValid(templateParam))
			{
				// Drops the first two characters and the last one of the captured property part,
				// so "${id}" gives "id".
				return templateParam.substring(2, templateParam.length()-1);	
			}
		}
		return null;
	}  
	    
	    
}
