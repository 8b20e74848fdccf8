// Part of the in-memory repository stand-in: the query-document engine (documents, data providers, recordsets).
package standin;

import java.util.HashMap;
import java.util.Map;

import com.crystaldecisions.celib.properties.PropertyBag;
import com.torvevia.rebean.wi.DataProvider;
import com.torvevia.rebean.wi.DataProviders;
import com.torvevia.rebean.wi.DocumentInstance;
import com.torvevia.rebean.wi.OpenDocumentParameters;
import com.torvevia.rebean.wi.Recordset;
import com.torvevia.rebean.wi.ReportEngine;
import com.torvevia.rebean.wi.ReportEngines;
import com.torvevia.rebean.wi.SQLDataProvider;

/**
 * The query-document engine's service ("ReportEngines") over a document's table (see Table). A document has one data
 * provider, named as its table, whose result is the table. openDocument opens a document that the session's user
 * may view; refresh reads the stored document's table again, without repeated rows unless the provider keeps
 * duplicated rows. An open document has a storage token, valid until the document or the engines are closed.
 */
public class QueryDocuments implements ReportEngines
{
    private final Session m_session;
    private final Map<String, Document> m_documents = new HashMap<String, Document>();
    private int m_opened;

    QueryDocuments(Session session)
    {
        m_session = session;
    }

    /** The engine of a kind of document; null for no kind. */
    public ReportEngine getService(ReportEngineType type)
    {
        return type != null ? new Engine() : null;
    }

    public ReportEngine getServiceFromStorageToken(String storageToken)
    {
        // The token is ignored here: any string, even one this stub never issued, gets a fresh
        // engine, while the library method picks the engine from the document the token refers to.
        return new Engine();
    }

    /** Closes every open document. */
    public synchronized void close()
    {
        m_documents.clear();
    }

    private class Engine implements ReportEngine
    {
        public DocumentInstance openDocument(int documentId, OpenDocumentParameters params)
        {
            PropertyBag found = Platform.repository().get(documentId);
            Table table = found != null && Platform.repository().canView(found, m_session.getUserID())
                ? Table.of(found) : null;
            if (table == null)
            {
                throw new IllegalArgumentException("The document " + documentId
                    + " cannot be opened: it is not in the repository or holds no data.");
            }
            synchronized (QueryDocuments.this)
            {
                Document document = new Document(table, documentId + "-" + ++m_opened);
                m_documents.put(document.getStorageToken(), document);
                return document;
            }
        }

        public boolean isStorageTokenValid(String storageToken)
        {
            synchronized (QueryDocuments.this)
            {
                return m_documents.containsKey(storageToken);
            }
        }

        public DocumentInstance getDocumentFromStorageToken(String storageToken)
        {
            synchronized (QueryDocuments.this)
            {
                return m_documents.get(storageToken);
            }
        }
    }

    /** An open document and its data providers (one). */
    private class Document implements DocumentInstance, DataProviders
    {
        private final String m_token;
        private final Provider m_provider;

        Document(Table table, String token)
        {
            m_token = token;
            m_provider = new Provider(table);
        }

        private void checkOpen()
        {
            if (!keepAlive())
            {
                throw new IllegalStateException("The document " + m_provider.m_table.documentID() + " is closed.");
            }
        }

        public DataProviders getDataProviders()
        {
            checkOpen();
            return this;
        }

        public void refresh()
        {
            checkOpen();
            m_provider.refresh();
        }

        public boolean getMustFillContexts()
        {
            // Fixed false in this stub, so callers never go through context selection; the library
            // reports true when a document's query has contexts that must be chosen before it is
            // refreshed.
            return false;
        }

        public boolean getMustFillPrompts()
        {
            // Fixed false in this stub, so callers never fill prompts; the library reports true
            // when the document has prompts that need values before a refresh.
            return false;
        }

        public String getStorageToken()
        {
            return m_token;
        }

        public boolean keepAlive()
        {
            synchronized (QueryDocuments.this)
            {
                return m_documents.get(m_token) == this;
            }
        }

        public void closeDocument()
        {
            synchronized (QueryDocuments.this)
            {
                m_documents.remove(m_token);
            }
        }

        public int getCount()
        {
            return 1;
        }

        public DataProvider getItem(int index)
        {
            if (index != 0)
            {
                throw new IndexOutOfBoundsException(String.valueOf(index));
            }
            return m_provider;
        }

        /** The data provider of that name, or null. */
        public DataProvider getItem(String name)
        {
            return m_provider.getName().equals(name) ? m_provider : null;
        }
    }

    /** The data provider over the document's table. */
    private static class Provider implements SQLDataProvider
    {
        private Table m_table;
        private boolean m_duplicatedRows = true;

        Provider(Table table)
        {
            m_table = table;
        }

        void refresh()
        {
            Table table = Table.read(m_table.documentID());
            if (table == null)
            {
                throw new IllegalStateException("The document " + m_table.documentID() + " holds no data.");
            }
            m_table = m_duplicatedRows ? table : table.distinct();
        }

        public void setDuplicatedRows(boolean duplicatedRows)
        {
            m_duplicatedRows = duplicatedRows;
        }

        public Recordset getResult(int index)
        {
            if (index != 0)
            {
                throw new IndexOutOfBoundsException(String.valueOf(index));
            }
            return new TableRecordset(m_table);
        }

        public int getRowCount()
        {
            return m_table.rows().size();
        }

        /** The provider's name (the table's). */
        public String getName()
        {
            return m_table.name();
        }
    }

    /** A recordset over the table's rows: it starts on the first row; next() past the last row stays there. */
    private static class TableRecordset implements Recordset
    {
        private final Table m_table;
        private int m_row;

        TableRecordset(Table table)
        {
            m_table = table;
        }

        public int getColumnCount()
        {
            return m_table.columns().size();
        }

        public String getColumnName(int column)
        {
            return m_table.columns().get(column);
        }

        public int getColumnType(int column)
        {
            return m_table.type(column);
        }

        public Object getCellObject(int column)
        {
            return m_table.rows().get(m_row).get(column);
        }

        public void first()
        {
            m_row = 0;
        }

        public void last()
        {
            m_row = Math.max(0, m_table.rows().size() - 1);
        }

        public boolean next()
        {
            if (m_row + 1 < m_table.rows().size())
            {
                m_row++;
                return true;
            }
            return false;
        }

        public boolean previous()
        {
            if (m_row > 0)
            {
                m_row--;
                return true;
            }
            return false;
        }

        public void setRow(int row)
        {
            m_row = row;
        }

        public int getRow()
        {
            return m_row;
        }

        public boolean isFirst()
        {
            return m_row == 0;
        }

        public boolean isLast()
        {
            return m_row == m_table.rows().size() - 1;
        }
    }
}
