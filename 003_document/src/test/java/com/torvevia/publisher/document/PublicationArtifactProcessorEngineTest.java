package com.torvevia.publisher.document;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.crystaldecisions.celib.properties.PropertyBag;
import com.crystaldecisions.sdk.occa.infostore.CePropertyID;
import com.crystaldecisions.sdk.occa.infostore.IInfoObject;
import com.crystaldecisions.sdk.occa.infostore.IInfoObjects;
import com.crystaldecisions.sdk.occa.infostore.IInfoStore;
import com.crystaldecisions.sdk.occa.infostore.IProcessingInfo;
import com.crystaldecisions.sdk.plugin.desktop.common.IDynamicRecipientVariableMappings;
import com.crystaldecisions.sdk.plugin.desktop.common.IFormatInfo;
import com.crystaldecisions.sdk.plugin.desktop.common.IFormatInfos;
import com.crystaldecisions.sdk.plugin.desktop.common.IProcessingPublicationInfo;
import com.crystaldecisions.sdk.plugin.desktop.common.IPublicationDocumentVariableMapping;
import com.crystaldecisions.sdk.plugin.desktop.common.IPublicationDocumentVariableMappings;
import com.crystaldecisions.sdk.plugin.desktop.common.IPublicationInfo;
import com.crystaldecisions.sdk.plugin.desktop.common.IScopeBatchScope;
import com.crystaldecisions.sdk.plugin.desktop.common.IScopeBatchScopes;
import com.crystaldecisions.sdk.plugin.desktop.common.IScopeProfileValue;
import com.crystaldecisions.sdk.plugin.desktop.common.IScopeProfileValues;
import com.crystaldecisions.sdk.properties.internal.PropertyIDs;
import com.torvevia.sdk.plugin.desktop.profile.IProfileValueItem;
import com.torvevia.sdk.plugin.desktop.profile.IProfileValueItems;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.junit.Test;

/**
 * The engine as a document job calls it: the job hands in the processor and the context. The
 * platform objects are test-only fakes (see fake()).
 */
public class PublicationArtifactProcessorEngineTest
{
    private final Map<Integer, Boolean> m_ruleResults = new HashMap<Integer, Boolean>();
    private final List<List<IInfoObject>> m_commits = new ArrayList<List<IInfoObject>>();
    private final List<Map<String, Object>> m_scopes = new ArrayList<Map<String, Object>>();
    private int m_nextID = 1000;

    @Test
    public void twoScopesGiveOneArtifactPerScopeAndFormatAndCommit() throws Exception
    {
        IInfoObject plugin = plugin("East", "West");
        TableProcessor processor = new TableProcessor();

        assertTrue(new PublicationArtifactProcessorEngine().run(context(plugin, store()), processor));

        // One filter per scope, built from that scope's profile value.
        assertEquals(2, processor.m_filterCount);
        assertEquals(Arrays.asList("Amount > 0", "Amount > 0"), processor.m_rules);
        Map<Integer, Boolean> expectedResults = new HashMap<Integer, Boolean>();
        expectedResults.put(1, true);
        expectedResults.put(2, true);
        assertEquals(expectedResults, m_ruleResults);

        // All in one final commit (fewer than 50 scopes), plugin included.
        assertEquals(1, m_commits.size());
        List<IInfoObject> committed = m_commits.get(0);
        assertTrue(committed.contains(plugin));
        Set<String> made = new HashSet<String>();
        for (IInfoObject obj : committed)
        {
            if (obj == plugin)
                continue;
            IPublicationInfo info = (IPublicationInfo) obj;
            int scopeID = (Integer) value(obj, "getScopeID");
            made.add(scopeID + "/" + value(obj, "getFormat") + "/" + obj.getDescription());
            assertEquals(55, value(obj, "getScopeBatch"));
            assertEquals(7, value(obj, "getParentID"));
            assertEquals(Arrays.asList(100), new ArrayList<Object>(info.getSourceDocuments()));
            assertEquals("CUID-100", obj.properties().getString(PropertyIDs.SI_TEMPLATE_CUID));
            assertEquals("Report:" + obj.getID(), obj.getTitle());
            assertEquals(1, obj.getProcessingInfo().properties().getProperties(CePropertyID.SI_FILES).getInt(PropertyIDs.SI_NUM_FILES));
        }
        assertEquals(new HashSet<String>(Arrays.asList("1/PDF/Region = East", "1/TXT/Region = East",
            "2/PDF/Region = West", "2/TXT/Region = West")), made);

        // Done scopes are not generated again; saved data is kept for a rerun.
        assertEquals(false, m_scopes.get(0).get("isGenerateArtifacts"));
        assertEquals(false, m_scopes.get(1).get("isGenerateArtifacts"));
        assertEquals(true, value(plugin, "getPublicationKeepSavedData"));
        assertTrue(processor.m_shutdown);
    }

