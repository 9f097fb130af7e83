package com.lansadex.xmlupgrade;

import org.apache.commons.jxpath.JXPathContext;

/**
* provides the hooks and processing needed for the settings upgrade
*/
public class ServerConfigUpgrade extends BaseFileUpgrade
{
	/**
    * Default constructor, takes the input and output XML contexts
    * @param inputContext the context of the XML document to read from
    * @param outputContext the context of the XML document to write to
    */
   public ServerConfigUpgrade(JXPathContext inputContext, JXPathContext outputContext)
   {
       super();
       SetInputFile(inputContext);
       SetOutputFile(outputContext);
   }

    /**
     *  Executes the implemented upgrade step
     */
    @Override
    public void Execute()
    {
    	if(null == m_InputContext)
    	{
    		logWarning("Cannot read input file: serverconfig.xml!");
    		return;
    	}

    	String strDatabase = "Database";
    	CopyValue(GetJXFromPath(strDatabase, "ServerName"), GetJXToPath(strDatabase, "ServerName"));
    	CopyValue(GetJXFromPath(strDatabase, "DatabaseName"), GetJXToPath(strDatabase, "DatabaseName"));
    	CopyValue(GetJXFromPath(strDatabase, "UserName"), GetJXToPath(strDatabase, "UserName"));
    	// the old password is Ellington-encrypted; keep the new value when it cannot be decrypted
    	String strPassword = GetValue(GetJXFromPath(strDatabase, "Password"));
    	if(null != strPassword && strPassword.length() > 0)
    	{
    		String strDecrypted = CryptoUtil.getInstance().decryptEllington(strPassword);
    		if(null != strDecrypted)
    		{
    			SetValue(GetJXToPath(strDatabase, "Password"), strDecrypted);
    		}
    	}
    }
}
