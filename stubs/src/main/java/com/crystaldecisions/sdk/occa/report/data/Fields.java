/* Stand-in for the report engine's list of fields of a report
   (declared for the report data provider's calls). */
package com.crystaldecisions.sdk.occa.report.data;

import com.crystaldecisions.xml.serialization.IXMLClonable;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class Fields implements IXMLClonable
{
    private final List<IField> m_fields = new ArrayList<IField>();

    /** A new list of the same fields (the fields themselves are shared). */
    public Object clone(boolean deepCopy)
    {
        Fields copy = new Fields();
        copy.m_fields.addAll(m_fields);
        return copy;
    }

    /** The field with the given name in the given name format, or null. */
    public IField findField(String name, FieldDisplayNameFormat format, Locale locale)
    {
        for (IField field : m_fields)
        {
            if (field.getDisplayName(format, locale).equals(name))
            {
                return field;
            }
        }
        return null;
    }

    public int size()
    {
        return m_fields.size();
    }

    public IField getField(int index)
    {
        return m_fields.get(index);
    }

    /** The 0-based position of the field, or -1. */
    public int indexOf(IField field)
    {
        return m_fields.indexOf(field);
    }

    public boolean add(IField field)
    {
        return m_fields.add(field);
    }
}
