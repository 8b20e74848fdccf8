// Part of the in-memory repository stand-in: the report engine (report documents and report sources).
package standin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.crystaldecisions.celib.properties.PropertyBag;
import com.crystaldecisions.client.helper.FetchFieldsOptions;
import com.crystaldecisions.sdk.exception.SDKException;
import com.crystaldecisions.sdk.occa.infostore.IInfoObject;
import com.crystaldecisions.sdk.occa.managedreports.IReportAppFactory;
import com.crystaldecisions.sdk.occa.managedreports.ps.internal.CacheReportSource;
import com.crystaldecisions.sdk.occa.report.application.DataDefController;
import com.crystaldecisions.sdk.occa.report.application.FormulaFieldController;
import com.crystaldecisions.sdk.occa.report.application.ReportClientDocument;
import com.crystaldecisions.sdk.occa.report.application.RowsetController;
import com.crystaldecisions.sdk.occa.report.application.SearchController;
import com.crystaldecisions.sdk.occa.report.data.FetchedRecordCountInfo;
import com.crystaldecisions.sdk.occa.report.data.FieldDisplayNameFormat;
import com.crystaldecisions.sdk.occa.report.data.FieldValueType;
import com.crystaldecisions.sdk.occa.report.data.Fields;
import com.crystaldecisions.sdk.occa.report.data.Filter;
import com.crystaldecisions.sdk.occa.report.data.FormulaField;
import com.crystaldecisions.sdk.occa.report.data.ICursor;
import com.crystaldecisions.sdk.occa.report.data.IDataDefinition;
import com.crystaldecisions.sdk.occa.report.data.IField;
import com.crystaldecisions.sdk.occa.report.data.IFilter;
import com.crystaldecisions.sdk.occa.report.data.IRowsetMetaData;
import com.crystaldecisions.sdk.occa.report.data.Record;
import com.crystaldecisions.sdk.occa.report.data.RowsetMetaData;
import com.crystaldecisions.sdk.occa.report.lib.ReportSDKException;
import com.crystaldecisions.sdk.occa.report.reportsource.IReportSource;
import com.crystaldecisions.sdk.occa.report.reportsource.IReportSourceFactory2;
import com.crystaldecisions.sdk.occa.report.reportsource.RequestContext;

/**
 * The report engine's services over a document's table (see Table): "RASReportFactory" opens a document as a
 * report document, "PSReportFactory" as a report source over its saved data. The result fields are the table's
 * columns (a field's name is the column's name, its formula form {name}); there are no group condition fields. A
 * cursor hands out the rows, each record's values in the order of the rowset's data fields. refresh reads the
 * stored document's table again. A search filter is formula text of terms {field} like "pattern" joined by "or"
 * (in a pattern * stands for any text, ? for one character; letter case is ignored).
 */
public class Reports implements IReportAppFactory, IReportSourceFactory2
{
    /** The error code of a failed engine call. */
    private static final int FAILED = -2147467259;
    private static final Pattern TERM = Pattern.compile("\\{([^}]*)\\}\\s+like\\s+\"((?:[^\"]|\"\")*)\"",
        Pattern.CASE_INSENSITIVE);
    private static final Pattern REFERENCE = Pattern.compile("\\{([^}]*)\\}");

    public ReportClientDocument openDocument(IInfoObject document, int options, Locale locale) throws SDKException
    {
        Table table = Table.of((PropertyBag) document.properties());
        if (table == null)
        {
            throw new SDKException("The document " + document.getID() + " holds no data.");
        }
        return new Document(table);
    }

    public IReportSource createReportSource(IInfoObject document, Locale locale) throws ReportSDKException
    {
        Table table = Table.of((PropertyBag) document.properties());
        if (table == null)
        {
            throw new ReportSDKException(FAILED, "The document " + document.getID() + " holds no data.");
        }
        return new Document(table);
    }

