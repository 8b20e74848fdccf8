package com.torvevia.publisher.document;

/** 
* This exception is thrown by the framework 
* if anything goes wrong.
*/

public class PublicationDocumentProcessingException extends Exception
{
	static final long serialVersionUID = 1L;

	/**
	 * Package-private so only code in this package can throw one without a message or cause.
	 */
	PublicationDocumentProcessingException()
	{
		super();
	}
	
	public PublicationDocumentProcessingException(Throwable t)
	{
		super(t);
	}
	
	public PublicationDocumentProcessingException(String s)
	{
		super(s);
	}
}
