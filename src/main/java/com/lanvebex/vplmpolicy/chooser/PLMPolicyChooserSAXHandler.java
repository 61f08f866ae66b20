package com.lanvebex.vplmpolicy.chooser;

import com.lanvebex.vplmsecurity.condition.ConditionParser;
import com.lanvebex.vplmsecurity.condition.ICondition;
import com.lanvebex.vplmsecurity.util.PLMUtil;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Builds a PLMPolicyChooser from a <policyChoice> document: one package per handler, holding
 * entities, each holding cases (options).
 */
public class PLMPolicyChooserSAXHandler extends DefaultHandler
{   
	// Node names
	private static final String NODE_ROOT					= "policyChoice";
	private static final String NODE_ENTITY					= "entity";
	private static final String NODE_ENTITY_OTHER			= "anyOtherEntity";
	private static final String NODE_STORES                 = "stores";
	
	private static final String NODE_CASE                   = "case";
	private static final String NODE_CASEDEFAULT            = "default";
	
	// Sub-elements
	private static final String NODE_CASE_CONDITION         = "condition";
	private static final String NODE_CASE_POLICY            = "policy";
	private static final String NODE_CASE_STORE             = "store";
	private static final String NODE_CASE_VERSION           = "version";
 	private static final String NODE_CASE_VAULT             = "vault";
	private static final String NODE_CASE_Q_VAULTS          = "queryVaults";
	private static final String NODE_CASE_L_VAULTS          = "listVaults";

	// Master document
	private PLMPolicyChooser _master;
	
	// Current elements
	private PLMPolicyChooserPackage _currentPack;
	private PLMPolicyChooserEntity _currentEntity;
	private PLMPolicyChooserOption _currentOption;
	
	/**
	 * 1-based position of the current <case> or <default> within the current entity. It is used
	 * only in error messages.
	 */
	private int _nCaseNumber;
	/**
	 * Condition parse failures are counted here rather than thrown, so that one run reports every
	 * bad <condition>. endDocument then fails if any were found.
	 */
	private int _nCaseErrors;
	private boolean _bHasStores;
	/**
	 * True while inside <stores>. <store> applies only there; <policy>, <version> and the vault
	 * elements apply only outside it.
	 */
	private boolean _bCurrentEntityIsStores;
	
	public PLMPolicyChooserSAXHandler(PLMPolicyChooser master, String pack) throws RuntimeException
	{
		if(master == null)
			throw new RuntimeException("PolicyChooserSAXHandler is expecting a valid PolicyChooser argument");
		
		_master = master;
		_currentPack = new PLMPolicyChooserPackage(pack);			
		_master.setRootPackage(_currentPack);		
		_currentEntity = null;
		_currentOption = null;		
		_nCaseErrors = 0;
		_bHasStores = false;
		_bCurrentEntityIsStores = false;
	}
	
	/**
	 * Recoverable parse errors (DefaultHandler ignores them) are made fatal by rethrowing.
	 */
	public void error(SAXParseException ex) throws SAXException
	{
		throw ex;
	}
	
