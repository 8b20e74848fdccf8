/* Stand-in for the report engine's list of fields of a report
   (declared for the report data provider's calls). */
package com.crystaldecisions.sdk.occa.report.data;

import com.crystaldecisions.xml.serialization.IXMLClonable;

import java.util.Locale;

public class Fields implements IXMLClonable
{
    public Object clone(boolean deepCopy)
    {
        throw new UnsupportedOperationException();
    }

    /** The field with the given name in the given name format, or null. */
    public IField findField(String name, FieldDisplayNameFormat format, Locale locale)
    {
        throw new UnsupportedOperationException();
    }

    public int size()
    {
        throw new UnsupportedOperationException();
    }

    public IField getField(int index)
    {
        throw new UnsupportedOperationException();
    }

    /** The 0-based position of the field, or -1. */
    public int indexOf(IField field)
    {
        throw new UnsupportedOperationException();
    }

    public boolean add(IField field)
    {
        throw new UnsupportedOperationException();
    }
}
