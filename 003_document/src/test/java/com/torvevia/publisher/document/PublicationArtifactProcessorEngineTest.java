/*
 * Runs PublicationArtifactProcessorEngine on a document job committed to the Platform repository,
 * then checks what the engine stored. setUp seeds an Administrator in an Administrators group and
 * a source document. job commits a job with one scope per region, two formats and a delivery rule,
 * and context hands that job and the store to the engine. TableProcessor records the filters,
 * rules and shutdown it sees and returns a fresh artifact per generateArtifact call, so the test
 * can read back artifacts under ARTIFACT_PARENT_ID and the job's stored scope state.
 */
package com.torvevia.publisher.document;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.crystaldecisions.celib.properties.Property;
import com.crystaldecisions.celib.properties.PropertyArrayHelper;
import com.crystaldecisions.celib.properties.PropertyBag;
import com.crystaldecisions.sdk.exception.SDKException;
import com.crystaldecisions.sdk.occa.infostore.CePropertyID;
import com.crystaldecisions.sdk.occa.infostore.IInfoObject;
import com.crystaldecisions.sdk.occa.infostore.IInfoObjects;
import com.crystaldecisions.sdk.occa.infostore.IInfoStore;
import com.crystaldecisions.sdk.plugin.desktop.common.IDynamicRecipientVariableMappings;
import com.crystaldecisions.sdk.plugin.desktop.common.IFormatInfo;
import com.crystaldecisions.sdk.plugin.desktop.common.IProcessingPublicationInfo;
import com.crystaldecisions.sdk.plugin.desktop.common.IPublicationDocumentVariableMappings;
import com.crystaldecisions.sdk.plugin.desktop.common.IPublicationInfo;
import com.crystaldecisions.sdk.plugin.desktop.common.IScopeBatchScope;
import com.crystaldecisions.sdk.plugin.desktop.common.IScopeProfileValue;
import com.crystaldecisions.sdk.properties.internal.PropertyIDs;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;

import standin.Platform;

/**
 * The engine as a document job calls it: the job hands in the processor and the context; the job, its source
 * document and the artifacts are objects of the stand-in repository.
 */
public class PublicationArtifactProcessorEngineTest
{
    /**
     * The job's parent ID, expected back as SI_SCOPE_BATCH on every artifact.
     */
    private static final int SCOPE_BATCH_ID = 55;
    /**
     * Set as the job's artifact parent, so every artifact can be found by querying this ID.
     */
    private static final int ARTIFACT_PARENT_ID = 7;

    private IInfoStore m_store;
    /**
     * ID of the committed source document, expected as the only entry of each artifact's source
     * documents.
     */
    private int m_sourceID;
    /**
     * Set by job after its commit, and used to read the job back once run has finished.
     */
    private int m_jobID;

    @Before
    public void setUp() throws Exception
    {
        // Resets the repository before each test, then adds the objects every test relies on.
        Platform.reset();
        PropertyBag group = Platform.repository().add("UserGroup");
        group.setProperty(PropertyIDs.SI_NAME, "Administrators");
        Platform.repository().commit(group);
        PropertyBag user = Platform.repository().add("User");
        user.setProperty(PropertyIDs.SI_NAME, "Administrator");
        // Makes the user a member of the group by adding the group's ID to SI_USERGROUPS before
        // the user is committed.
        array(user, "SI_USERGROUPS").add(group.getInt(PropertyIDs.SI_ID));
        Platform.repository().commit(user);
        PropertyBag source = Platform.repository().add("Pdf");
        // The CUID is expected back as SI_TEMPLATE_CUID on each artifact.
        source.setProperty(PropertyIDs.SI_CUID, "CUID-SOURCE");
        Platform.repository().commit(source);
        m_sourceID = source.getInt(PropertyIDs.SI_ID);
        m_store = Platform.server().infoStore();
    }

