/* Stand-in for the report engine's field of a report (a column of its data)
   (declared for the report data provider's calls). */
package com.crystaldecisions.sdk.occa.report.data;

import java.util.Locale;

public interface IField
{
    /** The field as it is written in a formula. */
    String getFormulaForm();

    String getDisplayName(FieldDisplayNameFormat format, Locale locale);

    FieldValueType getType();
}
