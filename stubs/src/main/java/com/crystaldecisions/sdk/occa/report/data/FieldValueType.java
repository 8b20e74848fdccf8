/* Stand-in for the report engine's value type of a field; value() is one of the int codes below
   (declared for the report data provider's calls). */
package com.crystaldecisions.sdk.occa.report.data;

/**
 * from_int makes a new object each call, unlike the engine's shared constants; compare value().
 */
public final class FieldValueType
{
    public static final int _int8sField = 0;
    public static final int _int8uField = 1;
    public static final int _int16sField = 2;
    public static final int _int16uField = 3;
    public static final int _int32sField = 4;
    public static final int _int32uField = 5;
    public static final int _numberField = 6;
    public static final int _currencyField = 7;
    public static final int _booleanField = 8;
    public static final int _dateField = 9;
    public static final int _timeField = 10;
    public static final int _stringField = 11;
    public static final int _transientMemoField = 12;
    public static final int _persistentMemoField = 13;
    public static final int _blobField = 14;
    public static final int _dateTimeField = 15;

    private final int m_value;

    private FieldValueType(int value)
    {
        m_value = value;
    }

    /** The type of the given code (one of the int codes above). */
    public static FieldValueType from_int(int value)
    {
        return new FieldValueType(value);
    }

    public int value()
    {
        return m_value;
    }
}