	/**
	 * SAX Parser function. Handle opening node
	 * @param namespaceURI
	 * @param localName
	 * @param qName
	 * @param atts
	 * @throws SAXException
	 */
	public void startElement(String namespaceURI, String localName, String qName, Attributes atts) throws SAXException
	{
		if(qName.equals(NODE_ROOT))
		{
			// XML
			// ---
			// policyChoice:: root node, nothing to process
			//
		}
		else if(qName.equals(NODE_ENTITY))
		{
			// XML
			// ---
			// entity:: process entity name
			//
			
			_bCurrentEntityIsStores = false;
			String name = atts.getValue("name");
			processEntity(false,name, atts);
		}
		else if(qName.equals(NODE_STORES))
		{
			// XML
			// ---
			// stores:: process entity <stores>. Entity is "stores"
			//
			_bCurrentEntityIsStores = true;
			// The stores entity always gets the fixed name "stores". _bHasStores makes endDocument
			// require a <default> inside it.
			processEntity(false, /* "name" */ "stores" , atts);
			_bHasStores = true;
		}
		else if(qName.equals(NODE_ENTITY_OTHER))
		{
			// XML
			// ---
			// <anyOtherEntity> stands for all entities not explicitly listed
			// in this package.
			//
			// Note: name of the entity is hence irrelevant and set to "_others_".
			//
			processEntity(true,"_others_", atts);
		}
		else if(qName.equals(NODE_CASE))
		{
			// XML
			// ---
			// case:: process a specific case.			
			// 
			processCase(false);
		}
		else if(qName.equals(NODE_CASEDEFAULT))
		{
			// XML
			// ---
			// default:: process the default case.			
			// 
			processCase(true);
		}
		else if(qName.equals(NODE_CASE_CONDITION))
		{
			// XML
			// ---
			// condition:: process condition value for a specific case
			
			// Note:
			// -----
			// No need to process anything here. The condition value
			// is collected by the characters method.
			// 
		}
		else if(qName.equals(NODE_CASE_POLICY))
		{
			// XML
			// ---
			// policy:: process policy parameters for a specific case
			// 
			processCasePolicy(atts);
		}
		else if(qName.equals(NODE_CASE_STORE))
		{
			// XML
			// ---
			// store:: process store for a specific case
			// 
			processCaseStore(atts);
		}
		else if(qName.equals(NODE_CASE_VERSION))
		{
			// XML
			// ---
			// version:: process version format for a specific case
			// 
			processCaseVersion(atts);
		}
        else if(qName.equals(NODE_CASE_VAULT))
        {
            // XML
            // ---
            // vault:: process vault for a specific case
            //
            processCaseVault(atts);
        }
		else if(qName.equals(NODE_CASE_Q_VAULTS) || qName.equals(NODE_CASE_L_VAULTS))
		{
            // XML
            // ---
            // {query, list}Vaults:: process vault for a specific case
            //
			processCaseQueryVaults(atts);	
		}
		else System.out.println("WARNING: Unexpected '"+qName+"' tag - Ignored");		
	}


	/**
	 * SAX Parser function. Handle closing node
	 * @param namespaceURI
	 * @param localName
	 * @param qName
	 * @throws SAXException
	 */
	public void endElement(String namespaceURI, String localName, String qName) throws SAXException
	{
		//
		// Parse the condition when its bloc is closed, and count the
		// errors instead of failing at once.
		//
		// Note:
		// ----
		// Conditions that are trivially true are not parsed.
		//
		if(qName.equals(NODE_ROOT))
		{
			// A document is rejected when its root closes without a default entity in the package.
			if(_currentPack != null)
				if(_currentPack.getDefaultEntity() == null)
					throw new SAXException("Missing default entity bloc");
		}
		else if(qName.equals(NODE_CASE_CONDITION))
		{
			// Conditions flagged trivially true are never parsed and get no resolver. The text is
			// complete here because characters() has appended every chunk.
			if(_currentOption.isTrueCondition() == false)
			{
				try
				{
					ICondition c = ConditionParser.parse(_currentOption.getCondition());
					_currentOption.setConditionResolver(c);
				}
				catch(Throwable t)
				{
					// This exception is built only to print its trace; parsing goes on and the
					// option is left without a resolver.
					SAXException sex = new SAXException("Invalid condition for entity '"+_currentEntity.getName()+"', in <case> bloc number "+_nCaseNumber);
					sex.printStackTrace(System.out);					
					System.out.println("Caused by:");
					t.printStackTrace(System.out);					
					_nCaseErrors++;
				}
			}
		}
	}		

	/**
	 * SAX Parser function. Handle character traits (such as <condition> value).
	 * @param ch
	 * @param start
	 * @param length
	 * @throws SAXException
	 */
	public void characters(char[] ch, int start, int length) throws SAXException
	{			
		// SAX may deliver one text node in several calls. Each chunk loses its newlines and is
		// trimmed, so whitespace-only chunks such as indentation are dropped. Any other text, in
		// whichever element, is appended to the current option's condition and throws if no case
		// is open.
		String sValue = new String(ch, start, length);
		sValue = PLMUtil.replaceAll(sValue,"\n","").trim();
		if(sValue.length() > 0)
		{
			if(_currentOption == null)
				throw new SAXException("No current option");

			// Text may come in several chunks: add the condition
			// string to the current option
			//
			_currentOption.addCondition(sValue);
		}
	}