    @Test
    public void twoScopesGiveOneArtifactPerScopeAndFormatAndCommit() throws Exception
    {
        TableProcessor processor = new TableProcessor();

        assertTrue(new PublicationArtifactProcessorEngine().run(context(job("East", "West")), processor));

        // One filter per scope, built from that scope's profile value; the rule is evaluated and recorded.
        assertEquals(2, processor.m_filterCount);
        assertEquals(Arrays.asList("Amount > 0", "Amount > 0"), processor.m_rules);
        // The job is queried afresh so the assertions see what the engine committed.
        IProcessingPublicationInfo stored = (IProcessingPublicationInfo) read("SI_ID = " + m_jobID).get(0);
        // Delivery rule results are indexed by scope ID, 1 and 2, whereas scopes are read below by
        // position, 0 and 1.
        assertTrue(stored.getDeliveryRuleResults(1));
        assertTrue(stored.getDeliveryRuleResults(2));

        Set<String> made = new HashSet<String>();
        for (IInfoObject artifact : read("SI_PARENTID = " + ARTIFACT_PARENT_ID))
        {
            IPublicationInfo info = (IPublicationInfo) artifact;
            // Key of scope ID, format string and description; the description is expected to be
            // the text getFilterString returned for that scope.
            made.add(info.getScopeID() + "/" + info.getFormat() + "/" + artifact.getDescription());
            // SI_SCOPE_BATCH is expected to come from the job's parent ID.
            assertEquals(SCOPE_BATCH_ID, artifact.properties().getInt("SI_SCOPE_BATCH"));
            assertEquals(Arrays.asList(m_sourceID), new ArrayList<Integer>(info.getSourceDocuments()));
            assertEquals("CUID-SOURCE", artifact.properties().getString(PropertyIDs.SI_TEMPLATE_CUID));
            // The title is the job's title, Report, followed by the artifact's own ID.
            assertEquals("Report:" + artifact.getID(), artifact.getTitle());
            assertEquals("the job's owner", 11, artifact.properties().getInt(PropertyIDs.SI_OWNERID));
            // The file count set in generateArtifact is expected to survive into the stored
            // artifact.
            assertEquals(1, artifact.getProcessingInfo().properties().getProperties(CePropertyID.SI_FILES)
                .getInt(PropertyIDs.SI_NUM_FILES));
        }
        // Two scopes times two formats give four artifacts, each carrying its own scope's filter
        // text.
        assertEquals(new HashSet<String>(Arrays.asList("1/PDF/Region = East", "1/TXT/Region = East",
            "2/PDF/Region = West", "2/TXT/Region = West")), made);

        // Done scopes are not generated again; saved data is kept for a rerun.
        assertFalse(stored.getScopeBatchScopes().getScope(0).isGenerateArtifacts());
        assertFalse(stored.getScopeBatchScopes().getScope(1).isGenerateArtifacts());
        assertTrue(stored.getPublicationKeepSavedData());
        assertTrue(processor.m_shutdown);
    }

    @Test
    public void missingMandatoryItemIsReportedWithItsCode() throws Exception
    {
        // The job is committed first, so its processing logs can be checked after the failed run.
        IInfoObject job = job("East");
        try
        {
            // A null processor must make run throw before anything is stored.
            new PublicationArtifactProcessorEngine().run(context(job), null);
            fail("no processor must fail the run");
        }
        catch (PublicationDocumentProcessingException e)
        {
            assertEquals("The document processing engine was called without a processor, a publication object"
                + " or a repository store. (FBE60600)", e.getMessage());
        }
        // Neither a processing log on the job nor any artifact may be written.
        assertNull(read("SI_ID = " + m_jobID).get(0).properties()
            .getProperty(PropertyIDs.SI_PUBLICATION_DOCUMENT_PROCESSING_LOGS));
        assertTrue(read("SI_PARENTID = " + ARTIFACT_PARENT_ID).isEmpty());
    }

    /** Filters by the scope's region values; its artifacts carry one file each. */
    private class TableProcessor implements IPublicationArtifactProcessor
    {
        /**
         * Number of scope filters handed to retrieveData, which is one per scope.
         */
        int m_filterCount;
        List<String> m_rules = new ArrayList<String>();
        /**
         * Filter text from the latest filterData call, returned by getFilterString for the current
         * scope.
         */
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
            // The root's first sub-clause is expected to be an OR of the scope's values, whose
            // first leaf gives the variable name and object value, e.g. Region = East.
            IFilterClause values = scopeFilter.getRootClause().getSubClauses().get(0);
            assertEquals(IFilterClause.ClauseType.OR, values.getClauseType());
            IPersonalizationEntry entry = values.getSubClauses().get(0).getEntry();
            m_filter = entry.getVariableMapping().getVariableName() + " = "
                + entry.getVariableValue().getObjectValue();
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

        public IInfoObject generateArtifact(IFormatInfo formatInfo) throws PublicationDocumentProcessingException
        {
            try
            {
                // A new, uncommitted object on each call; the properties the test later reads on
                // it, other than the file count, come from the engine.
                IInfoObject artifact = m_store.newInfoObjectCollection().add("Pdf");
                // One file is recorded under SI_FILES, and it is checked later as SI_NUM_FILES.
                artifact.properties().addProperties(CePropertyID.SI_FILES).setProperty(PropertyIDs.SI_NUM_FILES, 1);
                return artifact;
            }
            catch (SDKException e)
            {
                // Wraps the SDK failure in the only checked exception generateArtifact may throw.
                throw new PublicationDocumentProcessingException(e);
            }
        }