    @Test
    public void missingMandatoryItemIsReportedWithItsCode() throws Exception
    {
        IInfoObject plugin = plugin("East");
        try
        {
            new PublicationArtifactProcessorEngine().run(context(plugin, store()), null);
            fail("no processor must fail the run");
        }
        catch (PublicationDocumentProcessingException e)
        {
            assertEquals("The document processing engine was called without a processor, a publication object"
                + " or a repository store. (FBE60600)", e.getMessage());
        }
        assertNull(plugin.properties().getProperty(PropertyIDs.SI_PUBLICATION_DOCUMENT_PROCESSING_LOGS));
        assertTrue(m_commits.isEmpty());
    }

    /** Filters a two-column table (Region, Amount) by the scope's region values. */
    private class TableProcessor implements IPublicationArtifactProcessor
    {
        int m_filterCount;
        List<String> m_rules = new ArrayList<String>();
        String m_filter;
        boolean m_shutdown;

        public void initialize(IProcessorContext context)
        {
        }

        public void initializeMappings(IDynamicRecipientVariableMappings mappings)
        {
            fail("not a dynamic recipient scope batch");
        }

        public void initializeMappings(IPublicationDocumentVariableMappings mappings)
        {
        }

        public void retrieveData(List<IScopeFilter> scopeFilters, boolean useSavedData)
        {
            m_filterCount = scopeFilters.size();
        }

        public boolean filterData(IScopeFilter scopeFilter)
        {
            IFilterClause values = scopeFilter.getRootClause().getSubClauses().get(0);
            assertSame(IFilterClause.ClauseType.OR, values.getClauseType());
            IPersonalizationEntry entry = values.getSubClauses().get(0).getEntry();
            m_filter = "Region = " + entry.getVariableValue().getObjectValue();
            return true;
        }

        public boolean evaluateEmptyDeliveryRule()
        {
            return true;
        }

        public boolean evaluateDeliveryRule(String expression)
        {
            m_rules.add(expression);
            return true;
        }

        public IInfoObject generateArtifact(IFormatInfo formatInfo)
        {
            PropertyBag props = new PropertyBag();
            props.addProperties(CePropertyID.SI_FILES).setProperty(PropertyIDs.SI_NUM_FILES, 1);
            Map<String, Object> values = new HashMap<String, Object>();
            values.put("getID", m_nextID++);
            values.put("properties", props);
            values.put("getSourceDocuments", new ArrayList<Integer>());
            values.put("getProcessingInfo", fake(IProcessingInfo.class, values("properties", new PropertyBag()), null));
            return fake(IInfoObject.class, values, null, IPublicationInfo.class);
        }

        public String getFilterString()
        {
            return m_filter;
        }

        public boolean finalizeScope(boolean success)
        {
            return success;
        }

        public void shutdown()
        {
            m_shutdown = true;
        }
    }

    /** The document job's plugin object: one scope per region, two formats, a delivery rule. */
    private IInfoObject plugin(String... regions)
    {
        List<IScopeBatchScope> scopes = new ArrayList<IScopeBatchScope>();
        for (String region : regions)
        {
            IProfileValueItem item = fake(IProfileValueItem.class, values("getValueItemValue", region), null);
            Map<String, Object> profileValue = values("getProfileVariableIndex", 1);
            profileValue.put("getProfileValueType", 2);
            profileValue.put("getProfileValueData", fake(IProfileValueItems.class, values(), Arrays.asList(item)));
            IScopeProfileValue value = fake(IScopeProfileValue.class, profileValue, null);
            Map<String, Object> scope = values("isGenerateArtifacts", true);
            scope.put("getDocumentProfileValues", fake(IScopeProfileValues.class, listValues(value), null));
            m_scopes.add(scope);
            scopes.add(fake(IScopeBatchScope.class, scope, null));
        }
        Map<String, Object> values = values("properties", new PropertyBag());
        values.put("getScopeBatchScopes", fake(IScopeBatchScopes.class, listValues(scopes.toArray()), null));
        values.put("getTitle", "Report");
        values.put("getParentID", 55);
        values.put("getArtifactParentID", 7);
        values.put("getSourceDocumentID", 100);
        values.put("isDeliverEmptyDocument", true);
        values.put("getDeliveryRuleExpression", "Amount > 0");
        values.put("isDeliverIfAlertIsTrue", true);
        values.put("getPublicationKeepSavedData", false);
        values.put("getPublicationDocumentVariableMappings", fake(IPublicationDocumentVariableMappings.class, values(),
            Arrays.asList(fake(IPublicationDocumentVariableMapping.class, values(), null))));
        values.put("getFormatInfos", fake(IFormatInfos.class, values(), Arrays.asList(
            fake(IFormatInfo.class, values("getFormatString", "PDF"), null),
            fake(IFormatInfo.class, values("getFormatString", "TXT"), null))));
        values.put("setDeliveryRuleResults", new Answer()
        {
            public Object answer(Object[] args)
            {
                return m_ruleResults.put((Integer) args[0], (Boolean) args[1]);
            }
        });
        return fake(IInfoObject.class, values, null, IPublicationInfo.class, IProcessingPublicationInfo.class);
    }

