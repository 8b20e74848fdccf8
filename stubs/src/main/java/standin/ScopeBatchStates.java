// Part of the in-memory repository stand-in: the run state that a scope batch keeps for reruns.
package standin;

import com.crystaldecisions.celib.properties.PropertyBag;
import com.torvevia.sdk.plugin.desktop.scopebatch.IScopeBatchDistributionState;
import com.torvevia.sdk.plugin.desktop.scopebatch.IScopeBatchState;

/**
 * A scope batch's publishing-service state (getPublicationServiceState) is its bag SI_PUBLICATION_LAST_STATE, with
 * the batch's status in SI_PROCESSING_STATUS, the names that the back end's failure-retry query reads; the number
 * of remaining recipients is -1 until it is known. The delivery state (SI_DISTRIBUTION_STATE) can be cleared
 * for a redistribution.
 */
final class ScopeBatchStates
{
    private static final String SI_PROCESSING_STATUS = "SI_PROCESSING_STATUS";
    private static final String SI_NUM_REMAINING_RECIPIENTS = "SI_NUM_REMAINING_RECIPIENTS";
    private static final String SI_STATIC_DOCUMENTS = "SI_STATIC_DOCUMENTS";

    private ScopeBatchStates()
    {
    }

    static void register()
    {
        Bags.implement(IScopeBatchState.class, State::new);
        Bags.implement(IScopeBatchDistributionState.class, Distribution::new);
    }

    /** The publishing-service state of a scope batch. */
    public static class State
    {
        private final PropertyBag m_bag;

        State(PropertyBag bag)
        {
            m_bag = bag;
        }

        public int getStatus()
        {
            return m_bag.getInt(SI_PROCESSING_STATUS);
        }

        public void setStatus(int status)
        {
            m_bag.setProperty(SI_PROCESSING_STATUS, status);
        }

        public int getNumRemainingRecipients()
        {
            return m_bag.getValue(SI_NUM_REMAINING_RECIPIENTS) != null ? m_bag.getInt(SI_NUM_REMAINING_RECIPIENTS) : -1;
        }
    }

    /** The delivery state of a scope batch. */
    public static class Distribution
    {
        private final PropertyBag m_bag;

        Distribution(PropertyBag bag)
        {
            m_bag = bag;
        }

        /** Forgets the phase and the scope, destination and plug-in states; keeps the static document copies. */
        public void clearState()
        {
            Object staticDocuments = m_bag.getValue(SI_STATIC_DOCUMENTS);
            m_bag.clear();
            if (staticDocuments != null)
            {
                m_bag.setProperty(SI_STATIC_DOCUMENTS, staticDocuments);
            }
        }
    }
}
