/* Stand-in for the report engine's cloning interface of its data objects
   (declared for the report data provider's calls). */
package com.crystaldecisions.xml.serialization;

public interface IXMLClonable
{
    /** A copy of the object; deepCopy also copies the objects it holds. */
    Object clone(boolean deepCopy);
}