    /** An open document: the report document, its controllers and its report source in one. */
    private static class Document implements ReportClientDocument, DataDefController, RowsetController,
        SearchController, FormulaFieldController, IDataDefinition, CacheReportSource
    {
        private Table m_table;
        private Fields m_fields;
        private boolean m_open = true;
        private int m_batchSize = 100;

        Document(Table table)
        {
            setTable(table);
        }

        private void setTable(Table table)
        {
            m_table = table;
            m_fields = new Fields();
            for (int column = 0; column < table.columns().size(); column++)
            {
                m_fields.add(new Field(table.columns().get(column), table.type(column)));
            }
        }

        private void checkOpen() throws ReportSDKException
        {
            if (!m_open)
            {
                throw new ReportSDKException(FAILED, "The document " + m_table.documentID() + " is closed.");
            }
        }

        public boolean isOpen()
        {
            return m_open;
        }

        public void close()
        {
            m_open = false;
        }

        public DataDefController getDataDefController() throws ReportSDKException
        {
            checkOpen();
            return this;
        }

        public RowsetController getRowsetController() throws ReportSDKException
        {
            checkOpen();
            return this;
        }

        public SearchController getSearchController() throws ReportSDKException
        {
            checkOpen();
            return this;
        }

        public IReportSource getReportSource() throws ReportSDKException
        {
            checkOpen();
            return this;
        }

        public FormulaFieldController getFormulaFieldController() throws ReportSDKException
        {
            checkOpen();
            return this;
        }

        public IDataDefinition getDataDefinition() throws ReportSDKException
        {
            checkOpen();
            return this;
        }

        public Fields getResultFields()
        {
            return (Fields) m_fields.clone(false);
        }

        /** Null when the formula's text is not empty and every field it names is a column. */
        public String check(FormulaField formula) throws ReportSDKException
        {
            checkOpen();
            String text = formula.getText();
            if (text == null || text.trim().length() == 0)
            {
                return "The formula is empty.";
            }
            Matcher reference = REFERENCE.matcher(text);
            while (reference.find())
            {
                if (m_table.column(reference.group(1)) < 0)
                {
                    return "There is no field " + reference.group(1) + ".";
                }
            }
            return null;
        }

        public int getRowsetBatchSize()
        {
            return m_batchSize;
        }

        public void setRowsetBatchSize(int batchSize)
        {
            m_batchSize = batchSize;
        }

        /**
         * The count is ignored in this stub, whereas the real rowset controller uses it to decide
         * how many batches of rows to keep cached.
         */
        public void setNumOfCachedBatches(int numBatches)
        {
        }

        public void refresh() throws ReportSDKException
        {
            checkOpen();
            Table table = Table.read(m_table.documentID());
            if (table == null)
            {
                throw new ReportSDKException(FAILED, "The document " + m_table.documentID() + " holds no data.");
            }
            setTable(table);
        }

        /**
         * The group path is ignored, so every row of the table is read whatever group is asked
         * for, unlike the report engine, which limits the rowset to the given group.
         */
        public ICursor createCursor(Object groupPath, IRowsetMetaData metaData) throws ReportSDKException
        {
            return cursor(metaData, null);
        }

        public ICursor createCursor(Object groupPath, IRowsetMetaData metaData, IFilter filter, boolean searchAll)
            throws ReportSDKException
        {
            return cursor(metaData, filter);
        }

        public ICursor createSearchCursor(RequestContext requestContext, Object groupPath, IRowsetMetaData metaData,
            IFilter filter, boolean searchAll, int batchSize) throws ReportSDKException
        {
            return cursor(metaData, filter);
        }

        /**
         * Batch size and number of cached batches are ignored: all matching rows are copied into
         * memory at once, instead of being fetched batch by batch from the server.
         */
        public ICursor createRowsetCursor(RequestContext requestContext, Object groupPath, IRowsetMetaData metaData,
            int batchSize, int numCachedBatches) throws ReportSDKException
        {
            return cursor(metaData, null);
        }

        /** The fields of the kinds the options ask for, keyed "ResultFields". */
        public com.crystaldecisions.sdk.occa.report.lib.PropertyBag getFields(RequestContext requestContext,
            String groupPath, int options) throws ReportSDKException
        {
            checkOpen();
            FieldsBag fields = new FieldsBag();
            if ((options & FetchFieldsOptions.addResultFieldOption(0)) != 0)
            {
                fields.put("ResultFields", getResultFields());
            }
            return fields;
        }

        /**
         * Disposing does nothing in this stub, whereas the real report source releases the
         * resources it holds on the server.
         */
        public void dispose()
        {
        }

        /** A cursor over the rows that pass the filter (null: all), with the values of the metadata's fields. */
        private ICursor cursor(IRowsetMetaData metaData, IFilter filter) throws ReportSDKException
        {
            checkOpen();
            Fields fields = ((RowsetMetaData) metaData).getDataFields();
            int[] columns = new int[fields.size()];
            for (int i = 0; i < columns.length; i++)
            {
                columns[i] = column(fields.getField(i).getDisplayName(FieldDisplayNameFormat.longName, Locale.ROOT));
            }
            List<Object[]> terms = filter != null ? terms(((Filter) filter).getFreeEditingText()) : null;
            List<Object[]> records = new ArrayList<Object[]>();
            for (List<Object> row : m_table.rows())
            {
                if (terms == null || matches(terms, row))
                {
                    Object[] record = new Object[columns.length];
                    for (int i = 0; i < columns.length; i++)
                    {
                        record[i] = row.get(columns[i]);
                    }
                    records.add(record);
                }
            }
            return new Cursor(records);
        }

        private int column(String name) throws ReportSDKException
        {
            int column = m_table.column(name);
            if (column < 0)
            {
                throw new ReportSDKException(FAILED, "The document " + m_table.documentID() + " has no field " + name
                    + ".");
            }
            return column;
        }

        /** The filter's terms: column index and pattern. */
        private List<Object[]> terms(String text) throws ReportSDKException
        {
            List<Object[]> terms = new ArrayList<Object[]>();
            // Only a chain of {field} like "pattern" terms joined by "or" is understood here, and
            // any other text is rejected; the real engine evaluates the whole Crystal formula
            // language in a filter.
            Matcher term = TERM.matcher(text);
            int end = 0;
            while (term.find())
            {
                String between = text.substring(end, term.start()).trim();
                if (!between.equalsIgnoreCase(end == 0 ? "" : "or"))
                {
                    break;
                }
                StringBuilder regex = new StringBuilder();
                for (char c : term.group(2).replace("\"\"", "\"").toCharArray())
                {
                    regex.append(c == '*' ? ".*" : c == '?' ? "." : Pattern.quote(String.valueOf(c)));
                }
                terms.add(new Object[] {column(term.group(1)),
                    Pattern.compile(regex.toString(), Pattern.CASE_INSENSITIVE | Pattern.DOTALL)});
                end = term.end();
            }
            if (terms.isEmpty() || text.substring(end).trim().length() > 0)
            {
                throw new ReportSDKException(FAILED, "The filter is not understood: " + text);
            }
            return terms;
        }

        private static boolean matches(List<Object[]> terms, List<Object> row)
        {
            for (Object[] term : terms)
            {
                Object value = row.get((Integer) term[0]);
                if (value != null && ((Pattern) term[1]).matcher(value.toString()).matches())
                {
                    return true;
                }
            }
            return false;
        }
    }