    /** The repository store: answers the source document query and records commits. */
    private IInfoStore store()
    {
        final Map<String, Object> values = new HashMap<String, Object>();
        values.put("newInfoObjectCollection", new Answer()
        {
            public Object answer(Object[] args)
            {
                return fake(IInfoObjects.class, values(), new ArrayList<IInfoObject>());
            }
        });
        values.put("commit", new Answer()
        {
            public Object answer(Object[] args)
            {
                return m_commits.add(new ArrayList<IInfoObject>((IInfoObjects) args[0]));
            }
        });
        values.put("query", new Answer()
        {
            public Object answer(Object[] args)
            {
                assertEquals("select SI_CUID from CI_INFOOBJECTS where SI_ID=100", args[0]);
                PropertyBag props = new PropertyBag();
                props.setProperty(PropertyIDs.SI_CUID, "CUID-100");
                IInfoObject source = fake(IInfoObject.class, values("properties", props), null);
                return fake(IInfoObjects.class, values(), new ArrayList<IInfoObject>(Arrays.asList(source)));
            }
        });
        return fake(IInfoStore.class, values, null);
    }

    private IProcessorEngineContext context(IInfoObject plugin, IInfoStore store)
    {
        Map<String, Object> values = values("getPluginInfoObject", plugin);
        values.put("getInfoStore", store);
        values.put("getLocale", Locale.ENGLISH);
        return fake(IProcessorEngineContext.class, values, null);
    }

    private interface Answer
    {
        Object answer(Object[] args);
    }

    private static Map<String, Object> values(Object... nameValues)
    {
        Map<String, Object> values = new HashMap<String, Object>();
        for (int i = 0; i < nameValues.length; i += 2)
            values.put((String) nameValues[i], nameValues[i + 1]);
        return values;
    }

    /** Values of an indexed collection type: size() and getScope/getProfileValue(i). */
    private static Map<String, Object> listValues(final Object... items)
    {
        Answer get = new Answer()
        {
            public Object answer(Object[] args)
            {
                return items[(Integer) args[0]];
            }
        };
        Map<String, Object> values = values("size", items.length, "getScope", get);
        values.put("getProfileValue", get);
        return values;
    }

    private static Object value(Object fake, String getter)
    {
        return ((Handler) Proxy.getInvocationHandler(fake)).m_values.get(getter);
    }

    /**
     * A test-only object of the given interfaces: a getter returns the value stored under its name
     * (an Answer is called), a one-argument setter stores under the matching get/is name, methods
     * of java.util.List go to the given list, and anything else returns null, 0 or false.
     */
    @SuppressWarnings("unchecked")
    private static <T> T fake(Class<T> type, Map<String, Object> values, List<?> list, Class<?>... more)
    {
        Class<?>[] types = Arrays.copyOf(more, more.length + 1);
        types[more.length] = type;
        return (T) Proxy.newProxyInstance(type.getClassLoader(), types, new Handler(values, list));
    }

    private static class Handler implements InvocationHandler
    {
        final Map<String, Object> m_values;
        final List<?> m_list;

        Handler(Map<String, Object> values, List<?> list)
        {
            m_values = values;
            m_list = list;
        }

        public Object invoke(Object proxy, Method method, Object[] args) throws Exception
        {
            String name = method.getName();
            if (m_list != null && method.getDeclaringClass().isInstance(m_list))
                return method.invoke(m_list, args);
            if (name.equals("equals"))
                return proxy == args[0];
            if (name.equals("hashCode"))
                return System.identityHashCode(proxy);
            Object value = m_values.get(name);
            if (value instanceof Answer)
                return ((Answer) value).answer(args);
            if (value != null)
                return value;
            if (name.startsWith("set") && args != null && args.length == 1)
            {
                m_values.put("get" + name.substring(3), args[0]);
                m_values.put("is" + name.substring(3), args[0]);
                return null;
            }
            Class<?> type = method.getReturnType();
            if (type == boolean.class)
                return false;
            if (type == int.class)
                return 0;
            if (type == long.class)
                return 0L;
            return null;
        }
    }
}
