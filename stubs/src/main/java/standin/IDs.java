// Part of the in-memory repository stand-in: ids of the properties the stand-in itself reads that PropertyIDs lacks.
package standin;

import com.crystaldecisions.celib.properties.IDHelper;

final class IDs
{
    static final Integer SI_STATIC_DOCUMENTS = IDHelper.getID("SI_STATIC_DOCUMENTS");
    static final Integer SI_PUBLICATION_DOCUMENTS = IDHelper.getID("SI_PUBLICATION_DOCUMENTS");
    /** Marks a copy made for scheduling: it runs in place. */
    static final Integer SI_JOB = IDHelper.getID("SI_JOB");
    static final Integer SI_DOCUMENT_PROCESSING_INFO = IDHelper.getID("SI_DOCUMENT_PROCESSING_INFO");

    private IDs()
    {
    }
}
