/*
 * Builds a scope batch whose only artifact names source document 98, and a separate document whose
 * source-document list holds only 99. It expects both the dynamic and the enterprise filter
 * generators to reject that document as invalid. The repository is first seeded with an
 * Administrators group and an Administrator user who belongs to it. Every object is read back
 * through the server's info store, so the helpers work on queried objects rather than on the bags
 * written here.
 */
package com.torvevia.publisher.common;

import static org.junit.Assert.assertThrows;

import com.crystaldecisions.celib.properties.PropertyArrayHelper;
import com.crystaldecisions.celib.properties.PropertyBag;
import com.crystaldecisions.sdk.occa.infostore.IInfoObject;
import com.crystaldecisions.sdk.occa.infostore.IInfoStore;
import com.crystaldecisions.sdk.properties.internal.PropertyIDs;
import com.torvevia.publisher.exception.PublishingException;
import com.torvevia.sdk.plugin.desktop.scopebatch.IScopeBatch;

import org.junit.Test;

import standin.Platform;

/** The scope filters a plug-in's context builds for a document of a scope batch. */
public class ContextHelperTest
{
    @Test
    public void aScopeBatchWithoutTheDocumentsArtifactIsAnInvalidDocument() throws Exception
    {
        Platform.reset();
        PropertyBag group = add("UserGroup", "Administrators");
        PropertyBag user = add("User", "Administrator");
        // Makes the user a member of the group by adding the group's ID to the user's
        // SI_USERGROUPS array, counted under SI_TOTAL.
        new PropertyArrayHelper(user.addArray("SI_USERGROUPS").getPropertyBag(), PropertyIDs.SI_TOTAL)
            .add(group.getInt(PropertyIDs.SI_ID));
        // Commits a second time because add already committed the user before the membership was
        // added.
        Platform.repository().commit(user);
        PropertyBag scopeBatch = add("ScopeBatch", "Batch");
        PropertyBag otherArtifact = add("Pdf", "Other");
        // The batch's only artifact is its child with source 98, which differs from the 99 the
        // document lists, so no artifact of the batch belongs to the document.
        otherArtifact.setProperty(PropertyIDs.SI_PARENTID, scopeBatch.getInt(PropertyIDs.SI_ID));
        otherArtifact.setProperty(PropertyIDs.SI_SOURCE_DOC_ID, 98);
        Platform.repository().commit(otherArtifact);
        PropertyBag document = add("Pdf", "Report");
        new PropertyArrayHelper(document.addArray("SI_SOURCE_DOCUMENTS").getPropertyBag(), PropertyIDs.SI_TOTAL)
            .add(99);
        Platform.repository().commit(document);

        IInfoStore store = Platform.server().infoStore();
        IInfoObject doc = read(store, document);
        IScopeBatch batch = (IScopeBatch) read(store, scopeBatch);
        ScopeFilterHelper helper = new ScopeFilterHelper(store, batch.getScopes());
        // Both generators are expected to throw for the same mismatch.
        assertThrows(PublishingException.InvalidPublicationDocument.class,
            () -> ContextHelper.generateDynamicScopeBatchFilters(doc, store, batch, helper));
        assertThrows(PublishingException.InvalidPublicationDocument.class,
            () -> ContextHelper.generateEnterpriseScopeBatchFilters(doc, store, batch, helper));
    }

    /**
     * Commits at once, so the SI_ID can be read by later steps that link objects to this one.
     */
    private static PropertyBag add(String kind, String name)
    {
        PropertyBag bag = Platform.repository().add(kind);
        bag.setProperty(PropertyIDs.SI_NAME, name);
        Platform.repository().commit(bag);
        return bag;
    }

    private static IInfoObject read(IInfoStore store, PropertyBag bag) throws Exception
    {
        return (IInfoObject) store.query("SELECT SI_ID FROM CI_INFOOBJECTS WHERE SI_ID = " + bag.getInt(PropertyIDs.SI_ID))
            .get(0);
    }
}