	/**
	 * SAX Parser function. Handle end of parsing phase.
	 * @throws SAXException
	 */
	public void endDocument() throws SAXException
	{		
		//
		// Report the number of <condition> blocs that could not be parsed.
		//
		if(_nCaseErrors > 0)
		{
			StringBuffer sb = new StringBuffer();
			sb.append(_nCaseErrors);
			// For example, 2 failures give "2 errors were encountered while parsing <condition>
			// blocs".
			sb.append(_nCaseErrors>1 ? " errors were" : " error was");
			sb.append(" encountered while parsing <condition> blocs");
			SAXException sex = new SAXException(sb.toString());			
			throw sex;			
		}
		else
		{
			// Only reached when every condition parsed. Without <stores> the document is accepted
			// with a warning.
			if(_bHasStores)
			{
				if(_currentPack.getStoresEntity().getDefaultOption() == null)
					throw new SAXException("No <default> bloc was defined in <stores>");
			}
			else
			{
				System.out.println("WARNING: PolicyChooserSAXHandler: No <stores> bloc was defined");
			}
		}
	}	

	public void processEntity(boolean isAnyOther, String name, Attributes atts) throws SAXException
	{
		// Case numbering restarts for each entity.
		_nCaseNumber=0;		
		
		if(_currentPack == null)
			throw new SAXException("No current package");
		
		// Add new entity filter
		//
		_currentEntity = _currentPack.addEntity(name, isAnyOther);		
	}
	
	public void processCase(boolean isDefaultCase) throws SAXException
	{
		// Counted before the entity check, so <default> blocs take a number too.
		_nCaseNumber++;
		
		if(_currentEntity == null)
			throw new SAXException("No current entity");
		
		// Add a choice that might be valid instead of the default choice
		//
		_currentOption = _currentEntity.addChoice(isDefaultCase);
		
		// Flag this choice as the default choice one should apply if nothing matches
		if(isDefaultCase)
			_currentEntity.setDefaultOption(_currentOption);		
	}
	
	/**
	 * A mismatch between element kind and entity kind returns true, so the element is silently
	 * skipped. The missing-option error is raised only for elements that apply.
	 */
	private boolean isInvalidCase(boolean forStores) throws SAXException
	{
		if((forStores && _bCurrentEntityIsStores == false) ||
		   (forStores == false && _bCurrentEntityIsStores))
			return true;
		if(_currentOption == null)
			throw new SAXException("No current option");
		return false;
	}
	public void processCasePolicy(Attributes atts) throws SAXException
	{
		if(isInvalidCase(false))
			return;
		
		String sPolicy = atts.getValue("name");
		_currentOption.setPolicy(sPolicy);
	}
	
	public void processCaseStore(Attributes atts) throws SAXException
	{
		if(isInvalidCase(true))
			return;
		
		String sStore = atts.getValue("name");
		_currentOption.setStore(sStore);
	}
	
	public void processCaseVersion(Attributes atts) throws SAXException
	{
		if(isInvalidCase(false))
			return;
		
		String sVersion = atts.getValue("format");
		_currentOption.setVersion(sVersion);
	}

    private void processCaseVault(Attributes atts) throws SAXException
    {
        if(isInvalidCase(false))
            return;

        String sValue = atts.getValue("name");
        String sOperation = atts.getValue("operation");
        _currentOption.setVault(sValue,sOperation);
    }
	
    private void processCaseQueryVaults(Attributes atts) throws SAXException
    {
		if(isInvalidCase(false))
			return;

		// Both <queryVaults> and <listVaults> end here, with the same attributes.
		String sValue = atts.getValue("name");
		String sOperation = atts.getValue("operation");
		_currentOption.setVaultsList(sValue,sOperation);
    }
}