        public String getFilterString()
        {
            return m_filter;
        }

        /** All scopes go in one commit at the end (fewer than 50 scopes). */
        public boolean finalizeScope(boolean success)
        {
            // Checked at the end of every scope, the second included, so a commit made per scope
            // would fail here.
            assertTrue("nothing committed before the end", read("SI_PARENTID = " + ARTIFACT_PARENT_ID).isEmpty());
            // Hands the engine's own success flag back, so no scope is failed by the processor.
            return success;
        }

        public void shutdown()
        {
            m_shutdown = true;
        }
    }

    /**
     * The document job as the back end prepares it: one scope per region (a profile value of the first variable
     * mapping), formats PDF and TXT, a delivery rule; read back through the server's store.
     */
    private IInfoObject job(String... regions) throws Exception
    {
        // One collection holds the job, so a single commit stores it with all its nested
        // properties.
        IInfoObjects objects = m_store.newInfoObjectCollection();
        IInfoObject job = objects.add("Pdf");
        job.setTitle("Report");
        // This parent ID becomes the artifacts' scope batch ID that the test checks.
        job.setParentID(SCOPE_BATCH_ID);
        PropertyBag bag = (PropertyBag) job.properties();
        bag.setProperty(PropertyIDs.SI_SOURCE_DOC_ID, m_sourceID);
        bag.setProperty(PropertyIDs.SI_OWNERID, 11);
        bag.setProperty("SI_DELIVER_EMPTY_DOCUMENT", true);
        ((IPublicationInfo) job).setPublicationJob(true);
        ((IPublicationInfo) job).setArtifactParentID(ARTIFACT_PARENT_ID);
        IProcessingPublicationInfo processing = (IProcessingPublicationInfo) job;
        processing.setDeliveryRuleExpression("Amount > 0");
        processing.setDeliverIfAlertIsTrue(true);
        // The mapping's name, Region, becomes the variable name the processor reads from each
        // filter leaf.
        array(bag, "SI_PUBLICATION_DOCUMENT_VARIABLE_MAPPINGS").add(null, Property.BAG).getPropertyBag()
            .setProperty("SI_VARIABLE_NAME", "Region");
        // Formats live on the processing info, and each bag's SI_FORMAT_STRING is expected back as
        // an artifact's format.
        PropertyArrayHelper formats = array((PropertyBag) job.getProcessingInfo().properties(),
            PropertyIDs.SI_FORMAT_INFO);
        formats.add(null, Property.BAG).getPropertyBag().setProperty("SI_FORMAT_STRING", "PDF");
        formats.add(null, Property.BAG).getPropertyBag().setProperty("SI_FORMAT_STRING", "TXT");
        for (String region : regions)
        {
            // No scope ID is given here; the test expects the scopes to be numbered 1 and 2 in the
            // order they are added.
            IScopeBatchScope scope = processing.getScopeBatchScopes().add(null);
            // Marked for generation, so that the engine can clear the mark once the scope is done,
            // as the first test checks.
            scope.setGenerateArtifacts(true);
            IScopeProfileValue value = scope.getDocumentProfileValues().add();
            value.setProfileVariableIndex(1);
            value.setProfileValueType(2);
            value.getProfileValueData().add().setValueItemValue(region);
        }
        m_store.commit(objects, true);
        // The ID is read only after the commit.
        m_jobID = job.getID();
        // Returns the job as queried from the store rather than the object just built, so the
        // engine works on what was stored.
        return read("SI_ID = " + m_jobID).get(0);
    }

    private IInfoObjects read(String condition)
    {
        try
        {
            return m_store.query("SELECT SI_ID FROM CI_INFOOBJECTS WHERE " + condition);
        }
        catch (SDKException e)
        {
            // Wraps the checked SDKException so read can be called from processor methods that
            // declare no SDK failure.
            throw new IllegalStateException(e);
        }
    }

    private IProcessorEngineContext context(final IInfoObject job)
    {
        return new IProcessorEngineContext()
        {
            public IInfoObject getPluginInfoObject()
            {
                return job;
            }

            public IInfoStore getInfoStore()
            {
                return m_store;
            }

            public Locale getLocale()
            {
                return Locale.ENGLISH;
            }

            public List<String> getPluginFiles()
            {
                // A fresh empty list on each call, since the run needs no plugin files.
                return new ArrayList<String>();
            }

            public String getTempDirectory()
            {
                return null;
            }
        };
    }

    private static PropertyArrayHelper array(PropertyBag bag, Object name)
    {
        // Wraps the array property added under name, with its entries counted under SI_TOTAL.
        return new PropertyArrayHelper(bag.addArray(name).getPropertyBag(), PropertyIDs.SI_TOTAL);
    }
}