    /** A column of the table as a report field. */
    private static class Field implements IField
    {
        private final String m_name;
        private final int m_type;

        Field(String name, int sqlType)
        {
            m_name = name;
            m_type = sqlType == java.sql.Types.INTEGER ? FieldValueType._int32sField
                : sqlType == java.sql.Types.BIT ? FieldValueType._booleanField : FieldValueType._stringField;
        }

        public String getFormulaForm()
        {
            return "{" + m_name + "}";
        }

        public String getDisplayName(FieldDisplayNameFormat format, Locale locale)
        {
            return m_name;
        }

        public FieldValueType getType()
        {
            return FieldValueType.from_int(m_type);
        }
    }

    /** The named values a report source hands back. */
    private static class FieldsBag extends HashMap<Object, Object>
        implements com.crystaldecisions.sdk.occa.report.lib.PropertyBag
    {
        private static final long serialVersionUID = 1L;
    }

    /** A cursor over records (0-based record numbers); it ends past the last record (EOF). */
    private static class Cursor implements ICursor
    {
        private final List<Object[]> m_records;
        private int m_current;

        Cursor(List<Object[]> records)
        {
            m_records = records;
        }

        public void addNew() throws ReportSDKException
        {
            throw new ReportSDKException(FAILED, "The rows are read only.");
        }

        public void delete() throws ReportSDKException
        {
            throw new ReportSDKException(FAILED, "The rows are read only.");
        }

        public Record getCurrentRecord() throws ReportSDKException
        {
            if (isEOF())
            {
                throw new ReportSDKException(FAILED, "There is no current record.");
            }
            final Object[] record = m_records.get(m_current);
            return new Record()
            {
                public Object getValue(int index)
                {
                    return record[index];
                }
            };
        }

        public int getCurrentRecordNumber()
        {
            return m_current;
        }

        /**
         * Always true here, because the rows are all in memory; a real cursor can report the total
         * as unknown until every batch has been fetched.
         */
        public boolean getIsTotalRecordKnown()
        {
            return true;
        }

        public int getRecordCount(FetchedRecordCountInfo countInfo)
        {
            return m_records.size();
        }

        public boolean isEOF()
        {
            return m_current >= m_records.size();
        }

        public void moveFirst()
        {
            m_current = 0;
        }

        public void moveLast()
        {
            m_current = Math.max(0, m_records.size() - 1);
        }

        public boolean moveNext()
        {
            if (m_current + 1 < m_records.size())
            {
                m_current++;
                return true;
            }
            m_current = m_records.size();
            return false;
        }

        public boolean movePrevious()
        {
            return moveTo(m_current - 1);
        }

        public boolean moveTo(int index)
        {
            if (index < 0 || index >= m_records.size())
            {
                return false;
            }
            m_current = index;
            return true;
        }
    }
}
